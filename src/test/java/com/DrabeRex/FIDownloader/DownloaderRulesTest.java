/*
 * Checks the downloader's rules end to end against a local server. It covers how a file is cut
 * into ranged block requests, how task parameters and headers override the service's defaults,
 * which saved descriptors survive a restart, and which error codes the service reports for bad
 * checksums, refused requests and heads without a usable size. Each test serves files and queues
 * tasks with DownloadService.addTask. It then pumps the service until the awaited callback arrives
 * and inspects the requests the server saw, the descriptors and the files on disk.
 */
package com.DrabeRex.FIDownloader;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.DrabeRex.FIDownloader.CallBackType.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The rules that the downloader's jobs rest on.
public class DownloaderRulesTest extends DownloaderTestBase {

	/**
	 * Collects the Range header of every GET for that file into a set, so the order in which
	 * blocks were fetched does not matter and a repeated range counts once.
	 */
	private Set<String> ranges(String name) {
		return gets(name).stream().map(seen -> seen.headers().get("Range")).collect(Collectors.toSet());
	}

	/**
	 * With blockSize=1024, 2500 bytes give two full blocks and a short last one ending at 2499.
	 * 2048 bytes give exactly two blocks, with no empty third range. The test waits for the ERROR
	 * callback with code 0 on each task before checking ranges and content.
	 */
	@Test
	public void blocksSplitTheFileIntoRangesWithInclusiveEnds() throws Exception {
		byte[] uneven = serveFile("uneven.bin", 2500);
		byte[] even = serveFile("even.bin", 2048);
		init("triesPause=0;blockSize=1024");
		DownloadService.addTask(server.url("uneven.bin"), "uneven", md5(uneven), "", "", 1);
		DownloadService.addTask(server.url("even.bin"), "even", md5(even), "", "", 1);
		await(ERROR, 0, "uneven");
		await(ERROR, 0, "even");

		assertEquals(Set.of("bytes=0-1023", "bytes=1024-2047", "bytes=2048-2499"), ranges("uneven.bin"));
		assertEquals(Set.of("bytes=0-1023", "bytes=1024-2047"), ranges("even.bin"));
		assertContent(uneven, "uneven");
		assertContent(even, "even");
	}

	@Test
	public void taskParametersOverrideTheServiceDefaults() throws Exception {
		byte[] content = serveFile("params.bin", 3000);
		init("triesPause=0;blockSize=4096");
		// An unparsable task parameter makes addTask return -1, and no descriptor is created for
		// that content id.
		assertEquals(-1, DownloadService.addTask(server.url("params.bin"), "bad-params", md5(content), "", "blockSize=big", 1));
		assertNull(descriptor("bad-params"));

		// The task's blockSize=1000 beats the service's 4096, which would fetch the 3000 bytes in
		// one block: 3000 / 1000 gives three GETs.
		DownloadService.addTask(server.url("params.bin"), "params", md5(content), "", "blockSize=1000", 1);
		await(ERROR, 0, "params");
		assertEquals(3, gets("params.bin").size());
	}

	@Test
	public void descriptorsSaveLoadAndKeepOnlyValidOnesOnRestart() throws Exception {
		DescriptorsRegistry registry = DescriptorsRegistry.getInstance(app);
		// The arguments run: content id, checksum, priority, url, headers, params. The asserts
		// after the restart read each of them back.
		registry.CreateDescriptor(app, "fresh", "sum", 5, "http://localhost/fresh", "X-A: 1", "blockSize=2048");
		// Each case is content id, state and size. The states used here are -1, -4, 0 (done) and 1
		// (working).
		String[][] cases = {{"failed", "-1", "10"}, {"bad-md5", "-4", "10"}, {"done", "0", "7"}, {"done-no-file", "0", "7"},
				{"working-no-file", "1", "10"}, {"working-unsized", "1", "0"}};
		for (String[] c : cases) {
			registry.CreateDescriptor(app, c[0], "sum", 1, "http://localhost/" + c[0], "", "");
			// Size and tag are set first and the state in a second call. The asserts on "done"
			// rely on that second call leaving the size and tag in place.
			registry.SetDescriptorData(app, c[0], new DescriptorData.Builder().Size(Integer.parseInt(c[2])).ETagDate("tag").Build());
			registry.SetDescriptorData(app, c[0], new DescriptorData.Builder().State(Integer.parseInt(c[1])).Build());
		}
		// Only "done" gets a data file, and its 7 bytes match its recorded size. "done-no-file"
		// differs only in lacking it.
		Files.write(Path.of(file("done", ".dat")), new byte[7]);

		// After the restart, failed and checksum-failed descriptors are dropped, and so are done
		// or sized working ones without a data file. A working descriptor with size 0 is kept. The
		// dropped ones also lose their .dtor files.
		restartProcess("triesPause=0");
		DescriptorData fresh = descriptor("fresh");
		assertEquals("http://localhost/fresh", fresh.Url);
		assertEquals("sum", fresh.Checksum);
		assertEquals("X-A: 1", fresh.Headers);
		assertEquals("blockSize=2048", fresh.Params);
		assertEquals("", fresh.ETagDate);
		assertEquals(5, fresh.Priority);
		assertEquals(Task.State.FREE, fresh.State);
		assertEquals(7, descriptor("done").Size);
		assertEquals("tag", descriptor("done").ETagDate);
		assertNotNull(descriptor("working-unsized"));
		for (String dropped : List.of("failed", "bad-md5", "done-no-file", "working-no-file")) {
			assertNull(dropped, descriptor(dropped));
			assertFalse(dropped, new File(file(dropped, ".dtor")).exists());
		}
	}

