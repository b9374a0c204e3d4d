/*
 * Wraps the Weibo SignInService calls in an application-wide singleton and reports each outcome to
 * a WeiboListener. The sign-in calls run on whatever thread calls these methods; only the listener
 * callbacks are moved to the main looper. auth signs in and keeps the token. initSinaWeibo checks
 * the stored token. getSinaLoginInfo signs in again to fill the static sinaLoginInfo.
 */
package com.tortemex.selfdriving.sina;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tortemex.selfdriving.utils.LoginUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;

import signin.SignInService;

/**
 * Weibo sign-in: the token goes to SINA_ACCESS_TOKEN and the user's name to SINA_USER_NAME.
 */
public class SinaWeiboUtils {

    private static final String PLATFORM = "sina";

    /**
     * Static and shared by every caller; it holds the last user read and is replaced on each
     * successful getSinaLoginInfo.
     */
    public static LoginUtils sinaLoginInfo;

    private static SinaWeiboUtils sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SinaWeiboUtils(Context context) {
        // The application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * synchronized so two threads arriving first can't make two instances; the first caller's
     * context is the one used.
     */
    public static synchronized SinaWeiboUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SinaWeiboUtils(context);
        }
        return sInstance;
    }

    public void auth(final WeiboListener listener) {
        final SignInService.Account account = SignInService.signIn(PLATFORM);
        // A failed sign-in leaves any token stored earlier in place.
        if (account != null) {
            PreferenceUtil.getInstance(mContext).saveString("SINA_ACCESS_TOKEN", account.accessToken);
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

    public void initSinaWeibo(final WeiboListener listener) {
        final boolean valid = SignInService.isValid(PLATFORM,
                PreferenceUtil.getInstance(mContext).getString("SINA_ACCESS_TOKEN", ""));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.init(valid);
            }
        });
    }

    public void getSinaLoginInfo(final WeiboListener listener) {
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
        sinaLoginInfo = info;
        // Stored before the callback is posted, so the name is saved by the time onGetUserInfo
        // runs.
        PreferenceUtil.getInstance(mContext).saveString("SINA_USER_NAME", account.nickname);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetUserInfo();
            }
        });
    }
}
