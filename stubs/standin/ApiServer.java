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
	/** The RTMP server that voip.init hands out. */
	public final RtmpServer rtmp = new RtmpServer();

	public ApiServer() throws Exception {
		db = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), "UTF-8"));
		File[] seedFiles = new File("stubs/files").listFiles();
		for (int i = 0; seedFiles != null && i < seedFiles.length; i++)
			files.put(seedFiles[i].getName(), Files.readAllBytes(seedFiles[i].toPath()));
		files.put("sample.flv", FlvSample.make());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		AuthMethods.register(this);
		FriendsMethods.register(this);
		ExecuteMethod.register(this);
		GroupsMethods.register(this);
		MessagesMethods.register(this);
		PhotosMethods.register(this);
		NewsfeedMethods.register(this);
		UsersMethods.register(this);
		PlacesMethods.register(this);
		VideoMethods.register(this);
		VoipMethods.register(this);
		StoreMethods.register(this);
		WallMethods.register(this);
		AudioMethods.register(this);
		UploadMethods.register(this);
	}

	/** The address the app's setting "api_server" takes. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		rtmp.stop();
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

	/** The user that the user_id param names; the caller when it is missing or 0. */
	public int userId(Map<String, String> p, int uid) throws Exception {
		int id = p.containsKey("user_id") ? num(p, "user_id") : 0;
		return user(id != 0 ? id : uid).getInt("id");
	}

	/** Runs a method as the user uid, as the "execute" scripts do. */
	public Object call(String name, Map<String, String> params, int uid) throws Exception {
		Method m = methods.get(name);
		if (m == null)
			throw new ApiError(3, "Unknown method passed");
		return m.call(params, uid);
	}

	/** A user as the API gives one out: id and names, and each requested field that the user has. */
	public JSONObject profile(JSONObject u, String fields) throws Exception {
		JSONObject p = new JSONObject().put("id", u.getInt("id")).put("first_name", u.getString("first_name"))
				.put("last_name", u.getString("last_name"));
		for (String f : String.valueOf(fields).split(",")) {
			if (f.startsWith("photo_"))
				p.put(f, url() + "files/" + u.getString("photo"));
			else if (f.equals("online"))
				p.put("online", u.optInt("online")).put("online_mobile", u.optInt("online_mobile"));
			else if (u.has(f) && !f.equals("password"))
				p.put(f, u.get(f));
		}
		return p;
	}

	/** The page {count, items} of a list that the params' offset and count ask for. */
	public static JSONObject page(JSONArray all, Map<String, String> p) throws Exception {
		int offset = p.containsKey("offset") ? num(p, "offset") : 0, count = p.containsKey("count") ? num(p, "count") : 100;
		JSONArray items = new JSONArray();
		for (int i = offset; i < all.length() && i < offset + count; i++)
			items.put(all.get(i));
		return new JSONObject().put("count", all.length()).put("items", items);
	}

	/** An int param; error 100 when it is missing or not a number. */
	public static int num(Map<String, String> p, String key) throws ApiError {
		try {
			return Integer.parseInt(p.get(key));
		} catch (NumberFormatException x) {
			throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key);
		}
	}

	/** The list of ids db[key][id] (friends of a user, members of a group...), made when missing. */
	public JSONArray ids(String key, int id) throws Exception {
		if (!db.has(key))
			db.put(key, new JSONObject());
		if (!db.getJSONObject(key).has("" + id))
			db.getJSONObject(key).put("" + id, new JSONArray());
		return db.getJSONObject(key).getJSONArray("" + id);
	}

	public static boolean has(JSONArray ids, int id) throws Exception {
		return indexOf(ids, id) >= 0;
	}

	public static int indexOf(JSONArray ids, int id) throws Exception {
		for (int i = 0; i < ids.length(); i++)
			if (ids.getInt(i) == id)
				return i;
		return -1;
	}

	/** The table db[key] (an array of objects with ids), made when missing. */
	public JSONArray table(String key) throws Exception {
		if (!db.has(key))
			db.put(key, new JSONArray());
		return db.getJSONArray(key);
	}

	/** The row of db[key] with this id; the error code and message when there is none. */
	public JSONObject row(String key, int id, int code, String msg) throws Exception {
		JSONArray t = table(key);
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("id") == id)
				return t.getJSONObject(i);
		throw new ApiError(code, msg);
	}

	/** Adds a row to db[key] with the next free id, and returns it. */
	public JSONObject insert(String key, JSONObject row) throws Exception {
		JSONArray t = table(key);
		int id = 0;
		for (int i = 0; i < t.length(); i++)
			id = Math.max(id, t.getJSONObject(i).getInt("id"));
		t.put(row.put("id", id + 1));
		return row;
	}

	/** Takes the row out of db[key]. */
	public void delete(String key, JSONObject row) throws Exception {
		JSONArray t = table(key);
		for (int i = 0; i < t.length(); i++)
			if (t.get(i) == row)
				t.remove(i--);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if (!path.startsWith("/upload/"))
				params.putAll(parseForm(new String(body, "UTF-8")));
			if (path.startsWith("/upload/")) {
				synchronized (db) {
					out = UploadMethods.receive(this, path.substring(8), ex.getRequestHeaders().getFirst("Content-Type"), body).toString().getBytes("UTF-8");
				}
			} else if (path.startsWith("/method/")) {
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
