/*
 * Holds the parsed fields of one entry from FriendsGetRequests, plus the state of its row.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.UserProfile;

/**
 * A friend request or a recommendation, as the requests screen shows it.
 */
public class FriendRequest {
	public UserProfile profile;
	public String info, message;
	public int numMutualFriends;
	public UserProfile[] mutualFriends;
	/**
	 * 0 pending, 1 in progress, 2 accepted or sent, 3 declined.
	 */
	public int state;
}
