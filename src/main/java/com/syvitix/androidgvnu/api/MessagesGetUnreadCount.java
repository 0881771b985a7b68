package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;

import org.json.JSONObject;

public class MessagesGetUnreadCount extends APIRequest {
	Callback callback;

	public MessagesGetUnreadCount(int peer) {
		super("execute.getUnreadCount");
		param("peer", peer);
	}

	@Override
	public Object parse(JSONObject o) {
		Integer result;
		try{
			// A missing or non-numeric "response" yields 0 instead of an error, so success always
			// receives a count.
			result = o.getInt("response");
		}catch (Exception x){
            result = 0;
		}
		return result;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback != null) {
			// Error responses go to fail; any other result is the Integer built by parse.
			if (result instanceof ErrorResponse) {
				ErrorResponse er = (ErrorResponse) result;
				callback.fail(er.errorCode, er.errorMessage);
			} else
				callback.success((Integer)result);
		}
	}

	public interface Callback {
		public void success(int count);

		public void fail(int error_code, String error_message);
	}
}
