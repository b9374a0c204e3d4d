/*
 * Crops a bitmap to a circle. A circle filled with a clamped shader of the bitmap is drawn onto a
 * new square ARGB canvas, and everything outside it stays transparent.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtils {

	/** The largest centred circle of the bitmap, on a transparent square; null for null. */
	public static Bitmap toRoundBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The shorter side sets the square, so the crop never reaches past the source's edges.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Moves the source's centre onto the output's centre. A 200x100 source gives size 100 and
		// a shift of -50 in x, so the circle drawn at (100, 50) lands at (50, 50) of the output.
		canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		paint.setShader(shader);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
		return output;
	}
}
