package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/**
 * Usage events: an event's name and its parameters, sent to the log (the app has no statistics
 * server of its own).
 */
public class Analytics {
	public static Event track(String name) {
		return new Event(name);
	}

	public static class Event {
		private String name;
		private JSONObject params = new JSONObject();

		Event(String name) {
			this.name = name;
		}

		public Event addParam(String key, Object value) {
			try {
				params.put(key, value);
			} catch (Exception x) {
				Log.w("vk", x);
			}
			return this;
		}

		public void sendNow() {
			Log.i("vk", "event " + name + " " + params);
		}
	}
}
