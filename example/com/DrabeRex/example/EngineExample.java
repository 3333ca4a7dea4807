/*
 * Runs one Robolectric test in three steps on the same application: the downloader against a
 * LocalServer, then the telemetry hooks, then the AdQuality wrapper. The downloader step shares
 * the finished set with its callback. Each result adds its id, and pumpUntil keeps calling
 * DownloadService.update until every awaited id is in the set or a minute passes. Only the
 * downloader step and pumpUntil assert; the other two steps just print what they get.
 */
package com.DrabeRex.example;

import android.app.Activity;
import android.app.Application;
import android.app.GameState;
import android.os.Looper;

import com.DrabeRex.FIDownloader.DescriptorData;
import com.DrabeRex.FIDownloader.DescriptorsRegistry;
import com.DrabeRex.FIDownloader.DownloadService;
import com.DrabeRex.FIDownloader.TableValue;
import com.DrabeRex.FIDownloader.TableValuePair;
import com.DrabeRex.platformtelemetry.PlatformTelemetry;
import com.DrabeRex.stubs.GameServiceStandIn;
import com.draberex.adquality.AdQualityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part under Robolectric: drives the downloader against a local HTTP server,
 * then the telemetry hooks and the AdQuality SDK, and prints what comes back.
 * Run with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	/**
	 * Filled by the downloader's callback, which may run on any of its threads, hence a concurrent
	 * set; ids are never removed, so a later pumpUntil still sees earlier results.
	 */
	private final Set<String> finished = ConcurrentHashMap.newKeySet();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		downloader(app);
		telemetry(app);
		adQuality();
	}

	private void downloader(Application app) throws Exception {
		Path served = Files.createTempDirectory("served");
		byte[] big = randomBytes(300_000), small = randomBytes(70_000);
		Files.write(served.resolve("big.bin"), big);
		Files.write(served.resolve("small.bin"), small);

		try (LocalServer server = new LocalServer(served)) {
			// triesPause=200 shortens the wait between tries of a block; the callback takes the
			// first entry of each result table as its id, which is what pumpUntil waits for.
			DownloadService.init(app, "blockSize=65536;triesPause=200", (type, code, table) -> {
				System.out.println("callback " + type + " " + code + " " + format(table));
				finished.add(table.Table.get(0).Value);
			});
			// addTask answers at once; the HEAD and block requests then advance only during update
			// calls.
			System.out.println("add big: " + DownloadService.addTask(server.url("big.bin"), "big", md5(big), "X-Game: example", "", 2));
			System.out.println("add small: " + DownloadService.addTask(server.url("small.bin"), "small", md5(small), "", "blockSize=16384", 1));
			// The small file with big's checksum, so its content can't match; pumpUntil waits only
			// for its callback, whatever the code.
			System.out.println("add wrong-md5: " + DownloadService.addTask(server.url("small.bin"), "wrong-md5", md5(big), "", "", 1));
			System.out.println("add missing: " + DownloadService.addTask(server.url("missing.bin"), "missing", md5(big), "", "", 1));
			// Same id and checksum as the first big task, so it returns 1 and that task is kept.
			System.out.println("add big again: " + DownloadService.addTask(server.url("big.bin"), "big", md5(big), "", "", 2));
			System.out.println("tasks info: " + format(DownloadService.getTasksInfo()));

			// head is left out because it is sent only below, and progress lines are printed only
			// while no HEAD is awaited.
			pumpUntil(Arrays.asList("big", "small", "wrong-md5", "missing"));

			// The answer comes through the same callback with type HEAD, so the id head lands in
			// finished too.
			DownloadService.headRequest("head", server.url("big.bin"), "X-Game: example");
			pumpUntil(Arrays.asList("head"));

			System.out.println("remove small, checksum: " + DownloadService.removeTask("small"));
			System.out.println("tasks info: " + format(DownloadService.getTasksInfo()));

			// Ids with no descriptor are left out of the map, so after the removal it is expected
			// to hold big alone.
			Map<String, DescriptorData> saved = DescriptorsRegistry.getInstance(app)
					.GetDescriptorsData(app, new String[] {"big", "small"});
			for (DescriptorData data : saved.values())
				System.out.println("saved " + data.ContentId + ": state " + data.State + ", size " + data.Size + ", content " + data.ContentPath);
			boolean same = Arrays.equals(big, Files.readAllBytes(Path.of(saved.get("big").ContentPath)));
			System.out.println("big's content matches the source: " + same);
			assertTrue(same);
		}
	}

	/**
	 * Stands in for the engine's loop: update every 20 ms, a progress line every tenth pass, and a
	 * failure naming the ids if a minute passes first.
	 */
	private void pumpUntil(List<String> ids) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		for (int i = 0; !finished.containsAll(ids) && System.currentTimeMillis() < deadline; i++) {
			DownloadService.update();
			if (i % 10 == 0 && !ids.contains("head"))
				System.out.println("progress big " + DownloadService.getProgress("big") + ", small " + DownloadService.getProgress("small"));
			Thread.sleep(20);
		}
		assertTrue("no callback for some of " + ids, finished.containsAll(ids));
	}

	private void telemetry(Application app) {
		GameServiceStandIn gameService = GameServiceStandIn.register();
		new PlatformTelemetry().onCreate(app);
		PlatformTelemetry.loadingStarted();
		PlatformTelemetry.gameplayStarted();
		for (GameState state : gameService.states)
			System.out.println("game state received: loading " + state.isLoading() + ", mode " + state.getMode());
	}

	/**
	 * Logs are counted first, so only lines written after this point are searched; the main looper
	 * is idled while waiting so that work posted to it can run and log.
	 */
	private void adQuality() throws InterruptedException {
		int first = ShadowLog.getLogs().size();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdQualityWrapper wrapper = new AdQualityWrapper(activity);
		wrapper.init("example-app-key", null, false);
		wrapper.init("example-app-key", "example-user", true);
		// The SDK answers through its listener, which the wrapper logs.
		long deadline = System.currentTimeMillis() + 20_000;
		while (!sdkAnswered(first) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(first, logs.size()))
			if (item.tag.contains("AdQuality"))
				System.out.println("log " + item.tag + ": " + item.msg);
	}

	private static boolean sdkAnswered(int first) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(first, logs.size()))
			if (item.msg.startsWith("AdQuality SDK initial"))
				return true;
		return false;
	}

	/**
	 * Recursive, so a pair code=404 followed by a headers sub-table prints as {code=404,
	 * headers={...}}; the comma is added only once the builder holds more than the opening brace.
	 */
	private static String format(TableValue table) {
		StringBuilder text = new StringBuilder("{");
		for (TableValuePair pair : table.Table)
			text.append(text.length() > 1 ? ", " : "").append(pair.Key).append("=")
					.append(pair.SubTable != null ? format(pair.SubTable) : pair.Value);
		return text.append("}").toString();
	}

	private static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		// Seeded with the size, so each file has the same bytes on every run and the two files
		// differ.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	/**
	 * Lowercase hex, two digits per byte, the same form that TasksUtils.calcCheckSum gives for the
	 * downloaded file.
	 */
	private static String md5(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
