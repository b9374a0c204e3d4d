/*
 * Part of the stand-in for the ShareSDK social share SDK, which is not rebuilt here: it hands out
 * a platform by name; starting, stopping and logging do nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static void logDemoEvent(int event, Platform platform) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
