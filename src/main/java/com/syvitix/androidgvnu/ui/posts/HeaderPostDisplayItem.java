/*
 * Fills the post_header layout from an entry: the name, a relative time line, an optional icon and
 * the menu button. The menu button's visibility and listener come from the public fields set
 * before getView. The author's photo is the row's one image, placed in user_photo by setPhoto with
 * the entry's userID.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.NewsEntry;
import com.syvitix.androidgvnu.R;

/**
 * A post's first row: its author's photo and name, when it was written (with an icon for a post
 * for friends only, or a pinned one) and the button of the post's menu. In the photos feed the
 * line tells how many photos were added or tagged.
 */
public class HeaderPostDisplayItem extends PostDisplayItem {
	/**
	 * Applied on each getView, so a change shows when the row is next drawn.
	 */
	public View.OnClickListener menuClickListener;
	public boolean showMenu;
	private NewsEntry e;
	private boolean photosMode;

	public HeaderPostDisplayItem(NewsEntry e, boolean photosMode) {
		super(e.postID, e.ownerID);
		this.e = e;
		this.photosMode = photosMode;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public View getView(Context context, View convertView) {
		View v = convertView != null ? convertView : View.inflate(context, R.layout.post_header, null);
		((TextView) v.findViewById(R.id.poster_name_view)).setText(e.userName != null ? e.userName : "DELETED");
		CharSequence info = Global.langDateRelative(e.time, context.getResources());
		// In photos mode the line starts with a plural phrase, chosen by e.female, for the number
		// e.postID, placed before the time.
		if (photosMode)
			info = Global.langPlural(e.female ? R.array.photos_tagged_short_f : R.array.photos_tagged_short_m, e.postID, context.getResources()) + ", " + info;
		if (e.flag(512) || e.flag(1024)) {
			SpannableStringBuilder b = new SpannableStringBuilder(info);
			// A one-character string that the ImageSpan covers, so the icon sits after a space at
			// the end of the line.
			Spannable sp = Spannable.Factory.getInstance().newSpannable("F");
			// With both flags set, 512 wins and only the friends-only icon shows.
			Drawable d = context.getResources().getDrawable(e.flag(512) ? R.drawable.ic_post_friendsonly : R.drawable.ic_post_pinned);
			// An ImageSpan draws nothing without bounds, so the icon's intrinsic size is set here.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			sp.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
			b.append(" ").append(sp);
			info = b;
		}
		((TextView) v.findViewById(R.id.post_info_view)).setText(info);
		View menu = v.findViewById(R.id.post_menu);
		menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);
		menu.setOnClickListener(menuClickListener);
		return v;
	}

	@Override
	public int getImageCount() {
		return 1;
	}

	@Override
	public String getImageURL(int index) {
		return e.userPhotoURL;
	}

	@Override
	public void setImage(int index, View view, Bitmap bmp, boolean fromCache) {
		setPhoto(view, R.id.user_photo, bmp, e.userID);
	}
}
