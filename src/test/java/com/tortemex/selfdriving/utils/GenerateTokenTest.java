/*
 * Shows under Robolectric that the access token fetched from the backend survives a restart. The
 * test clears the static fields of BaseApplication and runs onCreate again; initialization then
 * restores the same token and the device UUID, and a later fetch returns the same token.
 */
package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tortemex.selfdriving.BackendTestSupport;
import com.tortemex.selfdriving.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenerateTokenTest {

    @Test
    public void theTokenIsStoredAndReadBackOnTheNextStart() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        BaseApplication.sAccessToken = null;
        String token = BackendTestSupport.startWithToken();
        assertNotNull(token);

        BaseApplication.sAccessToken = null;
        BaseApplication.sUUID = null;
        // sInitFinished is reset first so that waitUntil waits for this onCreate's initialization
        // instead of returning at once on the flag left by the earlier start.
        BaseApplication.sInitFinished = false;
        app.onCreate();
        BackendTestSupport.waitUntil(() -> BaseApplication.sInitFinished);
        assertEquals(token, BaseApplication.sAccessToken);
        assertEquals(UUIDUtils.getUUID(app), BaseApplication.sUUID);

        BaseApplication.sAccessToken = null;
        assertEquals(token, BackendTestSupport.startWithToken());
    }
}
