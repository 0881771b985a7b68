/*
 * Builds a users.getFollowers request for one page of a user's followers and turns the reply into
 * user profiles. parse packs the total count and the profile list into a two-element array.
 * invokeCallback unpacks that array into Callback.success, and sends error replies and parse
 * failures to Callback.fail.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.UserProfile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionsGetFollowers extends APIRequest{
	Callback callback;
	public interface Callback{
		public void success(int count, Vector<UserProfile> objects);
		public void fail(int ecode, String emsg);
	}
	public SubscriptionsGetFollowers(int uid, int offset, int count){
		super("users.getFollowers");
		// The photo field requested here must match the key read back in parse; both pick
		// photo_medium_rec when displayDensity is above 1.
		this.param("fields", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec").param("user_id", uid).param("offset", offset).param("count", count);
	}

	@Override
	public Object parse(JSONObject resp){
		try{
			Vector<UserProfile> result=new Vector<UserProfile>();
			// A missing key or a malformed entry throws, which drops the whole page and makes
			// parse return null.
			JSONArray arr=APIUtils.unwrapArray(resp, "response").array;
			if(arr!=null){
				for(int i=0;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					UserProfile p=new UserProfile();
					p.firstName=o.getString("first_name");
					p.lastName=o.getString("last_name");
					p.fullName=p.firstName+" "+p.lastName;
					p.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
					p.uid=o.getInt("id");
					p.online=Global.getUserOnlineStatus(o);
					result.add(p);
				}
			}
			return new Object[]{APIUtils.unwrapArray(resp, "response").count, result};
		}catch(Exception x){}
		return null;
	}
	
	@Override
	public void invokeCallback(Object result){
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse r=(ErrorResponse)result;
				callback.fail(r.errorCode, r.errorMessage);
			}else if(result==null){
				// A null result here means parse threw.
				callback.fail(-2, "");
			}else{
				Object[] r=(Object[])result;
				callback.success((Integer)r[0], (Vector<UserProfile>)r[1]);
			}
		}
	}
	
	public APIRequest setCallback(final Callback callback){
		this.callback=callback;
		return this;
	}
}
