/*
 * Stand-in for the Umeng analytics SDK, which is not rebuilt here: every call is accepted and
 * nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Umeng's automatic per-Activity page tracking switch; ignored here.
     */
    public static void openActivityDurationTrack(boolean track) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
