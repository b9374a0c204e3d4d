/*
 * Keeps bitmaps by key in two layers: a size-bounded LRU memory cache, and a disk folder where
 * each key becomes one JPEG file named by the key's MD5 hex. getInstance hands out one cache per
 * fragment manager and tag. Disk reads block until initDiskCache has run once, and all disk work
 * holds mDiskCacheLock. addBitmapToCache fills both layers, clearCache empties both but keeps the
 * folder, and close stops all later disk reads and writes.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bitmaps by key, in a memory cache sized as a share of the app's memory and in a disk cache
 * folder. One cache for each fragment manager and tag.
 */
public class ImageCache {

	private static final String DEFAULT_TAG = "ImageCache";

	/**
	 * Weak keys let a fragment manager's caches go once nothing else holds the manager.
	 */
	private static final Map<FragmentManager, Map<String, ImageCache>> sCaches = new WeakHashMap<FragmentManager, Map<String, ImageCache>>();

	private final ImageCacheParams mCacheParams;
	private final LruCache<String, BitmapDrawable> mMemoryCache;
	private final Object mDiskCacheLock = new Object();
	private DiskCache mDiskCache;
	/**
	 * True until initDiskCache runs. Disk readers wait on mDiskCacheLock while it holds.
	 */
	private boolean mDiskCacheStarting = true;

	public static class ImageCacheParams {
		public int compressQuality = 70;
		private final File diskCacheDir;
		private float memCacheSizePercent = 0.25f;

		public ImageCacheParams(Context context, String diskCacheDirName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
		}

		/** The share of the app's memory the memory cache may take, from 0.01 to 0.8. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = Math.max(0.01f, Math.min(0.8f, percent));
		}
	}

	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		return getInstance(fragmentManager, DEFAULT_TAG, cacheParams);
	}

	public static ImageCache getInstance(FragmentManager fragmentManager, String tag, ImageCacheParams cacheParams) {
		synchronized (sCaches) {
			Map<String, ImageCache> caches = sCaches.get(fragmentManager);
			if (caches == null) {
				caches = new HashMap<String, ImageCache>();
				sCaches.put(fragmentManager, caches);
			}
			// An existing cache is returned as it is, so the params of a later call with the same
			// manager and tag are ignored.
			ImageCache cache = caches.get(tag);
			if (cache == null) {
				cache = new ImageCache(cacheParams);
				caches.put(tag, cache);
			}
			return cache;
		}
	}

	private ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		// The limit is in kilobytes. For example, 0.25 of a 64 MB heap gives 16384 KB. Math.max
		// keeps it at 1 or more for a tiny share.
		int kiloBytes = (int) (cacheParams.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		mMemoryCache = new LruCache<String, BitmapDrawable>(Math.max(1, kiloBytes)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// Measured in kilobytes to match the limit, and never below 1, so small bitmaps
				// still count toward eviction.
				return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** Opens the disk cache folder; readers of the disk cache wait for this. */
	public void initDiskCache() {
		synchronized (mDiskCacheLock) {
			if (mDiskCache == null) {
				mCacheParams.diskCacheDir.mkdirs();
				mDiskCache = DiskCache.open(mCacheParams.diskCacheDir);
			}
			// Set even when the folder fails to open, so waiting readers wake up and see a null
			// mDiskCache instead of blocking forever.
			mDiskCacheStarting = false;
			mDiskCacheLock.notifyAll();
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/** Whether the memory cache of any fragment manager holds the drawable. */
	static boolean inMemCache(BitmapDrawable drawable) {
		synchronized (sCaches) {
			for (Map<String, ImageCache> caches : sCaches.values()) {
				for (ImageCache cache : caches.values()) {
					if (cache.mMemoryCache.snapshot().containsValue(drawable)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public Bitmap getBitmapFromDiskCache(String key, int reqWidth, int reqHeight) {
		synchronized (mDiskCacheLock) {
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
					// An interrupt while waiting is reported as a miss.
					return null;
				}
			}
			File file = diskFile(key);
			if (mDiskCache == null || file == null || !file.exists()) {
				return null;
			}
			try {
				InputStream in = mDiskCache.getCacheInputStream(file.getName());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				byte[] data = bytes.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Two passes over the same bytes: the first reads only the image bounds, so the
				// sample size can be chosen before the second pass decodes pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Exception e) {
				return null;
			}
		}
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (key == null || value == null || value.getBitmap() == null) {
			return;
		}
		// The memory layer is always updated, even when the disk file already exists or the disk
		// cache is closed.
		mMemoryCache.put(key, value);
		synchronized (mDiskCacheLock) {
			File file = diskFile(key);
			// An existing file is never rewritten, so the first bitmap stored for a key stays on
			// disk.
			if (mDiskCache == null || file == null || file.exists()) {
				return;
			}
			try {
				OutputStream out = mDiskCache.getCacheOutputStream(file.getName());
				try {
					value.getBitmap().compress(Bitmap.CompressFormat.JPEG, mCacheParams.compressQuality, out);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				// A failed write removes the file, so a partial JPEG is not read back later.
				file.delete();
			}
		}
	}

	public void clearCache() {
		mMemoryCache.evictAll();
		synchronized (mDiskCacheLock) {
			// The contents go but the folder stays, so later writes still have a place.
			CacheUtils.deleteFolderFile(mCacheParams.diskCacheDir.getPath(), false);
		}
	}

	/** Each bitmap is written whole when it is added, so there is nothing left to write. */
	public void flush() {
	}

	public void close() {
		synchronized (mDiskCacheLock) {
			// After this every disk read returns null and every disk write is skipped;
			// initDiskCache can open the folder again.
			mDiskCache = null;
		}
	}

	private File diskFile(String key) {
		// The MD5 hex gives every key a 32-character name that is safe to use as a file name,
		// whatever characters the key holds.
		return key == null ? null : new File(mCacheParams.diskCacheDir, MD5EncodeUtil.encryptData2MD5(key));
	}
}
