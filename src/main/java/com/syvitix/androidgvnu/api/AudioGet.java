/*
 * Sends its method with its params, turns the reply's array into AudioFile objects, and hands the
 * list to the callback set by setCallback. Subclasses change only the method and the params.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.AudioFile;
import com.syvitix.androidgvnu.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The audio files of a user (a group when uid is negative), with their albums' ids. The other
 * lists of audio files (search, recommendations) come back the same way.
 */
public class AudioGet extends APIRequest {
	public interface Callback {
		void success(ArrayList<AudioFile> files);

		void fail(int ecode, String emsg);
	}

	Callback callback;

	public AudioGet(int uid) {
		this("audio.get");
		param("owner_id", uid);
	}

	/**
	 * For subclasses that reuse the parsing under another method name.
	 */
	protected AudioGet(String method) {
		super(method);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			// Reads both reply shapes; no array gives an empty list.
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			ArrayList<AudioFile> res = new ArrayList<AudioFile>();
			for (int i = 0; arr != null && i < arr.length(); i++)
				res.add(new AudioFile(arr.getJSONObject(i)));
			return res;
		} catch (Exception x) {
			// One entry that can't be read drops the whole list, and the result becomes null.
			Log.w("vk", x);
			return null;
		}
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				callback.success((ArrayList<AudioFile>) result);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
