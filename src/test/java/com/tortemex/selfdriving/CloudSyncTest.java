/*
 * Tests the cloud sync of My Pictures, started from the main screen's upload button, for a
 * signed-in user on a new device. Server state is arranged by calling the upload request directly,
 * then removing the picture locally to leave it only on the server, and is checked with the image
 * info request. Local state is read from the ImagePool singleton that the screens share. Each sync
 * taps the upload button, confirms the connection dialog with its positive button and lets the
 * main looper run.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.tortemex.selfdriving.model.request.CheckImageInfoRequest;
import com.tortemex.selfdriving.model.request.UploadPicRequest;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** My Pictures kept in step with the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same pool singleton the screens use, so edits made here are what the sync finds.
     */
    private ImagePool mPool;
    private String mUid;

    @Before
    public void signIn() throws Exception {
        BackendTestSupport.newDevice();
        mUid = BackendTestSupport.signedIn();
        mPool = ImagePool.getInstance(context);
    }

    /** Gives the picture a voice note, as the record screen does. */
    private ImagePool.ImageItem withVoice(ImagePool.ImageItem item) throws Exception {
        mPool.updateItem(2, item, "recordPath", PhoneAudio.take());
        mPool.updateItem(2, item, "recordLength", "1");
        // The change time is set to now, as a fresh recording would leave it.
        mPool.updateItem(2, item, "changeRecordTime", String.valueOf(System.currentTimeMillis()));
        return item;
    }

    /** Uploads the picture as an earlier sync did. */
    private void uploaded(ImagePool.ImageItem item) throws Exception {
        UploadPicRequest upload = new UploadPicRequest(mUid, item);
        // Parsing the reply into the pool stores the server's answer on the local row, as an
        // earlier sync would have left it.
        upload.parseReturnAddPic(mPool, (String) upload.doRequest());
    }

    /** The picture as the server holds it, or null. */
    private JSONObject onServer(String shakey) throws Exception {
        CheckImageInfoRequest check = new CheckImageInfoRequest(context, null, shakey);
        JSONObject reply = new JSONObject((String) check.doRequest());
        // Any status other than the string true yields null, which the tests treat as not on the
        // server.
        return "true".equals(reply.getString("status")) ? reply.getJSONObject("data") : null;
    }

    private static void sync(Activity main) {
        main.findViewById(R.id.upload_cloud_top_bar).performClick();
        // The dialog is the latest one Robolectric recorded; its positive button carries the sync
        // on, and wait(0) runs what the click posted.
        AlertDialog notOnWifi = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        notOnWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.wait(0);
    }

    @Test
    public void newAndChangedPicturesGoUpAndPicturesOnlyOnTheServerComeDown() throws Exception {
        long day = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
        ImagePool.ImageItem remote = withVoice(PicturesTest.picture("remote", day, "西湖", "远方"));
        // The voice bytes are read before the upload and local removal, to compare with what the
        // sync downloads later.
        byte[] remoteVoice = Files.readAllBytes(new File(remote.getValue("recordPath")).toPath());
        uploaded(remote);
        // Removed locally, the picture exists only on the server, so the sync must bring it down
        // with its comment and voice note.
        mPool.removeItem(2, "remote");
        ImagePool.ImageItem changed = PicturesTest.picture("changed", day + 3600000, "灵隐寺", "古寺");
        uploaded(changed);
        mPool.updateItem(2, changed, "comment", "古寺钟声");
        // The comment change is stamped a minute ahead, so it is newer than the uploaded copy and
        // the sync must send the new comment up.
        mPool.updateItem(2, changed, "changeInfoTime", String.valueOf(System.currentTimeMillis() + 60000));
        // This picture is never uploaded, so the sync must send it and its voice note, and record
        // its detailUrl locally.
        withVoice(PicturesTest.picture("fresh", day + 7200000, "龙井", "茶园"));

        Activity main = PicturesTest.startMain();
        sync(main);
        waitForToast("同步成功");

        JSONObject fresh = onServer("fresh");
        assertEquals("茶园", fresh.getString("essay"));
        assertFalse(fresh.getString("voiceUri").isEmpty());
        assertTrue(mPool.getItem("fresh").hasValue("detailUrl"));
        assertEquals("古寺钟声", onServer("changed").getString("essay"));
        ImagePool.ImageItem down = mPool.getItem("remote");
        assertEquals("远方", down.getValue("comment"));
        // The voice file downloads in the background; the loop keeps the looper running until the
        // file reaches the original length, then compares the bytes.
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            return down.hasValue("recordPath") && new File(down.getValue("recordPath")).length() == remoteVoice.length;
        });
        assertArrayEquals(remoteVoice, Files.readAllBytes(new File(down.getValue("recordPath")).toPath()));
    }

    @Test
    public void theListLearnsOfTheSyncsChangesWhenTheyAreMade() throws Exception {
        long day = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
        // Dated thirty days earlier: 30 * 86400000 is 2592000000 ms, past the int range, hence the
        // long literal.
        uploaded(PicturesTest.picture("remote", day - 30 * 86400000L, "西湖", null));
        mPool.removeItem(2, "remote");
        PicturesTest.picture("local", day, "灵隐寺", null);
        Activity main = PicturesTest.startMain();
        main.findViewById(R.id.upload_cloud_top_bar).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main thread runs only 是, then stays busy, as a phone's may, until the local picture is sent.
        while (!"开始与云端同步".equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // This wait sleeps without idling the looper, so the sync's later main-thread work stays
        // queued while the upload of the local picture completes in the background.
        long end = System.currentTimeMillis() + 10000;
        while (onServer("local") == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        ListView list = main.findViewById(R.id.UserList);
        // What ListView checks at each layout: the rows it was told of are the adapter's rows.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Only from here is the looper run, letting the sync finish; afterwards the list holds
        // three rows.
        waitForToast("同步成功");
        assertEquals(3, list.getCount());
    }

    @Test
    public void loggedOutTheSyncOpensTheLoginScreenFirst() throws Exception {
        PicturesTest.picture("offline", TimeUtils.timestampFromDate(2015, 6, 16, 9, 0), "龙井", "茶园");
        Activity main = PicturesTest.startMain();
        // The login flag is cleared after the main screen has opened, so the tap meets a
        // logged-out state.
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        sync(main);
        assertTrue(AppHost.next(main) instanceof LoginActivity);
        // With the login screen opened instead, the picture never reaches the server.
        assertEquals(null, onServer("offline"));
    }
}
