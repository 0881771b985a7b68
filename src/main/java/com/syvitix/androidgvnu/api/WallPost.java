/*
 * Sends "wall.post" with an owner and post id and hands the post_id from the reply, or an error,
 * to the registered Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class WallPost extends APIRequest {
	
	Callback callback;

	public WallPost(int ownerID, int postID){
		super("wall.post");
		param("post_id", postID).param("owner_id", ownerID);
	}

	@Override
	public Object parse(JSONObject o) {
		// Left null, with the exception logged under the "vk" tag, when the response or its
		// post_id is missing.
		Integer i=null;
		try{
			JSONObject r=o.getJSONObject("response");
			i=r.getInt("post_id");
		}catch(Exception x){
			Log.w("vk", x);
		}
		return i;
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
			// The Integer from parse is unboxed to the int the Callback takes.
			callback.success((Integer)result);
		}
	}
	
	public interface Callback{
		public void success(int postId);
		public void fail(int errorCode, String errorMessage);
	}
}
