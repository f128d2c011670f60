// Stand-in for the two web services the app asks and these machines can't reach: the club's feed
// server (http://www.clubfeed.example/club.aspx, GuoanManager, and the pictures its items name) and
// the Yahoo query service (http://query.yahooapis.com/v1/public/yql, WeatherService). It answers
// as an HTTP proxy on 127.0.0.1 would, from the data files beside it.
package com.cynerix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start() binds a free port on 127.0.0.1 and points the JVM's http.proxyHost/http.proxyPort at it,
 * so the app's fixed http:// URLs reach it; stop() ends it and clears both settings.
 * <ul>
 * <li>club.aspx?channel=..., ?event=..., ?vchannel=...: feeds/news.json, event.json, video.json as they are;</li>
 * <li>/images/NAME on the feed host: the picture images/NAME;</li>
 * <li>yql?q=select * from geo.placefinder where text='LAT,LON' ...: the woeid of the nearest place in
 * weather/places.json;</li>
 * <li>yql?q=select item.condition from weather.forecast where woeid=N ...: that woeid's code and
 * temperature in weather/conditions.json.</li>
 * </ul>
 * Anything else, or a missing file, is answered 404.
 */
public class StandInServer {
	public static final String FEED_HOST = "www.clubfeed.example", QUERY_HOST = "query.yahooapis.com";
	private static final Pattern PLACE = Pattern.compile("geo\\.placefinder where text='([-0-9.]+),([-0-9.]+)'");
	private static final Pattern CONDITION = Pattern.compile("weather\\.forecast where woeid=(\\d+)");

	private final File dir;
	private HttpServer server;

	/** Serves the data files beside this source (the project directory is the working directory). */
	public StandInServer() {
		this(new File("stubs/server/com/cynerix/standin"));
	}

	/** Serves the data files under dir (feeds/, images/, weather/). */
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
		if (host.equals(QUERY_HOST) && uri.getPath().equals("/v1/public/yql")) {
			for (String pair : query.split("&"))
				if (pair.startsWith("q="))
					return yql(URLDecoder.decode(pair.substring(2), "UTF-8")).getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The YQL reply: {"query":{"results":...}}, results null when nothing matches. */
	private String yql(String q) throws Exception {
		Object results = JSONObject.NULL;
		Matcher place = PLACE.matcher(q), condition = CONDITION.matcher(q);
		if (place.find()) {
			double lat = Double.parseDouble(place.group(1)), lon = Double.parseDouble(place.group(2));
			JSONArray places = new JSONArray(new String(read("weather/places.json"), StandardCharsets.UTF_8));
			JSONObject nearest = null;
			double best = Double.MAX_VALUE;
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				// The nearest place in the file always answers, however far; the query service
				// geocodes the coordinates instead.
				double dLat = p.getDouble("lat") - lat, dLon = (p.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
				if (dLat * dLat + dLon * dLon < best) {
					best = dLat * dLat + dLon * dLon;
					nearest = p;
				}
			}
			if (nearest != null)
				results = new JSONObject().put("Result", new JSONObject().put("woeid", nearest.getString("woeid")).put("city", nearest.getString("name")));
		} else if (condition.find()) {
			JSONObject all = new JSONObject(new String(read("weather/conditions.json"), StandardCharsets.UTF_8));
			JSONObject now = all.optJSONObject(condition.group(1));
			if (now != null)
				results = new JSONObject().put("channel", new JSONObject().put("item", new JSONObject().put("condition", now)));
		}
		// Only results is filled; the query service's reply also carries count, created and lang
		// beside it.
		return new JSONObject().put("query", new JSONObject().put("results", results)).toString();
	}

	private byte[] read(String path) throws IOException {
		File file = new File(dir, path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