	/**
	 * The checksum given is that of a single zero byte, so the 2000 served bytes cannot match.
	 */
	@Test
	public void checksumMismatchFailsTheTask() throws Exception {
		byte[] content = serveFile("md5.bin", 2000);
		DownloadService.addTask(server.url("md5.bin"), "md5", md5(new byte[1]), "", "", 1);

		await(ERROR, -4, "md5");
		assertEquals(Task.State.MD5_ERROR, descriptor("md5").State);
		// A failed check must remove the block bookkeeping file and must never also report the
		// code-0 ERROR callback.
		assertFalse(new File(file("md5", ".blocksData")).exists());
		assertNull(find(ERROR, 0, "md5"));
	}

	@Test
	public void unauthorizedAndForbiddenReportMinusFive() throws Exception {
		// locked.bin answers 401 to every method. Any other path answers 403 to GET only, so the
		// HEAD for forbidden.bin succeeds and its block request is refused.
		serve((request, response) -> request.getHttpURI().getPath().equals("/locked.bin")
				? Integer.valueOf(401) : request.getMethod().equals("GET") ? 403 : null);
		byte[] content = serveFile("forbidden.bin", 1000);
		init("triesPause=0;maxTries=1");
		DownloadService.addTask(server.url("locked.bin"), "locked", md5(content), "", "", 1);
		DownloadService.addTask(server.url("forbidden.bin"), "forbidden", md5(content), "", "", 1);

		// With maxTries=1, a refused request reports -5 with the HTTP status in the "code" entry.
		// The forbidden task then also reports -2.
		assertEquals("401", await(ERROR, -5, "locked").get("code"));
		assertEquals(Task.State.ERROR, descriptor("locked").State);
		assertEquals("403", await(ERROR, -5, "forbidden").get("code"));
		await(ERROR, -2, "forbidden");
	}

	@Test
	public void headWithoutSizeReportsMinusFourteen() throws Exception {
		serve((request, response) -> {
			if (request.getHttpURI().getPath().equals("/huge.bin"))
				response.getHeaders().put("Content-Length", "3000000000");
			return request.getHttpURI().getPath().equals("/missing.bin") ? null : Integer.valueOf(200);
		});
		DownloadService.addTask(server.url("missing.bin"), "missing", "sum", "", "", 1);
		DownloadService.addTask(server.url("empty.bin"), "empty", "sum", "", "", 1);
		// A size past the int range is no size the downloader can use.
		DownloadService.addTask(server.url("huge.bin"), "huge", "sum", "", "", 1);

		assertEquals("404", await(ERROR, -14, "missing").get("code"));
		assertEquals("200", await(ERROR, -14, "empty").get("code"));
		assertEquals("200", await(ERROR, -14, "huge").get("code"));
		assertEquals(Task.State.ERROR, descriptor("empty").State);
		// When the head gives no size, no block is ever requested.
		assertTrue(gets("empty.bin").isEmpty());
	}

	@Test
	public void taskHeadersAndHeadCookiesReachBlockRequests() throws Exception {
		serve((request, response) -> {
			if (request.getMethod().equals("HEAD")) {
				response.getHeaders().add("Set-Cookie", "session=abc; Path=/");
				response.getHeaders().add("Set-Cookie", "theme=dark");
			}
			return null;
		});
		byte[] content = serveFile("cookies.bin", 1000);
		// The header string has one good line, one line without a colon and one with two colons.
		DownloadService.addTask(server.url("cookies.bin"), "cookies", md5(content), "X-Game: 7\nbroken\nX-Two: a: b", "", 1);
		await(ERROR, 0, "cookies");

		Seen get = gets("cookies.bin").get(0);
		assertEquals("7", get.headers().get("X-Game"));
		// "X-Two: a: b" reaches the request as just "a", so only the part between the first and
		// second colon is kept.
		assertEquals("a", get.headers().get("X-Two"));
		// Both cookies from the HEAD come back as name=value pairs joined by "; ", with attributes
		// such as Path left out. A set is compared because their order is not fixed.
		assertEquals(Set.of("session=abc", "theme=dark"), Set.of(get.headers().get("Cookie").split("; ")));
	}
}
