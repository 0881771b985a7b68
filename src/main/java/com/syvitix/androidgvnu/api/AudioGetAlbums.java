/*
 * Sends audio.getAlbums for one owner, keeps only each album's id and title as an AudioPlaylist,
 * and passes the list to the callback set by setCallback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.AudioPlaylist;
import com.syvitix.androidgvnu.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The albums of a user's (a group's, when uid is negative) audio files.
 */
public class AudioGetAlbums extends APIRequest {
	public interface Callback {
		void success(ArrayList<AudioPlaylist> albums);

		void fail(int ecode, String emsg);
	}

	Callback callback;

	public AudioGetAlbums(int uid) {
		super("audio.getAlbums");
		param("owner_id", uid);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			// Accepts both reply shapes; no array gives an empty list.
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			ArrayList<AudioPlaylist> res = new ArrayList<AudioPlaylist>();
			for (int i = 0; arr != null && i < arr.length(); i++) {
				AudioPlaylist pl = new AudioPlaylist();
				// Each item needs both id and title; an item missing either makes the whole result
				// null.
				pl.id = arr.getJSONObject(i).getInt("id");
				pl.title = arr.getJSONObject(i).getString("title");
				res.add(pl);
			}
			return res;
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			// Server errors go to fail, and anything else goes to success.
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((ArrayList<AudioPlaylist>) result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
