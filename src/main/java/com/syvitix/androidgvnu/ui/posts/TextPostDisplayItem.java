/*
 * Shows a post's text in one TextView, re-reading the font size setting on every getView so that a
 * change applies when rows are redrawn.
 */
package com.syvitix.androidgvnu.ui.posts;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;

/**
 * A post's text, in the font size of the setting "fontSize" (16dip, 2dip more per step); grey
 * text is in the colour of hints.
 */
public class TextPostDisplayItem extends PostDisplayItem {
	private CharSequence text;
	private boolean grey;

	public TextPostDisplayItem(int postID, int ownerID, CharSequence text, boolean grey) {
		super(postID, ownerID);
		this.text = text;
		this.grey = grey;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public View getView(Context context, View convertView) {
		TextView v = (TextView) (convertView != null ? convertView : View.inflate(context, R.layout.post_text, null));
		// The setting is stored as a string step: 0 gives 16dip and 2 gives 20dip; a non-numeric
		// value makes parseInt throw.
		int k = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("fontSize", "0"));
		v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 + 2 * k);
		// A colour state list, so the text colour can follow the view's state.
		v.setTextColor(context.getResources().getColorStateList(grey ? R.color.hint : R.color.main_text));
		v.setText(text);
		return v;
	}
}
