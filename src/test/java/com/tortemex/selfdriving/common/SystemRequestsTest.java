/*
 * Checks the system requests of GetResultForRequset and two request classes against the test
 * backend, reading each result where the app keeps it: ActivityVarsUtils, the "config" preferences
 * or a cached area file. Each result code arrives in a Codes collector. The request classes report
 * through one shared listener whose success count is waited on. A second test runs two screens'
 * requests at once to show that each result reaches only its own collector.
 */
package com.tortemex.selfdriving.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.tortemex.selfdriving.BackendTestSupport;
import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.UploadUserInfo;
import com.tortemex.selfdriving.model.request.BaseRequest;
import com.tortemex.selfdriving.model.request.GetAreaForIdRequest;
import com.tortemex.selfdriving.model.request.GetAreaListRequest;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The requests of /api/system.php. */
@RunWith(RobolectricTestRunner.class)
public class SystemRequestsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GetResultForRequset requests = new GetResultForRequset();
    private final Codes codes = new Codes();

    @Before
    public void start() throws Exception {
        BackendTestSupport.startWithToken();
    }

    @Test
    public void splashPageShareRuleAndAreas() throws Exception {
        requests.getResultForSplashURL(context, codes);
        assertEquals(2, codes.next());
        // The splash request leaves its URL under "splashURL", and that page must load as HTML
        // with status 200.
        String splash = (String) ActivityVarsUtils.getInstance().get("splashURL");
        HttpURLConnection page = (HttpURLConnection) new URL(splash).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));

        requests.getResultForShareRule(context, codes);
        assertEquals(2, codes.next());
        assertEquals("true", context.getSharedPreferences("config", 0).getString("shareFlag", null));
        // titlePic is a template that carries a {nickname} placeholder.
        assertTrue(context.getSharedPreferences("config", 0).getString("titlePic", "").contains("{nickname}"));

        File areaList = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tortemex.selfdriving/areaList.txt");
        // The directory is created and the old file deleted, so the area list read next can only
        // have come from this request.
        areaList.getParentFile().mkdirs();
        areaList.delete();
        requests.getAreaList(context, codes);
        // The code is read without being checked; only the file this request writes is checked.
        codes.next();
        String areas = new String(Files.readAllBytes(areaList.toPath()), StandardCharsets.UTF_8);
        assertTrue(areas.startsWith("[") && areas.contains("北京市") && areas.contains("330106"));

        // One counter serves both request objects, so the waits below look for 1 and then 2
        // successes, in that order.
        final AtomicInteger succeeded = new AtomicInteger();
        BaseRequest.OnRequestListener listener = new BaseRequest.OnRequestListener() {
            public void onRequestSuccess(BaseRequest request, boolean fromCache) {
                succeeded.incrementAndGet();
            }

            public void onRequestFailed(BaseRequest request, int code, boolean fromCache) {
            }

            public void onRequestProgress(BaseRequest request, long progress, boolean fromCache) {
            }
        };
        GetAreaListRequest list = new GetAreaListRequest(context, codes);
        list.setOnRequestListener(listener);
        list.scheduleAsyncTask();
        BackendTestSupport.waitUntil(() -> succeeded.get() == 1);
        // The parsed list must hold as many entries as the JSON array in the file.
        assertEquals(new JSONArray(areas).length(), list.mData.length());

        // The area request is given no area itself, so the static uploadUserInfo is filled with
        // the token, area "530702" and area type "3" before it is built; the expected name is
        // "古城区".
        GetResultForRequset.uploadUserInfo = new UploadUserInfo();
        GetResultForRequset.uploadUserInfo.setmToken(BaseApplication.sAccessToken);
        GetResultForRequset.uploadUserInfo.setmArea("530702");
        GetResultForRequset.uploadUserInfo.setmAreaType("3");
        final GetAreaForIdRequest area = new GetAreaForIdRequest(context, codes);
        area.setOnRequestListener(listener);
        area.scheduleAsyncTask();
        BackendTestSupport.waitUntil(() -> succeeded.get() == 2);
        assertEquals("古城区", area.mData);
    }

    @Test
    public void twoScreensWithRequestsInFlightEachHearTheirOwn() throws Exception {
        // A second request object with its own collector stands in for another screen; each
        // collector must get exactly one code 2, so no result crosses over.
        GetResultForRequset otherScreen = new GetResultForRequset();
        Codes otherCodes = new Codes();
        requests.getResultForSplashURL(context, codes);
        otherScreen.getResultForShareRule(context, otherCodes);
        BackendTestSupport.waitUntil(() -> !codes.received.isEmpty() && !otherCodes.received.isEmpty());
        assertEquals(Arrays.asList(2), codes.received);
        assertEquals(Arrays.asList(2), otherCodes.received);
    }
}
