/*
 * Holds the app's custom permission name strings in a nested permission class, mirroring Android's
 * generated Manifest layout.
 */
package com.syvitix.androidgvnu;

public final class Manifest {
	public static final class permission{
		public static final String ACCESS_DATA="com.syvitix.androidgvnu.permission.ACCESS_DATA";
		public static final String C2D_MESSAGE="com.syvitix.androidgvnu.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.syvitix.androidgvnu.permission.MAPS_RECEIVE";
	};
}
