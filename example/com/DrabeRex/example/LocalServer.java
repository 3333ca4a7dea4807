/*
 * Starts Jetty in the constructor and stops it in close, so a try-with-resources block bounds its
 * life; the Path constructor only wraps the folder in files.
 */
package com.DrabeRex.example;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.nio.file.Path;

// An HTTP server on 127.0.0.1 with a free port: the files of a folder, with Range and ETag support
public final class LocalServer implements AutoCloseable {
	private final Server server = new Server();
	/**
	 * No port is set, so one is picked at start; url reads it back through getLocalPort.
	 */
	private final ServerConnector connector = new ServerConnector(server);

	public LocalServer(Path folder) throws Exception {
		this(files(folder));
	}

	public LocalServer(Handler handler) throws Exception {
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
	}

	public static ResourceHandler files(Path folder) {
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.root().newResource(folder));
		// With ETags on, the downloader's Resource can use them as the file's validator.
		files.setEtags(true);
		return files;
	}

	public String url(String name) {
		return "http://127.0.0.1:" + connector.getLocalPort() + "/" + name;
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
