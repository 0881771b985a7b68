/*
 * Sends "wall.edit" with the owner, the post id and the new message text, and reports only success
 * or an error code and message to the registered Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class WallEdit extends APIRequest {
	
	Callback callback;

	public WallEdit(int postID, int oid, String text){
		super("wall.edit");
		param("owner_id", oid);
		param("post_id", postID);
		param("message", text);
	}

	@Override
	public Object parse(JSONObject o) {
		// The reply body is not inspected, so any non-error response counts as success.
		return true;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			callback.success();
		}
	}
	
	public interface Callback{
		public void success();
		public void fail(int errorCode, String errorMessage);
	}
}
