/*
 * Queues image file paths and turns each new one into an ImagePool.ImageItem that is inserted into
 * the pool at the disk level. addImagesToPullIn appends paths under a lock on the queue, and
 * startPullIn asks a lazily created ImagePullInModel to schedule its task. Its doProcess removes
 * one path at a time under the same lock and returns once the queue is empty. For each existing
 * file it computes a SHA-1 content digest and skips the file if the pool already holds an item
 * with that "shakey". Otherwise it records the path, modification time, EXIF time and a sampled,
 * compressed cache copy before inserting the item.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;

import com.tortemex.selfdriving.model.AbstractModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class ImagePullIn {

	//default image compress params
	private final static int DEFAULT_COMPRESS_QUALITY = 70;
	private final static Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;


	/**
	 * Paths waiting to be processed, shared between callers of addImagesToPullIn and doProcess;
	 * every access synchronizes on this list itself, and LinkedList keeps remove(0) cheap.
	 */
	private List<String> mPendingQueue;
	private ImagePool mImagePool;
	private ImagePullInParams mParams;
	/**
	 * Created on the first startPullIn call and reused by every later call.
	 */
	private ImagePullInModel mImagePullInModel;

	/**
	 * Only needed to resolve the external cache file path for sampled copies.
	 */
	private Context mContext;

	public ImagePullIn(Context context, ImagePool pool, ImagePullInParams params){
		mPendingQueue = new LinkedList<String>();

		mContext = context;
		mImagePullInModel = null;
		mImagePool = pool;
		mParams = params;
	}


	public void addImagesToPullIn(String filepath) {
		synchronized(mPendingQueue) {
			mPendingQueue.add(filepath);
		}
	}

	/**
	 * Paths added after doProcess has found the queue empty stay queued until startPullIn is
	 * called again.
	 */
	public void startPullIn() {
		if (mImagePullInModel == null) {
			mImagePullInModel = new ImagePullInModel();
		}
		mImagePullInModel.scheduleAsyncTask();
	}


	/**
	 * Width and height default to -1 and are passed unchanged to
	 * ImageUtils.decodeSampledBitmapFromFile; format and quality default to JPEG at 70.
	 */
	public static class ImagePullInParams{
		public int imageWidth=-1;
		public int imageHeight=-1;
		public Bitmap.CompressFormat compressFormat;
		public int compressQuality;

		public ImagePullInParams() {
			//default values
			compressFormat = DEFAULT_COMPRESS_FORMAT;
			compressQuality = DEFAULT_COMPRESS_QUALITY;
		}
	}

	class ImagePullInModel extends AbstractModel {
		@Override
		public void doProcess() {
			String rootPath;
			// The lock is held only while one path is removed, so callers can keep adding paths
			// during the slow digest and compress work, and those paths are handled before the
			// loop exits.
			while (true) {
				//get root Data Path.
				synchronized(mPendingQueue) {
					if (mPendingQueue.isEmpty()) {
						break;
					} else {
						rootPath = mPendingQueue.remove(0);
					}
				}
				File rootDataPath = new File(rootPath);
				if (!rootDataPath.exists()) {
					Log.d("SelfDrivingTour", "root pic not exists!");
					continue;
				}

				// The digest depends only on file content, so it serves both as the pool key and
				// as the cache file name.
				String genDigest = ImageUtils.getImageDigest("SHA-1", rootPath);

				//check if it is exsited in Database
				ImagePool.ImageItem geted = mImagePool.getItem(genDigest);
				// Skipping on a matching "shakey" means the same file queued twice, or an
				// identical copy at another path, is inserted only once.
				if (geted != null && genDigest.equals(geted.getValue("shakey"))) {
					continue;
				}



				//insert into database
				//1.1 get a new ImageItem instance.
				//1.2 store digest in db
				ImagePool.ImageItem itemInstance = new ImagePool.ImageItem();
				itemInstance.update("shakey", genDigest);
				itemInstance.update("detailPath", rootPath);
				// File.lastModified gives milliseconds since the epoch, or 0 when the time cannot
				// be read.
				itemInstance.update("createTime", String.valueOf(rootDataPath.lastModified()));

				//2.1 store extral data in db
				storeExif(itemInstance, rootPath);
				//2.2 store cache pic in db
				cacheSampledPic(itemInstance, rootPath, mParams.imageWidth, mParams.imageHeight);

				//insert into the image pool.
				mImagePool.insertItem(PoolItem.LEVEL_DISK, itemInstance);
			}


		}

		/**
		 * Only "exifTime" is stored, and it is 0 when the date tag is missing or unparsable; the
		 * GPS tags read here are just logged.
		 */
		private void storeExif(ImagePool.ImageItem item, String rootPath) {
			try {
				ExifInterface exif = new ExifInterface(rootPath);
				item.update("exifTime", String.valueOf(ImageUtils.getExifDataTime(rootPath)));
				String geoLoc;
				geoLoc = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				Log.d("SelfDrivingTour", "storeExif latitude : "+geoLoc);
				geoLoc = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				Log.d("SelfDrivingTour", "storeExif longtude : "+geoLoc);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * "thumbPath" is set only after compress and flush succeed, so on any failure the item is
		 * still inserted, just without that key.
		 */
		private void cacheSampledPic(ImagePool.ImageItem item, String rootPath, int reqWidth, int reqHeight) {
			if (AppUtils.isExternalStorageAvailable()) {
				//get outputFile
				String cacheFilePath = AppUtils.getExternalCacheFilePath(mContext, AppUtils.MEDIA_TYPE.MEDIA_IMG, item.getValue("shakey"));
				Log.d("external file path : ", cacheFilePath);
				//compress
				Bitmap bmp = ImageUtils.decodeSampledBitmapFromFile(rootPath, mParams.imageWidth, mParams.imageHeight);
				if (bmp != null) {
					OutputStream cacheOutputStream = null;
					try {
						File file2Store = new File(cacheFilePath);
						cacheOutputStream = new FileOutputStream(file2Store);
						// The file is written with the format and quality taken from mParams (JPEG
						// at 70 unless changed).
						bmp.compress(mParams.compressFormat, mParams.compressQuality, cacheOutputStream);
						cacheOutputStream.flush();
						item.update("thumbPath", cacheFilePath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally{
						// Closing in finally releases the file handle even when compress or flush
						// throws.
						if (cacheOutputStream != null) {
							try {
								cacheOutputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}


			} else {
				Log.d("SelfDrivingTour", "no sd card!!!");
			}

		}
	}
}
