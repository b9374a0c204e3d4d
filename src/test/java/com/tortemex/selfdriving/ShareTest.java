/*
 * Tests picture and gallery sharing under Robolectric against the test backend, with a fresh
 * device signed in before each test. Each test opens either the full-screen picture or a gallery,
 * starts the share screen from its share button and taps a platform. It then checks the toast, the
 * title the share screen built and the share count the server reports. sharesCounted subtracts its
 * own running tally of queries from the server's count. The outcome of a platform share is steered
 * by the sharesdk.outcome system property, which is cleared straight after the click that needs
 * it.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tortemex.selfdriving.fragment.MyPicturesFragment;
import com.tortemex.selfdriving.model.request.CheckImageInfoRequest;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sharing a picture or a gallery through the share stand-in, counted by the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Timestamp given to the gallery pictures; the rules test also formats it into the expected
     * title, because the imported photo's time string matches it.
     */
    private static final long TAKEN = TimeUtils.timestampFromDate(2015, 6, 16, 9, 0);
    /**
     * Platform buttons in the order the first test taps them, one share each, so four shares are
     * expected in total.
     */
    private static final int[] PLATFORMS = {R.id.ima_circle, R.id.ima_wchat, R.id.ima_qqfriend, R.id.ima_sina};

    private final Context context = RuntimeEnvironment.getApplication();
    private String mUid;
    private String mLake;
    /**
     * Number of share-count queries this test instance has made; JUnit creates a new instance per
     * test, so it starts at zero for each test.
     */
    private int mAsked = 0;

    @Before
    public void signIn() throws Exception {
        BackendTestSupport.newDevice();
        mUid = BackendTestSupport.signedIn();
    }

    /** How many shares the server has counted for the user, leaving out this test's own asking. */
    private int sharesCounted() throws Exception {
        try (InputStream reply = new URL("http://api.example/api/user.php?m=share&token=" + BaseApplication.sAccessToken
                + "&uid=" + mUid).openStream()) {
            JSONObject answer = new JSONObject(new String(reply.readAllBytes(), StandardCharsets.UTF_8));
            // The count sits in the first element of the reply's data array; the pre-increment
            // means even the first query subtracts one, so a raw count of 5 on the first call
            // yields 4.
            return answer.getJSONArray("data").getJSONObject(0).getInt("count") - ++mAsked;
        }
    }

    private void waitForShares(int count) throws Exception {
        // Each poll is another query, and mAsked grows with every poll, so the tally stays in step
        // however long the wait lasts.
        BackendTestSupport.waitUntil(() -> sharesCounted() == count);
    }

    /** The picture full screen, opened from My Pictures on a photo imported there, its time never edited, given a place. */
    private Activity browse() throws Exception {
        PhoneMedia.addPhoto("lake.jpg", 0x3366CC, "2015:06:16 09:00:00", null);
        Activity main = PicturesTest.startMain();
        PicturesTest.importDay(main, "2015-6-16");
        // The pool holds only the one photo just imported, so index 0 is it.
        ImagePool.ImageItem lake = ImagePool.getInstance(context).getImageItemList().get(0);
        // Its shakey is kept so tests can look the picture up on the server and mark it as
        // uploading.
        mLake = lake.getValue("shakey");
        ImagePool.getInstance(context).updateItem(2, lake, "address", "西湖"); // as the place screen keeps it
        // Clicking the first thumbnail opens the full-screen picture, which AppHost.next returns.
        AppHost.views(main, R.id.img).get(0).performClick();
        return AppHost.next(main);
    }

    private static Activity shareScreen(Activity browse) throws Exception {
        browse.findViewById(R.id.share_button).performClick();
        // The share screen is started asynchronously, for a picture only after its upload, so the
        // test polls for a started activity instead of reading it at once.
        BackendTestSupport.waitUntil(() -> shadowOf(browse).peekNextStartedActivity() != null);
        Activity share = AppHost.next(browse);
        assertTrue(share instanceof SharedActivity);
        return share;
    }

    /** The title the share screen handed to the platform. */
    private static String sharedTitle(Activity share) throws Exception {
        // The title is only held in this private field, read by reflection under its name as
        // spelled.
        Field title = SharedActivity.class.getDeclaredField("defautTittle");
        title.setAccessible(true);
        return (String) title.get(share);
    }

    @Test
    public void aPictureIsUploadedFirstThenSharedToEachPlatformAndCounted() throws Exception {
        Activity browse = browse();
        for (int platform : PLATFORMS) {
            Activity share = shareScreen(browse);
            share.findViewById(platform).performClick();
            BackendTestSupport.waitUntil(share::isFinishing);
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            // Returns to the picture so the next loop pass opens a fresh share screen.
            AppHost.back(browse);
        }
        CheckImageInfoRequest check = new CheckImageInfoRequest(context, null, mLake);
        // The picture must now exist on the server, which shows the share button uploads it before
        // sharing.
        assertTrue(check.checkImageExistInServer((String) check.doRequest()));
        waitForShares(4);
    }

    @Test
    public void sharingNeedsANetworkAndALogin() throws Exception {
        Activity browse = browse();
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        browse.findViewById(R.id.share_button).performClick();
        // Logged out, the share button goes to LoginActivity instead of the share screen.
        assertTrue(AppHost.next(browse) instanceof LoginActivity);
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        browse.findViewById(R.id.share_button).performClick();
        // loginStatus is still false here, yet the network toast appears, so the network check
        // runs before the login check.
        assertEquals("当前没有网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGalleryIsSharedWithItsTitleAndLink() throws Exception {
        // Picture and gallery ids carry the uid so each run creates its own records on the shared
        // backend.
        String lake = "lake-" + mUid;
        PicturesTest.picture(lake, TAKEN, "西湖", "湖边");
        GalleriesTest.gallery("g-" + mUid, "湖山", lake);
        Activity gallery = GalleriesTest.open(GalleriesTest.galleriesPage(), "湖山");
        Activity share = shareScreen(gallery);
        // A gallery share is marked with shareType 2 and carries a link under the gallery share
        // path.
        assertEquals(2, share.getIntent().getIntExtra("shareType", 0));
        assertTrue(share.getIntent().getStringExtra("shareUrl").startsWith("http://pics.example/share/gallery/"));
        share.findViewById(R.id.ima_sina).performClick();
        BackendTestSupport.waitUntil(share::isFinishing);
        assertEquals("旅行者的自驾游画集", sharedTitle(share));
        waitForShares(1);
    }

    @Test
    public void afterACancelledShareTheNextPlatformSharesUnderItsOwnName() throws Exception {
        // The saved username is the nickname the QQ share title is expected to use.
        PreferenceUtil.getInstance(context).saveString("username", "QQ旅人"); // as the QQ sign-in keeps it
        String lake = "lake-" + mUid;
        PicturesTest.picture(lake, TAKEN, "西湖", "湖边");
        GalleriesTest.gallery("g-" + mUid, "湖山", lake);
        Activity share = shareScreen(GalleriesTest.open(GalleriesTest.galleriesPage(), "湖山"));
        // The property only affects the WeChat click; the finally clears it even if the click
        // throws, so the later QQ share is not cancelled too.
        System.setProperty("sharesdk.outcome", "cancel");
        try {
            share.findViewById(R.id.ima_wchat).performClick();
        } finally {
            System.clearProperty("sharesdk.outcome");
        }
        waitForToast("分享已取消");
        share.findViewById(R.id.ima_qqfriend).performClick();
        // The title is read right after the click without waiting, so the share screen must set it
        // on the click itself.
        assertEquals("QQ旅人的自驾游画集", sharedTitle(share));
    }

    @Test
    public void aShareWaitingForAnUploadThatFailsEndsItsWait() throws Exception {
        Activity browse = browse();
        // The list is changed under the same lock object MyPicturesFragment exposes, because the
        // sync code reads and writes it.
        synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
            MyPicturesFragment.sUpLoadingImageItemList.add(mLake); // the sync is uploading it
        }
        browse.findViewById(R.id.share_button).performClick();
        // Runs pending main-looper work so the loading overlay is shown before it is checked.
        AppHost.wait(0);
        assertEquals(View.VISIBLE, browse.findViewById(R.id.loading_zone).getVisibility());
        synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
            // Taking the picture off the uploading list without it reaching the server is how the
            // failure is represented; the share's wait then ends with the failure toast.
            MyPicturesFragment.sUpLoadingImageItemList.remove(mLake); // and its upload fails
        }
        waitForToast("上传失败");
        assertEquals(View.GONE, browse.findViewById(R.id.loading_zone).getVisibility());
        assertNull(shadowOf(browse).getNextStartedActivity());
    }

    @Test
    public void theFirstShareOfADayFetchesTheRulesAndLaterOnesKeepThem() throws Exception {
        Activity browse = browse();
        Activity first = shareScreen(browse);
        // The first share screen fetches the title rules into the config preferences, so the test
        // polls until titlePic is non-empty before sharing.
        BackendTestSupport.waitUntil(() -> !context.getSharedPreferences("config", 0).getString("titlePic", "").isEmpty());
        AppHost.wait(0);
        first.findViewById(R.id.ima_wchat).performClick();
        // Expected title: the default nickname, the place set in browse() and the readable form of
        // TAKEN.
        assertEquals("旅行者的自驾游照片：西湖 " + TimeUtils.readableTimeFromTimestamp(TAKEN), sharedTitle(first));
        BackendTestSupport.waitUntil(first::isFinishing);
        AppHost.back(browse);

        // A local template replaces the fetched rule; the later share must use it and not fetch
        // again, so {nickname} becomes the default nickname and {address} becomes the stored
        // place.
        context.getSharedPreferences("config", 0).edit().putString("titlePic", "{nickname}今天在{address}").commit();
        Activity later = shareScreen(browse);
        // Gives a refetch, if one happened, time to overwrite the template before the click.
        AppHost.wait(1000);
        later.findViewById(R.id.ima_wchat).performClick();
        assertEquals("旅行者今天在西湖", sharedTitle(later));
    }

    @Test
    public void cancellingOrTouchingOutsideThePanelClosesWithoutSharing() throws Exception {
        Activity browse = browse();
        Activity share = shareScreen(browse);
        share.findViewById(R.id.share_cancel).performClick();
        assertTrue(share.isFinishing());
        AppHost.back(browse);

        Activity again = shareScreen(browse);
        View screen = again.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // The touch lands half-way across and a third of the way down the window, which this test
        // treats as outside the panel.
        again.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                screen.getWidth() / 2f, screen.getHeight() / 3f, 0));
        assertTrue(again.isFinishing());
        AppHost.wait(1000);
        // Neither the cancel button nor the outside touch may reach the server, so the count stays
        // at zero after a second for any late request.
        assertEquals(0, sharesCounted());
    }
}
