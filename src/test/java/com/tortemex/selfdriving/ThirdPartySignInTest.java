/*
 * Tests sign-in with Sina Weibo, QQ and WeChat under Robolectric against the test backend. A
 * platform account is put on the device through signin.<platform>.uid, .nickname and .avatar
 * system properties; these are cleared after every test. An account whose key was bound to a phone
 * account logs straight into MainActivity. A new account is sent to PhoneRegisterForThirdActivity,
 * from where it either registers a phone or is linked to an existing phone account with its
 * password. After either path, the same platform button must log straight in.
 */
package com.tortemex.selfdriving;

import static com.tortemex.selfdriving.PhoneAccountTest.type;
import static com.tortemex.selfdriving.PhoneAccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.RegisterUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Signing in with Sina Weibo, QQ or WeChat, through the sign-in stand-in's accounts. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    /**
     * Matches BUTTONS by index: PLATFORMS[i] is the account behind BUTTONS[i].
     */
    private static final String[] PLATFORMS = {"sina", "tencent", "wechat"};
    private static final int[] BUTTONS = {R.id.Image_sina, R.id.Image_tencent, R.id.Image_wchat};
    /**
     * Static so platform uids stay unique across every test in the same JVM; the third account
     * made for sina is sina-3.
     */
    private static int sAccounts = 0;

    private final Context context = RuntimeEnvironment.getApplication();
    private final GetResultForRequset requests = new GetResultForRequset();
    /**
     * Collects the result codes of the backend requests; codes.next() takes the next one in order.
     */
    private final Codes codes = new Codes();

    @Before
    public void start() throws Exception {
        BackendTestSupport.newDevice();
    }

    @After
    public void signOutOfThePlatforms() {
        for (String platform : PLATFORMS) {
            System.clearProperty("signin." + platform + ".uid");
            System.clearProperty("signin." + platform + ".nickname");
            System.clearProperty("signin." + platform + ".avatar");
        }
    }

    /** Signs the platform's account in on the device; returns its uid, which the app sends as its key. */
    private static String platformAccount(String platform, String nickname, String avatar) {
        String uid = platform + "-" + (++sAccounts);
        System.setProperty("signin." + platform + ".uid", uid);
        System.setProperty("signin." + platform + ".nickname", nickname);
        System.setProperty("signin." + platform + ".avatar", avatar);
        return uid;
    }

    private static Activity signIn(int button) throws Exception {
        Activity login = AppHost.start(LoginActivity.class);
        login.findViewById(button).performClick();
        return login;
    }

    private String loggedInPhone() {
        // Gives the saved phone only while loginStatus is true, so a stale uphone from an earlier
        // login reads as null.
        return PreferenceUtil.getInstance(context).getBoolean("loginStatus", false)
                ? PreferenceUtil.getInstance(context).getString("uphone", null) : null;
    }

    /** Signs in afresh with the platform's button: the main screen opens on the given phone account. */
    private void assertLogsStraightIn(int button, String phone) throws Exception {
        // Clears the login first so the result comes from the platform sign-in and not from an
        // existing session.
        PreferenceUtil.getInstance(context).saveBoolean("loginStatus", false);
        Activity login = signIn(button);
        BackendTestSupport.waitUntil(login::isFinishing);
        assertTrue(AppHost.next(login) instanceof MainActivity);
        assertEquals(phone, loggedInPhone());
    }

    @Test
    public void aKnownAccountOfEachPlatformLogsStraightIn() throws Exception {
        for (int i = 0; i < PLATFORMS.length; i++) {
            String phone = BackendTestSupport.register(requests, codes, "secret1");
            RegisterUtils bind = BackendTestSupport.registration(phone, "secret1");
            // The user type is 2 for sina, 3 for tencent and 4 for wechat; the login must save the
            // same value under utype.
            String utype = String.valueOf(i + 2);
            bind.setmUtype(utype);
            String key = platformAccount(PLATFORMS[i], "旅人" + i, "");
            // All three key fields get the same key, so the account is found whichever field the
            // backend uses for this utype.
            bind.setmSinakey(key);
            bind.setmQQkey(key);
            bind.setmWeixinkey(key);
            requests.getResultForBind(context, codes, bind);
            // The bind must return result code 2 before the platform button is tried.
            assertEquals(2, codes.next());

            assertLogsStraightIn(BUTTONS[i], phone);
            assertEquals(utype, PreferenceUtil.getInstance(context).getString("utype", null));
        }
    }

    @Test
    public void withoutAPlatformAccountTheSignInFailsAndNothingIsSaved() throws Exception {
        // No signin properties are set, so every platform sign-in fails and the login screen stays
        // open.
        for (int button : BUTTONS) {
            Activity login = signIn(button);
            AppHost.wait(1000);
            assertFalse(login.isFinishing());
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        assertNull(loggedInPhone());
        // A failed sign-in must not leave a Sina or other access token in preferences.
        assertEquals("", PreferenceUtil.getInstance(context).getString("SINA_ACCESS_TOKEN", ""));
        assertEquals("", PreferenceUtil.getInstance(context).getString("access_token", ""));
    }

    @Test
    public void aNewAccountRegistersAPhoneAndThenLogsStraightIn() throws Exception {
        // The avatar is an uploaded picture, so the screen can load it as a bitmap.
        platformAccount("sina", "微博旅人", BackendTestSupport.uploadedPicture());
        Activity login = signIn(R.id.Image_sina);
        BackendTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity third = AppHost.next(login);
        assertTrue(third instanceof PhoneRegisterForThirdActivity);
        // PhoneAccountTest.backAndNo is applied first, and the checks below still read this same
        // screen.
        PhoneAccountTest.backAndNo(third);
        assertEquals("微博旅人", ((TextView) third.findViewById(R.id.tv_third_nick)).getText().toString());
        ImageView head = (ImageView) third.findViewById(R.id.ivThirdImage);
        BackendTestSupport.waitUntil(() -> head.getDrawable() instanceof BitmapDrawable);

        // A three-digit number is rejected with a toast as soon as the button is clicked.
        type(third, R.id.et_write_phone, "123");
        third.findViewById(R.id.btn_third_reg).performClick();
        assertEquals("手机号码位数不正确", ShadowToast.getTextOfLatestToast());
        String phone = BackendTestSupport.newPhone();
        type(third, R.id.et_write_phone, phone);
        third.findViewById(R.id.btn_third_reg).performClick();
        BackendTestSupport.waitUntil(third::isFinishing);

        Activity codeScreen = AppHost.next(third);
        // The verification code is read from ActivityVarsUtils under "code" and typed in as a user
        // would.
        type(codeScreen, R.id.et_put_identify, (String) ActivityVarsUtils.getInstance().get("code"));
        codeScreen.findViewById(R.id.btn_submit).performClick();
        BackendTestSupport.waitUntil(codeScreen::isFinishing);
        Activity register = AppHost.next(codeScreen);
        // The registration form is prefilled with the platform nickname.
        assertEquals("微博旅人", ((EditText) register.findViewById(R.id.nick_name)).getText().toString());
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.register_btn).performClick();
        BackendTestSupport.waitUntil(register::isFinishing);
        assertTrue(AppHost.next(register) instanceof MainActivity);

        // The platform key is now bound to the new phone, so a fresh sign-in goes straight to
        // MainActivity.
        assertLogsStraightIn(R.id.Image_sina, phone);
    }

    @Test
    public void aNewAccountIsLinkedToAPhoneAccountWithItsPassword() throws Exception {
        String phone = BackendTestSupport.register(requests, codes, "secret1");
        platformAccount("wechat", "微信旅人", "");
        Activity login = signIn(R.id.Image_wchat);
        BackendTestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity third = AppHost.next(login);
        third.findViewById(R.id.btn_third_com).performClick();
        Activity combine = AppHost.next(third);

        combine.findViewById(R.id.thirdcom_btn).performClick();
        // An empty phone field is rejected with a toast before any request.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(combine, R.id.phone_edit, phone);
        type(combine, R.id.password_edit, "secret2");
        combine.findViewById(R.id.thirdcom_btn).performClick();
        // A wrong password fails on the server and leaves the link screen open for a retry.
        waitForToast("密码错误，该手机号登陆失败！");
        type(combine, R.id.password_edit, "secret1");
        combine.findViewById(R.id.thirdcom_btn).performClick();
        BackendTestSupport.waitUntil(combine::isFinishing);
        assertTrue(AppHost.next(combine) instanceof MainActivity);

        // Once linked, the WeChat account logs straight in to the existing phone account.
        assertLogsStraightIn(R.id.Image_wchat, phone);
    }
}
