/*
 * Loads a page of notifications, optionally from a file cache, and turns the server's items into
 * NotificationEntry rows. doExec either reads the cached first page or calls the server and saves
 * a fresh first page. parse walks the items through entry(), which picks feedbackType, action and
 * parent from each item's type, and inserts the viewed divider. collapse then folds long comment
 * runs, and invokeCallback unpacks the four results for Callback.success. doExec and parse share
 * offset.
 */
package com.syvitix.androidgvnu.api;

import android.content.Context;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.UserProfile;
import com.syvitix.androidgvnu.VKApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notifications, a page from offset (or from the cursor startFrom), of the kinds that
 * the setting "notifications_filter" keeps. The server sends the likes, reposts and follows of
 * one item as one, with their users. A divider goes above the first one the user has already
 * viewed, and more than three comments on one item in a row show the first two and an entry that
 * holds the rest. With fromCache the first page loaded last answers, when there is one.
 */
public class NotificationsGet extends APIRequest {
	Callback callback;
	/**
	 * doExec resets this to 0 when the cache answers, since only a first page is ever saved; parse
	 * adds the item count to it.
	 */
	private int offset;
	private boolean fromCache;

	public NotificationsGet(int offset, String startFrom, int count, boolean fromCache) {
		super("notifications.get");
		this.offset = offset;
		this.fromCache = fromCache;
		param("offset", offset).param("start_from", startFrom).param("count", count);
		// "followers|friends" is one choice of the filter, two kinds of the server's
		param("filters", VKApplication.context.getSharedPreferences((String) null, Context.MODE_PRIVATE).getString("notifications_filter", "wall,mentions,comments,likes,reposts,followers|friends").replace('|', ','));
	}

