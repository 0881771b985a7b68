/*
 * Reads a country's cities from the cities table, which has an index on country. getCities fills
 * one object per row and closes the cursor.
 */
package com.syvitix.androidgvnu.data.database;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A city of the local database; an id of 0 or below stands for none.
 */
public class City {
	public int id;
	public String title;

	/**
	 * The cities of a country, by title.
	 */
	public static ArrayList<City> getCities(int country) {
		ArrayList<City> list = new ArrayList<City>();
		// The country id is bound as a string argument.
		Cursor c = Database.get().rawQuery("SELECT id, title FROM cities WHERE country = ? ORDER BY title", new String[]{String.valueOf(country)});
		while (c.moveToNext()) {
			City city = new City();
			city.id = c.getInt(0);
			city.title = c.getString(1);
			list.add(city);
		}
		c.close();
		return list;
	}
}
