/*
 * Makes a user searchable by SearchIndexer through the word starts of fullName, so fullName must
 * be set before the index is built.
 */
package com.syvitix.androidgvnu;

/**
 * A user, as the lists show one; also a group in lists that mix them (uid < 0).
 */
public class UserProfile implements Indexable {
	public int uid;
	public String firstName, lastName, fullName;
	public String photo;
	/**
	 * 0 offline, 1 online, another value above 0 online from a phone.
	 */
	public int online;
	/**
	 * Female.
	 */
	public boolean female;
	/**
	 * The line under the name; lists also use it for a sort key.
	 */
	public String university;
	public String bdate;
	public Object extra;

	@Override
	public char[] getIndexChars() {
		// Example: "Anna Petrova" gives 'a' and 'p'.
		return SearchIndexer.wordStarts(fullName);
	}

	/**
	 * True when a word of the name starts with the query.
	 */
	@Override
	public boolean matches(String query) {
		return SearchIndexer.wordStartsWith(fullName, query);
	}
}
