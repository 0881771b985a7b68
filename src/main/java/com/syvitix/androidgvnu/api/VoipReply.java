/*
 * Sends a "voip.reply" request with the call and caller ids and turns the reply's response object
 * into four strings. These strings, or an error code and message, go to the listener set through
 * setCallback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class VoipReply extends APIRequest {
	
	Callback callback;

	public VoipReply(int callID, int fromID){
		super("voip.reply");
		param("call_id", callID).param("from_id", fromID);
	}

	@Override
	public Object parse(JSONObject o) {
		// Stays null if the response object or any of the four keys is missing, since the
		// exception is swallowed.
		String[] ss=null;
		try{
			JSONObject p=o.getJSONObject("response");
			ss=new String[]{
					p.getString("rtmp_server"),
					p.getString("near_stream"),
					p.getString("far_stream"),
					p.getString("hash")
				};
		}catch(Exception x){
			// ignore
		}
		return ss;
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
			// Index order follows parse: server, near stream, far stream, hash.
			String[] r=(String[])result;
			callback.success(r[0], r[1], r[2], r[3]);
		}
	}
	
	public interface Callback{
		public void success(String rtmpServer, String nearStream, String farStream, String hash);
		public void fail(int errorCode, String errorMessage);
	}
}
