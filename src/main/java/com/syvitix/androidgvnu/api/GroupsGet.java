/*
 * Fetches a user's groups with groups.get in extended form, also asking for start_date, and builds
 * one Group from each object in response.items. invokeCallback routes an ErrorResponse to fail and
 * otherwise passes the list, or null after a parse failure, to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGet extends APIRequest{
	public GroupsGet(int user_id) {
		super("groups.get");
		param("user_id", user_id);
		param("extended", 1);
		param("fields", "start_date");
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			ArrayList<Group> groups=new ArrayList<Group>();
			JSONArray list=resp.getJSONObject("response").getJSONArray("items");
			if(list!=null){
				for(int i=0;i<list.length();i++){
					JSONObject g=list.getJSONObject(i);
					Group group=new Group(g);
					groups.add(group);
				}
			}
			return groups;
		}catch(Exception x){
			// Any parse error is logged, and the groups built so far are discarded.
			Log.w("vk", x);
			return null;
		}
	}
	
	Callback callback;
	
	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				callback.success((ArrayList<Group>)result);
			}
		}
	}
	
	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public interface Callback{
		void success(ArrayList<Group> list);
		void fail(int errorCode, String errorMsg);
	}
}
