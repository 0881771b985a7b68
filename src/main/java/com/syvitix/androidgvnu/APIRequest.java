/*
 * Builds and runs one call of a server API method. A caller chains param, handler, wrapProgress
 * and setBackground, then calls one of the exec variants. perform sends the params through doExec
 * and turns a missing answer or an "error" object into an ErrorResponse; otherwise it gives the
 * root object or parse's result. deliver then closes the progress dialog and, unless cancel was
 * called, passes the outcome to the APIHandler, or to invokeCallback when there is none.
 * Subclasses override parse and invokeCallback.
 */
package com.syvitix.androidgvnu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.syvitix.androidgvnu.cache.Cache;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call of an API method: its params go to the server with the stored access token; the
 * answer is parsed on the API thread and handed to the handler, or to invokeCallback.
 */
public class APIRequest {
	public static class ErrorResponse {
		public int errorCode;
		public String errorMessage;

		public ErrorResponse(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
	}

	public static abstract class APIHandler {
		public abstract void success(JSONObject root);

		public void fail(int errorCode, String errorMsg) {
		}
	}

	/**
	 * The form fields sent as the POST body; entries whose value is null are left out.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();
	private String method;
	private APIHandler handler;
	private ProgressDialog progress;
	/**
	 * Set by the caller's thread and read on the thread that delivers the result, hence volatile.
	 */
	private volatile boolean canceled;
	private boolean background;

	/**
	 * The MD5 of the string's UTF-8 bytes, in lowercase hex.
	 */
	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception x) {
			Log.w("vk", x);
			// Any failure gives an empty string rather than an exception.
			return "";
		}
	}

	public APIRequest(String method) {
		this.method = method;
	}

	public APIRequest param(String key, String value) {
		params.put(key, value);
		return this;
	}

	public APIRequest param(String key, int value) {
		return param(key, String.valueOf(value));
	}

	public APIRequest handler(APIHandler h) {
		handler = h;
		return this;
	}

	public APIRequest wrapProgress(Context ctx) {
		progress = new ProgressDialog(ctx);
		progress.setMessage(ctx.getString(R.string.loading));
		progress.setCancelable(false);
		return this;
	}

	/**
	 * A background request (a refresh that no screen waits for) runs on the background threads,
	 * so it doesn't hold up the screens' requests on the API thread.
	 */
	public APIRequest setBackground(boolean background) {
		this.background = background;
		return this;
	}

	public void cancel() {
		canceled = true;
	}

	/**
	 * Sends the request and returns the server's answer, or null when it can't be had.
	 */
	public JSONObject doExec() {
		try {
			StringBuilder body = new StringBuilder();
			// The token goes into the params map itself, so it stays there afterwards, and each
			// later run of this request sends the token as it is at that moment.
			params.put("access_token", Auth.accessToken);
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() != null)
					body.append(body.length() > 0 ? "&" : "").append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			// The address is the server plus "method/" plus the method name; any network, encoding
			// or JSON failure falls to the catch and yields null.
			String answer = new String(Global.getURL(APIController.getServer() + "method/" + method, body.toString()), "UTF-8");
			if (APIController.API_DEBUG)
				Log.d("vk", method + " -> " + answer);
			return new JSONObject(answer);
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	public Object parse(JSONObject root) {
		return root;
	}

	public void invokeCallback(Object result) {
	}

	private Object perform() {
		JSONObject root = doExec();
		// A null answer becomes error code -1 with an empty message.
		if (root == null)
			return new ErrorResponse(-1, "");
		JSONObject error = root.optJSONObject("error");
		if (error != null)
			return new ErrorResponse(error.optInt("error_code"), error.optString("error_msg"));
		// The server answers again: the calls kept after a failure go now.
		Cache.resendApiRequests();
		// With a handler, the handler gets the raw root; otherwise parse's result goes to
		// invokeCallback.
		return handler != null ? root : parse(root);
	}

	private boolean deliver(Object result) {
		// The dialog closes before the cancel check, so a canceled request still closes its
		// dialog.
		if (progress != null)
			progress.dismiss();
		if (canceled)
			return false;
		if (handler == null)
			invokeCallback(result);
		else if (result instanceof ErrorResponse)
			handler.fail(((ErrorResponse) result).errorCode, ((ErrorResponse) result).errorMessage);
		else
			handler.success((JSONObject) result);
		// This gives execSync its result: false for both a server error and a missing answer.
		return !(result instanceof ErrorResponse);
	}

	/**
	 * Runs on the API thread (a background request: on a background thread) and calls back there.
	 */
	public APIRequest exec() {
		// The result is delivered on the same worker thread, so the handler must not touch views
		// directly.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				deliver(perform());
			}
		};
		if (background)
			APIController.runInBg(r);
		else
			APIController.runInApi(r);
		return this;
	}

	/**
	 * Runs on the API thread and calls back on the UI thread.
	 */
	public APIRequest exec(Context ctx) {
		// exec(Context) always queues on the API thread, whatever setBackground set.
		if (progress != null)
			progress.show();
		// The Handler is bound to the main looper, so delivery reaches the UI thread whichever
		// thread called exec.
		final Handler ui = new Handler(Looper.getMainLooper());
		APIController.runInApi(new Runnable() {
			@Override
			public void run() {
				final Object result = perform();
				ui.post(new Runnable() {
					@Override
					public void run() {
						deliver(result);
					}
				});
			}
		});
		return this;
	}

	public APIRequest exec(View view) {
		return exec(view.getContext());
	}

	/**
	 * Runs and calls back on the calling thread; true when the server answered without an error.
	 */
	public boolean execSync() {
		return deliver(perform());
	}
}
