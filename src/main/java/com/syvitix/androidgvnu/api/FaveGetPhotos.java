/*
 * Loads a page of the user's favourite photos with "fave.getPhotos", building a Photo from each
 * item alongside the server's total count. parse returns a two-element array of count and photos,
 * and invokeCallback turns an ErrorResponse, a null result, or that array into fail or success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.Photo;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaveGetPhotos extends APIRequest {
	public interface Callback {
		void success(int total, Vector<Photo> photos);

		void fail(int code, String message);
	}

	Callback callback;

	public FaveGetPhotos(int offset, int count) {
		super("fave.getPhotos");
		param("offset", offset).param("count", count);
		// photo_sizes=1 is added to every request, while offset and count select the page.
		param("photo_sizes", 1);
	}

	@Override
	public Object parse(JSONObject root) {
		try {
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			Vector<Photo> res = new Vector<Photo>();
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jp = arr.getJSONObject(i);
					Photo p = new Photo(jp);
					res.add(p);
				}
			}
			// The total comes from a second unwrapArray call; with no array the photo vector is
			// simply empty.
			return new Object[] {
					APIUtils.unwrapArray(root, "response").count, res };
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (res == null) {
				callback.fail(-2, "");
			} else {
				Object r[] = (Object[]) res;
				callback.success((Integer) r[0], (Vector<Photo>) r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}
}
