/*
 * Builds in code a centred vertical column: a grey 16sp message and, 10dp below, a button that
 * stays gone until setButtonVisible(true). It is made only through create; the setters take string
 * resource ids, and the listener goes straight to the button.
 */
package com.syvitix.androidgvnu.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.androidgvnu.Global;

/**
 * What a list shows when it has no rows: a message and an optional button.
 */
public class EmptyView extends LinearLayout {
	private TextView text;
	private Button button;

	private EmptyView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = Global.scale(20);
		setPadding(pad, pad, pad, pad);
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(0xFF777777);
		text.setTextSize(16);
		addView(text);
		button = new Button(context);
		// GONE rather than INVISIBLE, so a hidden button takes no space and the message stays
		// centred.
		button.setVisibility(GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = Global.scale(10);
		addView(button, lp);
	}

	public static EmptyView create(Context context) {
		return new EmptyView(context);
	}

	public void setText(int resId) {
		text.setText(resId);
	}

	public void setButtonText(int resId) {
		button.setText(resId);
	}

	public void setButtonVisible(boolean visible) {
		button.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setOnBtnClickListener(View.OnClickListener l) {
		button.setOnClickListener(l);
	}
}
