/*
 * Returns the system's light sans-serif family, upright or italic, created on each call.
 */
package com.syvitix.androidgvnu.ui;

import android.graphics.Typeface;

public class Fonts {
	public static Typeface getRobotoLight() {
		return Typeface.create("sans-serif-light", Typeface.NORMAL);
	}

	public static Typeface getRobotoLightItalic() {
		return Typeface.create("sans-serif-light", Typeface.ITALIC);
	}
}
