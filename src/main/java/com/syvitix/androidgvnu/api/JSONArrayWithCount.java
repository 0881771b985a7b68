/*
 * Pairs a JSON array with a count; toString prints them as "count; array".
 */
package com.syvitix.androidgvnu.api;

import org.json.JSONArray;

public class JSONArrayWithCount {
	public JSONArray array;
	public int count;
	@Override
	public String toString() {
		return count+"; "+array;
	}
}
