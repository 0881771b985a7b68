/*
 * Calls "execute.getDocs" for one page of an owner's documents and turns the response into a total
 * count, a Vector of Document objects and a can-add flag. parse packs these into a three-element
 * Object array, and invokeCallback unpacks it in the same order into the Callback's success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocsGet extends APIRequest {
	public interface Callback {
		void success(int total, Vector<Document> docs, boolean canAdd);

		void fail(int code, String message);
	}

	Callback callback;

	public DocsGet(int oid, int offset, int count) {
		super("execute.getDocs");
		param("owner_id", oid).param("offset", offset).param("count", count);
	}

	@Override
	public Object parse(JSONObject root) {
		Object res[];
		try {
			Vector<Document> docs = new Vector<Document>();
			// unwrapArray is called twice, here for the array and again below for the count; when
			// there is no array the count stays 0 and the vector empty.
			JSONArray arr = APIUtils.unwrapArray(root, "response").array;
			int count = 0;
			if (arr != null) {
				count = APIUtils.unwrapArray(root, "response").count;
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jo = arr.getJSONObject(i);
					Document doc = new Document(jo);
					docs.add(doc);
				}
			}
			// "can_add" defaults to 1, so a response without it reports true; only an explicit
			// value other than 1, such as 0, gives false.
			res = new Object[]{count, docs,
					root.getJSONObject("response").optInt("can_add", 1) == 1};
		} catch (Exception e) {
			// Any exception while reading discards the whole result, including documents already
			// collected.
			res = null;
		}
		return res;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object res) {
		if (callback != null) {
			if (res instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) res;
				callback.fail(er.errorCode, er.errorMessage);
			} else {
				// Indices follow the order built in parse: 0 is the total, 1 the documents, 2 the
				// can-add flag.
				Object r[] = (Object[]) res;
				callback.success((Integer) r[0], (Vector<Document>) r[1],
						(Boolean) r[2]);
			}
		}
	}
}
