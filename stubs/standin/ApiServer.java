/*
 * Stand-in for the social network's API server, for the tests and the start under Robolectric.
 * It runs on the JDK's HTTP server on 127.0.0.1 (port 0), keeps its state in memory, seeded from
 * stubs/seed.json, and answers the sign-in request and the API methods the app sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
	/** An API error: the server answers {"error":{"error_code":code,"error_msg":msg}}. */
	public static class ApiError extends Exception {
		final int code;

		public ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** One API method: gets the caller's params and user id, returns the "response" value. */
	public interface Method {
		Object call(Map<String, String> params, int uid) throws Exception;
	}

	private final HttpServer http;
	/** The whole state: the seed, changed by the methods. */
	public final JSONObject db;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Files served under /files/: seeded from stubs/files, added to by uploads. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public ApiServer() throws Exception {
		db = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), "UTF-8"));
		File[] seedFiles = new File("stubs/files").listFiles();
		for (int i = 0; seedFiles != null && i < seedFiles.length; i++)
			files.put(seedFiles[i].getName(), Files.readAllBytes(seedFiles[i].toPath()));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		AuthMethods.register(this);
	}

	/** The address the app's setting "api_server" takes. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public void add(String name, Method m) {
		methods.put(name, m);
	}

	public String newToken(int uid) {
		String t = UUID.randomUUID().toString().replace("-", "");
		synchronized (tokens) {
			tokens.put(t, uid);
		}
		return t;
	}

	/** The user with this id, from the seed's "users". */
	public JSONObject user(int id) throws Exception {
		JSONArray users = db.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getInt("id") == id)
				return users.getJSONObject(i);
		throw new ApiError(113, "Invalid user id");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			params.putAll(parseForm(new String(readAll(ex.getRequestBody()), "UTF-8")));
			if (path.startsWith("/method/")) {
				out = callMethod(path.substring(8), params).toString().getBytes("UTF-8");
			} else if (path.equals("/token")) {
				out = AuthMethods.token(this, params).toString().getBytes("UTF-8");
			} else if (path.equals("/validate")) {
				// The validation page: visiting it confirms the account and hands the session back.
				int uid = Integer.parseInt(params.get("user_id"));
				ex.getResponseHeaders().add("Location", url() + "blank.html#access_token=" + newToken(uid)
						+ "&secret=" + UUID.randomUUID() + "&user_id=" + uid);
				status = 302;
				out = new byte[0];
			} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				out = files.get(path.substring(7));
				type = "application/octet-stream";
			} else {
				status = 404;
				out = "not found".getBytes("UTF-8");
				type = "text/plain";
			}
		} catch (Exception x) {
			status = 500;
			out = String.valueOf(x).getBytes("UTF-8");
			type = "text/plain";
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private JSONObject callMethod(String name, Map<String, String> params) throws Exception {
		JSONObject res = new JSONObject();
		try {
			Method m = methods.get(name);
			if (m == null)
				throw new ApiError(3, "Unknown method passed");
			Integer uid;
			synchronized (tokens) {
				uid = tokens.get(params.get("access_token"));
			}
			if (uid == null && !name.equals("auth.restore"))
				throw new ApiError(5, "User authorization failed: invalid access_token");
			synchronized (db) {
				res.put("response", m.call(params, uid == null ? 0 : uid));
			}
		} catch (ApiError e) {
			res.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
		}
		return res;
	}

	static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> r = new HashMap<String, String>();
		if (s == null || s.isEmpty())
			return r;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				r.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return r;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
