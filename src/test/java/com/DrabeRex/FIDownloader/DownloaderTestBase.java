/*
 * Shared harness for the downloader tests. It starts DownloadService with a callback that records
 * every call, and it serves files from a temporary directory through a local Jetty server that
 * logs each request and can answer by a per-test rule. Tests call serve or serveFile, queue tasks,
 * then use pumpUntil or await, which drive DownloadService.update on the test thread until the
 * wanted callback appears. restartProcess clears the registries' static instances so that the
 * service must rebuild them, as after a process restart.
 */
package com.DrabeRex.FIDownloader;

import android.app.Application;

import com.DrabeRex.example.LocalServer;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Does the engine's part for the downloader's tests: a local server, the service and its callbacks.
@RunWith(RobolectricTestRunner.class)
public abstract class DownloaderTestBase {
	/**
	 * One recorded service callback. get returns the value of the first table pair with that key,
	 * or null if there is none.
	 */
	record Call(CallBackType type, int code, TableValue table) {
		String get(String key) {
			for (TableValuePair pair : table.Table)
				if (pair.Key.equals(key))
					return pair.Value;
			return null;
		}

		@Override
		public String toString() {
			// Used in the timeout message, so a failing test lists every callback it did get.
			return type + " " + code + " " + get("content_id") + " " + get("code");
		}
	}

	/**
	 * One request as the server saw it. The headers are taken as an immutable copy before the
	 * request is answered.
	 */
	record Seen(String method, String path, HttpFields headers) {
	}

	// Answers a request itself with a status, or returns null to serve the file.
	interface Rule {
		Integer answer(Request request, Response response) throws Exception;
	}

	protected Application app;
	protected Path served;
	protected LocalServer server;
	protected final List<Call> calls = new CopyOnWriteArrayList<>();
	/**
	 * Requests are appended from server threads while the test thread reads them. Copy-on-write
	 * lists let those reads iterate without locking.
	 */
	protected final List<Seen> requests = new CopyOnWriteArrayList<>();

	@Before
	public void setUpService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh directory per test, so files served by one test never answer another.
		served = Files.createTempDirectory("served");
		restartProcess("triesPause=0");
	}

	@After
	public void stopServer() throws Exception {
		// The server exists only once a test has called serve or serveFile.
		if (server != null)
			server.close();
	}

	// Forgets the registries, as a new process would, and starts the service again.
	protected void restartProcess(String params) throws Exception {
		for (Class<?> registry : new Class<?>[] {DescriptorsRegistry.class, DownloadInfoRegistry.class, FilesRegistry.class}) {
			// Nulling the static INSTANCE field means the next getInstance cannot hand back the
			// old object with its cached state.
			Field instance = registry.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		init(params);
	}

	protected void init(String params) {
		// The params string holds key=value settings separated by ';'. Every callback the service
		// makes is appended to calls.
		DownloadService.init(app, params, (type, code, table) -> calls.add(new Call(type, code, table)));
	}

	protected void serve(Rule rule) throws Exception {
		server = new LocalServer(new Handler.Wrapper(LocalServer.files(served)) {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				// The request is logged before the rule runs, so even requests the rule refuses
				// show up in gets.
				requests.add(new Seen(request.getMethod(), request.getHttpURI().getPath(), request.getHeaders().asImmutable()));
				// Answered on a thread of its own, so that a rule that waits holds up no other request.
				new Thread(() -> {
					try {
						Integer status = rule.answer(request, response);
						// A non-null status ends the request with that status and no body. Null
						// falls through to the file handler, and if that does not take the
						// request, a 404 is written.
						if (status != null) {
							response.setStatus(status);
							callback.succeeded();
						} else if (!super.handle(request, response, callback)) {
							Response.writeError(request, response, callback, 404);
						}
					} catch (Throwable e) {
						e.printStackTrace(System.out);
						callback.failed(e);
					}
				}).start();
				// Returning true claims the request at once; the thread started above completes or
				// fails it through the callback.
				return true;
			}
		});
	}

	protected byte[] serveFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content the same on every run for a given size.
		new Random(size).nextBytes(bytes);
		Files.write(served.resolve(name), bytes);
		// A server is only started if none exists, so a rule set by an earlier serve call stays in
		// force.
		if (server == null)
			serve((request, response) -> null);
		return bytes;
	}

	protected List<Seen> gets(String name) {
		// HEAD requests are left out, so the count and order are those of block fetches only.
		return requests.stream().filter(seen -> seen.method.equals("GET") && seen.path.equals("/" + name)).toList();
	}

	protected void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// The service is advanced only by these update calls, every 10 ms, for at most 30 seconds.
		long deadline = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out; callbacks: " + calls);
			DownloadService.update();
			Thread.sleep(10);
		}
	}

	// Pumps until the callback of that type, code and content id comes.
	protected Call await(CallBackType type, int code, String contentId) throws InterruptedException {
		pumpUntil(() -> find(type, code, contentId) != null);
		return find(type, code, contentId);
	}

	protected Call find(CallBackType type, int code, String contentId) {
		for (Call call : calls)
			if (call.type == type && call.code == code && contentId.equals(call.get("content_id")))
				return call;
		return null;
	}

	protected long count(int code, String contentId) {
		// Matches on code and content id whatever the callback type.
		return calls.stream().filter(call -> call.code == code && contentId.equals(call.get("content_id"))).count();
	}

	protected DescriptorData descriptor(String contentId) {
		return DescriptorsRegistry.getInstance(app).GetDescriptorData(app, contentId);
	}

	protected String file(String contentId, String extension) {
		return TasksUtils.GetFilePath(app, contentId, extension);
	}

	protected void assertContent(byte[] expected, String contentId) throws Exception {
		assertTrue(java.util.Arrays.equals(expected, Files.readAllBytes(Path.of(file(contentId, ".dat")))));
	}

	protected static String md5(byte[] bytes) throws Exception {
		// Each byte becomes two lowercase hex digits, giving the 32-character form passed to
		// addTask as the checksum.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
