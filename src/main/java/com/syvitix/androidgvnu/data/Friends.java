/*
 * Keeps a static friends list with a loaded flag and one listener. reload either replays the
 * current list to the listener or runs FriendsGet for Global.uid and swaps the list's contents on
 * success. add appends a profile unless its uid is already present, and getFromAll looks one up by
 * uid. getUsers is separate: it builds fresh profiles from getProfiles and never touches the list.
 */
package com.syvitix.androidgvnu.data;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.FriendsGet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's friends, in the server's order, from friends.get. The listener hears of
 * every change, and of every reload, also a failed one (the list stays as it was then).
 */
public class Friends {
	public interface Listener {
		void onFriendsChanged(ArrayList<UserProfile> friends);
	}

	public interface GetUsersCallback {
		void onUsersLoaded(ArrayList<UserProfile> users);
	}

	/**
	 * The code only clears and refills this list and never replaces it, so synchronizing on it
	 * stays valid.
	 */
	private static ArrayList<UserProfile> friends = new ArrayList<UserProfile>();
	/**
	 * Set only after a successful fetch, so a failed first load is fetched again by the next
	 * reload, even without force.
	 */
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
		// A uid already in the list is ignored, and in that case the listener isn't told.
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

	/**
	 * The users with these ids (getProfiles), told on the UI thread; none when they can't be had.
	 */
	public static void getUsers(ArrayList<Integer> ids, final GetUsersCallback cb) {
		// Screens with a density above 1 ask for the larger photo field, and the same field name
		// is read back from each user.
		final String photo = Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec";
		new APIRequest("getProfiles").param("user_ids", TextUtils.join(",", ids)).param("fields", photo).handler(new APIRequest.APIHandler() {
			@Override
			public void success(JSONObject r) {
				ArrayList<UserProfile> users = new ArrayList<UserProfile>();
				// A parse error ends the loop but keeps the users built so far, so the callback
				// may get a partial list.
				try {
					JSONArray arr = r.getJSONArray("response");
					for (int i = 0; i < arr.length(); i++) {
						UserProfile u = new UserProfile();
						u.uid = arr.getJSONObject(i).getInt("id");
						u.firstName = arr.getJSONObject(i).getString("first_name");
						u.lastName = arr.getJSONObject(i).getString("last_name");
						u.fullName = u.firstName + " " + u.lastName;
						u.photo = arr.getJSONObject(i).optString(photo);
						users.add(u);
					}
				} catch (Exception x) {
					Log.w("vk", x);
				}
				cb.onUsersLoaded(users);
			}

			@Override
			public void fail(int ecode, String emsg) {
				cb.onUsersLoaded(new ArrayList<UserProfile>());
			}
		}).exec(VKApplication.context);
	}

	private static void changed() {
		// Read once into a local, so the null check and the call always see the same listener.
		Listener l = listener;
		if (l != null) {
			synchronized (friends) {
				// The listener runs while the list's lock is held, so it must not wait on a thread
				// that also needs the list.
				l.onFriendsChanged(new ArrayList<UserProfile>(friends));
			}
		}
	}
}
