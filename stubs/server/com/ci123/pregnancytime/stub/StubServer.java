/*
 * Stand-in for the app's own server, which cannot be had here. A small in-process HTTP server on
 * 127.0.0.1:80 (stubs/hosts maps every host the app names to this machine). It routes by path and
 * ignores the host, keeps everything in memory, and computes every answer from what was stored.
 * The endpoints live in the *Routes classes beside it, one per part of the app.
 */
package com.ci123.pregnancytime.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	/** One request: its query and form fields together in {@link #fields}, uploaded files in {@link #files}. */
	public static class Req {
		public String method;
		public String path;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		public String get(String key) {
			String v = fields.get(key);
			return v == null ? "" : v;
		}

		public int getInt(String key) {
			try {
				return Integer.parseInt(get(key).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	/** An endpoint: returns a JSONObject, a JSONArray, a String or bytes. */
	public interface Route {
		Object handle(Req req) throws Exception;
	}

	private static StubServer instance;

	public static final String BASE = "http://www.stub.example";

	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> stored = new HashMap<String, byte[]>();
	private int lastId = 1000;
	private HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	/** Starts the server once per JVM; later calls return the running one. */
	public static synchronized StubServer start() throws IOException {
		if (instance == null) {
			StubServer s = new StubServer();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::serve);
			s.register();
			s.http.start();
			instance = s;
		}
		return instance;
	}

	/** Stops the server and forgets everything it stored (each test begins with an empty one). */
	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance.pool.shutdownNow();
			instance = null;
		}
	}

	private void register() {
		route("/stub/file", new Route() {
			public Object handle(Req req) {
				byte[] data = stored.get(req.get("name"));
				return data == null ? new byte[0] : data;
			}
		});
		AccountRoutes.register(this);
		TimelineRoutes.register(this);
		AlbumRoutes.register(this);
		FamilyRoutes.register(this);
		MeRoutes.register(this);
		ForumRoutes.register(this);
		MessageRoutes.register(this);
	}

	/** Registers an endpoint by the last part of its path, e.g. "get_baby_info.php". */
	public void route(String path, Route route) {
		routes.put(path.substring(path.lastIndexOf('/') + 1), route);
	}

	// ---- the in-memory tables ----

	public synchronized String newId() {
		return String.valueOf(++lastId);
	}

	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	/** Stores a row, giving it a new "id" when it has none; returns it. */
	public synchronized JSONObject insert(String table, JSONObject row) throws JSONException {
		if (!row.has("id")) {
			row.put("id", newId());
		}
		table(table).add(row);
		return row;
	}

	/** The rows whose key holds the value (compared as text). */
	public synchronized List<JSONObject> where(String table, String key, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (String.valueOf(value).equals(row.optString(key))) {
				found.add(row);
			}
		}
		return found;
	}

	public synchronized JSONObject find(String table, String key, Object value) {
		List<JSONObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public synchronized void delete(String table, JSONObject row) {
		table(table).remove(row);
	}

	/** Keeps an uploaded file and returns the URL it is served back at. */
	public synchronized String storeFile(byte[] data, String suffix) {
		String name = newId() + suffix;
		stored.put(name, data);
		return BASE + "/stub/file?name=" + name;
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		Req req = new Req();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getPath();
		parseQuery(ex.getRequestURI().getRawQuery(), req.fields);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), req);
		} else if (body.length > 0) {
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), req.fields);
		}
		Route route = routes.get(req.path.substring(req.path.lastIndexOf('/') + 1));
		byte[] out;
		int status = 200;
		String contentType = "text/html; charset=utf-8";
		try {
			Object answer = route == null ? null : route.handle(req);
			if (answer == null) {
				status = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[]) {
				out = (byte[]) answer;
				contentType = "image/jpeg";
			} else {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void parseQuery(String query, Map<String, String> into) {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int end = next - 2; // the CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, end - (headerEnd + 4))];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			String name = between(headers, "name=\"", "\"");
			if (headers.contains("filename=")) {
				req.files.put(name, data);
			} else {
				req.fields.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String between(String s, String from, String to) {
		int a = s.indexOf(from);
		if (a < 0) {
			return "";
		}
		a += from.length();
		return s.substring(a, s.indexOf(to, a));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- answers ----

	/** The time as the app's server writes it. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static JSONObject ok() throws JSONException {
		return new JSONObject().put("ret", "1");
	}

	public static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("ret", "0").put("msg", msg);
	}

	public static JSONArray array(List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		for (JSONObject row : rows) {
			a.put(row);
		}
		return a;
	}
}
