/*
 * Plain holder for a numeric id and a title string.
 */
package com.syvitix.androidgvnu.api;

public class VideoAlbum{
	public int id;
	public String title;
}
