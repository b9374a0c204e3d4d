/*
 * Drives the app's own request classes against the backend replacement and blocks until their
 * results arrive, so tests can set up users, tokens and pictures as the screens would. Requests
 * report through a Codes handler bound to the main looper, and next() and waitUntil keep idling
 * that looper so the messages are delivered while the test thread waits. The helpers build on one
 * another: register runs the lookup, SMS code and check-code steps before registering, newUserId
 * and signedIn build on register, and uploadedPicture builds on newUserId. Every request reads
 * BaseApplication.sAccessToken, so newDevice or startWithToken must run first.
 */
package com.tortemex.selfdriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.GenerateToken;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.tortemex.selfdriving.utils.UploadPic;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the backend replacement and waits for what the app's requests report. */
public final class BackendTestSupport {

    /**
     * Counter behind newPhone, raised before use, so the first number handed out ends in 0001.
     */
    private static int sPhones = 0;

    private BackendTestSupport() {
    }

    /** A phone number no test has used yet. */
    public static String newPhone() {
        // Pads the counter to four digits after a seven-digit prefix, giving eleven digits: the
        // first call yields 13800130001. From the 10000th call on, the padding no longer limits
        // the width and the number grows to twelve digits.
        return String.format("1380013%04d", ++sPhones);
    }

    /** Asks for an SMS code as the screens do; the holder comes back filled with the code. */
    public static PhoneCodeUtils requestCode(GetResultForRequset requests, Codes codes, String phone) throws Exception {
        PhoneCodeUtils code = new PhoneCodeUtils();
        code.setmToken(BaseApplication.sAccessToken);
        code.setmUphone(phone);
        // The request must report 2; the session id and the code are then read back from the
        // shared ActivityVarsUtils keys smssid and code, so the holder can go straight to the
        // check step.
        requests.getResultForPhoneCode(RuntimeEnvironment.getApplication(), codes, code);
        assertEquals(2, codes.next());
        code.setmSid((String) ActivityVarsUtils.getInstance().get("smssid"));
        code.setmUcode((String) ActivityVarsUtils.getInstance().get("code"));
        return code;
    }

    public static RegisterUtils registration(String phone, String password) {
        RegisterUtils user = new RegisterUtils();
        user.setmToken(BaseApplication.sAccessToken);
        user.setmUphone(phone);
        user.setmUname("旅行者");
        user.setmUpass(password);
        user.setmUtype("1");
        return user;
    }

    /** A new phone number that this device has verified with an SMS code, as the code screen does. */
    public static String verifiedPhone(GetResultForRequset requests, Codes codes) throws Exception {
        String phone = newPhone();
        // For a number never used before, this lookup is expected to report 3, unlike the 2 every
        // later step expects.
        requests.getResultForUserInfo(RuntimeEnvironment.getApplication(), codes, phone, "1", false);
        assertEquals(3, codes.next());
        // requestCode runs first, as an argument, and consumes its own 2 from the same Codes; the
        // check request's result is the next code, read below.
        requests.getResultForCheckCode(RuntimeEnvironment.getApplication(), codes, requestCode(requests, codes, phone));
        assertEquals(2, codes.next());
        return phone;
    }

    /** Registers a new phone user the way the registration screens do; returns its phone. */
    public static String register(GetResultForRequset requests, Codes codes, String password) throws Exception {
        String phone = verifiedPhone(requests, codes);
        // The password passed in is the one the helper sets on the registration; the user type is
        // always 1 here.
        requests.getResultForRegister(RuntimeEnvironment.getApplication(), codes, registration(phone, password));
        assertEquals(2, codes.next());
        return phone;
    }

    /** Registers a new user and reads its profile; returns its user id. */
    public static String newUserId() throws Exception {
        GetResultForRequset requests = new GetResultForRequset();
        Codes codes = new Codes();
        // register runs first as an argument; this profile read differs from the lookup in
        // verifiedPhone only in its last flag. The id is then read from the personDetail
        // preferences under userInfo, where this read must have put it.
        requests.getResultForUserInfo(RuntimeEnvironment.getApplication(), codes, register(requests, codes, "pw"), "1", true);
        assertEquals(2, codes.next());
        return RuntimeEnvironment.getApplication().getSharedPreferences("personDetail", 0).getString("userInfo", null);
    }

    /** Puts a picture on the replacement as the profile screen uploads a head picture; returns its URL. */
    public static String uploadedPicture() throws Exception {
        String uid = newUserId();
        File picture = PhoneMedia.addPhoto("head-" + uid + ".jpg", 0x3366CC, null, null);
        // The URL carries the current token and the new user's id; the reply's first data entry
        // holds avatorUrl.
        String reply = UploadPic.uploadFile(RuntimeEnvironment.getApplication(), "http://forum.example/ziyou/api/user.php?m=avator&token="
                + BaseApplication.sAccessToken + "&uid=" + uid, picture);
        return new JSONObject(reply).getJSONArray("data").getJSONObject(0).getString("avatorUrl");
    }

    /** The result codes a screen's handler receives. */
    public static class Codes extends Handler {
        /**
         * Filled on the main looper in arrival order; next() reads by index, so each code is
         * returned once.
         */
        public final List<Integer> received = new ArrayList<Integer>();

        public Codes() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what);
        }

        /** Waits for the next code. */
        public int next() throws Exception {
            // Takes the size at call time, so next() returns only a code that arrives after the
            // call; a code that came earlier and was never read is skipped.
            final int count = received.size();
            waitUntil(() -> received.size() > count);
            return received.get(count);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass idles the main looper so posted handler messages run, then sleeps briefly so
        // background request threads can progress; the assertion ends a hung wait after ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The app on a new device: a new process, the replacement running, a token, an empty media store. */
    public static void newDevice() throws Exception {
        AppHost.newProcess();
        startWithToken();
        PhoneMedia.install();
    }

    /** Registers a new user and leaves it logged in, as the login screen does; returns its user id. */
    public static String signedIn() throws Exception {
        String uid = newUserId();
        PreferenceUtil saved = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        // The phone comes from the personDetail preferences that the profile read in newUserId
        // filled; it is saved together with utype and loginStatus.
        saved.saveString("uphone", RuntimeEnvironment.getApplication().getSharedPreferences("personDetail", 0)
                .getString("phone", null));
        saved.saveString("utype", "1");
        saved.saveBoolean("loginStatus", true);
        return uid;
    }

    /** Starts the replacement and gives the device a token from it, as the app does. */
    public static String startWithToken() throws Exception {
        BackendServer.start();
        // A token is fetched only when none is held, so repeated calls reuse the current one; the
        // wait on the static field means the token arrives after generateToken returns.
        if (BaseApplication.sAccessToken == null) {
            new GenerateToken().generateToken(RuntimeEnvironment.getApplication());
            waitUntil(() -> BaseApplication.sAccessToken != null);
        }
        return BaseApplication.sAccessToken;
    }
}
