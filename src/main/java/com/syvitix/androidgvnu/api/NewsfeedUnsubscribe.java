/*
 * Tells the server to stop sending an item's comments to the comments feed. The reply's content is
 * not read, so any answer that is not an error counts as success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class NewsfeedUnsubscribe extends APIRequest {
	Callback callback;

	/**
	 * Stops the item's comments coming to the comments feed; type as NewsEntry.type (0 post,
	 * 1 photo, 2 video, 4 topic).
	 */
	public NewsfeedUnsubscribe(int ownerID, int itemID, int type) {
		super("newsfeed.unsubscribe");
		// Any type other than 1, 2 or 4, including 3 and 5, is sent as "post".
		param("type", type == 1 ? "photo" : type == 2 ? "video" : type == 4 ? "topic" : "post");
		param("owner_id", ownerID).param("item_id", itemID);
	}

	@Override
	public Object parse(JSONObject o) {
		// Only an ErrorResponse, handled in invokeCallback, means failure.
		return true;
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
		} else {
			callback.success();
		}
	}

	public interface Callback {
		public void success();
		public void fail(int ecode, String emsg);
	}
}
