/*
 * Keeps decoded bitmaps in one in-memory map owned by a lazily created single instance, keyed
 * after getRawKey normalization. cache posts its writes through LocalImageLoader's invoke, and
 * remove and the clear methods post theirs through GalleryPickerUtils' invoke, so changes take
 * effect later rather than on return. Reads run on the caller's thread unless block is true and
 * the caller is off the loader's queue thread. In that case the read is posted and the caller
 * waits on a semaphore for the answer.
 */
package com.syvitix.androidgvnu.mediapicker.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class StrictCache
{
	private static StrictCache instance;
	private HashMap<String, Bitmap> values = new HashMap<String, Bitmap>();

	public static StrictCache instance()
	{
		if(instance == null) {
			instance = new StrictCache();
		}

		return instance;
	}

	private StrictCache()
	{}

	private DispatchQueue queue()
	{
		return LocalImageLoader.instance().getQueue();
	}

	private void invoke(Runnable runnable) {
		LocalImageLoader.instance().invoke(runnable);
	}

	public void cache(final String key, final Bitmap value)
	{
		// A null key is ignored; a null value removes the entry instead of storing it.
		if(key == null) {
			return;
		}
 
		invoke(new Runnable() {
			public void run() {

				if(value != null) {
					values.put(getRawKey(key), value);
				} else {
					values.remove(getRawKey(key));
				}
			}
		});
	}

	public Bitmap get(String keyOrPath)
	{
		return get(keyOrPath, false);
	}

	public Bitmap get(final String keyOrPath, boolean block)
	{
		Bitmap result;

		// Posting and then waiting from the queue thread itself would wait forever, so that thread
		// reads the map directly.
		if(block && Thread.currentThread() != queue()) {
			final Bitmap[] resultHolder = new Bitmap[1];

			final Semaphore lock = new Semaphore(0);

			invoke(new Runnable() {
				public void run() {
					resultHolder[0] = get(keyOrPath, false);
					lock.release();
				}
			});

			try {
				Loggable.ThreadBlock("StrictCache.get, near 194");
				lock.acquire();
			}
			catch (Throwable e)
			{
				// If the wait fails, the holder may still hold its default null, which is then
				// returned.
				Loggable.Error("Cannot block thread", e);
			}

			result = resultHolder[0];
		}
		else {
			result = (keyOrPath != null ? values.get(getRawKey(keyOrPath)) : null);
		}

		return result;
	}

	/**
	 * Returns the result immediately, without waiting for the worker
	 *
	 * @param keyOrPath file key or path to file
	 * @return true if cached
	 */
	public boolean isCached(String keyOrPath)
	{
		return isCached(keyOrPath, false);
	}

	/**
	 * Wait until worker will be done and return answer if block == true<br/>
	 * Else returns result immediately
	 *
	 * @param keyOrPath file key or path to file
	 * @param block wait for the worker while result not ready
	 */
	public boolean isCached(final String keyOrPath, boolean block)
	{
		boolean result;

		if(block && Thread.currentThread() != queue()) {
			final boolean[] resultHolder = new boolean[1];

			final Semaphore lock = new Semaphore(0);

			invoke(new Runnable() {
				public void run() {
					resultHolder[0] = isCached(keyOrPath, false);
					lock.release();
				}
			});

			try {
				Loggable.ThreadBlock("LocalImageCache.check, near 225");
				lock.acquire();
			}
			catch (Throwable e)
			{
				Loggable.Error("Cannot block thread", e);
			}

			result = resultHolder[0];
		}
		else {
			result = (keyOrPath != null && values.containsKey(getRawKey(keyOrPath)));
		}


		return result;
	}

	public void remove(final String keyOrPath)
	{
		if(keyOrPath == null) {
			return;
		}

		GalleryPickerUtils.instance().invoke(new Runnable() {
			public void run() {
				values.remove(getRawKey(keyOrPath));
			}
		});
	}

	public void clear()
	{
		GalleryPickerUtils.instance().invoke(new Runnable() {
			public void run() {
				Set<String> keys = values.keySet();

				for(String key : keys) {
					Bitmap bmp = values.get(key);

					// Bitmaps are recycled before the map is emptied, so bitmaps handed out
					// earlier must not be drawn after clear.
					if(bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}

				values.clear();
			}
		});
	}

	public void clearExcept(final List<String> keysOrPathsToIgnore)
	{
		GalleryPickerUtils.instance().invoke(new Runnable() {
			public void run() {
				Set<String> keys = values.keySet();
				HashSet<String> prepared = new HashSet<String>();

				for(String key : keysOrPathsToIgnore) {
					if(key != null) {
						prepared.add(getRawKey(key));
					}
				}

				// The caller's list is emptied as a side effect.
				keysOrPathsToIgnore.clear();

				// Keys are gathered first because removing from the map while iterating its key
				// set would throw ConcurrentModificationException; remove also posts its own
				// runnable, so the entries go afterwards.
				List<String> deleting = new ArrayList<String>();

				for(String key : keys) {
					if(key != null && !prepared.contains(key)) {
						Bitmap bmp = values.get(getRawKey(key));
						deleting.add(key);
					}
				}

				for(String key : deleting) {
					remove(key);
				}
			}
		});
    }

	/**
	 * Strips every "local" and "styled" substring so that variants of one path share an entry:
	 * "styledlocal/a.jpg" becomes "/a.jpg", the same as "/a.jpg" itself, and
	 * "/sdcard/localpics/a.jpg" becomes "/sdcard/pics/a.jpg".
	 */
	public String getRawKey(final String keyOrPath)
	{
		String result;

		if(keyOrPath == null) {
			result = null;
		}
		else {
			String modifiedKey = keyOrPath;

			if(modifiedKey.contains("local")) {
				modifiedKey = modifiedKey.replace("local", "");
			}

			if(modifiedKey.contains("styled")) {
				modifiedKey = modifiedKey.replace("styled", "");
			}

			result = modifiedKey;
		}

		return result;
	}

}
