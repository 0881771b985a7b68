/*
 * Requests groups by numeric ID and turns the response array into a Group array in the same order.
 * A caller registers a Callback, and invokeCallback sends an ErrorResponse to fail and any other
 * result to success.
 */
package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsGetById extends APIRequest {
	public GroupsGetById(int[] gids){
		super("groups.getById");
		// The IDs are boxed so TextUtils.join can build a comma list: {12, 34} becomes "12,34".
		ArrayList<Integer> ids=new ArrayList<Integer>();
		for(int gid:gids) ids.add(gid);
		param("group_ids", TextUtils.join(",", ids));
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			JSONArray a=o.getJSONArray("response");
			Group[] groups=new Group[a.length()];
			for(int i=0;i<a.length();i++){
				JSONObject jo=a.getJSONObject(i);
				Group group=new Group(jo);
				groups[i]=group;
			}
			return groups;
		} catch (Exception e) {
			return null;
		}
	}
	Callback callback;
	
	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((Group[]) result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
	
	public interface Callback {
		public void success(Group[] groups);

		public void fail(int ecode, String emsg);
	}
}
