/*
 * Two-tier bitmap cache keyed by URL: an access-ordered map of strong references capped at 30
 * entries, plus a concurrent map of soft references that receives whatever the first tier evicts.
 * A lookup checks the strong tier under its lock, then the soft tier, and drops soft entries whose
 * bitmap has already been reclaimed.
 */
package com.ci123.pregnancytime.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {

	// 硬引用缓存容量（条目数）
	private static int HARD_CACHE_CAPACITY = 30;

	// 硬引用缓存
	public static HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		// 当元素添加到LinkedHashMap时会调用removeEldestEntry方法，
		// 如果这个方法返回true，LinkeHashMap会删掉这个最老的元素
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
			boolean removeEldest = false;
			// The check runs after each insertion, so the 31st entry pushes the least recently
			// used one into the soft tier before it is dropped here.
			if (size() > HARD_CACHE_CAPACITY) {
				// 添加到软引用缓存
				mSoftBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(entry.getValue()));
				removeEldest = true;
			}
			return removeEldest;
		};
	};

	// 软引用缓存
	public static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	public static Bitmap getBitmapFromCache(String url) {
		// 先从硬引用缓存中获取
		synchronized (mHardBitmapCache) {
			final Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// 如果找到的话，重新放入以标记为最近使用，从而保证在LRU算法中是最后被删除
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		// 如果硬引用缓存中找不到，到软引用缓存中找
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// 软引用已经被回收，将内存中移除
				mSoftBitmapCache.remove(url);
			}
		}

		// Null means neither tier still holds a live bitmap for this URL.
		return null;
	}

}
