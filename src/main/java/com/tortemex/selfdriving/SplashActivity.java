/*
 * Shows the splash screen, either its layout or an advertisement web page, and then opens the
 * login screen or the main screen depending on the saved login status. The ad URL is cached in the
 * "config" preferences and refetched through UrlHandler at most once a day. SplashHandler receives
 * a delayed message that performs the jump: after 5 s when an ad is shown and after 2.5 s
 * otherwise. The back key does nothing while the splash is up.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

/*
 * 闪屏页
 */
public class SplashActivity extends Activity {
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private String adUrl;
	private WebView adWebView;
	private UrlHandler mUrlHandler;
	private SplashHandler mSplashHandler;
	private boolean isLogin = false;
	/**
	 * What values for SplashHandler; each one picks the screen to open.
	 */
	private static final int MSG_JUMP_MLOGIN = 1;
	private static final int MSG_JUMP_MAIN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);
		setContentView(R.layout.activity_splash);
		isLogin = PreferenceUtil.getInstance(this).getBoolean("loginStatus", false);
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Date curDate = new Date(System.currentTimeMillis());
		// A stored date of 0 means the URL has never been fetched. The time is saved before the
		// request is made, and the default URL is used for this launch.
		if (sp.getLong("getUrlDate", 0) == 0) {
			editor.putLong("getUrlDate", curDate.getTime());
			editor.commit();
			adUrl = "http://www...com";
			mUrlHandler = new UrlHandler();
			getResultForRequest.getResultForSplashURL(this, mUrlHandler);
		} else {
			adUrl = sp.getString("splashUrl", "http://www...com");
			Long lastDate = sp.getLong("getUrlDate", 0);
			// 86,400,000 ms is 24 hours; within that time the cached URL is used and no request is
			// made.
			if ((curDate.getTime() - lastDate) > 86400000) {
				mUrlHandler = new UrlHandler();
				getResultForRequest.getResultForSplashURL(this, mUrlHandler);
			}
		}

		// This decision is made right away, so a URL that UrlHandler receives later is only saved
		// and takes effect on the next launch.
		if (adUrl != null && adUrl != "http://www...com" && adUrl != ""
				&& adUrl.startsWith("http")) {
			loadWebPage(adUrl);
			mSplashHandler = new SplashHandler();
			if (isLogin) {
				// The ad gets 5000 ms on screen, twice the 2500 ms used when no ad is shown.
				mSplashHandler.sendEmptyMessageDelayed(MSG_JUMP_MAIN, 5000);
			} else {
				mSplashHandler.sendEmptyMessageDelayed(MSG_JUMP_MLOGIN, 5000);
			}
		} else {
			mSplashHandler = new SplashHandler();
			if (isLogin) {
				mSplashHandler.sendEmptyMessageDelayed(MSG_JUMP_MAIN, 2500);
			} else {
				mSplashHandler.sendEmptyMessageDelayed(MSG_JUMP_MLOGIN, 2500);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_JUMP_MLOGIN:
				jumpToMLoginActivity();
				break;
			case MSG_JUMP_MAIN:
				jumpToMainActivity();
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	class UrlHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				adUrl = ActivityVarsUtils.getInstance().get("splashURL")
						.toString();
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Saved so that the next launch reads it as "splashUrl".
				editor.putString("splashUrl", adUrl);
				editor.commit();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadWebPage(String url) {
		// The WebView is created in code and becomes the whole content view.
		adWebView = new WebView(this);
		adWebView.loadUrl(url);
		adWebView.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// If the page fails to load, the plain splash layout is shown again while the
				// pending jump message still fires on time.
				setContentView(R.layout.activity_splash);
			}
		});

		WebSettings webSettings = adWebView.getSettings();// 获取一个  WebSettings 实例
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		adWebView.removeJavascriptInterface("searchBoxJavaBredge_");
		adWebView.setHorizontalScrollBarEnabled(false);
		adWebView.setVerticalScrollBarEnabled(false);
		setContentView(adWebView);
	}

	private void jumpToMLoginActivity() {
		Intent intent = new Intent(this, MLoginActivity.class);
		// Finishing the splash screen first keeps it off the back stack, so pressing back on the
		// next screen does not return to it.
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	private void jumpToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// Tells MainActivity that it was opened from the splash screen.
		intent.putExtra("isFromSplash", true);
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	public class WebAppInterface {
		Context mContext;

		WebAppInterface(Context c) {
			mContext = c;
		}

		/**
		 * Exposes showToast to page scripts only once an instance of this class is added to a
		 * WebView.
		 */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// 闪屏期间屏蔽返回键
	}
}
