// Stand-in for the AdFalcon SDK's image cache: an in-memory cache of downloaded images keyed by URL.
package com.briletix.adfalcon.android.sdk.cache;

import android.util.LruCache;

public class ImageCache {

	private static final int MAX_ENTRIES = 64;

	private static ImageCache instance;

	private final LruCache<String, Object> entries = new LruCache<String, Object>(MAX_ENTRIES);

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private ImageCache() {
	}

	public Object get(String key) {
		return entries.get(key);
	}

	/**
	 * A null value (a failed decode) is not kept.
	 */
	public void put(String key, Object value) {
		if (value != null) {
			entries.put(key, value);
		}
	}
}
