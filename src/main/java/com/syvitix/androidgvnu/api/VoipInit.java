/*
 * Starts a call session through voip.init and delivers the server address plus two values from the
 * params array to the Callback. The handler set in the constructor runs parse and then
 * invokeCallback on a successful reply, so a parse failure also surfaces as fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

public class VoipInit extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success(String serverURL, String streamID, String sessionSalt);
		public void fail(int ecode, String emsg);
	}
	public VoipInit(){
		super("voip.init");
		// Failures go straight to the callback; a successful reply is parsed and handed to it.
		handler(new APIHandler(){
			@Override
			public void success(JSONObject resp){
				VoipInit.this.invokeCallback(VoipInit.this.parse(resp));
			}
			
			@Override
			public void fail(int ecode, String emsg){
				if(VoipInit.this.callback!=null)
					VoipInit.this.callback.fail(ecode, emsg);
			}
		});
	}
	
	public Object parse(JSONObject resp){
		try{
			JSONObject response=resp.getJSONObject("response");
			// params index 0 becomes streamID and index 1 becomes sessionSalt, in the order
			// success receives them.
			return new String[]{response.getString("server"), response.getJSONArray("params").getString(0), response.getJSONArray("params").getString(1)};
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}
	
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse r=(ErrorResponse)result;
				callback.fail(r.errorCode, r.errorMessage);
			}else if(result==null){
				callback.fail(-2, "");
			}else{
				String[] r=(String[])result;
				callback.success(r[0], r[1], r[2]);
			}
		}
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
}
