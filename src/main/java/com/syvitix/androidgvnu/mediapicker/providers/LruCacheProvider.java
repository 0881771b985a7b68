package com.syvitix.androidgvnu.mediapicker.providers;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thumbnails, placeholders and filter previews in memory, the least recently used dropped first.
 */
public class LruCacheProvider {
    private static LruCacheProvider instance;
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public static synchronized LruCacheProvider instance() {
        if (instance == null)
            instance = new LruCacheProvider();
        return instance;
    }

    public boolean isCached(String key) {
        return key != null && cache.get(key) != null;
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null)
            cache.put(key, bitmap);
    }

    public String getFilterPreviewCacheKey(int filterId) {
        return "filter_preview_" + filterId;
    }
}
