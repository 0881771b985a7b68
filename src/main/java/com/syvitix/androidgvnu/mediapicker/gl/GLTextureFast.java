/*
 * Holds a width and a height and has no methods.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

public class GLTextureFast {
	int width;
	int height;
}
