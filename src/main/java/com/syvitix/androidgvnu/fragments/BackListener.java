package com.syvitix.androidgvnu.fragments;

/**
 * A fragment that acts on Back before its host does; its host asks it first.
 */
public interface BackListener {
	/**
	 * @return true when the fragment took the press, and the host does nothing more
	 */
	boolean onBackPressed();
}
