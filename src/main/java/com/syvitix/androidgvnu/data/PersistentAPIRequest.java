/*
 * Holds the fields of one API request: an id, a method name, a reflected callback Method, and JSON
 * args and userdata.
 */
package com.syvitix.androidgvnu.data;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class PersistentAPIRequest{
	public int id;
	public String method;
	public Method callback;
	public JSONObject args, userdata;
	public PersistentAPIRequest(){}
	@Override
	public String toString(){
		return "PersistentAPIRequest {id="+id+", method="+method+", callback="+callback+", args="+args+", userdata="+userdata+"}";
	}
}
