package com.syvitix.androidgvnu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidgvnu.api.Document;
import com.syvitix.androidgvnu.api.VideoFile;
import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a post or a message carries: a photo, a video, a document, a link or a place. Each kind
 * makes its own view and writes itself to a cache stream, after a tag of its kind (1 photo,
 * 2 video, 5 document, 6 link, 7 place).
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
	 * A new view of a kind the attachments share: "video" (a VideoAttachView) or "common" (a row
	 * of attach_icon, attach_title and attach_subtitle). It carries its kind as its tag.
	 */
	public static View getReusableView(Context context, String type) {
		int layout;
		if ("video".equals(type))
			layout = R.layout.attach_video_big;
		else if ("common".equals(type))
			layout = R.layout.attach_common;
		else
			throw new IllegalArgumentException("no attachment view of type " + type);
		View v = View.inflate(context, layout, null);
		v.setTag(type);
		return v;
	}

	/**
	 * The "common" row (reuse, when it is one) showing an icon, a title and a subtitle.
	 */
	static View getCommonView(Context context, View reuse, int icon, CharSequence title, CharSequence subtitle) {
		View v = reuse != null && "common".equals(reuse.getTag()) ? reuse : getReusableView(context, "common");
		((ImageView) v.findViewById(R.id.attach_icon)).setImageResource(icon);
		((TextView) v.findViewById(R.id.attach_title)).setText(title);
		((TextView) v.findViewById(R.id.attach_subtitle)).setText(subtitle);
		return v;
	}

	/**
	 * The attachment an API object {"type":T, T:{...}} describes: a photo, a video or a doc; null
	 * for other kinds.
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
					images[i] = new PhotoAttachment.Image(so.optString("type", "?").charAt(0), so.getString("src"), so.getInt("width"), so.getInt("height"));
				}
				return new PhotoAttachment(images, a.getInt("owner_id"), a.optInt("pid", -1), a.optInt("aid", -7), a.optString("text"), a.optInt("user_id"), a.optInt("created"), a.optString("access_key"), 0);
			}
			if ("video".equals(type))
				return new VideoAttachment(new VideoFile(a));
			if ("doc".equals(type))
				return new DocumentAttachment(new Document(a));
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}
}
