/*
 * Searches groups by text and returns a page of Group objects plus the total match count. parse
 * packs both into a two-element array that invokeCallback unpacks in the same order, so the two
 * must change together.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class GroupsSearch extends APIRequest {
	public GroupsSearch(String q, int offset, int count) {
		super("groups.search");
		param("q", q).param("offset", offset).param("count", count);
		// Asks the server to include start_date in each group object.
		param("fields", "start_date");
	}

	@Override
	public Object parse(JSONObject o) {
		try {
			Vector<Group> result = new Vector<Group>();
			JSONArrayWithCount a = APIUtils.unwrapArray(o, "response");
			// Without an array, success still fires with an empty list and a count of 0.
			if (a.array != null) {
				for (int i = 0; i < a.array.length(); i++) {
					JSONObject gr = a.array.getJSONObject(i);
					Group g = new Group(gr);
					result.add(g);
				}
				return new Object[] { result, APIUtils.unwrapArray(o, "response").count };
			} else
				return new Object[] { result, 0 };
		} catch (Exception x) {
			return null;
		}
	}

	Callback callback;

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else if (result == null) {
				// A null result means parse threw; it is reported as code -2 with an empty
				// message.
				callback.fail(-2, "");
			} else {
				Object r[] = (Object[]) result;
				callback.success((Vector<Group>) r[0], (Integer) r[1]);
			}
		}
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	public interface Callback {
		public void success(List<Group> result, int count);

		public void fail(int ecode, String emsg);
	}
}
