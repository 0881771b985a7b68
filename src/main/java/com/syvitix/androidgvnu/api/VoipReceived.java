/*
 * Sends voip.received for a call id and a sender id. The reply body is ignored, and any result
 * other than an error reply goes to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class VoipReceived extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
	public VoipReceived(int cid, int uid){
		super("voip.received");
		param("call_id", cid).param("from_id", uid);
	}
	
	public Object parse(JSONObject resp){
		try{
			// parse always yields true, so invokeCallback never receives null from it.
			return true;
		}catch(Exception x){}
		return null;
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
	
	public void invokeCallback(Object r){
		if(callback!=null){
			if(r instanceof ErrorResponse){
				ErrorResponse r2=(ErrorResponse)r;
				callback.fail(r2.errorCode, r2.errorMessage);
			}else{
				callback.success();
			}
		}
	}
}
