package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.api.FriendsGet;

import java.util.ArrayList;

/**
 * The signed-in user's friends, in the server's order, from friends.get. The listener hears of
 * every change, and of every reload, also a failed one (the list stays as it was then).
 */
public class Friends {
	public interface Listener {
		void onFriendsChanged(ArrayList<UserProfile> friends);
	}

	private static ArrayList<UserProfile> friends = new ArrayList<UserProfile>();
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
		new FriendsGet(Global.uid, false).setCallback(new FriendsGet.Callback() {
			@Override
			public void success(ArrayList<UserProfile> list) {
				synchronized (friends) {
					friends.clear();
					friends.addAll(list);
				}
				loaded = true;
				changed();
			}

			@Override
			public void fail(int ecode, String emsg) {
				changed();
			}
		}).exec();
	}

	public static void add(UserProfile p) {
		synchronized (friends) {
			for (UserProfile f : friends)
				if (f.uid == p.uid)
					return;
			friends.add(p);
		}
		changed();
	}

	/**
	 * The friend with this id; null when the user has no such friend.
	 */
	public static UserProfile getFromAll(int uid) {
		synchronized (friends) {
			for (UserProfile f : friends)
				if (f.uid == uid)
					return f;
		}
		return null;
	}

	private static void changed() {
		Listener l = listener;
		if (l != null) {
			synchronized (friends) {
				l.onFriendsChanged(new ArrayList<UserProfile>(friends));
			}
		}
	}
}
