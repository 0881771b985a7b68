/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

public class GLFilterPreview {
}
