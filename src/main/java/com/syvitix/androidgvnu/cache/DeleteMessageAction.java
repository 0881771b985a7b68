/*
 * Removes from the "messages" table every row whose mid equals the id given at construction, when
 * apply runs.
 */
package com.syvitix.androidgvnu.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;

public class DeleteMessageAction extends MessagesAction {

	private int mid;
	
	public DeleteMessageAction(int id){
		mid=id;
	}
	@Override
	public void apply(SQLiteDatabase db) throws SQLiteException, IOException {
		db.delete("messages", "mid="+mid, null);
	}

}
