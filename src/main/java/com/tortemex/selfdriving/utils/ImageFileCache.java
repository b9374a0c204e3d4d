/*
 * Keeps one picture as a PNG at a fixed path under external storage; saving replaces it whole, and
 * deleting removes it.
 */
package com.tortemex.selfdriving.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The signed-in user's head picture, kept in one file on external storage.
 */
public class ImageFileCache {

	private static final String AVATAR_PATH = "/selfdriving/avatar.png";

	/**
	 * The path is fixed when the object is made, so every instance works on the same file.
	 */
	private final File mFile = new File(Environment.getExternalStorageDirectory().getPath() + AVATAR_PATH);

	/** The saved picture, or null when there is none. */
	public Bitmap getImage() {
		return mFile.exists() ? BitmapFactory.decodeFile(mFile.getPath()) : null;
	}

	public synchronized void saveBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		mFile.getParentFile().mkdirs();
		// written beside the file and moved in whole, so that a reader never sees half a picture
		File part = new File(mFile.getPath() + ".part");
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// When the rename fails, the partial file is removed and the earlier picture stays.
			if (!part.renameTo(mFile)) {
				part.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
		}
	}

	public synchronized void deleteBitmap() {
		mFile.delete();
	}
}
