/*
 * Stand-in for the device's media store (the provider of the "media" authority, which Robolectric
 * has not): its images table in an in-memory SQLite database. An image inserted with its file
 * (_data) gets its folder as its bucket (bucket_id and bucket_display_name, as the device reckons
 * them) and the time as datetaken; images are queried as a whole or one by its id
 * (content://media/external/images/media/ID), and their files are opened through their uris, as
 * the thumbnail loader does. The platform's scan of a file (the "scan_file" call with its path, made
 * when a camera intent names a file to write) adds the file, unless it is in already, and answers its
 * uri. Tests register it with Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, orientation INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, mime_type TEXT)");
		return true;
	}

	/** The id's row alone where the uri names one. */
	private static String where(Uri uri, String selection) {
		if (!uri.getLastPathSegment().matches("\\d+"))
			return selection;
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Every uri reads the images table, since only a trailing number in its path counts; a
		// video or files uri thus lists the images too, unlike the device's provider.
		return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File folder = new File(values.getAsString(MediaStore.Images.Media.DATA)).getParentFile();
		if (!values.containsKey(MediaStore.Images.Media.BUCKET_ID))
			values.put(MediaStore.Images.Media.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
		if (!values.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
		if (!values.containsKey(MediaStore.Images.Media.DATE_TAKEN))
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("images", values, where(uri, selection), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("images", where(uri, selection), args);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return null;
		Cursor c = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{arg}, null);
		Uri uri;
		if (c.moveToFirst()) {
			uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
		} else {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, arg);
			uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		c.close();
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri, whether a whole table or one row, is typed image/jpeg whatever the row's
		// mime_type holds, where the device's provider gives a directory type for a table uri.
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		try {
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}
}
