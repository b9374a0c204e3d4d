/*
 * Stand-in for the TuSdk image filter SDK, which is not rebuilt here: the app only starts it, and
 * starting it does nothing.
 */
package org.lasque.tusdk.core;

import android.content.Context;

public class TuSdk {

    public static void init(Context context, String appKey) {
    }
}
