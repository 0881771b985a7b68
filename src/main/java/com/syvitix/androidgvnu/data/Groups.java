package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.api.Group;
import com.syvitix.androidgvnu.api.GroupsGet;

import java.util.ArrayList;

/**
 * The signed-in user's groups, from groups.get, with the user's rights in each.
 */
public class Groups {
	private static final ArrayList<Group> groups = new ArrayList<Group>();

	/**
	 * Fetches the list on the API thread, so that requests sent after it find it in place.
	 */
	public static void reload(boolean force) {
		new GroupsGet(Global.uid).setCallback(new GroupsGet.Callback() {
			@Override
			public void success(ArrayList<Group> list) {
				synchronized (groups) {
					groups.clear();
					if (list != null)
						groups.addAll(list);
				}
			}

			@Override
			public void fail(int errorCode, String errorMsg) {
			}
		}).exec();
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
}
