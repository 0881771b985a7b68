/*
 * Sends a complaint about a post, a photo or a video. type chooses both the method name and the
 * name of the id parameter, and the reply's content is ignored.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class ReportContent extends APIRequest {
	Callback callback;

	/**
	 * Reports a post, a photo or a video (type "post", "photo", "video") for the reason: its index
	 * in R.array.report_reasons.
	 */
	public ReportContent(String type, int ownerID, int itemID, int reason) {
		// Anything other than "photo" or "video", null included, is reported as a wall post with
		// post_id.
		super("photo".equals(type) ? "photos.report" : "video".equals(type) ? "video.report" : "wall.reportPost");
		param("owner_id", ownerID).param("photo".equals(type) ? "photo_id" : "video".equals(type) ? "video_id" : "post_id", itemID);
		// The reason is sent as the given number.
		param("reason", reason);
	}

	@Override
	public Object parse(JSONObject o) {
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
