/*
 * Signs in through SignInService and keeps the result in the static wxLoginInfo. WXLogin runs only
 * after regToWx has marked the app registered, and getUserInfo then tells a listener, on the main
 * thread, whether WXLogin left an account.
 */
package com.tortemex.selfdriving.wechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tortemex.selfdriving.utils.LoginUtils;

import signin.SignInService;

/**
 * WeChat sign-in: WXLogin() starts it, and the listener given to getUserInfo() hears of the account.
 */
public class WechatUtils {

    private static final String PLATFORM = "wechat";

    /**
     * Holds the last WXLogin result for the whole process, or null after a failed or unregistered
     * sign-in.
     */
    public static LoginUtils wxLoginInfo;

    private static WechatUtils sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mRegistered = false;

    private WechatUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized WechatUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WechatUtils(context);
        }
        return sInstance;
    }

    /** Registers the app's id with WeChat. */
    public void regToWx() {
        // Only checks that Wechats.APP_ID is not null; WXLogin does nothing but fail until this
        // has set the flag.
        mRegistered = Wechats.APP_ID != null;
    }

    /** Signs in the account of the sign-in service. */
    public void WXLogin() {
        SignInService.Account account = mRegistered ? SignInService.signIn(PLATFORM) : null;
        if (account == null) {
            wxLoginInfo = null;
            return;
        }
        LoginUtils info = new LoginUtils();
        info.setmUid(account.uid);
        info.setmNickName(account.nickname);
        info.setmHeadPicUrl(account.avatarUrl);
        // The uid also serves as the third-party token.
        info.setmThirdToken(account.uid);
        wxLoginInfo = info;
    }

    /** Tells the listener of the account WXLogin() signed in, or of the failure. */
    public void getUserInfo(final WechatListener listener) {
        // The result is read now, not when the runnable runs, so a later WXLogin does not change
        // what this listener hears.
        final boolean signedIn = wxLoginInfo != null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    listener.onSuccess();
                } else {
                    listener.onFailed();
                }
            }
        });
    }
}
