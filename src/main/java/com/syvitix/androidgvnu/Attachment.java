/*
 * The base type of what a post or message carries. It parses an attachment from an API object,
 * writes and reads attachments as tagged cache records, and keeps a pool of views that attachments
 * of the same kind share. parse picks the subclass from the object's "type" key. serialize in each
 * subclass writes a kind tag first, and deserialize switches on that tag to read the fields back
 * in the same order. Views go back to the pool through reuseView and come out again through
 * getReusableView, tagged with their kind, which the subclasses check before reusing a view.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.Document;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a post or a message carries: a photo, a video, an audio file, a document, a link, a place,
 * a poll, an album, a sticker, a signature or another post. Each kind makes its own view and
 * writes itself to a cache stream, after a tag of its kind (see deserialize).
 */
public abstract class Attachment implements android.os.Parcelable {
	public abstract View getViewForList(Context context, View reuse);

	public View getFullView(Context context) {
		return getViewForList(context, null);
	}

	public abstract void serialize(DataOutputStream os) throws IOException;

	/**
	 * How its view sits in a post's FlowLayout: a row the width of the post.
	 */
	public FlowLayout.LayoutParams getViewLayoutParams() {
		FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(0, Global.scale(2));
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.breakAfter = true;
		return lp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Maps a view kind to the views handed back for it; access is under a lock because views may
	 * be returned from any thread.
	 */
	private static final HashMap<String, ArrayList<View>> pool = new HashMap<String, ArrayList<View>>();

	/**
	 * A view of a kind the attachments share, from the pool of the screen's views handed back by
	 * reuseView, or else new: "photo" (a PhotoAttachment.FixedSizeImageView), "common" (a row of attach_icon,
	 * attach_title and attach_subtitle), "audio" (an AudioAttachView), "video" (a VideoAttachView),
	 * "signature" (a line of text), "album" (attach_album_image under the album's title and size)
	 * or "doc_thumb" (a document's image over its title). It carries its kind as its tag.
	 */
	public static View getReusableView(Context context, String type) {
		synchronized (pool) {
			ArrayList<View> views = pool.get(type);
			// Views are taken from the end of the list. Any view from another context is dropped
			// from the pool for good, and the search goes on.
			while (views != null && views.size() > 0) {
				View v = views.remove(views.size() - 1);
				// a view of another screen goes: it would act in that screen
				if (v.getContext() != context)
					continue;
				// A view can have only one parent, so it is detached from its old container before
				// it is handed out.
				if (v.getParent() != null)
					((ViewGroup) v.getParent()).removeView(v);
				return v;
			}
		}
		View v;
		if ("photo".equals(type))
			v = new PhotoAttachment.FixedSizeImageView(context);
		else
			v = View.inflate(context, "video".equals(type) ? R.layout.attach_video_big : "common".equals(type) ? R.layout.attach_common
					: "audio".equals(type) ? R.layout.attach_audio : "signature".equals(type) ? R.layout.attach_signature
					: "album".equals(type) ? R.layout.attach_album : "doc_thumb".equals(type) ? R.layout.attach_doc_thumb : 0, null);
		// The tag is what getViewForList and getCommonView compare against to decide whether a
		// passed view can be reused.
		v.setTag(type);
		return v;
	}

	/**
	 * Hands a view of that kind back, for getReusableView to give out again.
	 */
	public static void reuseView(View v, String type) {
		synchronized (pool) {
			if (!pool.containsKey(type))
				pool.put(type, new ArrayList<View>());
			// A view handed back twice is stored once, so it cannot be given out to two places at
			// the same time.
			if (!pool.get(type).contains(v))
				pool.get(type).add(v);
		}
	}

	/**
	 * The "common" row (reuse, when it is one) showing an icon, a title and a subtitle.
	 */
	static View getCommonView(Context context, View reuse, int icon, CharSequence title, CharSequence subtitle) {
		// The given view is reused only when its tag is "common"; otherwise one comes from the
		// pool.
		View v = reuse != null && "common".equals(reuse.getTag()) ? reuse : getReusableView(context, "common");
		((ImageView) v.findViewById(R.id.attach_icon)).setImageResource(icon);
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(subtitle);
		return v;
	}

	/**
	 * The attachment an API object {"type":T, T:{...}} describes: a photo, a video, a doc, an
	 * audio file, a link, a poll, an album, a sticker, a place or a post ("wall"); null for other
	 * kinds.
	 */
	public static Attachment parse(JSONObject o) {
		try {
			String type = o.getString("type");
			JSONObject a = o.getJSONObject(type);
			if ("photo".equals(type)) {
				JSONArray sizes = a.getJSONArray("sizes");
				PhotoAttachment.Image[] images = new PhotoAttachment.Image[sizes.length()];
				for (int i = 0; i < sizes.length(); i++) {
					JSONObject so = sizes.getJSONObject(i);
					// A size's type letter is the first character of its "type", or '?' when the
					// key is missing.
					images[i] = new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height"));
				}
				return new PhotoAttachment(images, a.getInt("owner_id"), a.optInt("pid", -1), a.optInt("aid", -7), a.optString("text"), a.optInt("user_id"), a.optInt("created"), a.optString("access_key"), 0);
			}
			if ("video".equals(type))
				return new VideoAttachment(new VideoFile(a));
			if ("doc".equals(type))
				return new DocumentAttachment(new Document(a));
			if ("audio".equals(type))
				return new AudioAttachment(a.getInt("id"), a.getInt("owner_id"), a.optString("artist"), a.optString("title"), a.optInt("duration"));
			if ("link".equals(type))
				return new LinkAttachment(a.getString("url"), a.optString("title"), a.optString("description"));
			if ("poll".equals(type))
				return new PollAttachment(a.getString("question"), a.getInt("owner_id"), a.getInt("id"));
			if ("album".equals(type)) {
				// An album's thumbnail is parsed by wrapping it as a photo object, reusing the
				// photo branch above; if that gives null, reading thumb.images throws, and the
				// catch makes the album null too.
				PhotoAttachment thumb = (PhotoAttachment) parse(new JSONObject().put("type", "photo").put("photo", a.getJSONObject("thumb")));
				return new AlbumAttachment(thumb.images, a.getInt("owner_id"), a.getInt("id"), a.optString("title"), a.optInt("size"));
			}
			if ("sticker".equals(type)) {
				StickerAttachment st = new StickerAttachment();
				st.id = a.getInt("id");
				st.width = a.getInt("width");
				st.height = a.getInt("height");
				JSONArray images = a.getJSONArray("images");
				st.images = new String[images.length()];
				for (int i = 0; i < images.length(); i++)
					st.images[i] = images.getString(i);
				return st;
			}
			if ("geo".equals(type)) {
				GeoAttachment geo = new GeoAttachment();
				geo.lat = a.getDouble("lat");
				geo.lon = a.getDouble("lon");
				geo.id = a.optInt("id");
				return geo;
			}
			if ("wall".equals(type)) {
				RepostAttachment r = new RepostAttachment();
				// from_id is preferred over owner_id, but owner_id is still read first and must be
				// present, or the post parses to null.
				r.ownerID = a.optInt("from_id", a.getInt("owner_id"));
				r.postID = a.getInt("id");
				r.time = a.optInt("date");
				return r;
			}
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	/**
	 * Reads back an attachment that serialize wrote, by the tag of its kind (1 photo, 2 video,
	 * 3 audio, 4 poll, 5 document, 6 link, 7 place, 8 album, 9 sticker, 10 signature, 11 post).
	 */
	public static Attachment deserialize(DataInputStream in) throws IOException {
		// Each record starts with the kind tag that the subclass's serialize wrote.
		int tag = in.readInt();
		switch (tag) {
		case 1:
		// Photos and albums begin with the same image list, a count followed by a letter, URL,
		// width and height for each image.
		case 8: {
			PhotoAttachment.Image[] images = new PhotoAttachment.Image[in.readInt()];
			for (int i = 0; i < images.length; i++)
				images[i] = new PhotoAttachment.Image(in.readChar(), in.readUTF(), in.readInt(), in.readInt());
			if (tag == 8)
				return new AlbumAttachment(images, in.readInt(), in.readInt(), in.readUTF(), in.readInt());
			return new PhotoAttachment(images, in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF(), in.readInt());
		}
		case 2: {
			VideoAttachment va;
			// A leading 0 marks the short video form; any other value means that the full set of
			// video file fields follows.
			if (in.readInt() == 0) {
				va = new VideoAttachment(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readUTF());
			} else {
				VideoFile vf = new VideoFile();
				vf.oid = in.readInt();
				vf.vid = in.readInt();
				vf.duration = in.readInt();
				vf.views = in.readInt();
				vf.date = in.readInt();
				vf.title = in.readUTF();
				vf.descr = in.readUTF();
				vf.urlThumb = in.readUTF();
				vf.urlBigThumb = in.readUTF();
				vf.accessKey = in.readUTF();
				va = new VideoAttachment(vf);
			}
			// The referer comes after both forms, so it is read last in either case.
			va.referer = in.readUTF();
			return va;
		}
		case 3:
			return new AudioAttachment(in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), in.readInt());
		case 4:
			return new PollAttachment(in.readUTF(), in.readInt(), in.readInt());
		case 5: {
			Document doc = new Document();
			doc.oid = in.readInt();
			doc.did = in.readInt();
			doc.size = in.readInt();
			doc.thumb = in.readUTF();
			doc.title = in.readUTF();
			doc.url = in.readUTF();
			doc.ext = in.readUTF();
			return new DocumentAttachment(doc);
		}
		case 6:
			return new LinkAttachment(in.readUTF(), in.readUTF(), in.readUTF());
		case 7: {
			GeoAttachment geo = new GeoAttachment();
			geo.lat = in.readDouble();
			geo.lon = in.readDouble();
			geo.id = in.readInt();
			return geo;
		}
		case 9: {
			StickerAttachment st = new StickerAttachment();
			st.id = in.readInt();
			st.width = in.readInt();
			st.height = in.readInt();
			st.images = new String[in.readInt()];
			for (int i = 0; i < st.images.length; i++)
				st.images[i] = in.readUTF();
			return st;
		}
		case 10:
			return new SignatureLinkAttachment(in.readUTF(), in.readUTF(), in.readUTF());
		case 11: {
			RepostAttachment r = new RepostAttachment();
			r.name = in.readUTF();
			r.photo = in.readUTF();
			r.ownerID = in.readInt();
			r.time = in.readInt();
			r.postID = in.readInt();
			r.type = in.readInt();
			return r;
		}
		}
		// An unknown tag throws, because the rest of the stream can no longer be read in step.
		throw new IOException("unknown attachment " + tag);
	}
}
