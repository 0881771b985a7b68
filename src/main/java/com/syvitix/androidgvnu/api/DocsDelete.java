/*
 * Deletes one document by owner id and document id, reporting plain success or the server's error
 * code and message through its Callback.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class DocsDelete extends APIRequest {
	public interface Callback {
		void success();

		void fail(int code, String message);
	}

	Callback callback;

	public DocsDelete(int oid, int did) {
		super("docs.delete");
		// Each id is sent under two parameter names with the same value: "oid" and "owner_id",
		// then "did" and "doc_id".
		param("oid", oid).param("owner_id", oid);
		param("did", did).param("doc_id", did);
	}

	@Override
	public Object parse(JSONObject root) {
		// The body is not read; reaching parse counts as success.
		return true;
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
				callback.success();
			}
		}
	}
}
