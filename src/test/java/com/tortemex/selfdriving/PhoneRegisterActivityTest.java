/*
 * Drives the phone registration step through the real screen flow under Robolectric. The splash
 * screen is launched, simulated time lets it move on to the entry screen, and the register button
 * opens PhoneRegisterActivity. openFromEntryScreen returns only after the app holds an access
 * token, and next types a number and presses the next button. A fresh number must finish the
 * screen, open IdentifyNumActivity and leave the number and its flags in ActivityVarsUtils. A
 * short or already registered number must leave the screen open with a toast.
 */
package com.tortemex.selfdriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tortemex.selfdriving.BackendTestSupport.Codes;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first step of registering by phone, opened from the entry screen's register button. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterActivityTest {

    private Activity openFromEntryScreen() throws Exception {
        Activity splash = AppHost.launch();
        // Lets simulated time run so the splash screen has started the entry screen before
        // AppHost.next(splash) looks for it.
        AppHost.wait(2500);
        Activity entry = AppHost.next(splash);
        entry.findViewById(R.id.register_btn).performClick();
        Activity register = AppHost.next(entry);
        assertTrue(register instanceof PhoneRegisterActivity);
        // Returns only once BaseApplication.sAccessToken is set, so the click in next never runs
        // before the app has a token.
        BackendTestSupport.waitUntil(() -> BaseApplication.sAccessToken != null);
        return register;
    }

    private static void next(Activity register, String phone) throws Exception {
        ((EditText) register.findViewById(R.id.et_write_phone)).setText(phone);
        register.findViewById(R.id.btn_next).performClick();
    }

    @Test
    public void aNewNumberGetsACodeAndOpensTheCodeScreen() throws Exception {
        BaseApplication.sAccessToken = null;
        BackendTestSupport.startWithToken();
        // Cleared again after the server is prepared, so the wait in openFromEntryScreen passes
        // only when the app has fetched a token of its own.
        BaseApplication.sAccessToken = null;
        Activity register = openFromEntryScreen();
        String phone = BackendTestSupport.newPhone();
        // The number is typed with a space after its third digit, and the uphone assertion below
        // expects the stored number without that space.
        next(register, phone.substring(0, 3) + " " + phone.substring(3));
        BackendTestSupport.waitUntil(register::isFinishing);
        Intent codeScreen = shadowOf(register).getNextStartedActivity();
        assertEquals(IdentifyNumActivity.class.getName(), codeScreen.getComponent().getClassName());
        assertEquals(phone, ActivityVarsUtils.getInstance().get("uphone"));
        assertEquals(false, ActivityVarsUtils.getInstance().get("isthird"));
        assertEquals(1, ActivityVarsUtils.getInstance().get("fromWhere"));
    }

    @Test
    public void aRegisteredOrMalformedNumberStaysOnTheScreen() throws Exception {
        BackendTestSupport.startWithToken();
        String phone = BackendTestSupport.register(new GetResultForRequset(), new Codes(), "pw");
        Activity register = openFromEntryScreen();
        // Five digits fail the length check on the device, so that toast is there at once; the
        // registered number below needs the server's reply and is waited for.
        next(register, "12345");
        assertEquals("手机号码位数不正确", ShadowToast.getTextOfLatestToast());
        next(register, phone);
        BackendTestSupport.waitUntil(() -> "该手机号已经注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
