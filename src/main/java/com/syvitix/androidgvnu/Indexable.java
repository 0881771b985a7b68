/*
 * Lets an item give its index characters and say whether it matches a text query.
 */
package com.syvitix.androidgvnu;

public interface Indexable {
	char[] getIndexChars();
	boolean matches(String query);
}
