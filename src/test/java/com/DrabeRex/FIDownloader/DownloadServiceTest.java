/*
 * Each test drives DownloadService against served files and waits with await for a callback of a
 * given type, code and id. It then checks the downloaded content, the GET requests the server saw,
 * how many callbacks of a code came, and the saved descriptors and files. The restart tests check
 * that saved blocks and progress carry over, and that a changed block size starts the blocks
 * again.
 */
package com.DrabeRex.FIDownloader;

import org.junit.Test;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.DrabeRex.FIDownloader.CallBackType.ERROR;
import static com.DrabeRex.FIDownloader.CallBackType.HEAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// One test for each use the engine makes of the downloader, through DownloadService as it calls it.
public class DownloadServiceTest extends DownloaderTestBase {

	/**
	 * 40,000 bytes in 1,000-byte blocks make 40 blocks, so progress times 40 is the count done. At
	 * progress 0.3, done is 12, and after the restart exactly 28 more GETs must come, so no
	 * finished block is fetched twice.
	 */
	@Test
	public void restartRestoresSavedTasks() throws Exception {
		byte[] started = serveFile("started.bin", 40_000);
		byte[] waiting = serveFile("waiting.bin", 5_000);
		init("triesPause=0;blockSize=1000");
		DownloadService.addTask(server.url("started.bin"), "started", md5(started), "", "", 1);
		pumpUntil(() -> DownloadService.getProgress("started") >= 0.25f);
		int done = Math.round(DownloadService.getProgress("started") * 40);
		// Saved in state 2: its HEAD is never sent before the restart.
		DownloadService.addTask(server.url("waiting.bin"), "waiting", md5(waiting), "", "", 1);
		Thread.sleep(300);
		// Taken as the baseline, so the count at the end holds only the GETs made after this
		// point.
		int getsBefore = gets("started.bin").size();

		restartProcess("triesPause=0;blockSize=1000");
		assertEquals(done / 40f, DownloadService.getProgress("started"), 0.001);
		await(ERROR, 0, "started");
		await(ERROR, 0, "waiting");

		assertContent(started, "started");
		assertContent(waiting, "waiting");
		assertEquals(40 - done, gets("started.bin").size() - getsBefore);
	}

	@Test
	public void changedBlockSizeRestartsTheBlocksOnlyOnce() throws Exception {
		byte[] content = serveFile("resized.bin", 40_000);
		init("triesPause=0;blockSize=1000");
		DownloadService.addTask(server.url("resized.bin"), "resized", md5(content), "", "", 1);
		pumpUntil(() -> DownloadService.getProgress("resized") > 0);

		// A different block size can't reuse the saved block map, so progress starts from 0; the
		// second restart keeps the size, so progress resumes where it was.
		restartProcess("triesPause=0;blockSize=2000");
		assertEquals(0f, DownloadService.getProgress("resized"), 0);
		pumpUntil(() -> DownloadService.getProgress("resized") >= 0.25f);
		float done = DownloadService.getProgress("resized");

		restartProcess("triesPause=0;blockSize=2000");
		assertEquals(done, DownloadService.getProgress("resized"), 0.001);
		await(ERROR, 0, "resized");
		assertContent(content, "resized");
	}

	/**
	 * 10,000 bytes in 4,096-byte blocks take 3 GETs, of 4,096, 4,096 and 1,808 bytes. The same
	 * checksum is refused with 1 both while the task runs and after it has finished.
	 */
	@Test
	public void addedTaskDownloadsItsBlocksAndChecksThem() throws Exception {
		byte[] content = serveFile("add.bin", 10_000);
		init("triesPause=0;blockSize=4096");
		assertEquals(0, DownloadService.addTask(server.url("add.bin"), "add", md5(content), "", "", 1));
		assertEquals(1, DownloadService.addTask(server.url("add.bin"), "add", md5(content), "", "", 1));

		await(ERROR, 0, "add");
		assertContent(content, "add");
		assertEquals(3, gets("add.bin").size());
		assertEquals(Task.State.COMPLETED, descriptor("add").State);
		// A finished task keeps its .dat content but loses its block map.
		assertFalse(new File(file("add", ".blocksData")).exists());
		assertEquals(1, DownloadService.addTask(server.url("add.bin"), "add", md5(content), "", "", 1));
		// Another checksum replaces the finished task and its file.
		assertEquals(0, DownloadService.addTask(server.url("add.bin"), "add", "other", "", "", 1));
		assertEquals(Task.State.FREE, descriptor("add").State);
		assertFalse(new File(file("add", ".dat")).exists());
	}

