/*
 * Exercises ImageCache and ImageWorker on an activity built by Robolectric. The first test shows
 * three things: getInstance returns the same cache for the same fragment manager and params; a
 * second cache with another name, built from the same params, finds a bitmap stored by the first
 * on disk but not in its own memory; and clearCache empties both memory and disk. The second test
 * shows that recycleBitmap leaves the loading picture and cached bitmaps alone but recycles a
 * bitmap that only the view holds.
 */
package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void bitmapsAreFoundInMemoryAndOnDiskAfterTheMemoryIsCleared() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
        params.setMemCacheSizePercent(0.3f);
        ImageCache cache = ImageCache.getInstance(activity.getSupportFragmentManager(), params);
        assertSame(cache, ImageCache.getInstance(activity.getSupportFragmentManager(), params));
        cache.initDiskCache();

        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // The key contains slashes and a space, so the test also checks that such keys work for
        // both the memory and the disk lookups.
        String key = "/sdcard/DCIM/a b.jpg";
        cache.addBitmapToCache(key, drawable);
        assertSame(drawable, cache.getBitmapFromMemCache(key));

        ImageCache other = ImageCache.getInstance(activity.getSupportFragmentManager(), "detail", params);
        other.initDiskCache();
        assertNull(other.getBitmapFromMemCache(key));
        // Asking for 32x24 from the stored 64x48 bitmap gives a bitmap 32 wide, so the disk read
        // follows the requested size rather than the stored one.
        Bitmap fromDisk = other.getBitmapFromDiskCache(key, 32, 24);
        assertNotNull(fromDisk);
        assertEquals(32, fromDisk.getWidth());

        cache.clearCache();
        assertNull(cache.getBitmapFromMemCache(key));
        assertNull(cache.getBitmapFromDiskCache(key, 64, 48));
    }

    @Test
    public void recyclingAViewsBitmapSparesTheLoadingPictureAndTheCachedOnes() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        ImageFetcher fetcher = new ImageFetcher(activity);
        fetcher.addImageCache(activity, "thumbs");
        Bitmap loading = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        fetcher.setLoadingImage(loading);
        fetcher.setPauseWork(true); // the load waits, so the view shows the loading picture
        ImageView view = new ImageView(activity);
        fetcher.loadImageLocal("/sdcard/DCIM/none.jpg", view, 8, 8);
        ImageWorker.recycleBitmap(view);
        fetcher.setExitTasksEarly(true);
        assertFalse(loading.isRecycled());

        BitmapDrawable cached = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageCache.getInstance(activity.getSupportFragmentManager(), null).addBitmapToCache("/sdcard/DCIM/a.jpg", cached);
        view.setImageDrawable(cached);
        ImageWorker.recycleBitmap(view);
        assertFalse(cached.getBitmap().isRecycled());

        // This bitmap is in no cache and is not the loading picture, so it is the one case in
        // which recycleBitmap recycles.
        Bitmap own = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(own);
        ImageWorker.recycleBitmap(view);
        assertTrue(own.isRecycled());
    }
}
