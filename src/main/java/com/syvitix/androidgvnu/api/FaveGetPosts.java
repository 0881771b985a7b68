/*
 * Requests one page of fave.getPosts, parses it into news entries and the total, and reports to
 * the callback set by setCallback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NewsEntry;

import java.util.ArrayList;

import org.json.JSONObject;

public class FaveGetPosts extends APIRequest {
	Callback callback;

	public FaveGetPosts(int offset, int count) {
		super("fave.getPosts");
		param("offset", offset).param("count", count);
	}

	/**
	 * {entries, total}, or null when the reply can't be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			// A missing count gives 0.
			return new Object[] { NewsEntry.parseList(r), r.optInt("count") };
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
			// -2 marks a reply that couldn't be read, as distinct from server error codes.
			callback.fail(-2, "");
		} else {
			Object[] r = (Object[]) result;
			// r[0] and r[1] follow the order in which parse builds the array.
			callback.success((ArrayList<NewsEntry>) r[0], (Integer) r[1]);
		}
	}

	public interface Callback {
		public void success(ArrayList<NewsEntry> news, int total);
		public void fail(int ecode, String emsg);
	}
}
