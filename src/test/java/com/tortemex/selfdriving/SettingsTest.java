/*
 * Tests the settings, profile and feedback screens under Robolectric against the backend, each
 * from a new device with a signed-in account. The screen helpers open the settings screen from the
 * main screen and follow buttons with AppHost.next, while requests and codes call the backend
 * directly to set up or read account state. serverProfile fetches the user info into the
 * personDetail preferences, the same store the app reads, so checks made after it see the server's
 * values and not the local ones. One test stops the backend and must start it again in finally.
 * Tests that need a logged-out state set the login flag in the preferences before opening a
 * screen.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.type;
import static com.tortemex.selfdriving.PhoneAccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.UploadPic;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import backend.BackendServer;

/** Settings, the profile and feedback, from the main screen's 我的 button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Direct backend calls for setup and checks; each reports a result to codes, and the tests
     * expect codes.next() to return 2 after every call they make.
     */
    private final GetResultForRequset requests = new GetResultForRequset();
    private final Codes codes = new Codes();
    private String mUid;

    @Before
    public void signIn() throws Exception {
        BackendTestSupport.newDevice();
        mUid = BackendTestSupport.signedIn();
    }

    private SharedPreferences profile() {
        return context.getSharedPreferences("personDetail", 0);
    }

    /** The profile as the server gives it, read into the preferences as the app reads it. */
    private SharedPreferences serverProfile() throws Exception {
        // Overwrites the local profile with the server's: in the logged-out test, the locally
        // saved picConfig 3 reads back as the server's 1 after this call.
        requests.getResultForUserInfo(context, codes, profile().getString("phone", null), "1", true);
        assertEquals(2, codes.next());
        return profile();
    }

    private static Activity settings() throws Exception {
        Activity main = PicturesTest.startMain();
        main.findViewById(R.id.user_info_top_bar).performClick();
        Activity settings = AppHost.next(main);
        assertTrue(settings instanceof SettingActivity);
        return settings;
    }

    private static Activity open(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return AppHost.next(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the test goes on.
        AppHost.wait(0);
    }

    private static boolean showsPicture(ImageView view) {
        // Placeholder drawables of any other kind, or a bitmap drawable without a bitmap, count as
        // no picture.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    public void theProfileShowsTheAccountAndDownloadsItsHeadPicture() throws Exception {
        // Gender 2 is expected to show as the female label, and the three area codes as the
        // province-city-district text checked below.
        requests.getResultForUploadGender(context, codes, mUid, "2");
        assertEquals(2, codes.next());
        requests.getResultForUploadArea(context, codes, mUid, "330000", "330100", "330106");
        assertEquals(2, codes.next());
        // Uploads the head picture straight to the server's avatar endpoint with the current token
        // and uid, so the profile has one before the screens open.
        UploadPic.uploadFile(context, "http://forum.example/ziyou/api/user.php?m=avator&token="
                + BaseApplication.sAccessToken + "&uid=" + mUid, PhoneMedia.addPhoto("head.jpg", 0x4488CC, null, null));
        serverProfile();
        // Emptying the image cache makes the detail screen download the head picture rather than
        // reuse a cached copy.
        new ImageFileCache().deleteBitmap();

        Activity detail = open(settings(), R.id.personDetail);
        assertEquals(profile().getString("phone", null), text(detail, R.id.personDetailPhoneNumberTv));
        assertEquals("旅行者", text(detail, R.id.personDetailNicknameTv));
        assertEquals("女", text(detail, R.id.personDetailSexTv));
        assertEquals("浙江省-杭州市-西湖区", text(detail, R.id.personDetailCityTv));
        // The picture loads after the screen opens, so the test waits for a real bitmap.
        BackendTestSupport.waitUntil(() -> showsPicture((ImageView) detail.findViewById(R.id.personDetailLogo)));

        assertTrue(open(detail, R.id.editPassword) instanceof IdentifyPswActivity);
    }

    @Test
    public void loggedOutTheProfileOpensTheLoginScreen() throws Exception {
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        // Logged out, the profile row leads to the login screen instead of the detail screen.
        assertTrue(open(AppHost.start(SettingActivity.class), R.id.personDetail) instanceof LoginActivity);
    }

    @Test
    public void aHeadPictureFromThePhonesPhotosIsUploadedAndShown() throws Exception {
        PhoneMedia.addPhoto("trip.jpg", 0x22AA44, null, null);
        // The store still lists a photo deleted with its folder, until its next scan.
        context.getContentResolver().call(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "scan",
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "old/gone.jpg").getPath(), null);
        Activity settings = settings();
        Activity detail = open(settings, R.id.personDetail);
        detail.findViewById(R.id.detailLogo).performClick();
        // Item 1 of the chooser dialog opens the in-app photo grid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity photos = AppHost.next(detail);
        GridView grid = (GridView) photos.findViewById(R.id.gridView);
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            // Exactly one cell is expected: trip.jpg, and not the path scanned above.
            return grid.getChildCount() == 1;
        });
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.GREEN);
        // Answers the crop request with a 300 by 300 green bitmap in the data extra, which the
        // screen then uploads.
        AppHost.answer(photos, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        BackendTestSupport.waitUntil(photos::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        AppHost.returnResult(detail, photos);

        String avatar = profile().getString("avatar", "");
        // The saved avatar must be a server file address and match what the server profile
        // returns, and both the detail and the settings screens must show it.
        assertTrue(avatar, avatar.startsWith("http://pics.example/files/avatar/"));
        assertTrue(showsPicture((ImageView) detail.findViewById(R.id.personDetailLogo)));
        assertEquals(avatar, serverProfile().getString("avatar", ""));
        assertTrue(showsPicture((ImageView) AppHost.start(SettingActivity.class).findViewById(R.id.logo)));
    }

    @Test
    public void theNicknameIsChangedAndABlankOneRefused() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        Activity nickname = open(detail, R.id.personDetailNickname);
        // Text of spaces only counts as blank and is refused with a toast.
        type(nickname, R.id.changeNicknameEdit, "  ");
        nickname.findViewById(R.id.changeNicknameRight).performClick();
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        type(nickname, R.id.changeNicknameEdit, "山行者");
        nickname.findViewById(R.id.changeNicknameRight).performClick();
        type(nickname, R.id.changeNicknameEdit, "山行者2"); // typed on while the upload runs
        BackendTestSupport.waitUntil(nickname::isFinishing);
        AppHost.returnResult(detail, nickname);
        // The shown and stored nickname is the one submitted at the click, not the text typed
        // after it.
        assertEquals("山行者", text(detail, R.id.personDetailNicknameTv));
        assertEquals("山行者", serverProfile().getString("nickname", null));
    }

    @Test
    public void theGenderIsChanged() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        // The gender screen opens with the network off and the choice is made after it is back, so
        // only the choice's upload needs the server.
        Runnable online = PhoneAccountTest.offline();
        Activity gender = open(detail, R.id.detailSex);
        online.run();
        gender.findViewById(R.id.sexWoman).performClick();
        BackendTestSupport.waitUntil(gender::isFinishing);
        AppHost.returnResult(detail, gender);
        assertEquals("女", text(detail, R.id.personDetailSexTv));
        assertEquals("2", serverProfile().getString("gender", null));
    }

    /** Taps the row of a place list that reads as given, once the list has loaded. */
    private static void pick(Activity screen, String name) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.changeCityList);
        // Place lists load asynchronously; the 20 ms step inside the wait lets rows be created
        // before they are counted.
        BackendTestSupport.waitUntil(() -> {
            AppHost.wait(20);
            return list.getChildCount() > 0;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // Only an exact text match is tapped; a missing name fails the test.
        throw new AssertionError("no " + name);
    }

    @Test
    public void theCityIsPickedFromThreeLevels() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        Activity provinces = open(detail, R.id.personDetailCity);
        pick(provinces, "浙江省");
        Activity cities = AppHost.next(provinces);
        pick(cities, "杭州市");
        Activity counties = AppHost.next(cities);
        pick(counties, "西湖区");
        BackendTestSupport.waitUntil(counties::isFinishing);
        // Finishing the county level opens a detail screen that shows the three names joined.
        Activity shown = AppHost.next(counties);
        assertEquals("浙江省-杭州市-西湖区", text(shown, R.id.personDetailCityTv));
        SharedPreferences server = serverProfile();
        assertEquals("浙江省", server.getString("province", null));
        assertEquals("杭州市", server.getString("city", null));
        assertEquals("西湖区", server.getString("county", null));
    }

    @Test
    public void outOfTheServersReachTheCityListStopsLoadingAndAHeadPictureIsReportedUnchanged() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        // The cached area file, held in a private static field, is deleted so that the list must
        // come from the stopped backend.
        Field areas = ChangeCityActivity.class.getDeclaredField("file");
        areas.setAccessible(true);
        ((File) areas.get(null)).delete();
        BackendServer.stop();
        try {
            Activity provinces = open(detail, R.id.personDetailCity);
            BackendTestSupport.waitUntil(() -> {
                AppHost.wait(20);
                // Without the backend, the loading image must still be hidden once the load fails.
                return provinces.findViewById(R.id.loading_img).getVisibility() == View.GONE;
            });
            provinces.finish();
            AppHost.back(detail);

            detail.findViewById(R.id.detailLogo).performClick();
            // Item 0 leads through two results: the first is answered without data, the second
            // with a bitmap whose upload fails and shows the failure toast.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            AppHost.answer(detail, Activity.RESULT_OK, null);
            Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            AppHost.answer(detail, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
            waitForToast("修改失败！");
        } finally {
            BackendServer.start(); // with none of the earlier state, so the next test gets a new token
            BaseApplication.sAccessToken = null;
        }
    }

    private static String sentCode() {
        // The verification code is taken from ActivityVarsUtils under code, where the tests expect
        // the app to keep it.
        return (String) ActivityVarsUtils.getInstance().get("code");
    }

    private static void confirmCode(Activity codeScreen) throws Exception {
        type(codeScreen, R.id.et_put_identify, sentCode());
        codeScreen.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void thePhoneNumberIsChangedWithCodesToTheOldAndTheNewNumber() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        detail.findViewById(R.id.personDetailPhoneNumber).performClick();
        // The old-number code screen opens only after the code request finishes, so the test waits
        // for the started activity.
        BackendTestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity oldCode = AppHost.next(detail);
        confirmCode(oldCode);
        BackendTestSupport.waitUntil(oldCode::isFinishing);
        Activity change = AppHost.next(oldCode);
        String phone = BackendTestSupport.newPhone();
        type(change, R.id.changePhoneEditText, phone);
        change.findViewById(R.id.changePhoneNext).performClick();
        BackendTestSupport.waitUntil(change::isFinishing);
        Activity newCode = AppHost.next(change);
        confirmCode(newCode);
        waitForToast("修改成功！");

        assertEquals(phone, text(AppHost.start(PersonDetailActivity.class), R.id.personDetailPhoneNumberTv));
        // The new number must now work for logging in with pw.
        requests.getResultForLogin(context, codes, phone, "pw", "1");
        assertEquals(2, codes.next());
    }

    @Test
    public void loggingOutOpensTheEntryScreenNowAndAtTheNextStart() throws Exception {
        Activity detail = open(settings(), R.id.personDetail);
        detail.findViewById(R.id.exit).performClick();
        yes();
        assertTrue(AppHost.next(detail) instanceof MLoginActivity);
        assertFalse(PreferenceUtil.getInstance(context).getBoolean("loginStatus", true));
        // The cleared login flag is kept, so the next start after the splash screen opens the
        // entry screen too.
        assertTrue(AppHost.afterSplash() instanceof MLoginActivity);
    }

    private static void chooseAndLeave(Activity settings) {
        // Quality item 2 is expected back as the label checked in assertShownAgain and as
        // picConfig 3; the wifi toggle turned off and the push dialog's negative button are
        // expected as wifiConfig and notificationStatus 2.
        settings.findViewById(R.id.quality).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((ToggleButton) settings.findViewById(R.id.upLoadToggleBtn)).setChecked(false);
        settings.findViewById(R.id.tuisong).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.wait(0);
        settings.findViewById(R.id.settingBack).performClick();
    }

    private static void assertShownAgain() throws Exception {
        Activity again = AppHost.start(SettingActivity.class);
        assertEquals("高清", text(again, R.id.qualityTv));
        assertFalse(((ToggleButton) again.findViewById(R.id.upLoadToggleBtn)).isChecked());
    }

    @Test
    public void pictureQualityWifiUploadAndPushAreSavedOnTheServerWhenLoggedIn() throws Exception {
        chooseAndLeave(settings());
        // Logged in, the local picConfig appears only after a delay, so the test waits for it
        // before the checks.
        BackendTestSupport.waitUntil(() -> "3".equals(profile().getString("picConfig", null)));
        assertShownAgain();
        SharedPreferences server = serverProfile();
        assertEquals("3", server.getString("picConfig", null));
        assertEquals("2", server.getString("wifiConfig", null));
        assertEquals("2", server.getString("notificationStatus", null));
    }

    @Test
    public void pictureQualityWifiUploadAndPushAreSavedLocallyWhenLoggedOut() throws Exception {
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        chooseAndLeave(AppHost.start(SettingActivity.class));
        // Logged out, the values are stored locally at once, and the server keeps its earlier
        // picConfig of 1.
        assertEquals("3", profile().getString("picConfig", null));
        assertEquals("2", profile().getString("notificationStatus", null));
        assertShownAgain();
        assertEquals("1", serverProfile().getString("picConfig", null));
    }

    @Test
    public void theCacheIsCleared() throws Exception {
        File cached = new File(context.getCacheDir(), "picture.cache");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 4096 bytes make the shown cache size nonzero before cleaning.
            out.write(new byte[4096]);
        }
        Activity settings = settings();
        assertFalse(text(settings, R.id.cache).equals("0.0Byte"));
        settings.findViewById(R.id.clean).performClick();
        yes();
        assertEquals("0.0Byte", text(settings, R.id.cache));
        assertFalse(cached.exists());
    }

    @Test
    public void rateAboutAndFeedbackOpenTheirScreens() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.grade).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rating opens a view intent on the app-store page for this package.
        assertEquals("market://details?id=com.tortemex.selfdriving", store.getDataString());
        assertTrue(open(settings, R.id.about) instanceof AboutActivity);
    }

    @Test
    public void feedbackIsKeptInTheConversationAndSent() throws Exception {
        Activity help = open(settings(), R.id.help);
        // The feedback screen shows the account's nickname.
        assertEquals("旅行者", text(help, R.id.name));
        type(help, R.id.help, "希望能加上行程地图");
        type(help, R.id.contact, "me@example.com");
        help.findViewById(R.id.helpRight).performClick();
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(help.isFinishing());
        // The reply is sent in the background; the wait holds until the conversation has exactly
        // one reply, marked sent.
        BackendTestSupport.waitUntil(() -> {
            List<Reply> replies = new FeedbackAgent(context).getDefaultConversation().getReplyList();
            return replies.size() == 1 && Reply.STATUS_SENT.equals(replies.get(0).status);
        });
        assertEquals("希望能加上行程地图", new FeedbackAgent(context).getDefaultConversation().getReplyList().get(0).content);
        assertEquals("me@example.com", new FeedbackAgent(context).getUserInfo().getContact().get("email"));
    }
}
