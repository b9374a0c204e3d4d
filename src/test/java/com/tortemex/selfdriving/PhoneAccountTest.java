/*
 * Walks the phone account flows end to end under Robolectric against the test backend: the entry
 * screen, login, SMS-code registration, the code countdown, a cropped head picture, the password
 * reset and the password change. Tests either click through from the splash or start a screen
 * directly after putting the values it reads into ActivityVarsUtils. Screens are followed with
 * AppHost.next. Outcomes of requests are awaited with BackendTestSupport.waitUntil, but toasts
 * from local checks are read at once. What the screens don't show is checked by calling
 * GetResultForRequset directly and reading the next code from Codes.
 */
package com.tortemex.selfdriving;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

/** The phone account: log in, register with an SMS code, reset and change the password. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Makes backend requests without a screen, both to set up accounts and to check afterwards
     * what the backend accepts.
     */
    private final GetResultForRequset requests = new GetResultForRequset();
    /**
     * Receives the result codes of those requests in order, so each direct request is followed by
     * exactly one next call.
     */
    private final Codes codes = new Codes();

    @Before
    public void start() throws Exception {
        // Every test starts as a fresh device, so no account, login flag or saved value carries
        // over.
        BackendTestSupport.newDevice();
    }

    /** The entry screen, once the splash has passed and its page request has come back. */
    private Activity entryScreen() throws Exception {
        Activity splash = AppHost.launch();
        // The splash is passed only after its page address has been saved; otherwise the wait
        // below could run out before the request returns.
        BackendTestSupport.waitUntil(() -> !context.getSharedPreferences("config", 0).getString("splashUrl", "").isEmpty());
        // A further 2500 ms are run before the screen the splash started is taken.
        AppHost.wait(2500);
        Activity entry = AppHost.next(splash);
        assertTrue(entry instanceof MLoginActivity);
        return entry;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Presses the back key; a screen that asks first stays until its dialog is answered with 否. */
    static void backAndNo(Activity screen) {
        // Both the down and the up event are sent, as a real key press would send them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The screen must still be open after the dialog is declined.
        assertFalse(screen.isFinishing());
    }

    /** The phone is offline; the network it had comes back when the returned action runs. */
    static Runnable offline() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept, so the returned action puts back exactly what was there,
        // even when that was null.
        NetworkInfo had = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        return () -> shadowOf(network).setActiveNetworkInfo(had);
    }

    static void waitForToast(String text) throws Exception {
        BackendTestSupport.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The code that the replacement sent for the last request, as the phone receives it. */
    private static String sentCode() {
        // Read from the shared holder the code screens use, so a test can type the right code or a
        // deliberately wrong one.
        return (String) ActivityVarsUtils.getInstance().get("code");
    }

    private int login(String phone, String password) throws Exception {
        // The request reports through codes, so the next code in order is this login's result. The
        // tests expect 2 for the current password and 3 for a replaced one.
        requests.getResultForLogin(context, codes, phone, password, "1");
        return codes.next();
    }

    /**
     * Returns the same screen so the call can be chained, as with the screen taken from
     * AppHost.next.
     */
    private static Activity logIn(Activity login, String phone, String password) {
        type(login, R.id.username, phone);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void aRegisteredPhoneLogsInFromTheEntryScreen() throws Exception {
        String phone = BackendTestSupport.register(requests, codes, "secret1");
        Activity entry = entryScreen();
        entry.findViewById(R.id.login_btn).performClick();
        Activity login = logIn(AppHost.next(entry), phone, "secret1");
        // Login goes through a request, so the screen is awaited until it finishes rather than
        // checked at once.
        BackendTestSupport.waitUntil(login::isFinishing);
        // The finished login screen's result is handed back to the entry screen, which then opens
        // the main screen.
        AppHost.returnResult(entry, login);
        assertTrue(AppHost.next(entry) instanceof MainActivity);
        PreferenceUtil saved = PreferenceUtil.getInstance(context);
        // A login is remembered in preferences together with the phone and the user type sent with
        // it.
        assertTrue(saved.getBoolean("loginStatus", false));
        assertEquals(phone, saved.getString("uphone", null));
        assertEquals("1", saved.getString("utype", null));
    }

    @Test
    public void loginRefusesAnEmptyOrWrongPasswordAndAnUnregisteredPhone() throws Exception {
        String phone = BackendTestSupport.register(requests, codes, "secret1");
        Activity login = AppHost.start(LoginActivity.class);
        logIn(login, phone, "");
        // An empty password is refused before any request, so its toast is already there; the two
        // refusals below come from the backend and are awaited.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        logIn(login, phone, "secret2");
        waitForToast("用户名或密码错误，登录失败");
        logIn(login, BackendTestSupport.newPhone(), "secret1");
        waitForToast("该手机号还没有注册，请先注册！");
        // None of the three attempts closes the screen or sets the login flag.
        assertTrue(!login.isFinishing() && !PreferenceUtil.getInstance(context).getBoolean("loginStatus", false));
    }

    @Test
    public void aNewPhoneRegistersWithTheSentCodeAndCanLogIn() throws Exception {
        Activity entry = entryScreen();
        entry.findViewById(R.id.register_btn).performClick();
        Activity phoneScreen = AppHost.next(entry);
        String phone = BackendTestSupport.newPhone();
        type(phoneScreen, R.id.et_write_phone, phone);
        phoneScreen.findViewById(R.id.btn_next).performClick();
        // The phone screen closes once its request completes, leaving the code screen next.
        BackendTestSupport.waitUntil(phoneScreen::isFinishing);

        Activity codeScreen = AppHost.next(phoneScreen);
        // Appending a digit makes the code certainly wrong, so the screen must stay and show the
        // error toast.
        type(codeScreen, R.id.et_put_identify, sentCode() + "0");
        codeScreen.findViewById(R.id.btn_submit).performClick();
        waitForToast(context.getString(R.string.smssdk_virificaition_code_wrong));
        type(codeScreen, R.id.et_put_identify, sentCode());
        codeScreen.findViewById(R.id.btn_submit).performClick();
        BackendTestSupport.waitUntil(codeScreen::isFinishing);

        Activity register = AppHost.next(codeScreen);
        assertTrue(register instanceof RegisterActivity);
        // Leaving registration asks first, and declining keeps the screen for the rest of the
        // flow.
        backAndNo(register);
        type(register, R.id.nick_name, "小明");
        type(register, R.id.password, "ab");
        register.findViewById(R.id.register_btn).performClick();
        // A two-character password fails the local length check without any request.
        assertEquals("请输入6~20位的密码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.register_btn).performClick();
        BackendTestSupport.waitUntil(register::isFinishing);
        assertTrue(AppHost.next(register) instanceof MainActivity);
        assertTrue(PreferenceUtil.getInstance(context).getBoolean("loginStatus", false));
        // The account now exists on the backend, so a direct login with its password gives 2.
        assertEquals(2, login(phone, "secret1"));
    }

    @Test
    public void theCodeScreensCountdownWaitsOnceDoneAndAResendResumesIt() throws Exception {
        // The code screen reads these values when it is created, so they must be in place before
        // it starts.
        ActivityVarsUtils.getInstance().put("fromWhere", 1);
        ActivityVarsUtils.getInstance().put("uphone", BackendTestSupport.newPhone());
        Activity codeScreen = AppHost.start(IdentifyNumActivity.class);
        Field time = IdentifyNumActivity.class.getDeclaredField("time");
        time.setAccessible(true);
        time.setInt(codeScreen, 2); // two seconds before the countdown ends, not its whole minute
        Field thread = IdentifyNumActivity.class.getDeclaredField("countThread");
        thread.setAccessible(true);
        // The countdown thread is taken while it still runs, so it can be joined after the screen
        // closes.
        Thread countdown = (Thread) thread.get(codeScreen);
        TextView resend = (TextView) codeScreen.findViewById(R.id.btn_resend);
        // At the end of the count, the resend button turns on and the thread waits instead of
        // ending.
        BackendTestSupport.waitUntil(() -> resend.isEnabled() && countdown.getState() == Thread.State.WAITING);
        resend.performClick();
        // A resend wakes the same thread and restarts the count from 59.
        BackendTestSupport.waitUntil(() -> "重新发送(59)".equals(resend.getText().toString()));
        codeScreen.finish();
        AppHost.close(codeScreen);
        // Closing the screen must also end the waiting thread, and join allows it up to five
        // seconds.
        countdown.join(5000);
        assertFalse(countdown.isAlive());
    }

    @Test
    public void aHeadPictureTakenWhileRegisteringBecomesTheProfileAvatar() throws Exception {
        // The registration screen reads the phone, the third-party flag and the user type from the
        // shared holder, so they are put first. The phone has already passed the SMS check.
        ActivityVarsUtils.getInstance().put("uphone", BackendTestSupport.verifiedPhone(requests, codes));
        ActivityVarsUtils.getInstance().put("isthird", false);
        ActivityVarsUtils.getInstance().put("utype", "1");
        Activity register = AppHost.start(RegisterActivity.class);
        register.findViewById(R.id.logoImage).performClick();
        // The dialog's second item is chosen, and the two results that follow are answered in
        // turn.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The first answer carries no data; the second carries the cropped bitmap in its data
        // extra.
        AppHost.answer(register, Activity.RESULT_OK, null);
        Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        AppHost.answer(register, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        type(register, R.id.nick_name, "小红");
        type(register, R.id.password, "secret1");
        register.findViewById(R.id.register_btn).performClick();
        SharedPreferences profile = context.getSharedPreferences("personDetail", 0);
        // The avatar address is saved asynchronously, so it is awaited in the profile preferences.
        BackendTestSupport.waitUntil(() -> !profile.getString("avatar", "").isEmpty());
        String avatar = profile.getString("avatar", "");
        // Fetching the address shows that the backend serves a non-empty file there.
        try (InputStream served = new URL(avatar).openStream()) {
            assertTrue(served.readAllBytes().length > 0);
        }
        // Loading the user info again from the backend must bring back the same avatar address.
        requests.getResultForUserInfo(context, codes, (String) ActivityVarsUtils.getInstance().get("uphone"), "1", true);
        assertEquals(2, codes.next());
        assertEquals(avatar, profile.getString("avatar", ""));
    }

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
        String phone = BackendTestSupport.register(requests, codes, "oldpass1");
        Activity login = AppHost.start(LoginActivity.class);
        login.findViewById(R.id.pswbtn).performClick();
        // Only the reset screen's start happens with no network. The network is back before the
        // phone is typed, so the request still goes out.
        Runnable online = offline();
        Activity find = AppHost.next(login);
        online.run();
        type(find, R.id.et_write_phone, phone);
        find.findViewById(R.id.btn_next).performClick();
        BackendTestSupport.waitUntil(find::isFinishing);

        Activity codeScreen = AppHost.next(find);
        // The code screen shows the reset title here, unlike during registration.
        assertEquals(context.getString(R.string.findpsw), ((TextView) codeScreen.findViewById(R.id.tv_title)).getText().toString());
        type(codeScreen, R.id.et_put_identify, sentCode());
        codeScreen.findViewById(R.id.btn_submit).performClick();
        BackendTestSupport.waitUntil(codeScreen::isFinishing);

        Activity reset = AppHost.next(codeScreen);
        type(reset, R.id.newpassword, "newpass1");
        reset.findViewById(R.id.finish_btn).performClick();
        BackendTestSupport.waitUntil(reset::isFinishing);
        // After the reset, the flow returns to the login screen.
        assertTrue(AppHost.next(reset) instanceof LoginActivity);
        assertEquals(2, login(phone, "newpass1"));
        // The old password no longer works, and its login gives 3 instead of 2.
        assertEquals(3, login(phone, "oldpass1"));
    }

    @Test
    public void anUnregisteredNumberIsOfferedRegistrationInsteadOfAReset() throws Exception {
        Activity find = AppHost.start(FindPswActivity.class);
        type(find, R.id.et_write_phone, BackendTestSupport.newPhone());
        find.findViewById(R.id.btn_next).performClick();
        // The check for a registered number runs on the backend, so the dialog is awaited before
        // its positive button is pressed.
        BackendTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A zero wait runs the click's posted work, so the register screen has been started.
        AppHost.wait(0);
        assertTrue(AppHost.next(find) instanceof PhoneRegisterActivity);
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightOldOneAndTwoEqualNewOnes() throws Exception {
        String phone = BackendTestSupport.register(requests, codes, "oldpass1");
        // The user info request must come back with 2 before the change screen starts.
        requests.getResultForUserInfo(context, codes, phone, "1", true);
        assertEquals(2, codes.next());
        Runnable online = offline();
        // As with the reset, only the screen's start happens offline.
        Activity screen = AppHost.start(IdentifyPswActivity.class);
        online.run();
        type(screen, R.id.oldPsw, "oldpass1");
        type(screen, R.id.newPsw, "newpass1");
        type(screen, R.id.reNewPsw, "newpass2");
        screen.findViewById(R.id.identifyPswNext).performClick();
        // Two different new passwords are refused locally, so the toast is there at once.
        assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.oldPsw, "wrongpw1");
        type(screen, R.id.reNewPsw, "newpass1");
        screen.findViewById(R.id.identifyPswNext).performClick();
        // A wrong old password is refused by the backend, so its toast is awaited.
        waitForToast("密码错误，修改失败");
        type(screen, R.id.oldPsw, "oldpass1");
        screen.findViewById(R.id.identifyPswNext).performClick();
        BackendTestSupport.waitUntil(screen::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The new password is now the one the backend accepts.
        assertEquals(2, login(phone, "newpass1"));
    }
}
