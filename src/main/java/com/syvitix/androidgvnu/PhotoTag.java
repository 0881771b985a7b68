/*
 * Mutable holder for a photo tag: two ids, a user name and four double coordinates.
 */
package com.syvitix.androidgvnu;

public class PhotoTag {
	
	public int id, userID;
	public String userName;
	public double x1, x2, y1, y2;
	
	public PhotoTag(){
		
	}

}
