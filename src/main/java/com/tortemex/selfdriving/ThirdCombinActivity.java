/*
 * Links a third-party login (the type and key held in the shared ActivityVarsUtils store) to an
 * existing phone-number account. A click on the bind button checks the input, then runs three
 * server requests in a fixed chain: the phone check, then the phone/password login, then the bind
 * request. Each request gets a fresh handler, and each handler starts the next step only when it
 * receives message code 2. Codes 1 and 3 end the chain with a toast. The loading animation is
 * shown before every request and hidden at the top of every handler, and a successful bind saves
 * the login to preferences and returns to MainActivity.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.umeng.analytics.MobclickAgent;

public class ThirdCombinActivity extends Activity {

	private View llBack;
	private EditText phoneET, passwordET;
	private Button combinBTN;
	private ImageView thirdImage;
	private ImageButton pswbtn;
	private ImageView loadingImage;

	/**
	 * Static, and replaced with a new instance on each request, so only the latest handler object
	 * is kept.
	 */
	private static LoginHandler mLoginHandler;
	private static GetUserInfoHandler mGetUserInfoHandler;
	private static BindHandler mBindHandler;

	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	/**
	 * uphone and password are read once, when the button is clicked, and all three chained
	 * requests reuse them. Edits made after the click do not reach the server.
	 */
	private String uphone, password, utype;// 手机号码，密码, utype：登录类型
	private String mThirdkey, mThNickName;// 第三方登陆:key,昵称
	private Context mContext;
	private RegisterUtils registerUtils;
	private AnimationDrawable animationLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_combin);
		initView();
		initListener();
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

	private void initView() {
		mContext = this;

		((TextView) this.findViewById(R.id.tv_title)).setText("登录");
		this.llBack = this.findViewById(R.id.ll_back);

		phoneET = (EditText) findViewById(R.id.phone_edit);
		passwordET = (EditText) findViewById(R.id.password_edit);
		combinBTN = (Button) findViewById(R.id.thirdcom_btn);
		pswbtn = (ImageButton) findViewById(R.id.pswbtn);
		thirdImage = (ImageView) findViewById(R.id.thirdImage);
		loadingImage = (ImageView) findViewById(R.id.loading_img);

		// utype must be present in the shared store and be a numeric string, or parseInt throws
		// here. Codes 2, 3 and 4 pick the Sina, QQ or WeChat icon, 1 picks the default head, and
		// any other value keeps the layout's image.
		utype = ActivityVarsUtils.getInstance().get("utype").toString();
		System.out.println("utype--" + utype);

		phoneET.setText(ActivityVarsUtils.getInstance().get("uphone")
				.toString());
		switch (Integer.parseInt(utype)) {
		case 1:
			thirdImage.setImageResource(R.drawable.defalut_head);
			break;
		case 2:
			thirdImage.setImageResource(R.drawable.sina_l);
			break;
		case 3:
			thirdImage.setImageResource(R.drawable.qq_l);
			break;
		case 4:
			thirdImage.setImageResource(R.drawable.wechat_l);
			break;
		}

	}

	private void initListener() {
		combinBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loading animation started here stays visible until GetUserInfoHandler
				// receives its first message.
				if (beforeClickCheck()) {
					creatProgress();
					btnClickForCheck();
				}

			}
		});

		this.llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ThirdCombinActivity.this.finish();
			}
		});

		pswbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToFindPswActivity();
			}
		});
	}

	/**
	 * The phone check comes first, and CheckInput decides whether it passes. On success, uphone
	 * and isthird=true are written to the shared store before any request is sent, so they stay
	 * set even if a later step fails.
	 */
	private Boolean beforeClickCheck() {
		uphone = phoneET.getText().toString();
		password = passwordET.getText().toString();
		if (CheckInput.checkPhone(uphone, mContext) == false) {
			return false;
		} else if (password == null || password.equalsIgnoreCase("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			ActivityVarsUtils.getInstance().put("uphone", uphone);
			ActivityVarsUtils.getInstance().put("isthird", true);
			return true;
		}
	}

	/**
	 * Step one of the chain. GetUserInfoHandler calls btnClickForLogin only on code 2.
	 */
	private void btnClickForCheck() {// 验证手机号是否能关联
		mGetUserInfoHandler = new GetUserInfoHandler();
		getResultForRequest.getResultForUserInfo(mContext, mGetUserInfoHandler, uphone, "1", true);
	}

	/**
	 * Step two. It uses the same phone and password captured at click time, and LoginHandler calls
	 * btnClickForBind only on code 2.
	 */
	private void btnClickForLogin() {
		mLoginHandler = new LoginHandler();
		getResultForRequest.getResultForLogin(mContext, mLoginHandler, uphone, password, "1");
	}

	/**
	 * Step three. initBindInfo must run first because the bind request reads the registerUtils it
	 * builds.
	 */
	private void btnClickForBind() {
		initBindInfo();
		mBindHandler = new BindHandler();
		getResultForRequest.getResultForBind(mContext, mBindHandler, registerUtils);
	}

	/**
	 * Copies the token, phone, password and type into a new RegisterUtils, then uses utype to
	 * choose which nickname/key pair to fill. For example, utype "3" sets only the QQ name and
	 * key. Type 1 only logs and sends no third-party pair.
	 */
	private void initBindInfo() {
		String lgtype = utype;
		mThNickName = ActivityVarsUtils.getInstance().get("uname").toString();
		mThirdkey = ActivityVarsUtils.getInstance().get("uthirdkey").toString();

		registerUtils = new RegisterUtils();
		registerUtils.setmToken(BaseApplication.sAccessToken);
		registerUtils.setmUphone(uphone);
		registerUtils.setmUpass(password);
		registerUtils.setmUtype(lgtype);

		switch (Integer.parseInt(lgtype)) {
		case 1:
			Log.d("SelfDrivingTour", "Error：非第三方登陆！");
			break;
		case 2:
			registerUtils.setmSinaname(mThNickName);
			registerUtils.setmSinakey(mThirdkey);
			break;
		case 3:
			registerUtils.setmQQname(mThNickName);
			registerUtils.setmQQkey(mThirdkey);
			break;
		case 4:
			registerUtils.setmWeixinname(mThNickName);
			registerUtils.setmWeixinkey(mThirdkey);
			break;
		}

	}

	private void jumpToFindPswActivity() {
		Intent intent = new Intent(this, FindPswActivity.class);
		// e_psw=2 goes into the shared store before the launch so that FindPswActivity can read it
		// when it starts.
		ActivityVarsUtils.getInstance().put("e_psw", 2);
		startActivity(intent);
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing MainActivity are removed. This
	 * screen is finished either way.
	 */
	private void jumpToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(intent);
	}

	/**
	 * Code 1 means connection failure, 2 means login succeeded and 3 means wrong password. Any
	 * other code only hides the loading image.
	 */
	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The animation is hidden first so every outcome clears it. The success branch shows
			// it again for the next request.
			dismissProgress();
			switch (msg.what) {
			case 1:
				Toast.makeText(ThirdCombinActivity.this, "连接服务器失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Log.d("SelfDrivingTour", "手机号登陆成功，下一步将进行关联");
				creatProgress();
				btnClickForBind();
				break;
			case 3:
				Toast.makeText(ThirdCombinActivity.this, "密码错误，该手机号登陆失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class GetUserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case 1:
				Toast.makeText(ThirdCombinActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Log.d("SelfDrivingTour", "手机号可以正常关联");
				creatProgress();
				btnClickForLogin();
				break;
			case 3:
				Toast.makeText(ThirdCombinActivity.this, "该手机还没注册，需要先注册",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class BindHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case 1:
				Toast.makeText(ThirdCombinActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(ThirdCombinActivity.this, "关联成功",
						Toast.LENGTH_SHORT).show();
				// Saves the phone, the login type (read again from the shared store) and
				// loginStatus=true before leaving the screen.
				PreferenceUtil.getInstance(mContext)
						.saveString("uphone", uphone);
				PreferenceUtil.getInstance(mContext).saveString("utype",
						ActivityVarsUtils.getInstance().get("utype").toString());
				PreferenceUtil.getInstance(mContext).saveBoolean("loginStatus",
						true);
				jumpToMainActivity();
				break;
			case 3:
				Toast.makeText(ThirdCombinActivity.this, "关联失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * loading_img must hold an AnimationDrawable or this cast throws. The drawable is fetched
	 * again on each call rather than cached.
	 */
	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}

}
