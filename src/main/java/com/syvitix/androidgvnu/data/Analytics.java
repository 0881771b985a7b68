/*
 * track builds an event by name, chained addParam calls collect its params in a JSON object, and
 * sendNow logs the name and params as a single info line.
 */
package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Log;

import org.json.JSONObject;

/**
 * Usage events (a track played, a video watched) with their params; sendNow writes the event to
 * the app's log, the only place that reads them here.
 */
public class Analytics {
	public static class Event {
		private final String name;
		private final JSONObject params = new JSONObject();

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

	public static Event track(String name) {
		return new Event(name);
	}
}