	@Test
	public void updateReleasesATimedOutBlockAndTriesItAgain() throws Exception {
		// Counts GETs only, so just the first block request sleeps 3,000 ms, past the 500 ms
		// blockTimeout. That timeout gives -9, the retry succeeds, and the server sees two GETs.
		AtomicInteger requests = new AtomicInteger();
		serve((request, response) -> {
			if (request.getMethod().equals("GET") && requests.getAndIncrement() == 0)
				Thread.sleep(3000);
			return null;
		});
		byte[] content = serveFile("slow.bin", 3_000);
		init("triesPause=0;blockTimeout=500");
		DownloadService.addTask(server.url("slow.bin"), "slow", md5(content), "", "", 1);

		await(ERROR, -9, "slow");
		await(ERROR, 0, "slow");
		assertContent(content, "slow");
		assertEquals(2, gets("slow.bin").size());
	}

	@Test
	public void headRequestOfTheEngineReportsHeadersOrCode() throws Exception {
		serveFile("head.bin", 1234);
		DownloadService.headRequest("head-found", server.url("head.bin"), "X-Game: 4");
		DownloadService.headRequest("head-missing", server.url("none.bin"), "");

		// For a found file, the second entry of the result table holds the response headers; a
		// missing file answers with code 1 and the HTTP status under code.
		Call found = await(HEAD, 0, "head-found");
		TableValue headers = found.table().Table.get(1).SubTable;
		assertTrue(headers.Table.stream().anyMatch(pair -> pair.Key.equals("Content-Length") && pair.Value.equals("1234")));
		// The header text X-Game: 4 reached the server as a header of that name.
		assertEquals("4", requests.get(0).headers().get("X-Game"));
		assertEquals("404", await(HEAD, 1, "head-missing").get("code"));
	}

	@Test
	public void tasksInfoListsTasksInProgress() throws Exception {
		byte[] content = serveFile("info.bin", 2_000);
		// The line not a header is dropped, so the header sub-table holds X-A alone.
		DownloadService.addTask(server.url("info.bin"), "info", md5(content), "X-A: 1\nnot a header", "", 7);

		TableValuePair entry = DownloadService.getTasksInfo().Table.get(0);
		assertEquals("info", entry.Key);
		TableValue info = entry.SubTable;
		assertEquals("X-A", info.Table.get(0).SubTable.Table.get(0).Key);
		assertEquals(1, info.Table.get(0).SubTable.Table.size());
		assertEquals(server.url("info.bin"), info.Table.get(1).Value);
		assertEquals(md5(content), info.Table.get(2).Value);
		// The entries come in the order headers, url, checksum, state, priority; a task just added
		// has state 2 until its HEAD is answered.
		assertEquals("2", info.Table.get(3).Value);
		assertEquals("7", info.Table.get(4).Value);

		await(ERROR, 0, "info");
		// Finished tasks are no longer listed.
		assertTrue(DownloadService.getTasksInfo().Table.isEmpty());
	}

