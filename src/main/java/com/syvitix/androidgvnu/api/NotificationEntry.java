/*
 * Plain holder for one notifications row; which fields are set depends on feedbackType. Types 1
 * and 4 set users. Type 3 sets commentUser, text, likes and ids. Type 2 and any row with a
 * parentType set parent. Type 6 sets extra. The divider, type 5, sets nothing, not even time.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.UserProfile;

import java.util.List;

/**
 * One row of the notifications list, as NotificationsGet makes it.
 * feedbackType: 1 users who liked or reposted an item, 2 a post that mentions the user or was
 * written on the user's wall (action 4 or 5), 3 a comment or a reply, 4 users who followed the
 * user or accepted a friend request (action 3 or 6), 5 the divider above the ones already viewed,
 * 6 a collapsed group (extra: the ArrayList of the hidden entries).
 * action: 1 like, 2 repost, 3 follow, 4 mention, 5 wall post, 6 friend request accepted.
 * parentType: 0 none, 1 post, 2 photo, 3 video, 4 comment (ppost: the post it is under).
 */
public class NotificationEntry {
	public int feedbackType, action, parentType;
	public NewsEntry parent, ppost;
	public List<UserProfile> users;
	public UserProfile commentUser;
	public CharSequence displayableText;
	public int commentID, replyID;
	public boolean isLiked;
	public int numLikes;
	public int time;
	public Object extra;
}
