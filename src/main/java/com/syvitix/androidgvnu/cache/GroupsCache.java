/*
 * Passes the group to Groups.add, which skips one whose id is already listed and otherwise tells
 * the Groups listener.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Context;

import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.data.Groups;

/**
 * The user's groups as the app keeps them between loads (in memory, in data.Groups).
 */
public class GroupsCache {
	/**
	 * A group the user has just joined: it shows in the lists without a reload.
	 */
	public static void add(Group g, Context context) {
		Groups.add(g);
	}
}
