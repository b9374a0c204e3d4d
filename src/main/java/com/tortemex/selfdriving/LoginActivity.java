/*
 * Signs the user in, either by phone number and password or through a Sina Weibo, Tencent QQ or
 * WeChat authorization. A phone login takes two server round trips: GetUserInfoByPhoneHandler
 * receives the account lookup and, on success, sends the password check, whose reply goes to
 * LoginHandler. A third-party login gathers the provider's profile, asks the server whether that
 * account exists, and routes the reply to GetUserInfoHandler. Each route records a login type from
 * "1" to "4" and profile fields in the shared ActivityVarsUtils store, and on success the handlers
 * persist phone, type and login status through PreferenceUtil. Where the activity goes next
 * depends on the "isFromMain" and "loginToMain" extras.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.sina.SinaWeiboUtils;
import com.tortemex.selfdriving.sina.WeiboListener;
import com.tortemex.selfdriving.tencent.TencentListener;
import com.tortemex.selfdriving.tencent.TencentUtils;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.BitmapUtils;
import com.tortemex.selfdriving.utils.GenerateToken;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.wechat.WechatListener;
import com.tortemex.selfdriving.wechat.WechatUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends Activity {
	private Context mContext;
	private View llBack;
	private Bitmap headBitmap;
	private Button loginbtn, registerbtn;
	private ImageButton pswbtn;
	private ImageView loginImage, sinaImage, tencentImage, wchatImage,
			loadingImage;
	private EditText uphone_ET, upass_ET;
	/**
	 * One request helper serves both routes; each reply arrives as a Message on whichever Handler
	 * is passed in, and msg.what carries the outcome.
	 */
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private ImageFileCache imageFileCache;

	/**
	 * When true, a successful login returns RESULT_OK to the caller and finishes, instead of
	 * opening MainActivity; it is checked before ifLoginToMain.
	 */
	private Boolean isFromMain = false;

	private SinaWeiboUtils sinaWeiboUtils;
	private TencentUtils tencentUtils;
	private WechatUtils wechatUtils;

	private AnimationDrawable animationLoading;

	/**
	 * Set by MLoginActivity through the "loginToMain" extra and read only by the phone route's
	 * LoginHandler.
	 */
	private boolean ifLoginToMain = false;

	/**
	 * Passed to setResult as a result code, not as a request code; MLoginActivity checks only that
	 * the returned Intent is non-null.
	 */
	private static final int REQUEST_CODE_LOGIN = 100;

	/**
	 * Filled by whichever provider callback ran last; userThirdToken is the key that thirdLogin
	 * sends to the server lookup.
	 */
	private String thirdNikeName, userHeadUrl, userId, userThirdToken;
	/**
	 * Kept in fields because the password request is sent later, from GetUserInfoByPhoneHandler,
	 * after the lookup reply arrives.
	 */
	private String uphoneStr, upassStr;

	/**
	 * Static references, replaced by a new instance before each request, so only the latest
	 * handler of each kind is held.
	 */
	private static LoginHandler mLoginHandler;
	private static GetUserInfoByPhoneHandler mGetUserInfoByPhoneHandler;
	private static GetUserInfoHandler mGetUserInfoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		initView();
		initListener();

		// activity跳转
		Intent intent = getIntent();
		// 是否从主界面跳转到登陆界面
		isFromMain = intent.getBooleanExtra("isFromMain", false);
		ifLoginToMain = intent.getBooleanExtra("loginToMain", false);

		// 微信
		wechatUtils = WechatUtils.getInstance(mContext);
		// Registration happens once here, so that wechatLoginBtnClick can reuse the same instance
		// later.
		wechatUtils.regToWx();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// umeng统计
		MobclickAgent.onResume(this);
		// Hides any animation still running when the screen comes back, for example after a
		// provider's authorization screen or a WeChat failure that never dismissed it.
		dismissProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		// Must be assigned first: initToken and the avatar code below, and onCreate afterwards,
		// all run with this context available.
		mContext = LoginActivity.this;
		// title
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("登录");
		llBack = findViewById(R.id.ll_back);

		uphone_ET = (EditText) findViewById(R.id.username);
		upass_ET = (EditText) findViewById(R.id.password);
		pswbtn = (ImageButton) findViewById(R.id.pswbtn);
		loginbtn = (Button) findViewById(R.id.login_btn);
		registerbtn = (Button) findViewById(R.id.register_btn);

		loginImage = (ImageView) findViewById(R.id.logoImage);
		sinaImage = (ImageView) findViewById(R.id.Image_sina);
		tencentImage = (ImageView) findViewById(R.id.Image_tencent);
		wchatImage = (ImageView) findViewById(R.id.Image_wchat);
		loadingImage = (ImageView) findViewById(R.id.loading_img);

		// 输入框隐藏明文
		upass_ET.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// 初始化token
		initToken();

		// 头像：优先使用传入的bitmap，否则读取缓存
		headBitmap = getIntent().getParcelableExtra("bitmap");
		// An avatar passed in the launching Intent wins; otherwise the cached image is used; if
		// both are null, the layout's default image stays.
		if (headBitmap != null) {
			loginImage.setImageBitmap(BitmapUtils.toRoundBitmap(this,
					headBitmap));
		} else {
			imageFileCache = new ImageFileCache();
			headBitmap = imageFileCache.getImage();
			if (headBitmap != null) {
				loginImage.setImageBitmap(BitmapUtils.toRoundBitmap(this,
						headBitmap));
			}
		}
	}

	private void initListener() {

		// 账号登录
		loginbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginBtnClick();
			}
		});

		// 注册
		registerbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The type is set to phone ("1") before registering, so the registration screen
				// sees it in the shared store.
				ActivityVarsUtils.getInstance().put("utype", "1");
				jumpToPhoneRegActivty();
			}
		});

		// 忘记密码
		pswbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToFindPswActivity();
			}
		});

		// 微博登录
		sinaImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Once set, this field makes onActivityResult forward results to Sina ahead of
				// Tencent for the rest of this activity's life.
				sinaWeiboUtils = SinaWeiboUtils.getInstance(mContext);
				sinaLoginBtnClick();
			}
		});

		// 腾讯登录
		tencentImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tencentUtils = TencentUtils.getInstance(mContext);
				tencentLoginBtnClick();
			}
		});

		// 微信登录
		wchatImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wechatLoginBtnClick();
			}
		});

		// 返回键
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
	}

	private void initToken() {

		// A token is generated only when the application holds none, so repeated visits to this
		// screen do not regenerate it.
		if (BaseApplication.sAccessToken == null) {
			GenerateToken mGenerateToken = new GenerateToken();
			mGenerateToken.generateToken(this);
		}
	}

	/***
	 * 当前用户名密码登录
	 */
	private void loginBtnClick() {
		ActivityVarsUtils.getInstance().put("utype", "1");
		uphoneStr = uphone_ET.getText().toString();
		upassStr = upass_ET.getText().toString();

		// An empty password stops here with a toast and no request; the phone field is sent
		// exactly as typed.
		if (upassStr == null || upassStr.equalsIgnoreCase("")) {
			Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			// This is step one of two: look up the account by phone with type "1". The password
			// request is sent only from GetUserInfoByPhoneHandler case 2.
			creatProgress();
			mGetUserInfoByPhoneHandler = new GetUserInfoByPhoneHandler();
			getResultForRequest.getResultForUserInfo(mContext,
					mGetUserInfoByPhoneHandler, uphoneStr, "1", true);
		}
	}

	/***
	 * 新浪微博登录
	 */
	private void sinaLoginBtnClick() {
		creatProgress();
		ActivityVarsUtils.getInstance().put("utype", "2");
		// On success, the profile fetch and server lookup are started, then the animation is
		// hidden at once; the later GetUserInfoHandler reply never touches the animation.
		sinaWeiboUtils.auth(new WeiboListener() {
			@Override
			public void onSuccess() {
				refreshSinaToken();
				dismissProgress();
			}

			@Override
			public void onFailed() {
				dismissProgress();
			}
		});
	}

	/***
	 * 腾讯Q登录
	 */
	private void tencentLoginBtnClick() {
		creatProgress();
		ActivityVarsUtils.getInstance().put("utype", "3");
		// Same flow as Sina, with this activity passed so the provider can return through
		// onActivityResult.
		tencentUtils.auth(this, new TencentListener() {
			@Override
			public void onSuccess() {
				refreshQQToken();
				dismissProgress();
			}

			@Override
			public void onFailed() {
				dismissProgress();
			}
		});
	}

	/***
	 * 微信登录
	 */
	private void wechatLoginBtnClick() {
		creatProgress();
		ActivityVarsUtils.getInstance().put("utype", "4");

		// WXLogin starts authorization, and getUserInfo registers the callback that receives the
		// profile. onFailed does nothing, so the animation stays until onResume.
		wechatUtils.WXLogin();
		wechatUtils.getUserInfo(new WechatListener() {
			@Override
			public void onSuccess() {
				thirdNikeName = WechatUtils.wxLoginInfo.getmNickName();
				userId = WechatUtils.wxLoginInfo.getmUid();
				userHeadUrl = WechatUtils.wxLoginInfo.getmHeadPicUrl();
				// WeChat uses the uid as the third-party key, whereas the QQ and Sina routes use
				// the provider's own token.
				userThirdToken = userId;

				ActivityVarsUtils.getInstance().put("uname", thirdNikeName);
				ActivityVarsUtils.getInstance().put("uid", userId);
				ActivityVarsUtils.getInstance().put("uimage", userHeadUrl);
				ActivityVarsUtils.getInstance().put("uthirdkey", userId);

				thirdLogin();
			}

			@Override
			public void onFailed() {
			}
		});
	}

	/***
	 * 腾讯QToken刷新
	 */
	private void refreshQQToken() {
		String tencentToken = PreferenceUtil.getInstance(mContext).getString(
				"access_token", "");
		// An empty stored token means QQ was never authorized: only a log line is written and no
		// server lookup follows.
		if (tencentToken != null && !tencentToken.equals("")) {
			// The validity check and the profile fetch below are both started without waiting for
			// each other. An expired grant shows a toast and re-runs auth with a bare listener.
			tencentUtils.initLogin(new TencentListener() {
				@Override
				public void login(boolean isValid) {
					if (isValid) {
						Log.d("SelfDrivingTour", "QQ登录已授权");
					} else {
						Toast.makeText(LoginActivity.this, "QQ登录授权已过期，请重新绑定。",
								Toast.LENGTH_SHORT).show();
						tencentUtils.auth(LoginActivity.this,
								new TencentListener());
					}
				}
			});

			tencentUtils.getUserInfo(new TencentListener() {
				@Override
				public void onGetUserInfo() {
					thirdNikeName = TencentUtils.tencentLoginInfo
							.getmNickName();
					userId = TencentUtils.tencentLoginInfo.getmUid();
					userHeadUrl = TencentUtils.tencentLoginInfo.getmHeadPicUrl();
					userThirdToken = TencentUtils.tencentLoginInfo
							.getmThirdToken();

					ActivityVarsUtils.getInstance().put("uname", thirdNikeName);
					ActivityVarsUtils.getInstance().put("uid", userId);
					ActivityVarsUtils.getInstance().put("uimage", userHeadUrl);
					ActivityVarsUtils.getInstance().put("uthirdkey",
							userThirdToken);

					thirdLogin();
				}
			});
		} else {
			Log.d("SelfDrivingTour", "QQ登录未授权");
		}
	}

	/***
	 * 新浪微博Token刷新
	 */
	private void refreshSinaToken() {
		String sinaToken = PreferenceUtil.getInstance(mContext).getString(
				"SINA_ACCESS_TOKEN", "");

		// Same as the QQ flow, except that an expired grant only shows a toast and does not
		// re-authorize.
		if (sinaToken != null && !sinaToken.equals("")) {
			sinaWeiboUtils.initSinaWeibo(new WeiboListener() {
				@Override
				public void init(boolean isValid) {
					if (isValid) {
						Log.d("SelfDrivingTour", "新浪微博已授权");
					} else {
						Toast.makeText(LoginActivity.this, "新浪微博授权已过期，请重新绑定。",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			sinaWeiboUtils.getSinaLoginInfo(new WeiboListener() {
				@Override
				public void onGetUserInfo() {
					thirdNikeName = SinaWeiboUtils.sinaLoginInfo
							.getmNickName();
					userId = SinaWeiboUtils.sinaLoginInfo.getmUid();
					userHeadUrl = SinaWeiboUtils.sinaLoginInfo.getmHeadPicUrl();
					userThirdToken = SinaWeiboUtils.sinaLoginInfo
							.getmThirdToken();

					ActivityVarsUtils.getInstance().put("uname", thirdNikeName);
					ActivityVarsUtils.getInstance().put("uid", userId);
					ActivityVarsUtils.getInstance().put("uimage", userHeadUrl);
					ActivityVarsUtils.getInstance().put("uthirdkey",
							userThirdToken);

					thirdLogin();
				}
			});
		} else {
			Log.d("SelfDrivingTour", "新浪微博未授权");
		}

	}

	/***
	 * 第三方登录
	 * 
	 */
	private void thirdLogin() {
		// Bound to the main looper, so the reply is handled on the UI thread. The type sent is
		// whichever one the last provider button stored.
		mGetUserInfoHandler = new GetUserInfoHandler(Looper.getMainLooper());
		String utype = ActivityVarsUtils.getInstance().get("utype").toString();
		getResultForRequest.getResultForUserInfo(mContext, mGetUserInfoHandler,
				userThirdToken, utype, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sina takes priority whenever it has been tapped; Tencent receives the result only if
		// Sina never was.
		if (sinaWeiboUtils != null) {
			sinaWeiboUtils.authCallBack(requestCode, resultCode, data);
		} else if (tencentUtils != null) {
			tencentUtils.authCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the reply to the password request. The animation is hidden first, for every message
	 * code, including unknown ones.
	 */
	@SuppressLint("HandlerLeak")
	class LoginHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case 1:// 网络返回不成功
				Toast.makeText(LoginActivity.this, "服务器连接失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 密码正确，登录成功
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();

				// 保存uphone
				PreferenceUtil
						.getInstance(mContext)
						.saveString(
								"uphone",
								ActivityVarsUtils.getInstance().get("uphone")
										.toString());

				// 保存utype
				PreferenceUtil.getInstance(mContext).saveString("utype",
						ActivityVarsUtils.getInstance().get("utype").toString());

				// loginstatus
				PreferenceUtil.getInstance(mContext).saveBoolean("loginStatus",
						true);

				// Order matters: isFromMain returns RESULT_OK, loginToMain returns
				// REQUEST_CODE_LOGIN, and otherwise MainActivity is opened directly.
				if (isFromMain) {
					setResult(RESULT_OK);
					finish();
				} else if (ifLoginToMain) {
					Intent intent = new Intent();
					// A non-null, empty Intent is enough, because MLoginActivity only checks that
					// the data is present.
					setResult(REQUEST_CODE_LOGIN, intent);
					finish();
				} else {
					jumpToMainActivity();
				}

				break;
			case 3:// 密码错误，登录失败
				Toast.makeText(LoginActivity.this, "用户名或密码错误，登录失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:// 网络请求转换错误
				Toast.makeText(LoginActivity.this, "网络请求解析失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}

	// 根据用户输入手机号和密码登录，手机号、密码检测手机号及密码是否正确
	class GetUserInfoByPhoneHandler extends Handler {

		/**
		 * Created with the no-argument Handler constructor during a click, so it runs on the UI
		 * thread's looper. Case 2 keeps the animation visible and chains into the password
		 * request.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 网络请求不成功
				dismissProgress();
				Toast.makeText(LoginActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 网络请求成功
				Log.d("SelfDrivingTour", "获取用户信息成功！");
				mLoginHandler = new LoginHandler();
				getResultForRequest.getResultForLogin(mContext, mLoginHandler,
						uphoneStr, upassStr, "1");
				break;
			case 3: // 网络返回未注册
				dismissProgress();
				Log.d("SelfDrivingTour", "该用户还没有注册！");
				Toast.makeText(LoginActivity.this, "该手机号还没有注册，请先注册！",
						Toast.LENGTH_SHORT).show();
				break;
			case 4: // 网络连接转换失败
				dismissProgress();
				Toast.makeText(LoginActivity.this, "网络请求解析失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	// 第三方用户id检测(用户信息是否保存)，直接进入，跳转注册页面
	@SuppressLint("HandlerLeak")
	class GetUserInfoHandler extends Handler {

		/**
		 * Uses the main looper explicitly, so replies run on the UI thread whatever thread the
		 * provider callback that called thirdLogin runs on.
		 */
		public GetUserInfoHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			// No case here hides the animation; that happens through the provider callbacks or
			// onResume.
			switch (msg.what) {
			case 1: // 网络请求不成功
				Toast.makeText(LoginActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 网络请求成功，存在有用户信息
				Log.d("SelfDrivingTour", "第三方登录成功，直接跳转到主界面！");

				// 保存uphone
				PreferenceUtil
						.getInstance(mContext)
						.saveString(
								"uphone",
								ActivityVarsUtils.getInstance().get("uphone")
										.toString());

				// 保存utype
				PreferenceUtil.getInstance(mContext).saveString("utype",
						ActivityVarsUtils.getInstance().get("utype").toString());

				// loginstatus
				PreferenceUtil.getInstance(mContext).saveBoolean("loginStatus",
						true);

				// 直接跳转主界面
				if (isFromMain) {
					// The third-party route ignores ifLoginToMain, so when launched from
					// MLoginActivity it opens MainActivity itself.
					setResult(RESULT_OK);
					finish();
				} else {
					jumpToMainActivity();
				}

				break;
			case 3: // 网络请求成功，不存在用户信息(第一次登录)
				Log.d("SelfDrivingTour", "第三方信息不存在，即将跳转到第三方注册页面！");
				// The provider profile is already in ActivityVarsUtils for the registration
				// screen, and this activity stays on the back stack.
				jumpToPhoneRegForthirdActivty();
				break;
			case 4: // 网络连接转换失败
				Toast.makeText(LoginActivity.this, "网络请求解析失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/***
	 * 登录成功，界面跳转，直接回到主界面
	 */
	private void jumpToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isFromLogin", true);
		// CLEAR_TOP removes the activities above an existing MainActivity; finish then drops this
		// screen too.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * 界面跳转，跳转到手机号注册页面
	 */
	private void jumpToPhoneRegActivty() {
		Intent intent = new Intent(LoginActivity.this,
				PhoneRegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * 界面跳转，第三方注册，跳转到第三方注册页面
	 */
	private void jumpToPhoneRegForthirdActivty() {
		Intent intent = new Intent(LoginActivity.this,
				PhoneRegisterForThirdActivity.class);
		startActivity(intent);
	}

	/**
	 * 界面跳转，跳转到忘记密码页面
	 */
	private void jumpToFindPswActivity() {
		Intent intent = new Intent(LoginActivity.this, FindPswActivity.class);
		// 传值，忘记密码或重设密码界面
		ActivityVarsUtils.getInstance().put("e_psw", 1);
		startActivity(intent);
	}

	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		// Assumes the loading image's drawable is an AnimationDrawable; any other drawable makes
		// this cast fail.
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		// Called from onResume even before creatProgress has ever run, so it must work on an
		// animation that was never started.
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}
}
