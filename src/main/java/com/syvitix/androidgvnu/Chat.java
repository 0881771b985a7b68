/*
 * Group conversation holding its id, title, admin id and members.
 */
package com.syvitix.androidgvnu;

import java.util.ArrayList;

public class Chat{
	public int adminID;
	public int id;
	public String title;
	public ArrayList<ChatUser> users;
}
