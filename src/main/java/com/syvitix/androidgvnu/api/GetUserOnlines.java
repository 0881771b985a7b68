/*
 * Builds an execute.getUserOnlines request for a comma-joined list of user ids, turns the response
 * array into a map from each entry's id to the status Global.getUserOnlineStatus derives from it,
 * and hands that map to a registered Callback. invokeCallback expects either an ErrorResponse,
 * which goes to fail, or whatever parse produced, which goes to success.
 */
package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserOnlines extends APIRequest{
	public GetUserOnlines(List<Integer> uids) {
		super("execute.getUserOnlines");
		// Ids are joined as text, so 3, 17 and 42 become "3,17,42", and an empty list sends an
		// empty value.
		param("user_ids", TextUtils.join(",", uids));
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			HashMap<Integer, Integer> onlines=new HashMap<Integer, Integer>();
			JSONArray list=resp.getJSONArray("response");
			for(int i=0;i<list.length();i++){
				JSONObject obj=list.getJSONObject(i);
				// A repeated id overwrites its earlier entry, so the map keeps the last status
				// seen.
				onlines.put(obj.getInt("id"), Global.getUserOnlineStatus(obj));
			}
			return onlines;
		}catch(Exception x){
			// Any missing key or wrong type drops the partial map, and the null reaches success as
			// a null map.
			return null;
		}
	}

	Callback callback;
	
	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}
	
	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((HashMap<Integer, Integer>)result);
			}
		}
	}
	
	public interface Callback{
		/**
		 * Колбэк с 1м параметром - статусы онлайна по id, переданным в конструкторе.
		 * @param onlines статусы онлайна по id.
		 */
		void success(HashMap<Integer, Integer> onlines);
		void fail(int errorCode, String errorMsg);
	}
}