	@Test
	public void removeDropsTaskFilesAndFreesItsWorkers() throws Exception {
		// Every GET takes 100 ms, so the task is still downloading when it is removed.
		serve((request, response) -> {
			if (request.getMethod().equals("GET"))
				Thread.sleep(100);
			return null;
		});
		byte[] content = serveFile("gone.bin", 20_000);
		byte[] next = serveFile("next.bin", 3_000);
		init("triesPause=0;blockSize=1000");
		DownloadService.addTask(server.url("gone.bin"), "gone", md5(content), "", "", 1);
		pumpUntil(() -> DownloadService.getProgress("gone") > 0);

		assertEquals(md5(content), DownloadService.removeTask("gone"));
		for (String extension : new String[] {".dtor", ".blocksData", ".dat"})
			assertFalse(extension, new File(file("gone", extension)).exists());
		assertNull(DownloadService.removeTask("gone"));

		// next can finish only if the workers that held gone's blocks were freed. gone never
		// reports success, fetched fewer than its 20 blocks and left no .dat behind.
		DownloadService.addTask(server.url("next.bin"), "next", md5(next), "", "", 1);
		await(ERROR, 0, "next");
		assertNull(find(ERROR, 0, "gone"));
		assertTrue(gets("gone.bin").size() < 20);
		assertFalse(new File(file("gone", ".dat")).exists());
	}

	@Test
	public void progressCountsCompletedBlocks() throws Exception {
		// Only the last of four 1,000-byte blocks fails, with status 500, so the other three
		// complete and progress stops at 3/4 = 0.75.
		serve((request, response) -> "bytes=3000-3999".equals(request.getHeaders().get("Range")) ? 500 : null);
		byte[] content = serveFile("partial.bin", 4_000);
		init("triesPause=0;blockSize=1000;maxTries=3");
		DownloadService.addTask(server.url("partial.bin"), "partial", md5(content), "", "", 1);
		assertEquals(0f, DownloadService.getProgress("partial"), 0);

		// The broken block is tried three times, and the task then fails out of tries.
		await(ERROR, -2, "partial");
		assertEquals(0.75f, DownloadService.getProgress("partial"), 0.001);
		// Each of the three tries of the broken block gives one -10.
		assertEquals(3, count(-10, "partial"));
		assertEquals(2, count(-9, "partial"));
		assertEquals(Task.State.ERROR, descriptor("partial").State);
	}

	@Test
	public void lostConnectionKeepsRequestFailuresUnreported() throws Exception {
		// Every GET fails, so both tasks end with -2 after two tries; -10 reports are held back
		// only while the connection is marked lost.
		serve((request, response) -> request.getMethod().equals("GET") ? 500 : null);
		byte[] content = serveFile("offline.bin", 1_000);
		init("triesPause=0;maxTries=2");
		DownloadService.setConnectionLost(true);
		DownloadService.addTask(server.url("offline.bin"), "offline", md5(content), "", "", 1);
		await(ERROR, -2, "offline");
		assertEquals(0, count(-10, "offline"));

		DownloadService.setConnectionLost(false);
		DownloadService.addTask(server.url("offline.bin"), "online", md5(content), "", "", 1);
		await(ERROR, -2, "online");
		assertEquals(2, count(-10, "online"));
	}

	@Test
	public void savedDataOfGivenIds() throws Exception {
		byte[] content = serveFile("saved.bin", 1_500);
		DownloadService.addTask(server.url("saved.bin"), "saved", md5(content), "", "", 1);
		await(ERROR, 0, "saved");
		DownloadService.addTask(server.url("saved.bin"), "pending", md5(content), "", "", 1);

		// Ids with no descriptor are left out, so three ids give two entries. pending is still
		// FREE because no update has run, and an empty id array returns null.
		Map<String, DescriptorData> data = DescriptorsRegistry.getInstance(app)
				.GetDescriptorsData(app, new String[] {"saved", "pending", "unknown"});
		assertEquals(2, data.size());
		assertEquals(Task.State.COMPLETED, data.get("saved").State);
		assertEquals(1_500, data.get("saved").Size);
		assertEquals(file("saved", ".dat"), data.get("saved").ContentPath);
		assertEquals(Task.State.FREE, data.get("pending").State);
		assertNull(DescriptorsRegistry.getInstance(app).GetDescriptorsData(app, new String[0]));
	}
}
