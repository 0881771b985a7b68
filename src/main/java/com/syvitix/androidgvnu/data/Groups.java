/*
 * Works like Friends, for groups: a static list, a loaded flag and one listener. GroupsGet for
 * Global.uid fills the list, add extends it while skipping an id already listed, and isGroupAdmin
 * and getAdminLevel scan it for the first group with the id. Every change hands the listener a
 * copy made under the list's lock.
 */
package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.api.GroupsGet;

import java.util.ArrayList;

/**
 * The signed-in user's groups, events and public pages, in the server's order, from groups.get.
 * The listener hears of every change, and of every reload, also a failed one (the list stays as
 * it was then).
 */
public class Groups {
	public interface Listener {
		void onGroupsChanged(ArrayList<Group> groups);
	}

	private static ArrayList<Group> groups = new ArrayList<Group>();
	private static boolean loaded;
	private static Listener listener;

	public static void setListener(Listener l) {
		listener = l;
	}

	/**
	 * Fetches the list, unless it is already here and force is false.
	 */
	public static void reload(boolean force) {
		if (loaded && !force) {
			changed();
			return;
		}
		new GroupsGet(Global.uid).setCallback(new GroupsGet.Callback() {
			@Override
			public void success(ArrayList<Group> list) {
				synchronized (groups) {
					groups.clear();
					groups.addAll(list);
				}
				// Set only after a success, so a failed first load is retried by the next reload
				// even without force.
				loaded = true;
				changed();
			}

			@Override
			public void fail(int ecode, String emsg) {
				changed();
			}
		}).exec();
	}

	public static void add(Group g) {
		synchronized (groups) {
			for (Group f : groups)
				if (f.id == g.id)
					return;
			groups.add(g);
		}
		changed();
	}

	/**
	 * True when the signed-in user manages the group (any admin level), as far as the list knows.
	 */
	public static boolean isGroupAdmin(int gid) {
		synchronized (groups) {
			for (Group g : groups)
				if (g.id == gid)
					return g.adminLevel > 0;
		}
		return false;
	}

	/**
	 * The user's rights in the group (Group.adminLevel); 0 when it is not one of the user's.
	 */
	public static int getAdminLevel(int gid) {
		synchronized (groups) {
			for (Group g : groups)
				if (g.id == gid)
					return g.adminLevel;
		}
		return 0;
	}

	private static void changed() {
		Listener l = listener;
		if (l != null) {
			synchronized (groups) {
				// The listener is called with the lock held, and gets a copy it may keep or
				// change.
				l.onGroupsChanged(new ArrayList<Group>(groups));
			}
		}
	}
}
