/*
 * Looks an image up in memory first, then on disk, and only then over the network, filling each
 * level that missed from the one below. Both levels are static and shared by every caller.
 */
package com.syvitix.androidgvnu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Images by URL: the top level keeps decoded bitmaps in memory, the lower one keeps the fetched
 * files in the app's cache folder.
 */
public class ImageCache {
	/**
	 * The limit is counted in bytes, since sizeOf gives each bitmap's row bytes times its height,
	 * which makes 8 MB in all.
	 */
	private static LruCache<String, Bitmap> top = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bmp) {
			return bmp.getRowBytes() * bmp.getHeight();
		}
	};

	private static File dir() {
		File d = new File(VKApplication.context.getCacheDir(), "images");
		d.mkdirs();
		return d;
	}

	public static Bitmap getFromTop(String url) {
		return url == null ? null : top.get(url);
	}

	/**
	 * The image, from the caches or else fetched; null when it can't be had. Not for the UI thread.
	 */
	public static Bitmap get(String url) {
		Bitmap bmp = getFromTop(url);
		if (bmp != null)
			return bmp;
		try {
			// The file is named by the URL's hash in hex plus its length, so two URLs with the
			// same hash still get different files when their lengths differ.
			File f = new File(dir(), Integer.toHexString(url.hashCode()) + "_" + url.length());
			if (f.exists()) {
				bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
			} else {
				byte[] data = Global.getURL(url);
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Only data that decodes to a bitmap is written to disk.
				if (bmp != null) {
					// written aside, then renamed: a thread loading the same image meanwhile (a
					// list's loader and the photo viewer) never reads a half-written file
					File tmp = new File(f.getPath() + "." + Thread.currentThread().getId());
					FileOutputStream out = new FileOutputStream(tmp);
					out.write(data);
					out.close();
					tmp.renameTo(f);
				}
			}
			if (bmp != null)
				top.put(url, bmp);
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return bmp;
	}

	public static void clearTopLevel() {
		top.evictAll();
	}

	public static void clear() {
		clearTopLevel();
		for (File f : dir().listFiles())
			f.delete();
	}
}
