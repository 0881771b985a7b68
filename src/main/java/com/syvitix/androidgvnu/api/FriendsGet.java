/*
 * Builds a friends.get request for one user and turns its JSON reply into a list of UserProfile
 * objects, handing the outcome to a Callback. The constructor picks the requested fields and the
 * ordering. parse reads response.items, skips offline entries when onlyOnline is set, and returns
 * null on any exception. invokeCallback reports an ErrorResponse or a null result as a failure and
 * anything else as success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGet extends APIRequest {

	public interface Callback{
		void success(ArrayList<UserProfile> friends);
		void fail(int ecode, String emsg);
	}

	private boolean onlyOnline;

	public FriendsGet(int _uid, boolean onlyOnline){
		super("friends.get");
		this.onlyOnline=onlyOnline;
		// A uid of 0 or Global.uid means the current user: only then are birthday, genitive names
		// and sex requested. The photo size follows display density.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online"+(_uid==Global.uid || _uid==0 ? ",bdate,first_name_gen,last_name_gen,sex" : ""));
		if(_uid==0 || _uid==Global.uid)
			param("order", "hints");
		param("user_id", _uid);
	}

	private UserProfile parseProfile(JSONObject o) throws JSONException{
		UserProfile u=new UserProfile();
		u.firstName=o.getString("first_name");
		u.lastName=o.getString("last_name");
		u.fullName=u.firstName+" "+u.lastName;
		u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		u.uid=o.getInt("id");
		u.online=Global.getUserOnlineStatus(o);
		u.bdate=o.optString("bdate");
		u.female=o.optInt("sex")==1;
		// the genitive form of the name is kept in the university field
		if(o.has("first_name_gen"))
			u.university=o.getString("first_name_gen")+" "+o.getString("last_name_gen");
		return u;
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			ArrayList<UserProfile> list=new ArrayList<UserProfile>();
			JSONArray arr=resp.getJSONObject("response").getJSONArray("items");
			if(arr!=null){
				for(int i=0;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					// Entries with no "online" key count as offline here, so they are dropped when
					// filtering.
					if(onlyOnline && o.optInt("online")==0)
						continue;
					list.add(parseProfile(o));
				}
			}
			return list;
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
				// A code of -2 with an empty message marks a parse failure, because parse returns
				// null after logging the exception.
				callback.fail(-2, "");
			}else{
				callback.success((ArrayList<UserProfile>)result);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
