/*
 * Deletes a post, photo, video or board topic with one request class, choosing the method and id
 * params from the type. parse ignores the reply and returns true, so invokeCallback calls fail for
 * an ErrorResponse and success for everything else.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class WallDelete extends APIRequest {
	Callback callback;

	/**
	 * Deletes an item of a NewsEntry's type: 0 a wall post (wall.delete), 1 a photo
	 * (photos.delete), 2 a video (video.delete), 4 a board topic (board.deleteTopic).
	 */
	public WallDelete(int ownerID, int itemID, int type) {
		// Any type other than 1, 2 or 4, including 3, falls through to wall.delete with post_id.
		super(type == 1 ? "photos.delete" : type == 2 ? "video.delete" : type == 4 ? "board.deleteTopic" : "wall.delete");
		if (type == 4)
			param("group_id", -ownerID).param("topic_id", itemID);
		else
			param("owner_id", ownerID).param(type == 1 ? "photo_id" : type == 2 ? "video_id" : "post_id", itemID);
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
