/*
 * A horizontal LinearLayout of fixed-size ImageViews that setCount grows on demand and setBitmap
 * fills, with clicks reporting the child's position to the single listener. Children are created
 * once and only hidden, never removed, so an index always maps to the same ImageView.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.R;

/**
 * A row of small photos (of the users of a notification); a tap on one tells the listener its
 * index.
 */
public class PhotoStripView extends LinearLayout {
	private OnPhotoClickListener listener;

	public interface OnPhotoClickListener {
		public void onPhotoClick(PhotoStripView view, int index);
	}

	public PhotoStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setListener(OnPhotoClickListener l) {
		listener = l;
	}

	/**
	 * Shows the first count photos.
	 */
	public void setCount(int count) {
		while (getChildCount() < count) {
			// Captured per child as the new child's position, which stays its index because
			// children are only ever appended.
			final int index = getChildCount();
			ImageView img = new ImageView(getContext());
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onPhotoClick(PhotoStripView.this, index);
				}
			});
			LayoutParams lp = new LayoutParams(Global.scale(30), Global.scale(30));
			lp.rightMargin = Global.scale(4);
			addView(img, lp);
		}
		// Example: setCount(3) then setCount(1) leaves three children with the last two GONE; a
		// later setCount(3) shows them again without creating new views.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i < count ? VISIBLE : GONE);
	}

	/**
	 * The photo at the index; null shows the placeholder.
	 */
	public void setBitmap(int index, Bitmap bmp) {
		// An index that setCount has not created yet is ignored.
		if (index >= getChildCount())
			return;
		if (bmp != null)
			((ImageView) getChildAt(index)).setImageBitmap(bmp);
		else
			((ImageView) getChildAt(index)).setImageResource(R.drawable.user_placeholder);
	}
}
