/*
 * Loads a page of a wall's posts with wall.get. parse returns {entries, total, status, postponed
 * count, suggested count} in an Object[]. invokeCallback casts the five slots in that order into
 * success, or sends an ErrorResponse, or null from an unreadable reply, to fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NewsEntry;

import java.util.ArrayList;

import org.json.JSONObject;

public class WallGet extends APIRequest {
	Callback callback;

	/**
	 * The posts of a wall; filter "postponed" or "suggests" asks for those of its posts (for the
	 * wall's owner or the group's admins).
	 */
	public WallGet(int ownerID, int offset, int count, String filter) {
		super("wall.get");
		param("owner_id", ownerID).param("offset", offset).param("count", count);
		// The filter is passed through exactly as given.
		param("filter", filter);
	}

	/**
	 * {entries, total, the owner's status (null when the reply has none), the numbers of
	 * postponed and suggested posts}, or null when the reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			// The entries come from NewsEntry.parseList on the whole response object. opt keeps
			// "status" as whatever JSON value it is, or null. optInt gives 0 for an absent total
			// or count.
			return new Object[] { NewsEntry.parseList(r), r.optInt("count"), r.opt("status"), r.optInt("postponed_count"), r.optInt("suggested_count") };
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-2, "");
		} else {
			Object[] r = (Object[]) result;
			// These indexes and casts must match the array built in parse.
			callback.success((ArrayList<NewsEntry>) r[0], (Integer) r[1], r[2], (Integer) r[3], (Integer) r[4]);
		}
	}

	public interface Callback {
		public void success(ArrayList<NewsEntry> news, int total, Object status, int postponedCount, int suggestedCount);
		public void fail(int ecode, String emsg);
	}
}
