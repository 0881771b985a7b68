package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.NewsfeedList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsfeedGetLists extends APIRequest {
	Callback callback;
	
	public NewsfeedGetLists() {
		super("newsfeed.getLists");
	}

	@Override
	public Object parse(JSONObject o) {
		// Keeps whatever lists were parsed before an error; a malformed reply yields an empty
		// list, never null, so success can iterate without checking.
		ArrayList<NewsfeedList> result=new ArrayList<NewsfeedList>();
		try{
			JSONArray ja=APIUtils.unwrapArray(o, "response").array;
			for(int i=0; i<ja.length(); i++){
				JSONObject jl=ja.getJSONObject(i);
				result.add(new NewsfeedList(jl.getInt("id"), jl.getString("title")));
			}
		}catch(Exception x){}
		return result;
	}
	
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			// Error responses go to fail; otherwise result is the list built by parse.
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else
				callback.success((ArrayList<NewsfeedList>)result);
		}
	}
	
	public interface Callback{
		public void success(ArrayList<NewsfeedList> lists);
		public void fail(int error_code,String error_message);
	}
}