	@Override
	public JSONObject doExec() {
		// One file in the app's cache directory holds the latest first page.
		File f = new File(VKApplication.context.getCacheDir(), "notifications");
		if (fromCache && f.exists()) {
			try {
				byte[] b = new byte[(int) f.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				in.readFully(b);
				in.close();
				// The cache is written below only when offset is 0, so a cached reply always
				// starts at 0.
				offset = 0;
				return new JSONObject(new String(b, "UTF-8"));
			} catch (Exception x) {
				// A failed read is logged and falls through to the network request.
				Log.w("vk", x);
			}
		}
		JSONObject r = super.doExec();
		// Only a reply that has "response" and is a first page replaces the cache. Errors and
		// later pages leave it as it is.
		if (r != null && r.has("response") && offset == 0) {
			try {
				FileOutputStream out = new FileOutputStream(f);
				out.write(r.toString().getBytes("UTF-8"));
				out.close();
			} catch (Exception x) {
				// A failed write is logged, and the reply is still returned.
				Log.w("vk", x);
			}
		}
		return r;
	}

	/**
	 * {entries, the total count, the next offset, the next cursor}, or null when the reply can't
	 * be read.
	 */
	@Override
	public Object parse(JSONObject o) {
		try {
			JSONObject r = o.getJSONObject("response");
			HashMap<Integer, JSONObject> owners = NewsEntry.owners(r);
			JSONArray items = r.getJSONArray("items");
			// Items dated at or before last_viewed count as viewed. A missing value gives 0, which
			// makes every item count as new.
			int lastViewed = r.optInt("last_viewed");
			ArrayList<NotificationEntry> list = new ArrayList<NotificationEntry>();
			for (int i = 0; i < items.length(); i++) {
				NotificationEntry e = entry(items.getJSONObject(i), owners);
				if (e == null)
					continue;
				// The divider goes in once, between the last new entry and the first viewed one,
				// and never first. For example, times 300, 200 and 100 with last_viewed 200 give
				// 300, divider, 200, 100.
				if (e.time <= lastViewed && list.size() > 0 && list.get(list.size() - 1).time > lastViewed) {
					NotificationEntry divider = new NotificationEntry();
					divider.feedbackType = 5;
					list.add(divider);
				}
				list.add(e);
			}
			// The next offset counts every server item, skipped ones included, so offset 20 with
			// 10 items gives 30. collapse runs after the divider is placed, so the divider splits
			// a comment run.
			return new Object[] { collapse(list), r.getInt("count"), offset + items.length(), r.optString("next_from") };
		} catch (Exception x) {
			Log.w("vk", x);
		}
		// The null returned here reaches fail as code -2.
		return null;
	}

	/**
	 * The item {type, date, feedback, parent}; null for a kind this list doesn't show.
	 */
	private static NotificationEntry entry(JSONObject o, HashMap<Integer, JSONObject> owners) throws JSONException {
		String type = o.getString("type");
		NotificationEntry e = new NotificationEntry();
		e.time = o.getInt("date");
		// parentType comes from the part after the first '_' of the type. "like_photo" gives 2 and
		// "reply_comment" gives 4. "follow" has no '_', so the whole word is looked up, is not
		// found, and -1 becomes 0.
		e.parentType = Math.max(0, Arrays.asList("", "post", "photo", "video", "comment").indexOf(type.substring(type.indexOf('_') + 1)));
		JSONObject feedback = o.getJSONObject("feedback");
		if (type.startsWith("like_") || type.startsWith("copy_") || type.equals("follow") || type.equals("friend_accepted")) {
			// A like or a repost with a known parent is 1. Follows and accepted requests have no
			// parent and are 4.
			e.feedbackType = e.parentType > 0 ? 1 : 4;
			e.action = type.startsWith("like_") ? 1 : type.startsWith("copy_") ? 2 : type.equals("follow") ? 3 : 6;
			e.users = new ArrayList<UserProfile>();
			JSONArray from = feedback.getJSONArray("items");
			for (int i = 0; i < from.length(); i++)
				e.users.add(user(from.getJSONObject(i).getInt("from_id"), owners));
		} else if (type.startsWith("comment_") || type.startsWith("reply_")) {
			e.feedbackType = 3;
			// The comment itself is read as a NewsEntry to get its id, author, preview text and
			// likes.
			NewsEntry c = new NewsEntry(feedback, owners);
			e.commentID = c.postID;
			e.commentUser = user(c.userID, owners);
			e.displayableText = c.displayablePreviewText;
			e.numLikes = c.numLikes;
			e.isLiked = c.flag(8);
			// replyID stays 0 when the item has no reply object.
			if (o.has("reply"))
				e.replyID = o.getJSONObject("reply").getInt("id");
		} else if (type.equals("mention") || type.equals("wall")) {
			e.feedbackType = 2;
			e.action = type.equals("mention") ? 4 : 5;
			e.parent = new NewsEntry(feedback, owners);
			// Mentions and wall posts end here. Their feedback is the post itself, and their
			// parentType is always 0.
			return e;
		} else {
			// Any other type gives null, and parse skips it.
			return null;
		}
		if (e.parentType > 0) {
			JSONObject p = o.getJSONObject("parent");
			// a photo or a video is an entry with it as its attachment
			if (e.parentType == 2 || e.parentType == 3) {
				String t = e.parentType == 2 ? "photo" : "video";
				// The id is taken from pid when present, else from id, else 0.
				p = new JSONObject().put("owner_id", p.getInt("owner_id")).put("id", p.optInt("pid", p.optInt("id")))
						.put("attachments", new JSONArray().put(new JSONObject().put("type", t).put(t, p)));
			}
			e.parent = new NewsEntry(p, owners);
			// Maps parentType to NewsEntry.type: post 1 gives 0, photo 2 gives 1, video 3 gives 2,
			// comment 4 gives 5. Index 0 is never used here.
			e.parent.type = new int[] { 0, 0, 1, 2, 5 }[e.parentType];
			// A comment's parent object carries its post under "post", which is kept as ppost.
			if (e.parentType == 4)
				e.ppost = new NewsEntry(p.getJSONObject("post"), owners);
		}
		return e;
	}

	private static UserProfile user(int id, HashMap<Integer, JSONObject> owners) {
		JSONObject o = owners.get(id);
		UserProfile u = new UserProfile();
		u.uid = id;
		u.fullName = NewsEntry.name(o);
		// photo is null when photo_100 is absent; female is true only for sex 1.
		u.photo = o.optString("photo_100", null);
		u.female = o.optInt("sex") == 1;
		return u;
	}

	/**
	 * More than three comments on one item in a row: the first two, then an entry with the rest.
	 */
	private static ArrayList<NotificationEntry> collapse(ArrayList<NotificationEntry> list) {
		ArrayList<NotificationEntry> result = new ArrayList<NotificationEntry>();
		for (int i = 0; i < list.size();) {
			int j = i + 1;
			// A run grows only from a comment entry (type 3), over the following comments whose
			// parent equals the first one's by NewsEntry.equals. Any other entry is a run of one.
			while (j < list.size() && list.get(i).feedbackType == 3 && list.get(j).feedbackType == 3 && list.get(j).parent.equals(list.get(i).parent))
				j++;
			// Five comments on one post in a row give two entries plus one that holds the other
			// three. Three in a row stay as they are.
			if (j - i > 3) {
				result.addAll(list.subList(i, i + 2));
				NotificationEntry more = new NotificationEntry();
				more.feedbackType = 6;
				// The rest are copied into a new list, because subList is only a view of list.
				more.extra = new ArrayList<NotificationEntry>(list.subList(i + 2, j));
				result.add(more);
			} else {
				result.addAll(list.subList(i, j));
			}
			i = j;
		}
		return result;
	}

	public APIRequest setCallback(Callback cb) {
		callback = cb;
		return this;
	}

	@Override
	public void invokeCallback(Object result) {
		if (callback == null)
			return;
		if (result instanceof ErrorResponse) {
			ErrorResponse er = (ErrorResponse) result;
			callback.fail(er.errorCode, er.errorMessage);
		} else if (result == null) {
			callback.fail(-2, "");
		} else {
			Object[] r = (Object[]) result;
			// The Integer values unbox to the callback's int parameters.
			callback.success((List<NotificationEntry>) r[0], (Integer) r[1], (Integer) r[2], (String) r[3]);
		}
	}

	public interface Callback {
		public void success(List<NotificationEntry> items, int total, int newOffset, String newFrom);
		public void fail(int ecode, String emsg);
	}
}
