// Stand-in for the bitmapfun sample's ImageCache (the Android "Displaying Bitmaps Efficiently"
// sample library, not available here).
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An in-memory cache of bitmaps by key, limited to params.memCacheSize bytes.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> memoryCache;

	/**
	 * Cache settings: uniqueName names the cache, memCacheSize is its size in bytes.
	 */
	public static class ImageCacheParams {

		public final String uniqueName;
		public int memCacheSize = 5 * 1024 * 1024;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	/**
	 * This stub keeps bitmaps in memory only, unlike the sample, which also keeps a disk cache.
	 */
	public ImageCache(Context context, ImageCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(Math.max(params.memCacheSize, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}
}
