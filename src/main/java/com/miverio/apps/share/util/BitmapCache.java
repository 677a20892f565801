/*
 * Keeps decoded bitmaps in memory under string keys, ordered from least to most recently used,
 * with a running byte total held to a limit. put replaces any entry with the same key, appends the
 * new one and trims from the front. getBitmap returns an entry only while it is younger than the
 * caller's window, and moves it to the back. Every list and size change happens under one lock.
 */
package com.miverio.apps.share.util;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.Vector;

public class BitmapCache {
	private long maxTextSize = 0;
	private long maxBitmapSize = 0;
	private Vector<CacheEntry> textEntries = new Vector<CacheEntry>();
	private Vector<CacheEntry> bitmapEntries = new Vector<CacheEntry>();
	private int textSize = 0;
	private int bitmapSize = 0;
	private final Object lock = new Object();
	
	public BitmapCache(long maxTextSize, long maxBitmapSize) {
		this.maxTextSize = maxTextSize;
		this.maxBitmapSize = maxBitmapSize;
	}
	
	private long sizeOf(Bitmap bitmap) {
	    // Row bytes times height, e.g. a bitmap 100 pixels tall with 400-byte rows counts as
	    // 40,000 bytes.
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	public Bitmap getBitmap(String key, int validityInSeconds) {
		synchronized(lock) {
			for (int i = 0; i < bitmapEntries.size(); i++) {
				CacheEntry entry = bitmapEntries.elementAt(i);
				if (entry.key.equals(key)) {
					Calendar now = Calendar.getInstance();
					long delta = now.getTimeInMillis() - entry.createdAt.getTimeInMillis();
					// delta is in milliseconds, so a validity of 3600 accepts entries under
					// 3,600,000 ms old; an older entry stays cached but yields null.
					if (delta < 1000 * validityInSeconds) {
						// move the hit to the end so it is evicted last
						bitmapEntries.remove(i);
						bitmapEntries.add(entry);
						return entry.bitmap;
					}
				}
			}
		}
		return null;
	}

	public void trim() {
		trimToSize(false);
	}

	public void put(String key, Bitmap bitmap) {
		synchronized(lock) {
			for (int i = 0; i < bitmapEntries.size(); i++) {
				CacheEntry entry = bitmapEntries.elementAt(i);
				if (entry.key.equals(key)) {
					bitmapSize -= sizeOf(entry.bitmap);
					bitmapEntries.remove(i);
				}
			}
			CacheEntry entry = new CacheEntry(key, null, bitmap);
			bitmapEntries.add(entry);
			bitmapSize += sizeOf(bitmap);
		}
		trim();
	}
	
	// evicts oldest entries; aggressive mode shrinks to a third of the limits
	public void trimToSize(boolean aggressive) {
		synchronized(lock) {
			// With aggressive set, a 9,000,000-byte limit becomes 3,000,000, and the oldest
			// entries go until the total fits or the list is empty.
			int divisor = 1;
			if (aggressive) divisor = 3;
			
			while (textSize > maxTextSize / divisor && textEntries.size() > 0) {
				CacheEntry entry = textEntries.elementAt(0);
				textSize -= entry.text.length();
				textEntries.remove(0);
			}
			while (bitmapSize > maxBitmapSize / divisor && bitmapEntries.size() > 0) {
				CacheEntry entry = bitmapEntries.elementAt(0);
				bitmapSize -= sizeOf(entry.bitmap);
				bitmapEntries.remove(0);
			}
		}
	}
	
	class CacheEntry {
		public String key;
		public String text;
		public Bitmap bitmap;
		public Calendar createdAt = Calendar.getInstance();
		
		public CacheEntry(String key, String text, Bitmap bitmap) {
			this.key = key;
			this.bitmap = bitmap;
			this.text = text;
		}
	}
}
