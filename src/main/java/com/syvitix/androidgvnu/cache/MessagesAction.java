/*
 * A database change that a subclass performs on the given SQLiteDatabase when apply is called.
 */
package com.syvitix.androidgvnu.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public abstract class MessagesAction {
	public abstract void apply(SQLiteDatabase db) throws SQLiteException, IOException;
}
