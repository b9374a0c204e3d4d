package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;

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
        String key = "/sdcard/DCIM/a b.jpg";
        cache.addBitmapToCache(key, drawable);
        assertSame(drawable, cache.getBitmapFromMemCache(key));

        ImageCache other = ImageCache.getInstance(activity.getSupportFragmentManager(), "detail", params);
        other.initDiskCache();
        assertNull(other.getBitmapFromMemCache(key));
        Bitmap fromDisk = other.getBitmapFromDiskCache(key, 32, 24);
        assertNotNull(fromDisk);
        assertEquals(32, fromDisk.getWidth());

        cache.clearCache();
        assertNull(cache.getBitmapFromMemCache(key));
        assertNull(cache.getBitmapFromDiskCache(key, 64, 48));
    }
}
