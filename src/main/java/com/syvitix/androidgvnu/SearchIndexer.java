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
		List<T> candidates = index.get(Character.toLowerCase(query.charAt(0)));
		if (candidates == null)
			return r;
		for (T item : items)
			if (candidates.contains(item) && item.matches(query))
				r.add(item);
		return r;
	}
}
