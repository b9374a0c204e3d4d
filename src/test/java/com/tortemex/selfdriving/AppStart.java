/*
 * Drives one launch of the app under Robolectric and prints what it shows, without asserting
 * anything. The backend replacement starts before the launcher screen so the screen can reach it
 * at once. The clock then moves on by the splash's longer wait, so the next screen opens whichever
 * wait the splash chose, and that screen is printed too if one was started.
 */
package com.tortemex.selfdriving;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The app's start here, under Robolectric: `mvn -q test -Dtest=AppStart`. It starts the backend
 * replacement, launches the launcher activity, lets the splash delay pass, and prints each screen
 * that shows with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The splash screen's longer wait, the one it takes when it shows a page. */
    private static final int SPLASH_MILLIS = 5000;

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Activity screen = AppHost.launch();
        print(screen);
        AppHost.wait(SPLASH_MILLIS);
        Activity next = AppHost.next(screen);
        // A null from AppHost.next means the launch screen started nothing more, so only one
        // screen is printed.
        if (next != null) {
            print(next);
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
