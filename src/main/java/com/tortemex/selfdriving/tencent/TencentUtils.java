/*
 * Wraps the QQ SignInService calls in an application-wide singleton and reports each outcome to a
 * TencentListener. The sign-in calls run on whatever thread calls these methods; only the
 * callbacks are posted to the main looper. auth signs in and keeps the token. initLogin checks the
 * stored one. getUserInfo signs in again to fill the static tencentLoginInfo.
 */
package com.tortemex.selfdriving.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tortemex.selfdriving.utils.LoginUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;

import signin.SignInService;

/**
 * QQ sign-in: the token goes to access_token and the user's name to username.
 */
public class TencentUtils {

    private static final String PLATFORM = "tencent";

    /**
     * Static and shared by every caller; it holds the last user read and is replaced on each
     * successful getUserInfo.
     */
    public static LoginUtils tencentLoginInfo;

    private static TencentUtils sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private TencentUtils(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized so two threads arriving first can't make two instances; the first caller's
     * context is the one used.
     */
    public static synchronized TencentUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TencentUtils(context);
        }
        return sInstance;
    }

    public void auth(Activity activity, final TencentListener listener) {
        final SignInService.Account account = SignInService.signIn(PLATFORM);
        // A failed sign-in leaves any token stored earlier in place.
        if (account != null) {
            PreferenceUtil.getInstance(mContext).saveString("access_token", account.accessToken);
        }
        // Posted to the main looper, so the listener may touch views whatever thread auth ran on.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    listener.onSuccess();
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    /** Sign-in finishes in auth(); no other screen's result is waited for. */
    public void authCallBack(int requestCode, int resultCode, Intent data) {
    }

    public void initLogin(final TencentListener listener) {
        final boolean valid = SignInService.isValid(PLATFORM,
                PreferenceUtil.getInstance(mContext).getString("access_token", ""));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.login(valid);
            }
        });
    }

    public void getUserInfo(final TencentListener listener) {
        SignInService.Account account = SignInService.signIn(PLATFORM);
        // On a failed sign-in this returns without calling the listener at all.
        if (account == null) {
            return;
        }
        LoginUtils info = new LoginUtils();
        info.setmUid(account.uid);
        info.setmNickName(account.nickname);
        info.setmHeadPicUrl(account.avatarUrl);
        // Both the uid and the third-party token fields get account.uid.
        info.setmThirdToken(account.uid);
        tencentLoginInfo = info;
        // Stored before the callback is posted, so the name is saved by the time onGetUserInfo
        // runs.
        PreferenceUtil.getInstance(mContext).saveString("username", account.nickname);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetUserInfo();
            }
        });
    }
}
