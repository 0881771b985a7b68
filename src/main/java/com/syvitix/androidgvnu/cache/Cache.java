/*
 * Queues API calls in a static list, each tagged with a rising id, and replays them later on the
 * API thread. putApiRequest appends under the list's lock. resendApiRequests works from a copy
 * returned by getApiRequests, removes each call before sending it synchronously, and has putBack
 * re-add a call whose send failed with error code -1.
 */
package com.syvitix.androidgvnu.cache;

import com.syvitix.androidgvnu.APIController;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.data.PersistentAPIRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps API calls that failed, to send them again once the server answers another request.
 */
public class Cache {
	/**
	 * Every read and write locks on this list object itself, so all threads see the same queue and
	 * the same lock.
	 */
	private static ArrayList<PersistentAPIRequest> requests = new ArrayList<PersistentAPIRequest>();
	private static int lastID;

	/**
	 * args: the call's params, string values.
	 */
	public static void putApiRequest(String method, JSONObject args, Method callback, JSONObject userdata) {
		PersistentAPIRequest r = new PersistentAPIRequest();
		r.method = method;
		r.args = args;
		r.callback = callback;
		r.userdata = userdata;
		synchronized (requests) {
			r.id = ++lastID;
			requests.add(r);
		}
	}

	public static ArrayList<PersistentAPIRequest> getApiRequests() {
		synchronized (requests) {
			return new ArrayList<PersistentAPIRequest>(requests);
		}
	}

	/**
	 * Sends the kept calls again, on the API thread; one that can't reach the server stays kept.
	 */
	public static void resendApiRequests() {
		synchronized (requests) {
			if (requests.isEmpty())
				return;
		}
		APIController.runInApi(new Runnable() {
			@Override
			public void run() {
				// Loops over a snapshot, so putBack adding to the live list during the loop can't
				// disturb it; a call put back waits for the next resend.
				for (final PersistentAPIRequest r : getApiRequests()) {
					APIRequest req = new APIRequest(r.method);
					for (Iterator<String> keys = r.args.keys(); keys.hasNext();) {
						String k = keys.next();
						req.param(k, r.args.optString(k));
					}
					req.handler(new APIRequest.APIHandler() {
						@Override
						public void success(JSONObject root) {
						}

						@Override
						public void fail(int errorCode, String errorMsg) {
							if (errorCode == -1)
								putBack(r);
						}
					});
					// Removed before the send, so only the handler decides what happens next:
					// success leaves it gone, error -1 appends it again, and any other failure
					// drops it.
					synchronized (requests) {
						requests.remove(r);
					}
					req.execSync();
				}
			}
		});
	}

	private static void putBack(PersistentAPIRequest r) {
		synchronized (requests) {
			requests.add(r);
		}
	}
}
