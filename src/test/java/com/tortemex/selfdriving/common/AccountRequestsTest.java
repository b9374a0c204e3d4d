/*
 * Exercises the account requests of GetResultForRequset against the test backend, each called with
 * the context and a Codes collector in the same way the screens call them. Each call delivers one
 * result code into Codes, and the tests check it with codes.next() before going on. Answers that
 * succeed are also checked in the "personDetail" preferences, which the user-info request fills
 * in. Every test starts with a token and registers a fresh phone account through
 * BackendTestSupport.
 */
package com.tortemex.selfdriving.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.tortemex.selfdriving.BackendTestSupport;
import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.tortemex.selfdriving.utils.ShareUtils;
import com.tortemex.selfdriving.utils.UploadPic;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The account requests of /api/user.php, through GetResultForRequset as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {

    /**
     * Names for the result codes Codes receives: TRUE marks a request that succeeded, FALSE a
     * refusal of the account data, and FAILED a request rejected for its token, as the last test
     * shows.
     */
    private static final int TRUE = 2;
    private static final int FALSE = 3;
    private static final int FAILED = 4;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One request object and one collector are shared by every call in a test, so the codes must
     * be read in the same order as the calls were made.
     */
    private final GetResultForRequset requests = new GetResultForRequset();
    private final Codes codes = new Codes();

    @Before
    public void start() throws Exception {
        BackendTestSupport.startWithToken();
    }

    private PhoneCodeUtils requestCode(String phone) throws Exception {
        return BackendTestSupport.requestCode(requests, codes, phone);
    }

    private String register(String password) throws Exception {
        return BackendTestSupport.register(requests, codes, password);
    }

    private SharedPreferences personDetail() {
        return context.getSharedPreferences("personDetail", 0);
    }

    @Test
    public void registerThenLoginAndChangeThePassword() throws Exception {
        String phone = register("secret1");
        requests.getResultForUserInfo(context, codes, phone, "1", true);
        assertEquals(TRUE, codes.next());
        // A newly registered account reads back with the default nickname "旅行者" until it is
        // changed.
        assertEquals("旅行者", personDetail().getString("nickname", null));

        requests.getResultForLogin(context, codes, phone, "secret1", "1");
        assertEquals(TRUE, codes.next());
        // The reset is built like a registration but with the new password; afterwards only
        // "secret2" logs in.
        RegisterUtils reset = BackendTestSupport.registration(phone, "secret2");
        requests.getResultForResetPsw(context, codes, reset);
        assertEquals(TRUE, codes.next());
        requests.getResultForLogin(context, codes, phone, "secret2", "1");
        assertEquals(TRUE, codes.next());
    }

    @Test
    public void profileUpdatesAndTheHeadPictureAreReadBack() throws Exception {
        String phone = register("pw");
        requests.getResultForUserInfo(context, codes, phone, "1", true);
        assertEquals(TRUE, codes.next());
        // The user-info request stores the account's uid under "userInfo"; every update below
        // needs that uid.
        String uid = personDetail().getString("userInfo", null);

        requests.getResultForUploadNickname(context, codes, uid, "山行者");
        assertEquals(TRUE, codes.next());
        requests.getResultForUploadGender(context, codes, uid, "2");
        assertEquals(TRUE, codes.next());
        // The three codes are stored and read back as province, city and county names, which the
        // asserts at the end of this test check.
        requests.getResultForUploadArea(context, codes, uid, "330000", "330100", "330106");
        assertEquals(TRUE, codes.next());
        requests.getResultForUploadPicConfigAndWifiConfig(context, codes, uid, "3", "2", "2");
        assertEquals(TRUE, codes.next());
        ShareUtils share = new ShareUtils();
        share.setmToken(BaseApplication.sAccessToken);
        share.setmUid(uid);
        share.setmPid("1");
        // The web URL is passed already URL-encoded, as the share request sends it.
        share.setmWabUrl("http%3A%2F%2Fpics.example%2Fshare%2Fpic%2F1");
        share.setmUtype(1);
        share.setmTarget(2);
        share.setmDeviceType(1);
        share.setmIp("");
        requests.getResultForShare(context, codes, share);
        assertEquals(TRUE, codes.next());

        File head = new File(context.getCacheDir(), "downloaduserlogo.jpg");
        Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(head)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The head picture bypasses GetResultForRequset and is posted to user.php with the token
        // and uid in the query; the reply's first data entry holds the new avatar URL.
        String reply = UploadPic.uploadFile(context, "http://forum.example/ziyou/api/user.php?m=avator&token="
                + BaseApplication.sAccessToken + "&uid=" + uid, head);
        String avatar = new JSONObject(reply).getJSONArray("data").getJSONObject(0).getString("avatorUrl");
        // Clears the cached head picture so that the user-info refresh below must fetch it again;
        // the wait that follows proves it arrives.
        new ImageFileCache().deleteBitmap();

        requests.getResultForUserInfo(context, codes, phone, "1", true);
        assertEquals(TRUE, codes.next());
        assertEquals(avatar, personDetail().getString("avatar", null));
        BackendTestSupport.waitUntil(() -> new ImageFileCache().getImage() != null);
        assertEquals("山行者", personDetail().getString("nickname", null));
        assertEquals("2", personDetail().getString("gender", null));
        assertEquals("浙江省", personDetail().getString("province", null));
        assertEquals("杭州市", personDetail().getString("city", null));
        assertEquals("西湖区", personDetail().getString("county", null));
        assertEquals("3", personDetail().getString("picConfig", null));
        assertEquals("2", personDetail().getString("wifiConfig", null));
    }

    @Test
    public void aThirdPartyAccountIsLinkedAndThePhoneChanged() throws Exception {
        String phone = register("pw");
        RegisterUtils bind = BackendTestSupport.registration(phone, "pw");
        // The account type "3" given to the bind is the same type used when the account is looked
        // up by its QQ key below, and that lookup must lead back to the original phone.
        bind.setmUtype("3");
        bind.setmQQname("QQ旅行者");
        bind.setmQQkey("qq-uid-42");
        requests.getResultForBind(context, codes, bind);
        assertEquals(TRUE, codes.next());
        requests.getResultForUserInfo(context, codes, "qq-uid-42", "3", true);
        assertEquals(TRUE, codes.next());
        assertEquals(phone, personDetail().getString("phone", null));

        String newPhone = BackendTestSupport.newPhone();
        // Changing the phone needs a verified code for the new number first. Afterwards the new
        // number finds the account and the old one no longer does.
        requests.getResultForCheckCode(context, codes, requestCode(newPhone));
        assertEquals(TRUE, codes.next());
        requests.getResultForUploadPhone(context, codes, personDetail().getString("userInfo", null), newPhone);
        assertEquals(TRUE, codes.next());
        requests.getResultForUserInfo(context, codes, newPhone, "1", true);
        assertEquals(TRUE, codes.next());
        requests.getResultForUserInfo(context, codes, phone, "1", true);
        assertEquals(FALSE, codes.next());
    }

    @Test
    public void wrongPasswordWrongCodeUnknownAccountAndUnknownTokenAreRefused() throws Exception {
        String phone = register("right");
        requests.getResultForLogin(context, codes, phone, "wrong", "1");
        assertEquals(FALSE, codes.next());

        String other = BackendTestSupport.newPhone();
        PhoneCodeUtils code = requestCode(other);
        // Picks a code that surely differs from the one issued: "111111" if the real code is
        // "000000", otherwise "000000".
        code.setmUcode(code.getmUcode().equals("000000") ? "111111" : "000000");
        requests.getResultForCheckCode(context, codes, code);
        assertEquals(FALSE, codes.next());
        // Registering with the unverified number is refused too.
        requests.getResultForRegister(context, codes, BackendTestSupport.registration(other, "pw"));
        assertEquals(FALSE, codes.next());

        requests.getResultForUserInfo(context, codes, "no-such-key", "2", true);
        assertEquals(FALSE, codes.next());

        // A token the server never issued gives FAILED rather than FALSE. sAccessToken is static,
        // so the finally block restores it for later tests.
        String token = BaseApplication.sAccessToken;
        BaseApplication.sAccessToken = "never-issued";
        try {
            requests.getResultForUserInfo(context, codes, phone, "1", true);
            assertEquals(FAILED, codes.next());
        } finally {
            BaseApplication.sAccessToken = token;
        }
    }
}
