/*
 * Asks the server for the signed-in user's invitations and turns the reply into GroupInvitation
 * objects. parse first indexes the reply's profiles by id, then walks the items, building a Group
 * from each and attaching its inviter from that index. invokeCallback hands the list or the error
 * to the Callback given to setCallback; with no callback set, the result is dropped.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's invitations to groups and events, each with who invited.
 */
public class GroupsGetInvites extends APIRequest {

	public interface Callback{
		void success(ArrayList<GroupInvitation> invitations);
		void fail(int ecode, String emsg);
	}

	public GroupsGetInvites(){
		super("groups.getInvites");
		// extended brings the inviters' profiles beside the groups.
		param("extended", 1);
		// members_count fills GroupInvitation.size, and start_date fills the Group's startTime.
		param("fields", "members_count,start_date");
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			HashMap<Integer, UserProfile> inviters=new HashMap<Integer, UserProfile>();
			// The profiles are read first so that each item's invited_by can be looked up while
			// the items are walked in one pass.
			JSONArray profiles=resp.getJSONObject("response").getJSONArray("profiles");
			for(int i=0;i<profiles.length();i++){
				JSONObject p=profiles.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=p.getInt("id");
				u.firstName=p.getString("first_name");
				u.lastName=p.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				inviters.put(u.uid, u);
			}
			ArrayList<GroupInvitation> list=new ArrayList<GroupInvitation>();
			JSONArray items=APIUtils.unwrapArray(resp, "response").array;
			for(int i=0;i<items.length();i++){
				JSONObject o=items.getJSONObject(i);
				GroupInvitation inv=new GroupInvitation();
				inv.group=new Group(o);
				// An inviter id that is absent from profiles leaves inviter null.
				inv.inviter=inviters.get(o.getInt("invited_by"));
				inv.size=o.optInt("members_count");
				list.add(inv);
			}
			return list;
		}catch(Exception x){
			Log.w("vk", x);
		}
		// Any read failure is logged and gives null in place of the list.
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse e=(ErrorResponse)result;
				callback.fail(e.errorCode, e.errorMessage);
			}else{
				callback.success((ArrayList<GroupInvitation>)result);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
