package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class NotesGetById extends APIRequest {
	Callback callback;

	public NotesGetById(int oid, int nid) {
		super("notes.getById");
		param("owner_id", oid).param("note_id", nid);
	}

	@Override
	public Object parse(JSONObject o) {
		String s=null;
		try{
			// A missing or non-object "response" leaves s null; a missing "view_url" gives an
			// empty string, so success may receive either.
			JSONObject jroot=o.getJSONObject("response");		
			s=jroot.optString("view_url");
		}catch (Exception x){}
		return s;
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			// Errors go to fail; otherwise the view URL from parse, possibly null.
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			}else
				callback.success((String)result);
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success(String viewUrl);
		public void fail(int error_code,String error_message);
	}
}
