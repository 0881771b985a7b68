/*
 * Wires behaviour onto children inflated from its layout, so its methods work only after
 * inflation, once error_retry and error_text exist.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.R;

/**
 * The root of R.layout.error: why a load failed, and a button to try again.
 */
public class ErrorView extends LinearLayout {
	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRetryListener(View.OnClickListener l) {
		findViewById(R.id.error_retry).setOnClickListener(l);
	}

	/**
	 * Code -1 is a failed connection; other codes are the server's, told by its message.
	 */
	public void setErrorInfo(int code, String msg) {
		TextView text = (TextView) findViewById(R.id.error_text);
		// A null or empty message falls back to the generic error string; code -1 always shows
		// err_text, even with a message.
		if (code == -1 || msg == null || msg.length() == 0)
			text.setText(code == -1 ? R.string.err_text : R.string.error);
		else
			text.setText(msg);
	}
}
