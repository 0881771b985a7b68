package com.syvitix.androidgvnu;

/**
 * One sticker of a pack: its id, its size, and its images at 64, 128 and 256 px, each
 * "A|file://<local file>|<remote URL>".
 */
public class StickerAttachment {
	public int id, width, height;
	public String[] images;
}
