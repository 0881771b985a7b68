/*
 * Stand-in for the Graph API host that FacebookGetMe and FacebookGetFriends fetch over HTTPS: it
 * answers me, me/friends and the picture URLs that FacebookGetFriends builds. It runs on the JDK's
 * HTTPS server on 127.0.0.1 port 443 with the key in stubs/graph.p12, made for that host name:
 *   keytool -genkeypair -alias graph -keyalg RSA -keysize 2048 -validity 36500 -dname CN=graph.facebook.com
 *     -ext SAN=dns:graph.facebook.com -storetype PKCS12 -keystore stubs/graph.p12 -storepass standin
 * The test JVM finds the host at 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file) and trusts
 * the key through -Djavax.net.ssl.trustStore=stubs/graph.p12; both are in surefire's argLine.
 * Its users, their tokens and friends are the "graph" part of the API stand-in's seed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphServer {
	private final HttpsServer https;
	private final ApiServer s;

	public GraphServer(ApiServer s) throws Exception {
		this.s = s;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/graph.p12"), "standin".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		int status = 200;
		byte[] out;
		try {
			JSONObject graph = s.db.getJSONObject("graph");
			Map<String, String> p = ApiServer.parseForm(ex.getRequestURI().getRawQuery());
			// A picture path is answered at once with the image bytes and status 200, where the
			// real Graph API answers it with a redirect to the image unless redirect=false is
			// given.
			if (path.endsWith("/picture")) {
				out = s.files.get(user(graph, path.substring(1, path.length() - 8)).getString("photo"));
				type = "image/png";
			} else {
				String id = graph.getJSONObject("tokens").optString(String.valueOf(p.get("access_token")), null);
				if (id == null)
					throw new ApiServer.ApiError(190, "Invalid OAuth access token.");
				JSONObject me = user(graph, id);
				if (path.equals("/me"))
					out = fields(me, p.get("fields")).toString().getBytes("UTF-8");
				else if (path.equals("/me/friends")) {
					JSONArray data = new JSONArray(), friends = me.getJSONArray("friends");
					int limit = p.containsKey("limit") ? ApiServer.num(p, "limit") : 25;
					for (int i = 0; i < friends.length() && i < limit; i++)
						data.put(fields(user(graph, friends.getString(i)), p.get("fields")));
					// The answer holds data alone, with none of the paging or summary objects the
					// real endpoint adds, so past the limit there is no way to reach the rest of
					// the friends.
					out = new JSONObject().put("data", data).toString().getBytes("UTF-8");
				} else
					throw new ApiServer.ApiError(100, "Unsupported get request.");
			}
		} catch (Exception x) {
			status = 400;
			int code = x instanceof ApiServer.ApiError ? ((ApiServer.ApiError) x).code : 1;
			out = ("{\"error\":{\"message\":" + JSONObject.quote(x.getMessage()) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}").getBytes("UTF-8");
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static JSONObject user(JSONObject graph, String id) throws Exception {
		JSONArray users = graph.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("id").equals(id))
				return users.getJSONObject(i);
		throw new ApiServer.ApiError(100, "Unsupported get request.");
	}

	/** The user's id, and the asked fields among first_name and last_name. */
	static JSONObject fields(JSONObject u, String fields) throws Exception {
		JSONObject r = new JSONObject().put("id", u.getString("id"));
		for (String f : String.valueOf(fields).split(","))
			if (f.endsWith("_name"))
				r.put(f, u.getString(f));
		return r;
	}
}
