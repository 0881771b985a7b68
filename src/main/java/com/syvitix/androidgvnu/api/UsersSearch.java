/*
 * Runs a people search by name and turns the reply into UserProfile objects plus the total number
 * found. The constructor sets the query, paging, a field list and any extra filters. parse packs
 * {list, total} into an Object[], and invokeCallback unpacks it in that order. An ErrorResponse,
 * or null from an unreadable reply, goes to fail instead. The photo field is chosen from
 * Global.displayDensity both when the request is built and when it is parsed, so the two choices
 * must stay alike.
 */
package com.syvitix.androidgvnu.api;

import android.os.Bundle;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of people found by name, with the total found.
 */
public class UsersSearch extends APIRequest {

	public interface Callback{
		void success(ArrayList<UserProfile> results, int total);
		void fail(int ecode, String emsg);
	}

	public UsersSearch(String q, int offset, int count){
		// An empty Bundle adds no filters, so only the query and paging are sent.
		this(q, new Bundle(), offset, count);
	}

	/**
	 * Each int in xparams (country, city, age_from, age_to, sex, status) goes out as a filter.
	 */
	public UsersSearch(String q, Bundle xparams, int offset, int count){
		super("users.search");
		param("q", q).param("offset", offset).param("count", count);
		// This must name the same photo field that parse reads below. With displayDensity above 1
		// the medium picture is asked for, otherwise the smaller one.
		param("fields", (Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec")+",online,verified,city");
		// Bundle.getInt gives 0 when a key holds a value of another type, so a non-int filter goes
		// out as 0.
		for(String key:xparams.keySet())
			param(key, xparams.getInt(key));
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			ArrayList<UserProfile> list=new ArrayList<UserProfile>();
			// The array holds this page's people, and count is the total across all pages.
			JSONArrayWithCount a=APIUtils.unwrapArray(resp, "response");
			JSONArray arr=a.array;
			for(int i=0;i<arr.length();i++){
				JSONObject o=arr.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.uid=o.getInt("id");
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.online=Global.getUserOnlineStatus(o);
				// the city is the line under the name; extra tells a verified page
				u.university=o.has("city") ? o.getJSONObject("city").getString("title") : "";
				u.extra=o.optInt("verified")==1;
				list.add(u);
			}
			// The order {list, total} is what invokeCallback casts against.
			return new Object[]{list, a.count};
		}catch(Exception x){
			Log.w("vk", x);
		}
		// Any exception while reading the reply ends here. invokeCallback then reports fail(-2,
		// "").
		return null;
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse e=(ErrorResponse)result;
				callback.fail(e.errorCode, e.errorMessage);
			}else if(result==null){
				callback.fail(-2, "");
			}else{
				Object[] r=(Object[])result;
				callback.success((ArrayList<UserProfile>)r[0], (Integer)r[1]);
			}
		}
	}

	Callback callback;
	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
}
