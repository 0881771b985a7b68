/*
 * Fetches a single video by owner and id through video.get and hands the parsed VideoFile to a
 * Callback. Error replies go to fail; every other result is cast and passed to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGetById extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success(VideoFile file);
		public void fail(int ecode, String emsg);
	}
	public VideoGetById(int oid, int vid, String access_key){
		super("video.get");
		// Owner and id are joined with an underscore, so owner 5 and video 12 become 5_12.
		param("videos", oid+"_"+vid);
		param("extended", 1);
		if(access_key!=null)
			param("access_key", access_key);
	}

	@Override
	public Object parse(JSONObject o){
		try{
			JSONArray arr=APIUtils.unwrapArray(o, "response").array;
			VideoFile result=new VideoFile();
			// An empty array leaves the blank VideoFile created above as the result.
			if(arr.length()>0){
				JSONObject vid=arr.getJSONObject(0);
				result=new VideoFile(vid);
			}
			return result;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse r=(ErrorResponse)result;
				callback.fail(r.errorCode, r.errorMessage);
			}else{
				callback.success((VideoFile)result);
			}
		}
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
}
