/*
 * Lazily opens one shared SQLite helper on the application context and hands out its database.
 * onCreate runs only when the database file doesn't exist yet: it makes the three tables, then
 * loads the two tab-separated assets line by line.
 */
package com.syvitix.androidgvnu.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.VKApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's local database of countries and cities, filled when it is made from the lists in
 * assets/ (countries.tsv: id, important, title; cities.tsv: id, country id, title), and the
 * messages cache (the table messages, by mid), which data.Messages empties.
 */
public class Database extends SQLiteOpenHelper {
	private static Database instance;

	private Database(Context context) {
		// Version 1 with an empty onUpgrade, so the schema is built only by onCreate.
		super(context, "database.db", null, 1);
	}

	/**
	 * Synchronized, so two threads can't each build a helper.
	 */
	public static synchronized SQLiteDatabase get() {
		if (instance == null)
			instance = new Database(VKApplication.context);
		return instance.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE countries (id INTEGER PRIMARY KEY, important INTEGER, title TEXT)");
		db.execSQL("CREATE TABLE cities (id INTEGER PRIMARY KEY, country INTEGER, title TEXT)");
		db.execSQL("CREATE INDEX cities_country ON cities (country)");
		db.execSQL("CREATE TABLE messages (mid INTEGER PRIMARY KEY)");
		fill(db, "countries.tsv", "INSERT INTO countries (id, important, title) VALUES (?, ?, ?)");
		fill(db, "cities.tsv", "INSERT INTO cities (id, country, title) VALUES (?, ?, ?)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static void fill(SQLiteDatabase db, String asset, String insert) {
		// An unreadable asset or a failing insert is logged and stops loading that file; the rows
		// inserted before it stay.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(VKApplication.context.getAssets().open(asset), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() > 0)
					db.execSQL(insert, line.split("\t"));
			}
			in.close();
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
