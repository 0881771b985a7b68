/*
 * Row of a conversation list: the other profile, the last message and its photo, and the unread
 * count.
 */
package com.syvitix.androidgvnu;

public class DialogEntry{
	public UserProfile profile;
	public Message lastMessage;
	public String lastMessagePhoto;
	public int unreadCount;
	
	public DialogEntry(){}
	
	/**
	 * Shallow copy; profile and lastMessage objects are shared with the source.
	 */
	public DialogEntry(DialogEntry _o){
		profile=_o.profile;
		lastMessage=_o.lastMessage;
		lastMessagePhoto=_o.lastMessagePhoto;
		unreadCount=_o.unreadCount;
	}
	
	public String toString(){
		return "DialogEntry {profile="+profile+", lastMessage="+lastMessage+"}";
	}
}
