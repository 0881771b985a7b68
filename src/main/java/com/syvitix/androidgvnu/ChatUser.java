/*
 * Chat member together with the user who invited them and the invite date.
 */
package com.syvitix.androidgvnu;

public class ChatUser{
	public UserProfile user;
	public UserProfile inviter;
	public int inviteDate;
}
