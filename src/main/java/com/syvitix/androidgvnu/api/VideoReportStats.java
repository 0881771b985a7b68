/*
 * Reports a playback event for one video along with its quality. The reply body is ignored, and
 * any result other than an error reply counts as success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class VideoReportStats extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
	public VideoReportStats(int oid, int vid, int quality, boolean start){
		// start picks the method: true sends video.playStarted, false sends video.incViewCounter.
		super(start ? "video.playStarted" : "video.incViewCounter");
		param("video_id", vid);
		param("owner_id", oid);
		param("act", "android_app_play");
		param("quality", quality);
	}

	public Object parse(JSONObject resp){
		try{
			return true;
		}catch(Exception x){}
		return null;
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
	
	/**
	 * Error replies reach fail; everything else reaches success.
	 */
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse r=(ErrorResponse)result;
				callback.fail(r.errorCode, r.errorMessage);
			}else{
				callback.success();
			}
		}
	}
}
