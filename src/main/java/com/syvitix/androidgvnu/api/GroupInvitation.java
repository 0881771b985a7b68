/*
 * Holds one invitation as GroupsGetInvites fills it: the group, who invited, and the member count.
 * GroupsGetInvites never sets state, so it stays 0.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.UserProfile;

/**
 * An invitation to a group or an event, as the invitations screen shows it.
 */
public class GroupInvitation {
	public Group group;
	public UserProfile inviter;
	/**
	 * The group's member count.
	 */
	public int size;
	/**
	 * 0 pending, 1 in progress, 2 joined, 3 declined, 4 joined "not sure".
	 */
	public int state;
}
