/*
 * Loads countries from the local table into objects whose toString returns the title, so a
 * spinner's adapter shows the title directly.
 */
package com.syvitix.androidgvnu.data.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A country of the local database; its title is what a spinner shows.
 */
public class Country {
	public int id;
	public String title;
	/** Listed first, and in bold in a drop-down. */
	public boolean important;

	@Override
	public String toString() {
		return title;
	}

	/**
	 * The important countries first, then (with all) the others, each group by title. With
	 * withNone, an entry of id 0 titled noneTitle comes before them.
	 */
	public static ArrayList<Country> getCountries(boolean withNone, boolean all, String noneTitle) {
		ArrayList<Country> list = new ArrayList<Country>();
		if (withNone) {
			Country none = new Country();
			none.title = noneTitle;
			list.add(none);
		}
		// important >= 1 keeps only the marked rows and >= 0 keeps every row. For example, all
		// false returns only the important countries, sorted by title.
		Cursor c = Database.get().rawQuery("SELECT id, important, title FROM countries WHERE important >= ? ORDER BY important DESC, title", new String[]{all ? "0" : "1"});
		while (c.moveToNext()) {
			Country country = new Country();
			country.id = c.getInt(0);
			// Only the value 1 counts as important.
			country.important = c.getInt(1) == 1;
			country.title = c.getString(2);
			list.add(country);
		}
		c.close();
		return list;
	}
}
