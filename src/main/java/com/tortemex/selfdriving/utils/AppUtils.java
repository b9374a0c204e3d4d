package com.tortemex.selfdriving.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Class containing some static utility methods.
 */
public class AppUtils {

    /**
     * Check if OS version has Froyo features.
     * 
     * @return
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if OS version has Gingerbread features.
     * 
     * @return
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Check if OS version has Honeycomb features.
     * 
     * @return
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Check if OS version has Honeycomb MR1 features.
     * 
     * @return
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Check if OS version has Jelly Bean features.
     * 
     * @return
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    /**
     * Check if external storage is built-in or removable.
     * 
     * @return True if external storage is removable (like an SD card), false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean isExternalStorageRemovable() {
        // Environment.isExternalStorageRemovable exists only from Gingerbread on. Earlier versions
        // count as removable, so availability then depends on the mount state alone.
        if (AppUtils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }
    
    /**
     * Check if external storage is available.
     * 
     * @return True if we can read or write, false otherwise.
     */
    public static boolean isExternalStorageAvailable() {
        // Built-in (non-removable) storage counts as available even when it is not reported as
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !isExternalStorageRemovable();
    }
    
    /**
     * Each value selects its own subdirectory name in getExternalCacheDir.
     */
    public static enum MEDIA_TYPE {
    	MEDIA_IMG,
    	MEDIA_THUMB,
    	MEDIA_VOICE,
    }
    /**
     * Get the external app cache directory.
     * 
     * @param context The context to use
     * @return The external cache dir
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context, MEDIA_TYPE type) {
    	
    	String media_type = null;
    	switch(type) {
    	case MEDIA_IMG:
    		media_type = "image";
    		break;
    	case MEDIA_THUMB:
    		media_type = "thumb";
    		break;
    	case MEDIA_VOICE:
    		media_type = "voice";
    		break;
    	default:
    		media_type = "default";
    		break;
    	}
    	
    	// For example, package "a.b" with MEDIA_THUMB gives <external
    	// root>/Android/data/a.b/file/thumb.
    	String cacheDir = "/Android/data/" + context.getPackageName() + "/file/" + media_type;

    	File cache = new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    	
    	// The directory is created on first use. The mkdirs result is not checked, so the returned
    	// File may not exist.
    	if (!cache.exists()) {
    		cache.mkdirs();
    	}
    	
        return cache;
    }
    
    /**
     * Get the external file dir
     * 
     * @param context
     * @param type
     * @param shakey
     * @return the absolute file path
     */
    public static String getExternalCacheFilePath(Context context, MEDIA_TYPE type, String shakey) {
    	// shakey is appended unchanged, so it must be a plain file name without separators.
    	return getExternalCacheDir(context, type).getPath() + File.separator + shakey;
    }
    
    /**
     * Get the external file dir with shakey as name
     * 
     * @param context
     * @param type
     * @param shakey
     * @return
     */
    public static File getExternalCacheFile(Context context, MEDIA_TYPE type, String shakey) {
    	// The file itself is not created, but the parent directory is created via
    	// getExternalCacheDir.
    	String filePath = getExternalCacheFilePath(context, type, shakey);
    	return new File(filePath);
    }
}
