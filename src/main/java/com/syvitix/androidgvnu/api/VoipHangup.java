/*
 * Tells the server that a call has ended, with a reason code, and reports the outcome to a
 * Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class VoipHangup extends APIRequest{
	Callback callback;
	/**
	 * Reason codes for the constructor; the network error code is the only negative value.
	 */
	public static int REASON_USER_REPLIED=0, REASON_BUSY=1, REASON_TIMEOUT=2, REASON_USER_NOT_REPLIED=3, REASON_NETWORK_ERROR=-1;
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
	}
	public VoipHangup(int cid, int uid, int reason){
		super("voip.hangup");
		// The reason is sent as its decimal string, so REASON_TIMEOUT goes out as 2.
		param("call_id", cid).param("from_id", uid).param("reason", reason+"");
		Log.d("vk", "r "+reason);
	}
	
	public Object parse(JSONObject resp){
		try{
			return true;
		}catch(Exception e){}
		return null;
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
	
	public void invokeCallback(Object r){
		if(callback!=null){
			if(r instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)r;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success();
			}
		}
	}
}
