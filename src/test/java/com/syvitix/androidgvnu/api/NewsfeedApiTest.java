/*
 * Checks newsfeed bans and lists, wall edit and repost, note pages and notification marking
 * against the server. One test parses a feed JSON directly with NewsEntry.parseList and needs no
 * request. Server rows are read back to confirm each change.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.androidgvnu.Auth;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.NewsfeedList;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NewsfeedApiTest extends ApiTest {
	@Test
	public void bansListsAndWall() throws Exception {
		assertEquals(call("success"), run(new NewsfeedAddBan(2)));
		assertEquals(call("success"), run(new NewsfeedAddBan(-3)));
		assertEquals(call("success"), run(new NewsfeedDeleteBan(2)));
		// Adding 2 and -3 and then deleting 2 leaves only -3 in user 1's ban list.
		assertEquals("[-3]", server.ids("bans", 1).toString());
		List<NewsfeedList> lists = (List<NewsfeedList>) run(new NewsfeedGetLists()).get(1);
		assertEquals("1 Close friends, 2 Work", lists.get(0).id + " " + lists.get(0).title + ", " + lists.get(1).id + " " + lists.get(1).title);
		assertEquals(call("success"), run(new WallEdit(1, 1, "Hello again")));
		assertEquals("Hello again", server.row("posts", 1, 0, "").getString("text"));
		assertEquals(call("success", 2), run(new WallPost(1, 2)));
		// The first repost returns 2, and repeating the same repost is refused.
		assertEquals(call("fail", 15, "Access denied"), run(new WallPost(1, 2)));
	}

	@Test
	public void aSinglePhotoItemIsAPhotoEntry() throws Exception {
		// a photo of the comments feed comes without the "photos" of the photos feed
		List<NewsEntry> e = NewsEntry.parseList(new JSONObject("{\"items\":[{\"type\":\"photo\",\"source_id\":2,\"post_id\":7,\"date\":1700000000}]}"));
		// The entry's type prints as 1, and its owner and post ids come from source_id and
		// post_id.
		assertEquals("1 2_7", e.get(0).type + " " + e.get(0).ownerID + "_" + e.get(0).postID);
	}

	@Test
	public void noteHasItsPage() throws Exception {
		String url = (String) run(new NotesGetById(1, 1)).get(1);
		// The note comes back as a URL. The page Global.getURL reads is decoded as UTF-8 and must
		// contain the note's text.
		assertTrue(new String(Global.getURL(url), "UTF-8").contains("Pancakes: flour, milk, eggs."));
		assertEquals(call("fail", 180, "Note not found"), run(new NotesGetById(2, 1)));
	}

	@Test
	public void notificationsMarkedViewed() throws Exception {
		assertEquals(call("success"), run(new NotificationsMarkAsViewed()));
		assertEquals(1, server.row("notifications", 1, 0, "").getInt("viewed"));
		Auth.accessToken = "expired";
		// An unknown token fails with error 5, which the request passes on to its callback.
		assertEquals(call("fail", 5, "User authorization failed: invalid access_token"), run(new NotificationsMarkAsViewed()));
	}
}
