/*
 * Checks the chat and message requests in one sequence. A chat with users 2 and 3 is created, user
 * 4 is added, user 2 is removed and the chat renamed, and then its users are read back. Unread
 * counts are then followed through read and delete steps.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;

import com.syvitix.androidgvnu.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessagesApiTest extends ApiTest {
	@Test
	public void chatUsersAndMessages() throws Exception {
		// MessagesCreateChat takes UserProfile objects, and only uid is set on them here.
		ArrayList<UserProfile> users = new ArrayList<UserProfile>();
		for (int id : new int[] { 2, 3 }) {
			users.add(new UserProfile());
			users.get(users.size() - 1).uid = id;
		}
		assertEquals(call("success", 1), run(new MessagesCreateChat(users, "Trip")));
		assertEquals(call("success"), run(new MessagesAddChatUser(1, 4)));
		assertEquals(call("success"), run(new MessagesRemoveChatUser(1, 2)));
		assertEquals(call("success"), run(new MessagesEditChat(1, "Trip to the sea")));
		List<Object> r = run(new MessagesGetChatUsers(1));
		// After the add and the removal, the users listed are the creator, user 3 and user 4.
		assertEquals("Anna Clara Dmitri", FriendsApiTest.names((List<UserProfile>) r.get(2)));
		assertEquals(Arrays.asList(3, 1, "Trip to the sea"), Arrays.asList(r.get(1), r.get(3), r.get(4)));
		assertEquals(call("fail", 100, "Invalid chat id"), run(new MessagesAddChatUser(7, 4)));
		// two unread from Boris: one read, one deleted; Clara's dialog deleted
		assertEquals(call("success", 2), run(new MessagesGetUnreadCount(2)));
		// Marking message 1 read drops the unread count from 2 to 1, and deleting message 2 drops
		// it to 0.
		assertEquals(call("success"), run(new MessagesMarkAsRead(Arrays.asList(1))));
		assertEquals(call("success", 1), run(new MessagesGetUnreadCount(2)));
		assertEquals(call("success"), run(new MessagesDelete(Arrays.asList(2))));
		assertEquals(call("success", 0), run(new MessagesGetUnreadCount(2)));
		// Deleting dialog 3 leaves user 3 with no unread messages.
		assertEquals(call("success"), run(new MessagesDeleteDialog(3)));
		assertEquals(call("success", 0), run(new MessagesGetUnreadCount(3)));
		assertEquals(call("success"), run(new MessagesSetActivity(3)));
		assertEquals(call("fail", 113, "Invalid user id"), run(new MessagesSetActivity(99)));
	}
}
