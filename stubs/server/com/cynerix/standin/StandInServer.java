// Stand-in for the club's feed server (http://www.clubfeed.example/club.aspx, asked by GuoanManager,
// and the pictures its items name), which these machines can't reach. It answers as an HTTP proxy
// on 127.0.0.1 would, from the data files beside it.
package com.cynerix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * start() binds a free port on 127.0.0.1 and points the JVM's http.proxyHost/http.proxyPort at it,
 * so the app's fixed http:// URLs reach it; stop() ends it and clears both settings.
 * <ul>
 * <li>club.aspx?channel=..., ?event=..., ?vchannel=...: feeds/news.json, event.json, video.json as they are;</li>
 * <li>/images/NAME on the feed host: the picture images/NAME;</li>
 * </ul>
 * Anything else, or a missing file, is answered 404.
 */
public class StandInServer {
	public static final String FEED_HOST = "www.clubfeed.example";

	private final File dir;
	private HttpServer server;

	/** Serves the data files beside this source (the project directory is the working directory). */
	public StandInServer() {
		this(new File("stubs/server/com/cynerix/standin"));
	}

	/** Serves the data files under dir (feeds/, images/). */
	public StandInServer(File dir) {
		this.dir = dir;
	}

	public StandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = null;
		try {
			body = answer(exchange.getRequestURI(), exchange.getRequestHeaders().getFirst("Host"));
		} catch (Exception e) {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	/** A proxy gets the absolute URI; a direct request names its host in the Host header. */
	private byte[] answer(URI uri, String hostHeader) throws Exception {
		String host = uri.getHost() != null ? uri.getHost() : hostHeader.replaceFirst(":.*", "");
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (host.equals(FEED_HOST) && uri.getPath().equals("/club.aspx")) {
			String channel = query.replaceFirst("=.*", "");
			String name = channel.equals("channel") ? "news" : channel.equals("event") ? "event" : channel.equals("vchannel") ? "video" : null;
			return name == null ? null : read("feeds/" + name + ".json");
		}
		if (host.equals(FEED_HOST) && uri.getPath().startsWith("/images/"))
			return read(uri.getPath());
		return null;
	}

	private byte[] read(String path) throws IOException {
		File file = new File(dir, path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
