/*
 * Contract for an in-memory bitmap cache keyed by URL string, with removal of one entry and
 * eviction of all entries.
 */
package com.cyderix.common.bitmap.core;

import android.graphics.Bitmap;

/**
 * Implemented by memory cache
 */
public interface IMemoryCache {
    public void put(String url, Bitmap bitmap);

    public Bitmap get(String url);

    public void remove(String url);

    public void evictAll();
}
