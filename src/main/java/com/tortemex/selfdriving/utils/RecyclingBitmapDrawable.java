/*
 * Recycles its bitmap when the garbage collector finalizes the drawable, unless the bitmap has
 * already been recycled.
 */
package com.tortemex.selfdriving.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that frees its bitmap once nothing holds it any more.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	protected void finalize() throws Throwable {
		Bitmap bitmap = getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		super.finalize();
	}
}
