/*
 * Reads a place from the server's JSON; a missing field gives 0 or "" rather than an error.
 */
package com.syvitix.androidgvnu;

import org.json.JSONObject;

/**
 * A place on the map that a post can be checked in at.
 */
public class GeoPlace {
	public int id;
	public String title, address;

	public GeoPlace(JSONObject o) {
		id = o.optInt("id");
		title = o.optString("title");
		address = o.optString("address");
	}
}
