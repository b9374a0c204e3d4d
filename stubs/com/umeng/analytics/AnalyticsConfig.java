/*
 * Stand-in for the Umeng analytics SDK's settings, which is not rebuilt here: the setting is
 * accepted and changes nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    /**
     * In Umeng, true encrypts the logs it uploads; here nothing changes.
     */
    public static void enableEncrypt(boolean enable) {
    }
}
