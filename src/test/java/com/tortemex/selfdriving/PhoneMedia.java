/*
 * Acts as the device's media store for Robolectric. install registers this provider under the
 * media authority and empties the static photo list. addPhoto writes a solid-colour JPEG into the
 * camera folder with optional EXIF date and GPS tags and adds it, and call adds a scanned file
 * path. query lists every photo in the order added, with ids equal to the position plus one, which
 * the URIs from call and fileOf both rely on.
 */
package com.tortemex.selfdriving;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The phone's media store, as the device gives it to the app: the photos taken into the camera
 * folder of its storage, each a real small JPEG file.
 */
public class PhoneMedia extends ContentProvider {

    /**
     * Static, so the registered provider and the helpers share one list; install clears it between
     * tests.
     */
    private static final List<File> sPhotos = new ArrayList<File>();

    /** Puts an empty media store on the device, whose storage is mounted. */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sPhotos.clear();
        // From here on, queries the app sends to the media store reach this provider.
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** Takes a photo: a JPEG of the given colour, with its EXIF date ("yyyy:MM:dd HH:mm:ss") and place when given. */
    public static File addPhoto(String name, int rgb, String exifDate, double[] latLng) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The folder may not exist yet on fresh storage, so it is made first.
        dir.mkdirs();
        File photo = new File(dir, name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "jpg", photo);
        // EXIF is written only when there is something to add; otherwise the plain JPEG is kept.
        if (exifDate != null || latLng != null) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            if (exifDate != null) {
                exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
            }
            if (latLng != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(latLng[0]));
                // degrees drops the sign, so the hemisphere comes from the reference tag.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLng[0] < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(latLng[1]));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLng[1] < 0 ? "W" : "E");
            }
            exif.saveAttributes();
        }
        sPhotos.add(photo);
        return photo;
    }

    /** Degrees as EXIF writes them: degrees, minutes and seconds as rationals. */
    private static String degrees(double value) {
        // Counts in thousandths of an arc second: 30.2591 becomes 108932760, written as
        // 30/1,15/1,32760/1000.
        long seconds = Math.round(Math.abs(value) * 3600 * 1000);
        return (seconds / 3600000) + "/1," + (seconds / 60000 % 60) + "/1," + (seconds % 60000) + "/1000";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the requested columns are filled, and selection and sort order are ignored, so
        // every photo comes back in insertion order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < sPhotos.size(); i++) {
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                switch (projection[column]) {
                    // The id is the position plus one, matching the URIs made in call and read by
                    // fileOf.
                    case MediaStore.Images.Media._ID: row[column] = i + 1; break;
                    case MediaStore.Images.Media.DISPLAY_NAME: row[column] = sPhotos.get(i).getName(); break;
                    case MediaStore.Images.Media.DATA: row[column] = sPhotos.get(i).getPath(); break;
                    // Any other requested column is null.
                    default: row[column] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The scan the device runs on a file that an app hands to the camera: the file joins the store. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name is handled as a scan, and arg must be the file's path.
        sPhotos.add(new File(arg));
        Bundle scanned = new Bundle();
        scanned.putParcelable(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sPhotos.size()));
        return scanned;
    }

    /** The file behind a photo's content URI, which the camera writes. */
    public static File fileOf(Uri uri) {
        // Reverses the id numbering; an id outside the list throws.
        return sPhotos.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting adds nothing and returns no URI; delete and update likewise change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
