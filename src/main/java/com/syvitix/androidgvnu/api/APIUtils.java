/*
 * Lets callers read list replies without caring whether the server wrapped them in a count object.
 */
package com.syvitix.androidgvnu.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtils {
	/**
	 * Reads root[key] as {"count":N,"items":[...]} or as a plain array; array stays null when
	 * neither is there.
	 */
	public static JSONArrayWithCount unwrapArray(JSONObject root, String key) {
		JSONArrayWithCount r = new JSONArrayWithCount();
		JSONObject o = root.optJSONObject(key);
		r.array = o != null ? o.optJSONArray("items") : root.optJSONArray(key);
		if (r.array != null)
			r.count = o != null ? o.optInt("count", r.array.length()) : r.array.length();
		return r;
	}
}
