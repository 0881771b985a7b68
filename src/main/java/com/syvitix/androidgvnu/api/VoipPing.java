/*
 * Polls an active call for events and dispatches each one to the Callback while the reply is being
 * parsed. parse walks the response array, matches each custom code to a callback method, and calls
 * success once the whole array has been read. The callback must therefore be set before the reply
 * arrives.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoipPing extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success();
		public void fail(int ecode, String emsg);
		public void onReceived();
		public void onReply(String streamID);
		public void onHangup();
		public void onCamera(boolean enabled);
	}
	public VoipPing(int cid){
		super("voip.ping");
		param("call_id", cid);
	}

	public Object parse(JSONObject resp){
		try{
			JSONArray arr=resp.getJSONArray("response");
			for(int i=0;i<arr.length();i++){
				JSONObject ev=arr.getJSONObject(i);
				// Events without a custom object are skipped silently.
				if(ev.has("custom")){
					String code=ev.getJSONObject("custom").optString("code");
					if("received".equals(code)){
						if(callback!=null)
							callback.onReceived();
					}else if("reply".equals(code)){
						if(callback!=null)
							callback.onReply(ev.getJSONObject("custom").optString("stream"));
					}else if("hangup".equals(code)){
						if(callback!=null)
							callback.onHangup();
					}else if("camera".equals(code)){
						if(callback!=null)
							callback.onCamera(ev.getJSONObject("custom").optInt("available")==1);
					}else if("replied".equals(code)){
						if(callback!=null)
							callback.onReply(null);
					}else{
						Log.e("vk", "Unknown event: "+code);
					}
				}
			}
			
			if(callback!=null)
				callback.success();
			return resp;
		}catch(Exception e){}
		return resp;
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
}
