/*
 * Helper methods for image files: reading and writing the EXIF date and GPS tags, decoding a
 * down-sampled Bitmap, writing compressed cache copies, naming timestamped output files in the
 * public Pictures folder, and hashing file content to hex. Decoding takes two passes: a
 * bounds-only decode supplies the dimensions to calculateInSampleSize, and that factor then drives
 * the real decode. cacheDetailPic and cacheThumbPic differ only in the media type of the cache
 * path named "<shakey>.jpg". Both delegate to cacheSampledPic, which re-encodes at falling quality
 * while the file exceeds 1.5 MB. Most failures are caught and printed, with 0, null or a partly
 * filled object returned instead.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.tortemex.selfdriving.bean.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

	private final static String TAG = "ImageUtils";

	//default image compress params
	private final static int DEFAULT_COMPRESS_QUALITY = 80;
	private final static Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

	/**
	 * Returns 0 when the file cannot be read, the date tag is absent, or it does not match the
	 * EXIF pattern.
	 */
	public static long getExifDataTime(String filepath) {
		long dt = 0l;
		String dateTime = null;
		try {
			ExifInterface exif = new ExifInterface(filepath);
			dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			if (dateTime!=null) {
				// A new SimpleDateFormat is built on each call because instances are not
				// thread-safe; the value is read in the default time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
				dt = sdf.parse(dateTime).getTime();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}

	/**
	 * The first decode only fills outWidth and outHeight without allocating pixels; BitmapFactory
	 * returns null from the second decode if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Worked example with a request of 800x600: a 4000x3000 image gives ratios 5 and 5, so 5, and
	 * 12,000,000/25 = 480,000 is within the 960,000 cap, so it stays 5. An 8000x1000 panorama
	 * gives ratios 2 and 10, so 2, but 8,000,000/4 exceeds the cap, and the loop moves to 3, where
	 * 888,888 fits. An image no larger than the request in either dimension returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth){
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange aspect ratio. For example, a panorama may have a much larger width than height.
            // In these cases the total pixels might still end up being too large to fit into memory. So we should be more aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels, we'll sample down further.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // The factor is raised one step at a time until the sampled pixel count is no more
            // than twice the requested area.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Bounds-only decode, so no pixels are loaded; BitmapFactory reports -1 when the file cannot
     * be decoded.
     */
    public static int getImageRawWidth(String filename){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        return options.outWidth;
    }

    /**
     * Same bounds-only decode as the width helper, returning the height.
     */
    public static int getImageRawHeight(String filename){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        return options.outHeight;
    }

    /**
     * Returns cacheFilePath on success, and null when external storage is unavailable, decoding
     * fails or writing throws; the Bitmap is recycled before returning in every case.
     */
    private static String cacheSampledPic(Context context, ImagePool.ImageItem item, String rootPath, String cacheFilePath, int reqWidth, int reqHeight) {
		if (AppUtils.isExternalStorageAvailable()) {
			//compress
			Bitmap bmp = ImageUtils.decodeSampledBitmapFromFile(rootPath, reqWidth, reqHeight);
			if (null != bmp) {
				OutputStream cacheOutputStream = null;
				try {
					File file2Store = new File(cacheFilePath);
					cacheOutputStream = new FileOutputStream(file2Store);
					bmp.compress(DEFAULT_COMPRESS_FORMAT,
							DEFAULT_COMPRESS_QUALITY,
							cacheOutputStream);
					cacheOutputStream.flush();

					// lower the quality step by step while the file is larger than 1.5 MB
					int currentQuality = DEFAULT_COMPRESS_QUALITY;
					// Example: if quality 80 gives 2 MB, the file is rewritten at 70, then 60 and
					// so on until it is at most 1536 KB. If it is still over after quality 10, the
					// next step reaches 0 and the loop stops, leaving the quality 10 file.
					while ((file2Store.length() / 1024.0f) > 1.5f * 1024.0f) {
						currentQuality -= 10;
						if (currentQuality <= 0) {
							break;
						} else {
							cacheOutputStream.close();
							// Reopening the FileOutputStream truncates the file, so each pass
							// replaces the previous encoding instead of appending to it.
							cacheOutputStream = new FileOutputStream(file2Store);
						}

						bmp.compress(DEFAULT_COMPRESS_FORMAT, currentQuality, cacheOutputStream);
						cacheOutputStream.flush();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					cacheFilePath = null;
				} catch (IOException e) {
					e.printStackTrace();
					cacheFilePath = null;
				} finally{
					if (cacheOutputStream != null) {
						try {
							cacheOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bmp != null) {
						bmp.recycle();
					}
				}
			} else {
				cacheFilePath = null;
			}
		} else {
			Log.d("SelfDrivingTour", "no sd card!!!");
			cacheFilePath = null;
		}

		return cacheFilePath;
	}

	/**
	 * Cache copy under the image media type; returns the written path or null, as cacheSampledPic
	 * does.
	 */
	public static String cacheDetailPic(Context context, ImagePool.ImageItem item, String rootPath, int reqWidth, int reqHeight) {
		//get outputFile
		String cacheFilePath = AppUtils.getExternalCacheFilePath(context, AppUtils.MEDIA_TYPE.MEDIA_IMG, item.getValue("shakey")+".jpg");

		return cacheSampledPic(context, item, rootPath, cacheFilePath, reqWidth, reqHeight);
	}

	/**
	 * Same as cacheDetailPic but under the thumbnail media type, so the two copies of one image do
	 * not collide despite sharing a name.
	 */
	public static String cacheThumbPic(Context context, ImagePool.ImageItem item, String rootPath, int reqWidth, int reqHeight) {
		//get outputFile
		String cacheFilePath = AppUtils.getExternalCacheFilePath(context, AppUtils.MEDIA_TYPE.MEDIA_THUMB, item.getValue("shakey")+".jpg");

		return cacheSampledPic(context, item, rootPath, cacheFilePath, reqWidth, reqHeight);
	}

	/**
	 * Stores "exifTime" plus the longitude and latitude strings read through getImageExifLocation.
	 */
	public static void storeExif(ImagePool.ImageItem item, String rootPath) {
		try {
			ExifInterface exif = new ExifInterface(rootPath);
			item.update("exifTime", String.valueOf(getExifDataTime(rootPath)));

			//get locatin.
			Location exifLocationResutl = ImageUtils.getImageExifLocation(rootPath);
			Log.d(TAG, "getImageExifLocation getLongitude : "+exifLocationResutl.getLongitude());
            Log.d(TAG,"getImageExifLocation getLatitude : "+exifLocationResutl.getLatitude());

			item.update("longitude", exifLocationResutl.getLongitude());
			item.update("latitude", exifLocationResutl.getLatitude());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(String type){
		// getOutputMediaFile yields null for a null or unrecognised type, so callers pass "image"
		// or "vidio".
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(String type){
		// A null type returns before any directory is created.
		if (type == null) return null;
		File mediaFile = null;
		try {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "i自游");

			Log.d("SelfDrivingTour", "getExternalStoragePublicDirectory success : "+mediaStorageDir);

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()){
				mediaStorageDir.mkdirs();
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

			mediaFile = null;
			if (type.equals("image")) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"IMG_"+ timeStamp + ".jpg");
			} else if (type.equals("vidio")) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"IMG_"+ timeStamp + ".mp4");
			} else {
				Log.d("SelfDrivingTour", "BaseApplication.AppTAG unknown type");
			}

		} catch (Exception e) {
			e.printStackTrace();
			mediaFile = null;
		}
		return mediaFile;
	}


	public static String getImageDigest(String digestType, String filename){
		String rt = null;
		// The type is matched case-insensitively, and any name other than MD5 or SHA-1 yields
		// null.
		String upperDigest = digestType.toUpperCase();
		if (upperDigest.equals("MD5")) {
			rt = getImageDigestWithMD5(filename);
		} else if (upperDigest.equals("SHA-1")) {
			rt = getImageDigestWithSHA(filename);
		}
		return rt;
	}

	private static String getImageDigestWithMD5(String filename){
		return null;
	}

	/**
	 * Streams the file in 1 KB chunks so large images are never held in memory whole; returns 40
	 * lowercase hex digits, or null if the file cannot be opened or read.
	 */
	private static String getImageDigestWithSHA(String filename){
		File imgFile = new File(filename);
		String rt = null;
		FileInputStream imgInputStream = null;
		try {
			imgInputStream = new FileInputStream(imgFile);
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = imgInputStream.read(buffer)) > 0) {
				messageDigest.update(buffer, 0, length);
			}

			rt = bytesToHexString(messageDigest.digest());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally{
			if (imgInputStream != null) {
				try {
					imgInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return rt;
	}

	/**
	 * Each byte is masked to 0..255 so negative bytes do not sign-extend, then padded to two
	 * digits: 0x0A gives "0a" and the byte -1 gives "ff".
	 */
	private static String bytesToHexString(byte[] src){
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Example: lat -12.5 is converted as 12.5 to degrees 12, minutes 30, seconds 0 and written as
	 * "12/1,30/1,0/1" with reference "S". Any fraction of the seconds is dropped, and a value of
	 * exactly 0 gets "S" or "W".
	 */
	public static void modifyImageExifLocation(String fullImagePath, double lat, double lon){
		try {
			ExifInterface exif = new ExifInterface(fullImagePath);
			String strLat, strLon;
			String[] latsplits = android.location.Location.convert(Math.abs(lat), android.location.Location.FORMAT_SECONDS).split(":");
			// The fraction follows a point or, in a locale such as German, a comma.
			String title[] = latsplits[2].split("[.,]");
			String seconds = null;
			// The split is empty only when the seconds text holds nothing but separators, and then
			// the raw text is used.
			if (title.length == 0) {
				seconds = latsplits[2];
			} else {
				seconds = title[0];
			}
			strLat = latsplits[0]+"/1,"+latsplits[1]+"/1,"+seconds+"/1";
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strLat);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat>0?"N":"S");
			String[] loncsplits = android.location.Location.convert(Math.abs(lon), android.location.Location.FORMAT_SECONDS).split(":");
			title = loncsplits[2].split("[.,]");
			if (title.length == 0) {
				seconds = loncsplits[2];
			} else {
				seconds = title[0];
			}
			strLon = loncsplits[0]+"/1,"+loncsplits[1]+"/1,"+seconds+"/1";
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strLon);
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon>0?"E":"W");
			// saveAttributes rewrites the file in place; any exception is only printed, so the
			// caller gets no signal of failure.
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * reDate is written unchecked; getExifDataTime can read it back only if it follows "yyyy:MM:dd
	 * HH:mm:ss".
	 */
	public static void modifyImageExifDate(String fullImagePath, String reDate ){
		try {
			ExifInterface exif = new ExifInterface(fullImagePath);
			exif.setAttribute(ExifInterface.TAG_DATETIME, reDate);
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: latitude "22/1,30/1,0/1" with reference "S" becomes -22.5 and is stored as the
	 * string "-22.5". If either tag is missing, the returned Location is left unfilled, and an
	 * exception returns it as filled so far.
	 */
	public static Location getImageExifLocation(String fullImagePath){
        Location outLocation = new Location();
        try {
            ExifInterface exif = new ExifInterface(fullImagePath);
            String longitudeStr =
                    exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String latitudeStr =
                    exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);

            if (longitudeStr != null &&
                    latitudeStr != null) {
                // single exif longitutde, latitude
                float longitude = convertRationalLatLonToFloat(longitudeStr);
                float latitude = convertRationalLatLonToFloat(latitudeStr);
                // The tags hold the distance from the equator and the meridian; the REF tags
                // tell the side: south and west are negative.
                if ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) {
                    latitude = -latitude;
                }
                if ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) {
                    longitude = -longitude;
                }

                longitudeStr = ""+longitude;
                latitudeStr = ""+latitude;

                outLocation.setLatitude(latitudeStr);
                outLocation.setLongitude(longitudeStr);

                if (longitudeStr == null ||
                        latitudeStr == null)
                    outLocation = null;
            } else {
                Log.d(TAG, "exif raw longitutde : "+longitudeStr);
                Log.d(TAG, "exif raw latitude : "+latitudeStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outLocation;
    }

	// degrees and minutes are truncated to whole numbers
	private static float convertRationalLatLonToFloat(String rationalString)
	{
		// Expects exactly three comma-separated rationals; fewer parts or a non-numeric value
		// throws, which getImageExifLocation catches.
		String[] parts = rationalString.split(",");
		String[] degrees = parts[0].split("/");
		String[] minutes = parts[1].split("/");
		String[] seconds = parts[2].split("/");

		int degreesValue = (int) (Float.parseFloat(degrees[0].trim()) /
				Float.parseFloat(degrees[1].trim()));
		int minutesValue = (int) (Float.parseFloat(minutes[0].trim()) /
				Float.parseFloat(minutes[1].trim()));
		float secondsValue = Float.parseFloat(seconds[0].trim()) /
				Float.parseFloat(seconds[1].trim());

		// Example: "22/1,30/1,36/1" gives 22 + 30/60 + 36/3600 = 22.51, while degrees of "225/10"
		// count as 22.
		return degreesValue + minutesValue / 60.0f + secondsValue / 3600.0f;
	}
}
