/*
 * Stand-in for the API server's messages methods (part of ApiServer): group chats and their
 * users, and the messages of the user's dialogs (read, deleted, unread counts, typing).
 */
package standin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class MessagesMethods {
	static void register(final ApiServer s) {
		s.add("messages.createChat", (p, uid) -> {
			JSONArray users = new JSONArray().put(uid);
			for (String id : String.valueOf(p.get("user_ids")).split(","))
				users.put(s.user(Integer.parseInt(id.trim())).getInt("id"));
			return s.insert("chats", new JSONObject().put("title", p.containsKey("title") ? p.get("title") : "").put("admin_id", uid)
					.put("users", users)).getInt("id");
		});
		s.add("messages.addChatUser", (p, uid) -> {
			JSONArray users = chat(s, p, uid).getJSONArray("users");
			int id = s.user(ApiServer.num(p, "user_id")).getInt("id");
			if (!ApiServer.has(users, id))
				users.put(id);
			return 1;
		});
		// the admin takes anybody out; the others only themselves
		s.add("messages.removeChatUser", (p, uid) -> {
			JSONObject chat = chat(s, p, uid);
			int id = ApiServer.num(p, "user_id");
			if (id != uid && chat.getInt("admin_id") != uid)
				throw new ApiServer.ApiError(15, "Access denied: only the chat's admin removes others");
			if (!ApiServer.has(chat.getJSONArray("users"), id))
				throw new ApiServer.ApiError(100, "One of the parameters specified was missing or invalid: user_id");
			chat.getJSONArray("users").remove(ApiServer.indexOf(chat.getJSONArray("users"), id));
			return 1;
		});
		s.add("messages.getChat", (p, uid) -> {
			JSONObject chat = chat(s, p, uid);
			JSONArray users = new JSONArray();
			// The users come out as profile objects even without fields, where the real
			// messages.getChat lists bare ids unless fields are asked.
			for (int i = 0; i < chat.getJSONArray("users").length(); i++)
				users.put(s.profile(s.user(chat.getJSONArray("users").getInt(i)), p.get("fields")));
			return new JSONObject(chat.toString()).put("users", users);
		});
		s.add("messages.editChat", (p, uid) -> {
			chat(s, p, uid).put("title", p.get("title"));
			return 1;
		});
		s.add("messages.delete", (p, uid) -> {
			for (String id : String.valueOf(p.get("message_ids")).split(","))
				s.delete("messages", message(s, Integer.parseInt(id.trim()), uid));
			return 1;
		});
		s.add("messages.deleteDialog", (p, uid) -> {
			int peer = s.user(ApiServer.num(p, "user_id")).getInt("id");
			JSONArray t = s.table("messages");
			for (int i = t.length() - 1; i >= 0; i--) {
				JSONObject m = t.getJSONObject(i);
				if ((m.getInt("from_id") == uid && m.getInt("to_id") == peer) || (m.getInt("from_id") == peer && m.getInt("to_id") == uid))
					t.remove(i);
			}
			return 1;
		});
		s.add("messages.markAsRead", (p, uid) -> {
			for (String id : String.valueOf(p.get("message_ids")).split(",")) {
				JSONObject m = message(s, Integer.parseInt(id.trim()), uid);
				if (m.getInt("to_id") == uid)
					m.put("read_state", 1);
			}
			return 1;
		});
		// the peer is told that the user types: db.typing[peer] holds who does
		s.add("messages.setActivity", (p, uid) -> {
			// The type param is not read, and no method here takes a user out of db.typing again,
			// so a second call lists them twice; on the real server the typing state lapses after
			// a few seconds.
			s.ids("typing", s.user(ApiServer.num(p, "user_id")).getInt("id")).put(uid);
			return 1;
		});
		s.add("execute.getUnreadCount", (p, uid) -> {
			int n = 0, peer = ApiServer.num(p, "peer");
			JSONArray t = s.table("messages");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("from_id") == peer && t.getJSONObject(i).getInt("to_id") == uid && t.getJSONObject(i).optInt("read_state") == 0)
					n++;
			return n;
		});
	}

	/** The chat of the chat_id param, when the user is in it. */
	static JSONObject chat(ApiServer s, Map<String, String> p, int uid) throws Exception {
		JSONObject chat = s.row("chats", ApiServer.num(p, "chat_id"), 100, "Invalid chat id");
		if (!ApiServer.has(chat.getJSONArray("users"), uid))
			throw new ApiServer.ApiError(15, "Access denied: you are not in this chat");
		return chat;
	}

	/** A message the user sent or got. */
	static JSONObject message(ApiServer s, int id, int uid) throws Exception {
		JSONObject m = s.row("messages", id, 100, "Invalid message id");
		if (m.getInt("from_id") != uid && m.getInt("to_id") != uid)
			throw new ApiServer.ApiError(100, "Invalid message id");
		return m;
	}
}
