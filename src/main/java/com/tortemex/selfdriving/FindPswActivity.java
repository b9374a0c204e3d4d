/*
 * Runs the first step of password recovery. The user types a phone number, and tapping Next checks
 * the connection, strips whitespace, validates the number with CheckInput and asks
 * getResultForUserInfo whether it is registered. Replies come back as Message codes to two Handler
 * inner classes. A registered number triggers a verification code request, and an unregistered one
 * opens a dialog leading to PhoneRegisterActivity. When the code request succeeds, the phone and
 * flags are stored in ActivityVarsUtils and IdentifyNumActivity replaces this screen. The loading
 * image runs from the Next tap until the registration reply arrives or validation fails.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Silences the lint warning for Handler subclasses declared as inner classes; both result handlers
 * are inner classes and keep a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class FindPswActivity extends Activity implements View.OnClickListener,
		TextWatcher {
	private Context mContext;
	private EditText etPhoneNum;
	private Button btnNext;
	private ImageView ivClear;
	/**
	 * One request helper serves both the registration lookup and the code request, and each call
	 * gets a fresh handler.
	 */
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private GetPhoneCodeHandler mGetPhoneCodeHandler;
	private GetUserInfoHandler mGetUserInfoHandler;
	private NetworkInfo info;
	private ConnectivityManager connectMgr;
	private ImageView loadingImage;
	/**
	 * Both creatProgress and dismissProgress re-read this from loadingImage, so that image's
	 * drawable must be an AnimationDrawable or their casts fail.
	 */
	private AnimationDrawable animationLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		/**
		 * 获取网络连接
		 */
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network state is read here and again on each tap of Next, so a connection made later
		// in this screen's life is seen.
		info = connectMgr.getActiveNetworkInfo();
		/**
		 * 初始化控件
		 */
		initView();
	}

	public void initView() {
		mContext = this;
		View llBack = findViewById(R.id.ll_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.findpsw);
		btnNext = (Button) findViewById(R.id.btn_next);
		// Next stays disabled until onTextChanged sees at least one character.
		btnNext.setEnabled(false);
		// 初始化手机号输入框并监听文字变化
		etPhoneNum = (EditText) findViewById(R.id.et_write_phone);
		etPhoneNum.setText("");
		// The listener is attached after the field is emptied, so that setText does not reach
		// onTextChanged, which uses ivClear before ivClear is assigned below.
		etPhoneNum.addTextChangedListener(this);
		etPhoneNum.requestFocus();
		if (etPhoneNum.getText().length() > 0) {
			btnNext.setEnabled(true);
			ivClear = (ImageView) findViewById(R.id.iv_clear);
			ivClear.setVisibility(View.VISIBLE);
		}
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		llBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		loadingImage = (ImageView) findViewById(R.id.loading_img);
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps Next and the clear icon in step with the field: any character enables Next and
		// shows the icon, and an empty field disables Next and hides the icon.
		if (s.length() > 0) {
			btnNext.setEnabled(true);
			ivClear.setVisibility(View.VISIBLE);
		} else {
			btnNext.setEnabled(false);
			ivClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * 处理事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		int id_ll_back = R.id.ll_back;
		int id_btn_next = R.id.btn_next;
		int id_iv_clear = R.id.iv_clear;
		if (id == id_ll_back) {
			finish();
		} else if (id == id_btn_next) { // 核对手机号码，正确则继续获取验证码
			// Connectivity is re-read on every tap; with no active network no request is made and
			// the loading image is not shown.
			info = connectMgr.getActiveNetworkInfo();
			if (info != null) {
				creatProgress();
				// The regex removes every whitespace run, so "138 0013 8000" becomes
				// "13800138000"; trim alone would keep the inner spaces.
				String phone = etPhoneNum.getText().toString().trim()
						.replaceAll("\\s*", "");
				String code = "+86";
				checkPhoneNum(phone, code);
			} else {
				Toast.makeText(this, "当前无网络!", Toast.LENGTH_SHORT).show();
			}
		} else if (id == id_iv_clear) { // 清除输入框数据
			etPhoneNum.getText().clear();
		}
	}

	/**
	 * 核对输入的手机号码是否正确：
	 * 
	 * @param phone
	 *            手机号码；
	 * @param code
	 *            国家码。
	 */
	private void checkPhoneNum(String phone, String code) {
		if (code.startsWith("+")) {
			// 若以"+"开头，则去掉该符号
			code = code.substring(1);
		}
		// Each early return hides the loading image itself, because no handler reply will arrive
		// to do it.
		if (TextUtils.isEmpty(phone)) {
			dismissProgress();
			Toast.makeText(this, R.string.smssdk_write_register_phone,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!CheckInput.checkPhone(phone, mContext)) {
			// 若输入的手机号码不正确
			dismissProgress();
			return;
		} else {
			checkPhoneRegister(phone);
		}
	}

	/**
	 * 验证该手机是否被注册过：
	 * 
	 * @param uphone
	 *            手机号码。
	 */
	private void checkPhoneRegister(String uphone) {
		// A new handler is made per request; it is created on the UI thread, so its replies are
		// handled there.
		mGetUserInfoHandler = new GetUserInfoHandler();
		getResultForRequest.getResultForUserInfo(this, mGetUserInfoHandler,
				uphone, "1", false);
	}

	/**
	 * 获取验证码后跳转到验证码界面：
	 */
	private void afterVerificationCodeRequested() {
		String phone = etPhoneNum.getText().toString().trim()
				.replaceAll("\\s*", "");
		jumpToIdentifyNumActivity();
		// This is the same uphone key that GetUserInfoHandler set earlier, stored again together
		// with isthird false and fromWhere 2.
		ActivityVarsUtils.getInstance().put("uphone", phone);
		ActivityVarsUtils.getInstance().put("isthird", false);
		ActivityVarsUtils.getInstance().put("fromWhere", 2);
	}

	/**
	 * 请求发送验证码：
	 * 
	 * @param mPhoneCode
	 *            验证码实例。
	 */
	private void getPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		mGetPhoneCodeHandler = new GetPhoneCodeHandler();
		getResultForRequest.getResultForPhoneCode(FindPswActivity.this,
				mGetPhoneCodeHandler, mPhoneCode);
	}

	/**
	 * 手机号码还未注册，跳转到注册页面：
	 */
	private void jumpToPhoneRegisterActiivity() {
		// utype "1" is stored before the register screen starts; it is the same value passed as
		// the type argument in checkPhoneRegister.
		ActivityVarsUtils.getInstance().put("utype", "1");
		Intent intent = new Intent(FindPswActivity.this,
				PhoneRegisterActivity.class);
		// finish comes first so this screen leaves the back stack, and startActivity still runs
		// because finish does not end the method.
		finish();
		startActivity(intent);
	}

	/**
	 * 获取验证码成功后，跳转到输入验证码界面验证短信：
	 */
	private void jumpToIdentifyNumActivity() {
		Intent intent = new Intent(FindPswActivity.this,
				IdentifyNumActivity.class);
		finish();
		startActivity(intent);
	}

	/**
	 * 显示并启动加载动画：
	 */
	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	/**
	 * 隐藏并停止加载动画：
	 */
	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();

	}

	/**
	 * 处理验证码结果：
	 * 
	 */
	class GetPhoneCodeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only codes 1 to 3 are handled and any other what value is ignored. The loading image
			// is not touched here because GetUserInfoHandler already hid it.
			int requestResult = msg.what;
			switch (requestResult) {
			case 1: // 连接服务器失败
				Toast.makeText(FindPswActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 获取验证码完成
				Log.d("SelfDrivingTour", "获取验证码成功！");
				Toast.makeText(FindPswActivity.this, "已经发送验证码到手机！",
						Toast.LENGTH_SHORT).show();
				afterVerificationCodeRequested();
				break;
			case 3: // 获取验证码错误
				Log.d("SelfDrivingTour", "获取验证码失败！");
				Toast.makeText(FindPswActivity.this, "发送验证码失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}

	/**
	 * 处理手机号是否注册的查询结果：
	 */
	class GetUserInfoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The image is hidden before the switch so the loading animation stops on every reply
			// code, including unlisted ones.
			dismissProgress();
			int ret = msg.what;
			switch (ret) {
			case 1: // 连接服务器失败
				Toast.makeText(FindPswActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 该用户手机号码已经注册过
				String phone = etPhoneNum.getText().toString().trim()
						.replaceAll("\\s*", "");
				ActivityVarsUtils.getInstance().put("uphone", phone);
				PhoneCodeUtils mPhoneCodeUtils = new PhoneCodeUtils();
				mPhoneCodeUtils.setmUphone(phone);
				// The code request carries the trimmed phone and the app-wide sAccessToken from
				// BaseApplication.
				mPhoneCodeUtils.setmToken(BaseApplication.sAccessToken);
				getPhoneCodeResult(mPhoneCodeUtils);
				break;
			case 3: // 该用户手机号码还未注册过
				Log.d("SelfDrivingTour", "手机号没有注册过");
				// Declining closes this screen; accepting goes to registration with utype set.
				new AlertDialog.Builder(FindPswActivity.this)
						.setTitle("提示")
						.setMessage("该手机号还没有注册，是否进行注册？")
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										jumpToPhoneRegisterActiivity();
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).show();
				break;
			}
		}
	}
}
