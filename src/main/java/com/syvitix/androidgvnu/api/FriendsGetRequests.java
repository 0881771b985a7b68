/*
 * Sends friends.getRequests with the mutual-friends and city fields and parses the reply into
 * FriendRequest lists. parseList builds each FriendRequest through parseProfile, which also reads
 * each mutual friend. parse returns requests, recommendations and their count in that order, and
 * invokeCallback unpacks them for the callback set by setCallback.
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

/**
 * One page of friend requests, with the recommendations and their number; or, with
 * onlyRecommends, the recommendations alone.
 */
public class FriendsGetRequests extends APIRequest {

	public interface Callback{
		void success(ArrayList<FriendRequest> reqs, ArrayList<FriendRequest> recommends, int recommCount);
		void fail(int ecode, String emsg);
	}

	boolean onlyRecommends;

	public FriendsGetRequests(int offset, int count, boolean onlyRecommends){
		super("friends.getRequests");
		this.onlyRecommends=onlyRecommends;
		param("offset", offset).param("count", count).param("need_mutual", 1);
		// The photo field chosen by density must match the key that parseProfile reads.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",city");
		if(onlyRecommends)
			param("suggested", 1);
	}

	private UserProfile parseProfile(JSONObject o) throws JSONException{
		UserProfile u=new UserProfile();
		u.uid=o.getInt("id");
		u.firstName=o.getString("first_name");
		u.lastName=o.getString("last_name");
		// fullName joins the names with a space, the separator SearchIndexer splits on.
		u.fullName=u.firstName+" "+u.lastName;
		u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
		return u;
	}

	private ArrayList<FriendRequest> parseList(JSONArray arr) throws JSONException{
		ArrayList<FriendRequest> list=new ArrayList<FriendRequest>();
		for(int i=0;i<arr.length();i++){
			JSONObject o=arr.getJSONObject(i);
			FriendRequest r=new FriendRequest();
			r.profile=parseProfile(o);
			// The city title, or null when there is none.
			r.info=o.has("city") ? o.getJSONObject("city").getString("title") : null;
			// optString gives an empty string when there is no message.
			r.message=o.optString("message");
			JSONObject mutual=o.optJSONObject("mutual");
			// Without "mutual", the count stays 0 and the array stays null.
			if(mutual!=null){
				r.numMutualFriends=mutual.getInt("count");
				JSONArray users=mutual.getJSONArray("users");
				r.mutualFriends=new UserProfile[users.length()];
				for(int j=0;j<users.length();j++)
					r.mutualFriends[j]=parseProfile(users.getJSONObject(j));
			}
			list.add(r);
		}
		return list;
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONArrayWithCount a=APIUtils.unwrapArray(resp, "response");
			// With onlyRecommends, the reply's list is the recommendations, and the requests come
			// back empty.
			if(onlyRecommends)
				return new Object[]{new ArrayList<FriendRequest>(), parseList(a.array), a.count};
			// Otherwise the recommendations sit inside the response object with their own count. A
			// missing list makes parseList throw, which makes the whole result null.
			JSONArrayWithCount rec=APIUtils.unwrapArray(resp.getJSONObject("response"), "recommendations");
			return new Object[]{parseList(a.array), parseList(rec.array), rec.count};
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
				// -2 marks a reply that couldn't be read.
				callback.fail(-2, "");
			}else{
				Object[] r=(Object[])result;
				callback.success((ArrayList<FriendRequest>)r[0], (ArrayList<FriendRequest>)r[1], (Integer)r[2]);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
