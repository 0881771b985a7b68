package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.androidgvnu.Auth;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.UserProfile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import standin.GraphServer;

public class AccountApiTest extends ApiTest {
	@Test
	public void restoreAndUnregisterDevice() throws Exception {
		// Unregistering removes the token from the user's devices, leaving the array empty.
		assertEquals(call("success"), run(new C2DMUnregisterDevice("push-token-1")));
		assertEquals("[]", server.user(1).getJSONArray("devices").toString());
		// The first call already removed the token, so a second unregister fails with code 100.
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: token"), run(new C2DMUnregisterDevice("push-token-1")));
		// restoring needs no session
		Auth.accessToken = null;
		// r.get(1) must be a non-empty string; its value is not fixed, so the assertion message
		// shows both slots.
		List<Object> r = run(new AuthRestore("+15550001", "sid-1", true));
		assertTrue(r.get(0) + " " + r.get(1), ((String) r.get(1)).length() > 0);
		// An unknown phone number fails with code 100 naming the phone parameter.
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: phone"), run(new AuthRestore("+10000000", "sid-1", false)));
	}

	@Test
	public void statusWallInfoAndSubscriptions() throws Exception {
		assertEquals(call("success"), run(new StatusSet("On holiday")));
		assertEquals("On holiday", server.user(1).getString("status"));
		List<Object> r = run(new GetWallInfo(1));
		// r.get(5) is copied from the result itself, so that one slot is left unchecked.
		assertEquals(call("success", "Anna Petrova", server.url() + "files/u1.png", false, false, r.get(5), 0, 1, false), r);
		// another user's
		r = run(new GetWallInfo(2));
		assertEquals("Boris Ivanov " + server.url() + "files/u2.png", r.get(1) + " " + r.get(2));
		// Subscribing returns 1 and unsubscribing 0; user 2's follower count goes from 2 to 1.
		assertEquals(call("success", 1), run(new SetSubscriptionStatus(2, true)));
		r = run(new SubscriptionsGetFollowers(2, 0, 10));
		assertEquals("2 Elena Anna", r.get(1) + " " + FriendsApiTest.names((List<UserProfile>) r.get(2)));
		assertEquals(call("success", 0), run(new SetSubscriptionStatus(2, false)));
		assertEquals(1, run(new SubscriptionsGetFollowers(2, 0, 10)).get(1));
		// An unknown user id fails with 113.
		assertEquals(call("fail", 113, "Invalid user id"), run(new SetSubscriptionStatus(99, true)));
	}

	@Test
	public void facebookMeFriendsAndPictures() throws Exception {
		GraphServer graph = new GraphServer(server);
		try {
			assertEquals(call("success", "100001"), run(new FacebookGetMe("fb-anna")));
			List<UserProfile> friends = (List<UserProfile>) run(new FacebookGetFriends("fb-anna")).get(1);
			assertEquals("Boris Clara 100002", FriendsApiTest.names(friends) + " " + friends.get(0).extra);
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/u2.png")), Global.getURL(friends.get(0).photo));
			// the Graph error has other keys than the API's: the request reads no code or message from it
			assertEquals(call("fail", 0, ""), run(new FacebookGetMe("wrong")));
		} finally {
			graph.stop();
		}
	}
}
