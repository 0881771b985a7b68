/*
 * Requests one page of the news feed and reads it into NewsEntry objects plus the cursor for the
 * next page. The public constructor sets the feed's parameters. The protected one lets subclasses
 * name another method with the same reply shape, so they share parse and invokeCallback. parse
 * packs the two results in an Object[], which invokeCallback unpacks for Callback.success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NewsEntry;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewsfeedGet extends APIRequest {
	Callback callback;

	/**
	 * For the other methods that answer with a page of entries and the next page's cursor.
	 */
	protected NewsfeedGet(String method) {
		super(method);
	}

	/**
	 * startFrom "" or "0" asks for the newest page. listID: 0 all, -2 friends, -3 groups,
	 * -1 recommendations, above 0 a list of the user's. photosOnly asks for the new photos and
	 * photo tags instead of the posts.
	 */
	public NewsfeedGet(String startFrom, int count, boolean photosOnly, int listID) {
		super("newsfeed.get");
		param("start_from", startFrom).param("count", count);
		// Photo mode asks for both new photos and photo tags; otherwise only posts come.
		param("filters", photosOnly ? "photo,photo_tag" : "post");
		// Only these values send source_ids. For example, 7 sends "list7", while 0 or -5 send
		// nothing, and the whole feed comes.
		if (listID == -2)
			param("source_ids", "friends");
		else if (listID == -3)
			param("source_ids", "groups");
		else if (listID == -1)
			param("source_ids", "recommended");
		else if (listID > 0)
			param("source_ids", "list" + listID);
	}

	/**
	 * {entries, the next page's cursor ("" at the end)}, or null when the reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			// optString gives "" when next_from is missing, and that "" reaches success as the end
			// of the feed.
			return new Object[] { NewsEntry.parseList(r), r.optString("next_from") };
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
			// A null from parse means the reply could not be read. It reaches fail as code -2 with
			// an empty message.
			callback.fail(-2, "");
		} else {
			Object[] r = (Object[]) result;
			callback.success((ArrayList<NewsEntry>) r[0], (String) r[1]);
		}
	}

	public interface Callback {
		public void success(ArrayList<NewsEntry> news, String nextFrom);
		public void fail(int ecode, String emsg);
	}
}
