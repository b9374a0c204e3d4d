/*
 * Tests choosing where a picture was taken, under Robolectric with the location service shadowed.
 * A test first fixes the device's last known or simulated location, and only then runs the app's
 * onCreate through startApp, granting the fine-location permission beforehand when asked, so
 * start-up sees that state. places waits for the place list to reach an expected row count, and
 * name reads one row. One test picks a nearby place, rejects an illegal search, switches province
 * and saves a searched place on a picture. The others locate after start-up and without the
 * permission.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Choosing where a picture was taken, from the places the map service knows. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        BackendTestSupport.newDevice();
    }

    /** By the West Lake in Hangzhou, as the device's GPS finds it. */
    private static Location lake() {
        Location lake = new Location(LocationManager.GPS_PROVIDER);
        lake.setLatitude(30.243);
        lake.setLongitude(120.150);
        lake.setTime(System.currentTimeMillis());
        return lake;
    }

    /** The device's location service. */
    private ShadowLocationManager device() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** The app starts, once the phone's settings have given it the location permission or not. */
    private void startApp(boolean permitted) {
        if (permitted) {
            // The grant must come before onCreate below, so the app starts with the permission
            // already in place.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Runs the application's start-up by hand, after the location and the permission have been
        // set.
        context.onCreate();
    }

    private static ListView places(Activity chose, int count) throws Exception {
        ListView list = (ListView) chose.findViewById(R.id.choseTakePicListView);
        // The list fills in the background; waiting for the exact count and then 20 ms more lets
        // its rows be laid out before name reads them.
        BackendTestSupport.waitUntil(() -> list.getAdapter().getCount() == count);
        AppHost.wait(20);
        return list;
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void aPlaceNearbyOrSearchedInAnotherProvinceIsSavedOnThePicture() throws Exception {
        // The location is known before start-up, so the place screen opens with the nearby places
        // already listed.
        device().setLastKnownLocation(LocationManager.GPS_PROVIDER, lake());
        startApp(true);
        PicturesTest.picture("lake", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), null, null);
        Activity editor = AppHost.start(new Intent(context, EditorPicsActivity.class).putExtra("shakey", "lake"));
        editor.findViewById(R.id.change_location_button).performClick();
        Activity chose = AppHost.next(editor);
        ListView list = places(chose, 2);
        assertEquals("西湖", name(list, 0));
        assertEquals("灵隐寺", name(list, 1));
        TextView position = (TextView) chose.findViewById(R.id.positionTextView);
        assertEquals("杭州市", position.getText().toString());

        // A search containing '!' is refused with a toast and the field is emptied.
        type(chose, R.id.choseTakePicEditText, "湖!");
        assertEquals("含有非法字符!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) chose.findViewById(R.id.choseTakePicEditText)).getText().toString());

        position.performClick();
        Activity provinces = AppHost.next(chose);
        ListView provinceList = (ListView) provinces.findViewById(R.id.changeCityList);
        // The province list has four rows; row 2 is the one later shown as the new position.
        BackendTestSupport.waitUntil(() -> provinceList.getAdapter().getCount() == 4);
        AppHost.wait(20);
        provinceList.performItemClick(provinceList.getChildAt(2), 2, 2);
        AppHost.returnResult(chose, provinces);
        assertEquals("云南省", position.getText().toString());

        // The search now runs in the chosen province and finds one place, which is tapped and
        // taken back to the editor.
        type(chose, R.id.choseTakePicEditText, "洱海");
        list = places(chose, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        chose.findViewById(R.id.choseTakePicBack).performClick();
        AppHost.returnResult(editor, chose);
        assertEquals("洱海", ((TextView) editor.findViewById(R.id.location)).getText().toString());
        editor.findViewById(R.id.right_button_top_bar).performClick();
        editor.findViewById(R.id.save_pic_button).performClick();

        ImagePool.sInstance = null;
        ImagePool.ImageItem row = ImagePool.getInstance(context).getItem("lake");
        assertEquals("洱海", row.getValue("address"));
        assertEquals("云南省", row.getValue("city"));
        // Latitude and longitude come from the device location, with 120.150 stored as the
        // double's text 120.15.
        assertEquals("30.243", row.getValue("latitude"));
        assertEquals("120.15", row.getValue("longitude"));
    }

    @Test
    public void locatingFindsWhereTheDeviceHasMovedSinceTheAppStarted() throws Exception {
        startApp(true);
        Activity chose = AppHost.start(ChoseTakePicPlace.class);
        TextView position = (TextView) chose.findViewById(R.id.positionTextView);
        // No location was known at start-up, so the position shows the placeholder dashes.
        assertEquals("----------", position.getText().toString());

        // The fix arrives only after the app has started; tapping the locate button must still
        // find it.
        device().simulateLocation(lake());
        AppHost.wait(20);
        chose.findViewById(R.id.choseTakePicPosition).performClick();
        assertEquals("西湖", name(places(chose, 2), 0));
        assertEquals("杭州市", position.getText().toString());
    }

    @Test
    public void withoutTheLocationPermissionLocatingAsksForIt() throws Exception {
        device().setLastKnownLocation(LocationManager.GPS_PROVIDER, lake());
        startApp(false);
        // Without the permission, even a known and a fresh location give only the toast and an
        // empty list.
        device().simulateLocation(lake());
        Activity chose = AppHost.start(ChoseTakePicPlace.class);
        chose.findViewById(R.id.choseTakePicPosition).performClick();
        assertEquals("无法获取定位信息，请开启定位权限！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) chose.findViewById(R.id.choseTakePicListView)).getAdapter().getCount());
    }
}
