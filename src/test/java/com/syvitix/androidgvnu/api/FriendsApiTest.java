/*
 * Checks the friend-request, friend-list and people-search requests and reads their callback
 * arguments. names joins first names with single spaces so a whole list can be compared in one
 * string. The request test changes server state in steps (accept, delete, clear all requests,
 * delete a friend), so each assertion depends on the steps before it.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.syvitix.androidgvnu.UserProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FriendsApiTest extends ApiTest {
	/**
	 * Casts callback argument i to a list of requests. Argument 1 holds the pending requests and
	 * argument 2 the recommended users.
	 */
	static List<FriendRequest> reqs(List<Object> call, int i) {
		return (List<FriendRequest>) call.get(i);
	}

	@Test
	public void requestsAcceptDeclineAndFriendList() throws Exception {
		List<Object> r = run(new FriendsGetRequests(0, 20, false));
		assertEquals("Galina Orlova", reqs(r, 1).get(0).profile.fullName);
		assertEquals(server.url() + "files/u4.png", reqs(r, 1).get(0).mutualFriends[0].photo);
		assertEquals("We met at the conference", reqs(r, 1).get(1).message);
		// Vera: two friends in common, recommended on the first page
		assertEquals(2, reqs(r, 2).get(0).numMutualFriends);
		assertEquals(1, r.get(3));
		assertEquals(call("success", 7, 2), run(new FriendsAdd(7, null)));
		assertEquals(call("success", 9, 1), run(new FriendsDelete(9)));
		assertEquals(call("success"), run(new FriendsDeleteAllRequests()));
		// After FriendsDeleteAllRequests, both the recommended list (flag true) and the pending
		// requests (flag false) come back empty.
		r = run(new FriendsGetRequests(0, 20, true));
		assertEquals(0, reqs(r, 2).size());
		r = run(new FriendsGetRequests(0, 20, false));
		assertEquals(0, reqs(r, 1).size());
		assertEquals(call("success", 2, 1), run(new FriendsDelete(2)));
		// The list no longer has deleted friend 2 and now includes user 7, accepted above.
		List<UserProfile> friends = (List<UserProfile>) run(new FriendsGet(0, false)).get(1);
		assertEquals("Clara Dmitri Elena Fedor Galina", names(friends));
		// User 1 is the signed-in user, so adding user 1 fails.
		assertEquals(call("fail", 174, "Cannot add user himself as friend"), run(new FriendsAdd(1, null)));
	}

	@Test
	public void peopleSearch() throws Exception {
		Bundle filters = new Bundle();
		filters.putInt("sex", 1);
		filters.putInt("age_from", 25);
		// An empty query with a filter Bundle matches on the filters alone.
		List<Object> r = run(new UsersSearch("", filters, 0, 10));
		assertEquals("Elena Galina", names((List<UserProfile>) r.get(1)));
		// The three-argument form searches by name. The match also carries its university, extra
		// and online fields.
		r = run(new UsersSearch("orl", 0, 10));
		UserProfile galina = ((List<UserProfile>) r.get(1)).get(0);
		assertEquals("Moscow " + Boolean.TRUE + " 1", galina.university + " " + galina.extra + " " + galina.online);
		// no name and no filter: who is online, a page of them
		r = run(new UsersSearch("", 1, 3));
		assertEquals("Dmitri Galina", names((List<UserProfile>) r.get(1)));
		// Argument 2 is the full count, 3. Offset 1 with a page of 3 brings back two users.
		assertEquals(3, r.get(2));
		// the suggestions come through an execute script
		List<UserProfile> suggested = (List<UserProfile>) run(new FriendsGetSuggestions(false)).get(1);
		assertEquals("Vera Moscow State University '14", suggested.get(0).firstName + " " + suggested.get(0).university);
		// With the flag set, the university field holds a mutual-friends text instead of the
		// school.
		suggested = (List<UserProfile>) run(new FriendsGetSuggestions(true)).get(1);
		assertEquals("2 mutual friends", suggested.get(0).university);
		// Online states come back as a map from user id to value: user 2 maps to 2 and user 3 maps
		// to 0.
		assertEquals(call("success", Map.of(2, 2, 3, 0)), run(new GetUserOnlines(Arrays.asList(2, 3))));
		assertEquals(call("fail", 113, "Invalid user id"), run(new GetUserOnlines(Arrays.asList(99))));
	}

	/**
	 * An empty list gives an empty string.
	 */
	static String names(List<UserProfile> users) {
		StringBuilder b = new StringBuilder();
		for (UserProfile u : users)
			b.append(b.length() > 0 ? " " : "").append(u.firstName);
		return b.toString();
	}
}
