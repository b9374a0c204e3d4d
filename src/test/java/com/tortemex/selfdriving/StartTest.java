/*
 * Tests the app's start under Robolectric with the test backend running. The splash screen waits
 * between 2.4 and 2.5 seconds, then opens MLoginActivity or MainActivity depending on the saved
 * loginStatus flag. It also checks that two back presses less than 1.5 seconds apart on the entry
 * screen close it and the main screen.
 */
package com.tortemex.selfdriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.tortemex.selfdriving.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The app's start, logged out and logged in, and leaving it from the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void start() throws Exception {
        BackendServer.start();
    }

    private Activity startPastSplash() throws Exception {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        // Nothing is started at 2400 ms, but something is 100 ms later, which fixes the splash
        // delay between 2400 and 2500 ms.
        AppHost.wait(2400);
        assertNull(AppHost.next(splash));
        AppHost.wait(100);
        return AppHost.next(splash);
    }

    @Test
    public void loggedOutTheSplashLeadsToTheEntryScreen() throws Exception {
        Activity entry = startPastSplash();
        assertTrue(entry instanceof MLoginActivity);
        assertTrue(AppHost.texts(entry).contains("登录"));
    }

    @Test
    public void loggedInTheSplashLeadsToMyPictures() throws Exception {
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).saveBoolean("loginStatus", true);
        Activity main = startPastSplash();
        assertTrue(main instanceof MainActivity);
        // MainActivity is told it came from the splash and opens on the first ViewPager page.
        assertTrue(main.getIntent().getBooleanExtra("isFromSplash", false));
        assertEquals(0, ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertTrue(AppHost.texts(main).contains("我的图片"));
    }

    @Test
    public void twoBacksWithinOneAndAHalfSecondsLeaveTheApp() throws Exception {
        Activity entry = startPastSplash();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出客户端", ShadowToast.getTextOfLatestToast());
        // 1600 ms is past the 1.5 s window, so the next press counts as a first press again and
        // only shows the toast.
        Thread.sleep(1600);
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(entry.isFinishing());
        // This press falls within the window after the previous one and closes the entry screen.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(entry.isFinishing());
        Activity main = AppHost.next(entry);
        assertTrue(main instanceof MainActivity);
        // Leaving also starts MainActivity and leaves it finishing, so no screen of the app is
        // left open.
        assertTrue(main.isFinishing());
    }
}
