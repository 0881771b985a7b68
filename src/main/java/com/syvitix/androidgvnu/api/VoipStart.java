/*
 * Sends "voip.start" for one user id and reports either the new call's id and near stream name or
 * an error to the registered Callback. The handler built in the constructor sends success through
 * parse and then invokeCallback, and sends failures straight to the callback. The callback field
 * is read only when a result arrives, so setCallback must run before that for anything to be
 * reported.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class VoipStart extends APIRequest {
	
	Callback callback;

	public VoipStart(int uid){
		super("voip.start");
		param("user_id", uid);
		// Failures reach the callback from here; on success the handler runs parse and hands
		// its result on.
		handler(new APIHandler(){

			@Override
			public void success(JSONObject o) {
				VoipStart.this.invokeCallback(VoipStart.this.parse(o));
			}

			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null)
					callback.fail(ecode, emsg);
			}
		});
	}

	@Override
	public Object parse(JSONObject o) {
		// Stays null when the response, its id or its near_stream is absent, because lookup errors
		// are dropped.
		Object[] os=null;
		try{
			JSONObject p=o.getJSONObject("response");
			os=new Object[]{
				p.getInt("id"),
				p.getString("near_stream")
			};
		}catch(Exception x){
			// ignore
		}
		
		return os;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse er=(ErrorResponse)result;
			callback.fail(er.errorCode, er.errorMessage);
		}else{
			Object[] r=(Object[])result;
			callback.success((Integer)r[0], (String)r[1]);
		}
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public interface Callback{
		public void success(int id, String nearStream);
		public void fail(int errorCode, String errorMessage);
	}
}
