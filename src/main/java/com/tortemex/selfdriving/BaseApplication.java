/*
 * Sets up app-wide state when the process starts. It initialises the TuSdk library and schedules
 * InitTokenModel, which loads the saved uuid and access token from the local user database into
 * static fields. It then begins saving the device position into preferences. sInitTokenLock guards
 * sUUID, sAccessToken and sInitFinished, and doProcess calls notifyAll on it when done, waking any
 * thread waiting on that lock.
 */
package com.tortemex.selfdriving;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.tortemex.selfdriving.database.UserInfoDBHelper;
import com.tortemex.selfdriving.model.AbstractModel;

import org.lasque.tusdk.core.TuSdk;

public class BaseApplication extends Application {

    public static final String AppTAG = "SelfDrivingTour";
    /**
     * Null until doProcess finds a row in the accesstoken table; sAccessToken below is filled from
     * the same row.
     */
    public static String sUUID = null;
    public static String sAccessToken = null;
    public static String sUserId = null;
    /**
     * Monitor that doProcess holds for the whole load; readers can wait on it until sInitFinished
     * turns true.
     */
    public static Object sInitTokenLock = new Object();
    /**
     * Set once the load has been attempted, whether a row was found, the table was empty or the
     * query threw, so later runs of doProcess return at once.
     */
    public static Boolean sInitFinished = false;

    private InitTokenModel mInitTokenModel;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(AppTAG, "BaseApplication onCreate");

        // !!!替换为自己的appKey！！！
        TuSdk.init(getApplicationContext(), "YOUR_TUSDK_APP_KEY");

        // 初始化Token
        mInitTokenModel = new InitTokenModel();
        mInitTokenModel.scheduleAsyncTask();

        // 定位：记下设备的位置，供选择拍摄地点和添加录音使用
        startLocating();
    }

    /**
     * Keeps the device's position, as text under "latitude" and "longitude" in the "Location"
     * preferences that the place and record screens read: the newest last known fix at start,
     * then each update while the app runs. Without the location permission nothing is saved.
     */
    private void startLocating() {
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationListener listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                getSharedPreferences("Location", MODE_PRIVATE).edit()
                        .putString("latitude", String.valueOf(location.getLatitude()))
                        .putString("longitude", String.valueOf(location.getLongitude())).commit();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        // Every enabled provider contributes its last known fix, keeping the newest by timestamp.
        // Each also gets updates at most every 60000 ms or 100 m of movement, all sent to the same
        // listener.
        for (String provider : locationManager.getProviders(true)) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
            locationManager.requestLocationUpdates(provider, 60000, 100, listener);
        }
        // Passing the newest cached fix through the listener saves a position at once instead of
        // waiting for the first update; if no provider has a cached fix, nothing is saved yet.
        if (last != null) {
            listener.onLocationChanged(last);
        }
    }

    /**
     * Loads the token once per process under sInitTokenLock, so concurrent or repeated runs of
     * doProcess do the work a single time.
     */
    class InitTokenModel extends AbstractModel {

        @Override
        public void doProcess() {
            synchronized (sInitTokenLock) {
                if (sInitFinished) {
                    return;
                }
                SQLiteDatabase accessTokenDB = null;
                Cursor cursor = null;
                try {
                    UserInfoDBHelper userInfoDBHelper = new UserInfoDBHelper(
                            BaseApplication.this);
                    accessTokenDB = userInfoDBHelper.getReadableDatabase();
                    cursor = accessTokenDB.query("accesstoken", new String[]{"uuid", "accessToken"}, null,
                            null, null, null, null);
                    // Only the first row is read; with an empty table sUUID and sAccessToken keep
                    // their earlier values.
                    if (cursor != null && cursor.moveToFirst()) {
                        sUUID = cursor.getString(cursor
                                .getColumnIndex("uuid"));
                        sAccessToken = cursor.getString(cursor
                                .getColumnIndex("accessToken"));
                        Log.d(AppTAG, "sUUID == " + sUUID + " sAccessToken == "
                                + sAccessToken);
                    }
                } catch (Exception e) {
                    System.out.println("UserInfoDBHelper异常！");
                } finally {
                    // Closing in finally releases the cursor and database even when the query
                    // throws.
                    if (cursor != null)
                        cursor.close();
                    if (accessTokenDB != null)
                        accessTokenDB.close();
                }
                // Reached after success and after a caught exception alike, so waiters are always
                // woken.
                sInitFinished = true;
                sInitTokenLock.notifyAll();
            }
        }

    }

}
