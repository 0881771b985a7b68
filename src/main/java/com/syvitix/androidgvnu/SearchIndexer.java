/*
 * Maps each lower-cased word-start char to the items that have it, so a search checks only the
 * items filed under the query's first char. bind must be followed by build before search, because
 * only build fills the index from the bound list. A list changed after build leaves the index
 * stale.
 */
package com.syvitix.androidgvnu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A local search over a list: items are indexed by their index chars, then matched.
 */
public class SearchIndexer<T extends Indexable> {
	private List<T> items = new ArrayList<T>();
	private HashMap<Character, List<T>> index = new HashMap<Character, List<T>>();

	public void bind(List<T> items) {
		this.items = items;
	}

	public void build() {
		index.clear();
		for (T item : items) {
			for (char c : item.getIndexChars()) {
				if (!index.containsKey(c))
					index.put(c, new ArrayList<T>());
				// An item with two words that start alike, such as "Anna Adams", goes into the 'a'
				// list once.
				if (!index.get(c).contains(item))
					index.get(c).add(item);
			}
		}
	}

	/**
	 * The items that match the query, in the order of the list.
	 */
	public List<T> search(String query) {
		List<T> r = new ArrayList<T>();
		if (query.length() == 0)
			return r;
		// Index keys are lower-case, so "Pe" looks up 'p'.
		List<T> candidates = index.get(Character.toLowerCase(query.charAt(0)));
		if (candidates == null)
			return r;
		// Walking items rather than candidates keeps the list's order.
		for (T item : items)
			if (candidates.contains(item) && item.matches(query))
				r.add(item);
		return r;
	}

	/**
	 * The first letters of the words of a name, lower-cased: the index chars of a named item.
	 */
	public static char[] wordStarts(String name) {
		String[] words = name.toLowerCase().split(" +");
		char[] r = new char[words.length];
		for (int i = 0; i < words.length; i++)
			r[i] = words[i].length() > 0 ? words[i].charAt(0) : ' ';
		return r;
	}

	/**
	 * True when a word of the name starts with the query, ignoring case.
	 */
	public static boolean wordStartsWith(String name, String query) {
		query = query.toLowerCase();
		for (String word : name.toLowerCase().split(" +"))
			if (word.startsWith(query))
				return true;
		return false;
	}
}
