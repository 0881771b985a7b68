package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Indexable;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.SearchIndexer;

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
	/**
	 * The user's rights in it: 0 none, 1 moderator, 2 editor, 3 administrator.
	 */
	public int adminLevel;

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
			adminLevel = o.optInt("admin_level");
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	@Override
	public char[] getIndexChars() {
		return SearchIndexer.wordStarts(name);
	}

	/**
	 * True when a word of the name starts with the query.
	 */
	@Override
	public boolean matches(String query) {
		return SearchIndexer.wordStartsWith(name, query);
	}
}
