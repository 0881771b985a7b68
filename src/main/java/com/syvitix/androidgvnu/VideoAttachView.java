package com.syvitix.androidgvnu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvitix.androidgvnu.api.VideoFile;

/**
 * The root of R.layout.attach_video_big: a video's preview with its play icon, title and length.
 */
public class VideoAttachView extends FrameLayout {
	public VideoFile file;
	/**
	 * Where the video is shown from, for its view counters.
	 */
	public String referer;

	public VideoAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmap(Bitmap bmp) {
		((ImageView) findViewById(R.id.video_preview)).setImageBitmap(bmp);
	}
}
