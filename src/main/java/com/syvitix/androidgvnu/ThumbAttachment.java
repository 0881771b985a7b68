/*
 * Contract for attachments laid out as sized thumbnails: aspect ratio, nominal size, thumbnail URL
 * and assigned view size.
 */
package com.syvitix.androidgvnu;

public interface ThumbAttachment {
	float getRatio();
	void setViewSize(float w, float h, boolean newLine, boolean abs);
	int getWidth();
	int getHeight();
	String getThumbURL();
	void setPaddingAfter(boolean paddingAfter);
	int getWidth(char size);
}
