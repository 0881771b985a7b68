/*
 * Stand-in for the API server's call methods (part of ApiServer). A call keeps its state: init
 * gives the caller a stream, start rings the callee, received/reply/hangup change the call's state
 * and leave an event for the other side, which its next ping takes.
 */
package standin;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class VoipMethods {
	static void register(final ApiServer s) {
		s.add("voip.init", (p, uid) -> {
			String stream = "stream" + UUID.randomUUID().toString().substring(0, 8);
			s.user(uid).put("voip_stream", stream);
			return new JSONObject().put("server", server(s)).put("params", new JSONArray().put(stream).put(UUID.randomUUID().toString()));
		});
		s.add("voip.start", (p, uid) -> {
			int to = s.user(ApiServer.num(p, "user_id")).getInt("id");
			if (to == uid || !s.user(uid).has("voip_stream"))
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: user_id");
			JSONObject call = s.insert("calls", new JSONObject().put("from", uid).put("to", to).put("state", "ringing")
					.put("from_stream", s.user(uid).remove("voip_stream")).put("events", new JSONObject().put("" + uid, new JSONArray()).put("" + to, new JSONArray())));
			return new JSONObject().put("id", call.getInt("id")).put("near_stream", call.getString("from_stream"));
		});
		s.add("voip.received", (p, uid) -> {
			event(s, callee(s, p, uid).put("state", "received"), uid, new JSONObject().put("code", "received"));
			return 1;
		});
		s.add("voip.reply", (p, uid) -> {
			JSONObject call = callee(s, p, uid).put("state", "talking").put("to_stream", "stream" + UUID.randomUUID().toString().substring(0, 8));
			event(s, call, uid, new JSONObject().put("code", "reply").put("stream", call.getString("to_stream")));
			return new JSONObject().put("rtmp_server", server(s)).put("near_stream", call.getString("to_stream"))
					.put("far_stream", call.getString("from_stream")).put("hash", Integer.toHexString(call.toString().hashCode()));
		});
		s.add("voip.hangup", (p, uid) -> {
			JSONObject call = call(s, p, uid);
			event(s, call.put("state", "ended"), uid, new JSONObject().put("code", "hangup").put("reason", p.get("reason")));
			return 1;
		});
		// the events left for the user since the last ping
		s.add("voip.ping", (p, uid) -> {
			JSONObject call = call(s, p, uid), events = call.getJSONObject("events");
			JSONArray mine = events.getJSONArray("" + uid);
			if (mine.length() == 0 && call.getString("state").equals("ended"))
				throw new ApiServer.ApiError(100, "The call has ended");
			events.put("" + uid, new JSONArray());
			return mine;
		});
	}

	static String server(ApiServer s) {
		return s.rtmp.url() + "voip";
	}

	/** The call of the call_id param, when the user is in it. */
	static JSONObject call(ApiServer s, Map<String, String> p, int uid) throws Exception {
		JSONObject call = s.row("calls", ApiServer.num(p, "call_id"), 100, "Invalid call id");
		if (call.getInt("from") != uid && call.getInt("to") != uid)
			throw new ApiServer.ApiError(15, "Access denied");
		return call;
	}

	/** The call, when the user is the one called. */
	static JSONObject callee(ApiServer s, Map<String, String> p, int uid) throws Exception {
		JSONObject call = call(s, p, uid);
		if (call.getInt("to") != uid || call.getInt("from") != ApiServer.num(p, "from_id"))
			throw new ApiServer.ApiError(15, "Access denied");
		return call;
	}

	/** Leaves an event for the other side of the call. */
	static void event(ApiServer s, JSONObject call, int uid, JSONObject custom) throws Exception {
		int other = call.getInt("from") == uid ? call.getInt("to") : call.getInt("from");
		call.getJSONObject("events").getJSONArray("" + other).put(new JSONObject().put("custom", custom));
	}
}
