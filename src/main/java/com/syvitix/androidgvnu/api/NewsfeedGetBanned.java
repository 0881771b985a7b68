/*
 * Fetches the people and the groups hidden from the feed and returns both as UserProfile lists.
 * Users are read field by field. Groups go through Group(JSONObject) and are copied into profiles
 * with a negated id, so a group and a user with the same number stay apart. invokeCallback splits
 * the Object[] pair for success, or calls fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people and the groups hidden from the signed-in user's news feed; a group comes as a
 * UserProfile whose uid is minus the group's id.
 */
public class NewsfeedGetBanned extends APIRequest {

	public interface Callback{
		void success(ArrayList<UserProfile> users, ArrayList<UserProfile> groups);
		void fail(int ecode, String emsg);
	}

	public NewsfeedGetBanned(){
		super("newsfeed.getBanned");
		param("extended", 1);
		// This must name the same photo key that the user loop reads below; otherwise getString
		// throws there and parse returns null.
		param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONObject r=resp.getJSONObject("response");
			ArrayList<UserProfile> users=new ArrayList<UserProfile>(), groups=new ArrayList<UserProfile>();
			JSONArray arr=r.getJSONArray("users");
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=o.getInt("id");
				u.fullName=o.getString("first_name")+" "+o.getString("last_name");
				// This reads the photo key requested in fields above.
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				users.add(u);
			}
			arr=r.getJSONArray("groups");
			for(int i=0;i<arr.length();i++){
				// Group chooses photo_100 or photo_50 by itself, using the same density rule.
				Group g=new Group(arr.getJSONObject(i));
				UserProfile u=new UserProfile();
				// For example, group 123 becomes uid -123.
				u.uid=-g.id;
				u.fullName=g.name;
				u.photo=g.photo;
				groups.add(u);
			}
			return new Object[]{users, groups};
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse e=(ErrorResponse)result;
				callback.fail(e.errorCode, e.errorMessage);
			}else if(result==null){
				// An unreadable reply, where parse returned null, reaches fail as code -2 with an
				// empty message.
				callback.fail(-2, "");
			}else{
				Object[] r=(Object[])result;
				callback.success((ArrayList<UserProfile>)r[0], (ArrayList<UserProfile>)r[1]);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
