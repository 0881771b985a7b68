/*
 * Inflated from XML through the two-argument constructor and filled in by its user through file,
 * referer and setImageBitmap. It listens to its own clicks and starts the player with what it
 * holds.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.androidgvnu.api.VideoFile;

import java.io.ByteArrayOutputStream;

/**
 * The root of R.layout.attach_video_big: a video's preview with its play icon, title and length.
 * A tap opens the video in the player (NewVideoPlayerActivity: extras "file", "referer", and the
 * preview as "thumb" once it is loaded).
 */
public class VideoAttachView extends FrameLayout implements View.OnClickListener {
	public VideoFile file;
	/**
	 * Where the video is shown from, for its view counters.
	 */
	public String referer;

	public VideoAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A click anywhere on the view opens the player.
		setOnClickListener(this);
	}

	public void setImageBitmap(Bitmap bmp) {
		((ImageView) findViewById(R.id.video_preview)).setImageBitmap(bmp);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent().setClassName(getContext(), "com.syvitix.androidgvnu.NewVideoPlayerActivity");
		intent.putExtra("file", file);
		intent.putExtra("referer", referer);
		Drawable d = ((ImageView) findViewById(R.id.video_preview)).getDrawable();
		// A preview is sent only once a bitmap is set; before that the player starts without
		// "thumb".
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			ByteArrayOutputStream thumb = new ByteArrayOutputStream();
			((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, thumb);
			intent.putExtra("thumb", thumb.toByteArray());
		}
		getContext().startActivity(intent);
	}
}
