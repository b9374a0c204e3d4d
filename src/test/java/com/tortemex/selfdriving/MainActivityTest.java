/*
 * Drives the signed-in main screen under Robolectric against the local backend. Each test seeds
 * the picture or gallery pool through its singleton, then drops the instance so the launched
 * activity builds a fresh one. It then starts the app past the splash and checks the visible
 * pages, colours and texts. signIn runs before every test, so the launch always ends on
 * MainActivity rather than on the entry screen.
 */
package com.tortemex.selfdriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

/** The main screen, reached as the app starts for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        BackendServer.start();
        // Both pools are singletons kept in static fields, and clearing them keeps one test's
        // seeded items from reaching the next.
        ImagePool.sInstance = null;
        GalleryPool.sInstance = null;
        // With this flag set, the launch ends on MainActivity, which startMain asserts.
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", true);
    }

    private Activity startMain() throws Exception {
        Activity main = AppHost.afterSplash();
        assertTrue(main instanceof MainActivity);
        return main;
    }

    /**
     * Builds one picture record from string fields only. The time goes in as epoch milliseconds
     * written as text, and a null address leaves the field unset rather than storing an empty one.
     */
    private static void addPicture(ImagePool pool, String shakey, long time, String address) {
        ImagePool.ImageItem item = new ImagePool.ImageItem();
        item.update("shakey", shakey);
        item.update("changedHandlyTime", String.valueOf(time));
        if (address != null) {
            item.update("address", address);
        }
        pool.insertItem(2, item);
    }

    @Test
    public void theBottomBarSwitchesBetweenTheTwoPages() throws Exception {
        Activity main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        TextView galleriesText = (TextView) main.findViewById(R.id.my_gallerys_text);
        main.findViewById(R.id.gallery_zone).performClick();
        // A zero wait still lets the click's posted work run, so the pager and colours are checked
        // after the switch.
        AppHost.wait(0);
        assertEquals(1, pager.getCurrentItem());
        // The selected tab's label turns blue, and it returns to gray when the other page is
        // chosen.
        assertEquals(main.getResources().getColor(R.color.bottom_bar_color_blue), galleriesText.getCurrentTextColor());
        main.findViewById(R.id.pic_zone).performClick();
        AppHost.wait(0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getResources().getColor(R.color.color_gray), galleriesText.getCurrentTextColor());
    }

    @Test
    public void myPicturesAreGroupedByDayWithTheirPlaces() throws Exception {
        ImagePool pool = ImagePool.getInstance(context);
        long day1 = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
        long day2 = TimeUtils.timestampFromDate(2015, 6, 18, 9, 0);
        addPicture(pool, "a", day1, "西湖");
        addPicture(pool, "b", day1 + 3600000, "灵隐寺");
        addPicture(pool, "c", day2, null);
        // The pool is dropped after seeding, so the activity gets its own instance instead of the
        // one holding these items in memory.
        ImagePool.sInstance = null;

        List<String> texts = AppHost.texts(startMain());
        // Day headers are found by their text. The newer day must come first, and each header is
        // followed by that day's places.
        int newer = texts.indexOf("2015年6月18日");
        int older = texts.indexOf("2015年6月16日");
        assertTrue(texts.toString(), newer >= 0 && older > newer);
        // The picture stored without an address shows this placeholder.
        assertEquals("未知", texts.get(newer + 1));
        String places = texts.get(older + 1);
        // The two pictures an hour apart share one day header, and their places may appear in
        // either order.
        assertTrue(places, places.equals("西湖 灵隐寺") || places.equals("灵隐寺 西湖"));
    }

    @Test
    public void myGalleriesAreCellsAfterTheAddTile() throws Exception {
        GalleryPool pool = GalleryPool.getInstance(context);
        GalleryPool.GalleryItem gallery = new GalleryPool.GalleryItem();
        gallery.update("galleryKey", "g1");
        gallery.update("galleryTitle", "江南之旅");
        gallery.update("galleryCreatedtime", String.valueOf(TimeUtils.timestampFromDate(2015, 6, 16, 9, 0)));
        gallery.update("galleryPicsNum", "3");
        pool.insertItem(2, gallery);
        GalleryPool.sInstance = null;

        Activity main = startMain();
        main.findViewById(R.id.gallery_zone).performClick();
        AppHost.wait(100);
        GridView grid = (GridView) main.findViewById(R.id.gallery_grid_view);
        ListAdapter cells = grid.getAdapter();
        // There are two cells: the add tile and the one seeded gallery.
        assertEquals(2, cells.getCount());
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.toString(), texts.indexOf("新建画集") >= 0
                && texts.indexOf("江南之旅") > texts.indexOf("新建画集"));
        assertTrue(texts.contains("2015年6月16日"));
        assertTrue(texts.contains("3张"));
    }
}
