/*
 * Sends an execute request whose script fetches up to 50 friend suggestions plus the current
 * user's country id. It then builds UserProfile entries whose university field holds a subtitle
 * line. The constructor formats the script with Locale.US, and parse reads response.f and
 * response.mc. invokeCallback sends an ErrorResponse to fail and any other result, including null,
 * to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.VKApplication;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsGetSuggestions extends APIRequest {

	boolean mutual=false;

	public FriendsGetSuggestions(boolean onlyMutual) {
		super("execute");
		mutual=onlyMutual;
		// The mutual flag adds filter:"mutual" to the script, and Global.uid fills the user_ids
		// placeholder, so uid 5 gives user_ids:5.
		String code=String.format(Locale.US, "var f=API.friends.getSuggestions({fields:\"%s,education,city,country,common_count\",count:50%s}).items;" +
				"return {f:f,mc:API.getProfiles({user_ids:%d,fields:\"country\"})[0].country.id};", Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec", onlyMutual ? ",filter:\"mutual\"" : "", Global.uid);
		param("code", code);
	}

	public interface Callback{
		void success(ArrayList<UserProfile> friends);
		void fail(int ecode, String emsg);
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			// A missing mc becomes 0, which the check below treats as own country unknown.
			int myCountry=resp.getJSONObject("response").optInt("mc");
			ArrayList<UserProfile> list=new ArrayList<UserProfile>();
			JSONArray a=resp.getJSONObject("response").getJSONArray("f");
			for(int i=0; i < a.length(); i++){
				JSONObject o=a.getJSONObject(i);
				UserProfile u=new UserProfile();
				u.firstName=o.getString("first_name");
				u.lastName=o.getString("last_name");
				u.fullName=u.firstName+" "+u.lastName;
				u.photo=o.getString(Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec");
				u.uid=o.getInt("id");
				u.university="";
				// The subtitle is the mutual-friend count when filtering for mutual friends with a
				// count above 0. Otherwise it is the university, or else the country and city.
				if(mutual && o.has("common_count") && o.getInt("common_count")>0){
					u.university=Global.langPlural(R.array.num_mutual_friends_req, o.optInt("common_count"), VKApplication.context.getResources());
				}else{
					// "country" is an object; compare its id with the current user's country
					JSONObject countryObj=o.optJSONObject("country");
					int country=countryObj!=null ? countryObj.optInt("id") : 0;
					// show the university only for users from the same country (or when own country is unknown)
					if((myCountry==0 || myCountry==country) && o.optString("university_name", "").length() > 0){
						u.university = o.getString("university_name").replace("\r\n", "");
						if (o.optInt("graduation", 0) > 0){
							// The graduation year keeps its last two digits, so 2008 gives " '08".
							u.university += " '" + String.format("%02d", o.getInt("graduation") % 100);
						}
					}else{
						if(o.has("country")){
							// This branch is also reached when the university is empty or the
							// country differs. getJSONObject throws if "country" is not an object,
							// which aborts the whole parse and returns null.
							u.university=o.getJSONObject("country").getString("title");
							if(o.has("city")){
								u.university+=", "+o.getJSONObject("city").getString("title");
							}
						}
					}
				}
				list.add(u);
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
			}else{
				// A null from a failed parse also lands here, unlike in FriendsGet.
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
