package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Indexable;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/**
 * A group, an event or a public page, as the lists show one.
 */
public class Group implements Indexable {
	public int id;
	public String name;
	public String photo;
	/**
	 * 0 group, 1 event, 2 public page.
	 */
	public int type;
	/**
	 * 0 open, 1 closed, 2 private.
	 */
	public int isClosed;
	/**
	 * An event's start, unix time.
	 */
	public int startTime;

	public Group() {
	}

	public Group(JSONObject o) {
		try {
			id = o.getInt("id");
			name = o.getString("name");
			photo = o.getString(Global.displayDensity > 1 ? "photo_100" : "photo_50");
			String t = o.optString("type");
			type = "event".equals(t) ? 1 : ("page".equals(t) ? 2 : 0);
			isClosed = o.optInt("is_closed");
			startTime = o.optInt("start_date");
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	@Override
	public char[] getIndexChars() {
		String[] words = name.toLowerCase().split(" +");
		char[] r = new char[words.length];
		for (int i = 0; i < words.length; i++)
			r[i] = words[i].length() > 0 ? words[i].charAt(0) : ' ';
		return r;
	}

	/**
	 * True when a word of the name starts with the query.
	 */
	@Override
	public boolean matches(String query) {
		query = query.toLowerCase();
		for (String word : name.toLowerCase().split(" +"))
			if (word.startsWith(query))
				return true;
		return false;
	}
}
