/*
 * Builds a post from three sources: an API list item, a Parcel and a cache stream, and it writes
 * the last two. Every constructor ends with makeDisplayable, so the display texts match text and
 * retweetText. The Parcel and stream formats are positional, so a new field must be added to
 * writer and reader at the same place. equals and hashCode use only type, ownerID and postID, so
 * an edited copy matches its stale entry.
 */
package com.syvitix.androidgvnu;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post: who wrote it (userID, its name and photo) on whose wall (ownerID), when (unix time),
 * its text, attachments and flags.
 * The type is 0 a wall post, 1 a photo, 2 a video, 4 a board topic, 6 new photos and 7 new photo
 * tags of a user (postID is then the number of photos). Flags: 4 reposted by the user, 8 liked by
 * the user, 16 text shown as a hint, 32 a repost, 64 can be deleted, 128 can be edited, 512 for
 * friends only, 1024 pinned, 2048 postponed, 4096 suggested, 32768 the author's page is deleted.
 * A repost keeps its own comment and attachments in retweetText and repostAttachments, and the
 * original's in text and attachments.
 */
public class NewsEntry implements Parcelable {
	public int postID, ownerID, userID, time, flags;
	public String text, userName, userPhotoURL;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public int type;
	/**
	 * The author is female.
	 */
	public boolean female;
	/**
	 * Derived by makeDisplayable and never parceled or serialized; they are rebuilt on every read.
	 */
	public CharSequence displayablePreviewText, displayableRetweetText;
	public int numLikes, numComments, numRetweets;
	public String retweetText, retweetUserName, retweetUserPhoto;
	/**
	 * retweetOrigTime is -1 when the original is a photo, -2 when it is a video.
	 */
	public int retweetUID, retweetOrigTime, retweetOrigId, retweetType;
	public ArrayList<Attachment> repostAttachments = new ArrayList<Attachment>();
	public String lastComment, lastCommentUserName, lastCommentUserPhoto;
	public int lastCommentTime;

