/*
 * Requests a user's profile summary via execute.getUserInfo and flattens the response into an
 * eight-slot Object array, which invokeCallback unpacks by position into the typed
 * Callback.success arguments. Parse and callback must agree on slot order and boxed types: name,
 * avatar URL, two export flags, time, intro, country and the new-items flag. An ErrorResponse goes
 * to fail with its own code and message, while a result that cannot be unpacked goes to fail with
 * -1 and an empty message.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/*
 * Returns array(8): 
 * [0] => String - Name
 * [1] => String - avatar url
 * [2] => boolean - twitter attached
 * [3] => boolean - facebook attached
 * [4] => int - time
 * [5] => int - intro id
 * [6] => int - country id
 * [7] => boolean - true if has_new_items is 1
 */
public class GetWallInfo extends APIRequest{
	private int id;
	public GetWallInfo(int userID) {
		super("execute.getUserInfo");
		param("user_id", userID);
		id=userID;
	}

	@Override
	public Object parse(JSONObject resp) {
		try{
			JSONObject response=resp.getJSONObject("response");
			JSONObject profile=response.getJSONObject("profile");
			int intro=response.getJSONObject("info").getInt("intro");
			JSONObject exports=profile.optJSONObject("exports");
			int country=0;
			// Country stays 0 when the profile has no country object.
			if(profile.has("country"))
				country=profile.getJSONObject("country").getInt("id");
			// Slot order here must match the casts in invokeCallback; a density above 1 picks
			// photo_100, otherwise photo_50, and a missing exports object leaves both flags false.
			return new Object[]{
				profile.getString("first_name")+" "+profile.getString("last_name"),
				profile.getString(Global.displayDensity>1 ? "photo_100" : "photo_50"),
				exports!=null && exports.optInt("twitter")==1,
				exports!=null && exports.optInt("facebook")==1,
				response.getInt("time"),
				intro,
				country,
				response.optInt("has_new_items")==1
		};
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	Callback callback;
	
	@Override
	public void invokeCallback(Object result) {
		if(callback!=null){
			if(result instanceof ErrorResponse){
				ErrorResponse er=(ErrorResponse)result;
				callback.fail(er.errorCode, er.errorMessage);
			}else{
				try{
					Object[] arr=(Object[])result;
					// A null from a failed parse throws here and ends up as fail(-1, "").
					callback.success((String)arr[0], (String)arr[1], (Boolean)arr[2], (Boolean)arr[3], (Integer)arr[4], (Integer)arr[5], (Integer)arr[6], (Boolean)arr[7]);
				}catch(Exception x){
					Log.w("vk",x);
					callback.fail(-1, "");
				}
			}
		}
	}
	
	public APIRequest setCallback(Callback cb) {
		callback=cb;
		return this;
	}

	public interface Callback{
		void success(String name, String avatar, boolean hasTwitter, boolean hasFacebook, int time, int intro, int country, boolean hasNewItems);
		void fail(int errorCode, String errorMsg);
	}
}