	public NewsEntry() {
	}

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public NewsEntry(Parcel in) {
		// Must mirror writeToParcel field for field; one read out of order shifts every later
		// field.
		postID = in.readInt();
		ownerID = in.readInt();
		userID = in.readInt();
		time = in.readInt();
		flags = in.readInt();
		text = in.readString();
		userName = in.readString();
		userPhotoURL = in.readString();
		// A count comes first, then each attachment as a Parcelable loaded with Attachment's class
		// loader.
		for (int n = in.readInt(); n > 0; n--)
			attachments.add((Attachment) in.readParcelable(Attachment.class.getClassLoader()));
		type = in.readInt();
		female = in.readInt() == 1;
		numLikes = in.readInt();
		numComments = in.readInt();
		numRetweets = in.readInt();
		retweetText = in.readString();
		retweetUserName = in.readString();
		retweetUserPhoto = in.readString();
		retweetUID = in.readInt();
		retweetOrigTime = in.readInt();
		retweetOrigId = in.readInt();
		retweetType = in.readInt();
		for (int n = in.readInt(); n > 0; n--)
			repostAttachments.add((Attachment) in.readParcelable(Attachment.class.getClassLoader()));
		lastComment = in.readString();
		lastCommentUserName = in.readString();
		lastCommentUserPhoto = in.readString();
		lastCommentTime = in.readInt();
		// The display texts are not in the parcel, so they are rebuilt here.
		makeDisplayable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(postID);
		dest.writeInt(ownerID);
		dest.writeInt(userID);
		dest.writeInt(time);
		// this.flags is needed because the parameter named flags shadows the field.
		dest.writeInt(this.flags);
		dest.writeString(text);
		dest.writeString(userName);
		dest.writeString(userPhotoURL);
		dest.writeInt(attachments.size());
		for (Attachment att : attachments)
			dest.writeParcelable(att, flags);
		dest.writeInt(type);
		dest.writeInt(female ? 1 : 0);
		dest.writeInt(numLikes);
		dest.writeInt(numComments);
		dest.writeInt(numRetweets);
		dest.writeString(retweetText);
		dest.writeString(retweetUserName);
		dest.writeString(retweetUserPhoto);
		dest.writeInt(retweetUID);
		dest.writeInt(retweetOrigTime);
		dest.writeInt(retweetOrigId);
		dest.writeInt(retweetType);
		dest.writeInt(repostAttachments.size());
		for (Attachment att : repostAttachments)
			dest.writeParcelable(att, flags);
		dest.writeString(lastComment);
		dest.writeString(lastCommentUserName);
		dest.writeString(lastCommentUserPhoto);
		dest.writeInt(lastCommentTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NewsEntry> CREATOR = new Parcelable.Creator<NewsEntry>() {
		@Override
		public NewsEntry createFromParcel(Parcel in) {
			return new NewsEntry(in);
		}

		@Override
		public NewsEntry[] newArray(int size) {
			return new NewsEntry[size];
		}
	};

	public boolean flag(int bit) {
		// True if any bit of the mask is set. For example, with flags 72 (8|64), flag(8) is true.
		return (flags & bit) != 0;
	}

	public void flag(int bit, boolean on) {
		// Sets or clears the bits. For example, with flags 72, flag(8, false) leaves 64.
		if (on)
			flags |= bit;
		else
			flags &= ~bit;
	}

	/**
	 * The same item: its kind, owner and id.
	 */
	@Override
	public boolean equals(Object o) {
		// Text, counters and flags are ignored, so a post edited elsewhere equals the old entry in
		// a list.
		return o instanceof NewsEntry && ((NewsEntry) o).type == type && ((NewsEntry) o).ownerID == ownerID && ((NewsEntry) o).postID == postID;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals. For example, type 0, owner 5 and post 7 give
		// (0*31+5)*31+7 = 162.
		return (type * 31 + ownerID) * 31 + postID;
	}

	/**
	 * The texts as shown: mentions "[id5|Anna]" become their names.
	 */
	void makeDisplayable() {
		// HTML is unescaped first, then mentions are replaced, then emoji. For example,
		// "[club12|Cats]" becomes "Cats".
		displayablePreviewText = Global.replaceEmoji(Global.replaceHTML(text).replaceAll("\\[(?:id|club|public|event)\\d+\\|([^\\]]+)\\]", "$1"));
		if (retweetText != null)
			displayableRetweetText = Global.replaceEmoji(Global.replaceHTML(retweetText).replaceAll("\\[(?:id|club|public|event)\\d+\\|([^\\]]+)\\]", "$1"));
	}

	/**
	 * The items of a list reply ({items, profiles, groups}): posts, a user's new photos and photo
	 * tags, and the photos, videos and topics of the comments feed. Their authors' names and
	 * photos come from the profiles and groups.
	 */
	public static ArrayList<NewsEntry> parseList(JSONObject r) throws JSONException {
		// The owner map is built once and shared by every item.
		HashMap<Integer, JSONObject> owners = owners(r);
		ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();
		JSONArray items = r.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			result.add(new NewsEntry(items.getJSONObject(i), owners));
		return result;
	}

	/**
	 * The reply's profiles and groups by id (a group's negated).
	 */
	public static HashMap<Integer, JSONObject> owners(JSONObject r) throws JSONException {
		HashMap<Integer, JSONObject> owners = new HashMap<Integer, JSONObject>();
		JSONArray profiles = r.optJSONArray("profiles"), groups = r.optJSONArray("groups");
		// Missing arrays are skipped. Groups are keyed by negated id, so group 12 (key -12) and
		// user 12 never collide.
		for (int i = 0; profiles != null && i < profiles.length(); i++)
			owners.put(profiles.getJSONObject(i).getInt("id"), profiles.getJSONObject(i));
		for (int i = 0; groups != null && i < groups.length(); i++)
			owners.put(-groups.getJSONObject(i).getInt("id"), groups.getJSONObject(i));
		return owners;
	}

	/**
	 * An item of a list reply, its authors from the reply's owners.
	 */
	public NewsEntry(JSONObject o, HashMap<Integer, JSONObject> owners) throws JSONException {
		String t = o.optString("type", "post");
		// "photo" with a "photos" object gives 6 and without one gives 1. An absent type defaults
		// to "post" and so to 0, as does any unlisted type.
		type = "photo".equals(t) ? (o.has("photos") ? 6 : 1) : "photo_tag".equals(t) ? 7 : "video".equals(t) ? 2 : "topic".equals(t) ? 4 : 0;
		// Feed items carry source_id and other replies owner_id; with neither the owner is 0.
		ownerID = o.optInt("source_id", o.optInt("owner_id"));
		postID = o.optInt("post_id", o.optInt("id"));
		// Without from_id, the owner is taken as the author.
		userID = o.optInt("from_id", ownerID);
		time = o.optInt("date");
		text = o.optString("text");
		// An author missing from the reply leaves userName and userPhotoURL null.
		JSONObject author = owners.get(userID);
		if (author != null) {
			userName = name(author);
			userPhotoURL = author.optString("photo_100", null);
			female = author.optInt("sex") == 1;
			flag(32768, author.has("deactivated"));
		}
		numComments = count(o, "comments");
		numLikes = count(o, "likes");
		numRetweets = count(o, "reposts");
		// getJSONObject is reached only after has() confirms the key.
		flag(8, o.has("likes") && o.getJSONObject("likes").optInt("user_likes") == 1);
		flag(4, o.has("reposts") && o.getJSONObject("reposts").optInt("user_reposted") == 1);
		// Paired by index with values: "is_pinned":1 sets 1024. optInt gives 0 when a key is
		// absent, so each of these flags is also cleared.
		String[] bits = { "can_delete", "can_edit", "friends_only", "is_pinned", "postponed", "suggested" };
		int[] values = { 64, 128, 512, 1024, 2048, 4096 };
		for (int i = 0; i < bits.length; i++)
			flag(values[i], o.optInt(bits[i]) == 1);
		if (type == 6 || type == 7) {
			JSONObject photos = o.getJSONObject(type == 6 ? "photos" : "photo_tags");
			// For these types postID stores the photo count, and each bare item is wrapped as a
			// "photo" attachment.
			postID = photos.getInt("count");
			addAttachments(attachments, photos.getJSONArray("items"), owners, "photo");
		} else {
			addAttachments(attachments, o.optJSONArray("attachments"), owners, null);
			// The signature, when present, always goes after the post's own attachments.
			addSignature(attachments, o, owners);
		}
		JSONArray copies = o.optJSONArray("copy_history");
		// Only the first copy_history element is used.
		if (copies != null && copies.length() > 0) {
			JSONObject c = copies.getJSONObject(0);
			flag(32, true);
			// The repost's own comment and attachments move to the retweet fields, and the
			// original fills text and attachments.
			retweetText = text;
			repostAttachments = attachments;
			text = c.optString("text");
			// A fresh list is needed because repostAttachments now points to the old one, and
			// adding into it would mix the two posts' attachments.
			attachments = new ArrayList<Attachment>();
			addAttachments(attachments, c.optJSONArray("attachments"), owners, null);
			addSignature(attachments, c, owners);
			retweetUID = c.optInt("from_id", c.optInt("owner_id"));
			JSONObject orig = owners.get(retweetUID);
			if (orig != null) {
				retweetUserName = name(orig);
				retweetUserPhoto = orig.optString("photo_100", null);
			}
			retweetOrigId = c.optInt("id");
			String pt = c.optString("post_type");
			retweetType = "photo".equals(pt) ? 1 : "video".equals(pt) ? 2 : 0;
			// For example, a video original gives retweetType 2 and retweetOrigTime -2; a wall
			// post gives its date.
			retweetOrigTime = retweetType == 1 ? -1 : retweetType == 2 ? -2 : c.optInt("date");
		}
		JSONObject last = o.optJSONObject("last_comment");
		if (last != null) {
			lastComment = last.optString("text");
			lastCommentTime = last.optInt("date");
			// A missing from_id looks up 0, which normally finds no owner and leaves the name and
			// photo null.
			JSONObject from = owners.get(last.optInt("from_id"));
			if (from != null) {
				lastCommentUserName = name(from);
				lastCommentUserPhoto = from.optString("photo_100", null);
			}
		}
		// Called last, after the repost swap has settled both texts.
		makeDisplayable();
	}

	/**
	 * A group's post signed by its writer ends with the signature.
	 */
	private static void addSignature(ArrayList<Attachment> to, JSONObject o, HashMap<Integer, JSONObject> owners) throws JSONException {
		if (o.has("signer_id")) {
			JSONObject signer = owners.get(o.getInt("signer_id"));
			// The link points to "id" plus the signer's id and reads "- Name". An unknown signer
			// gives just "- ".
			to.add(new SignatureLinkAttachment("id" + o.getInt("signer_id"), "- " + (signer != null ? name(signer) : ""), ""));
		}
	}

	/**
	 * A user's first and last name, or a group's name.
	 */
	public static String name(JSONObject owner) {
		// Groups carry "name". For users, missing parts read as empty, so a profile with neither
		// name gives " ".
		return owner.has("name") ? owner.optString("name") : owner.optString("first_name") + " " + owner.optString("last_name");
	}

	private static int count(JSONObject o, String key) {
		JSONObject c = o.optJSONObject(key);
		// A missing counter object counts as 0.
		return c != null ? c.optInt("count") : 0;
	}

	/**
	 * The attachments {"type":T, T:{...}} (or, with a type given, bare objects of that type); a
	 * repost attachment gets its author's name and photo.
	 */
	private static void addAttachments(ArrayList<Attachment> to, JSONArray atts, HashMap<Integer, JSONObject> owners, String type) throws JSONException {
		for (int i = 0; atts != null && i < atts.length(); i++) {
			JSONObject a = atts.getJSONObject(i);
			// With a type given, a bare object becomes {"type":"photo","photo":{...}}, the shape
			// Attachment.parse reads.
			Attachment att = Attachment.parse(type != null ? new JSONObject().put("type", type).put(type, a) : a);
			if (att instanceof RepostAttachment && owners.containsKey(((RepostAttachment) att).ownerID)) {
				((RepostAttachment) att).name = name(owners.get(((RepostAttachment) att).ownerID));
				((RepostAttachment) att).photo = owners.get(((RepostAttachment) att).ownerID).optString("photo_100", null);
			}
			// Items that parse returns as null are dropped.
			if (att != null)
				to.add(att);
		}
	}

	/**
	 * Writes the entry for a cache file; NewsEntry(DataInputStream) reads it back.
	 */
	public void serialize(DataOutputStream os) throws IOException {
		// Fifteen ints in a fixed order, then nine strings, then the two lists.
		// NewsEntry(DataInputStream) reads them in exactly this order.
		for (int v : new int[] { type, postID, ownerID, userID, time, flags, female ? 1 : 0, numLikes, numComments, numRetweets, retweetUID, retweetOrigTime, retweetOrigId, retweetType, lastCommentTime })
			os.writeInt(v);
		for (String s : new String[] { text, userName, userPhotoURL, retweetText, retweetUserName, retweetUserPhoto, lastComment, lastCommentUserName, lastCommentUserPhoto })
			os.writeUTF(s != null ? s : "\0");
		for (ArrayList<Attachment> list : new ArrayList[] { attachments, repostAttachments }) {
			// Each list is a count followed by that many self-serialized attachments, attachments
			// before repostAttachments.
			os.writeInt(list.size());
			for (Attachment att : list)
				att.serialize(os);
		}
	}

	public NewsEntry(DataInputStream in) throws IOException {
		type = in.readInt();
		postID = in.readInt();
		ownerID = in.readInt();
		userID = in.readInt();
		time = in.readInt();
		flags = in.readInt();
		female = in.readInt() == 1;
		numLikes = in.readInt();
		numComments = in.readInt();
		numRetweets = in.readInt();
		retweetUID = in.readInt();
		retweetOrigTime = in.readInt();
		retweetOrigId = in.readInt();
		retweetType = in.readInt();
		lastCommentTime = in.readInt();
		// The slots follow serialize's string order: text, userName, userPhotoURL, then the three
		// retweet strings, then the three last-comment strings.
		String[] s = new String[9];
		for (int i = 0; i < s.length; i++) {
			s[i] = in.readUTF();
			if ("\0".equals(s[i]))
				s[i] = null;
		}
		text = s[0];
		userName = s[1];
		userPhotoURL = s[2];
		retweetText = s[3];
		retweetUserName = s[4];
		retweetUserPhoto = s[5];
		lastComment = s[6];
		lastCommentUserName = s[7];
		lastCommentUserPhoto = s[8];
		for (ArrayList<Attachment> list : new ArrayList[] { attachments, repostAttachments })
			for (int n = in.readInt(); n > 0; n--)
				list.add(Attachment.deserialize(in));
		// The display texts are rebuilt because the stream does not carry them.
		makeDisplayable();
	}
}
