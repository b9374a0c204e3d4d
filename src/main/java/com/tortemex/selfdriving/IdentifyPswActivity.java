/*
 * Changes the user's password in two server steps. First it logs in with the stored phone and the
 * old password to confirm that password; only if that succeeds does it reset the password to the
 * new one. onClick checks the three fields locally before anything is sent. LoginHandler starts
 * uploadPsw on success, and UploadPswHandler closes the screen on success. creatProgress and
 * dismissProgress show and hide an animated image around each request.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 验证（修改）用户密码
 * 
 * @ClassName: IdentifyPswActivity
 */
public class IdentifyPswActivity extends Activity {

	/**
	 * Both handlers belong to this screen and are replaced on each request.
	 */
	private LoginHandler mLoginHandler;
	private UploadPswHandler mUploadPswHandler;
	private EditText oldEditText;
	private EditText newEditText;
	private EditText reNewEditText;
	private ConnectivityManager connectMgr;
	private NetworkInfo info;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	/**
	 * Loaded from the "personDetail" preferences, where the phone-change flow writes it. It is
	 * empty when nothing is stored and is sent as is.
	 */
	private String phone;

	private ImageView loadingImage;
	private AnimationDrawable animationLoading;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identify_psw);
		loadingImage = (ImageView) findViewById(R.id.loading_img);
		oldEditText = (EditText) findViewById(R.id.oldPsw);
		newEditText = (EditText) findViewById(R.id.newPsw);
		reNewEditText = (EditText) findViewById(R.id.reNewPsw);

		oldEditText.setText("");
		newEditText.setText("");
		reNewEditText.setText("");

		SharedPreferences pre = getSharedPreferences("personDetail",
				Context.MODE_PRIVATE);
		phone = pre.getString("phone", "");

		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();

	}

	/**
	 * 组件点击事件
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.identifyPswBack:

			finish();
			break;
		case R.id.identifyPswNext:
			// The network as it is at this tap, not as it was when the screen opened.
			info = connectMgr.getActiveNetworkInfo();
			if (info != null) {
				// Checks run in this order: new and repeat must match, then each of the three
				// fields must be non-empty, then both new values go through CheckInput.checkPsw.
				// login runs only when all of these pass. Example: old empty, new and repeat both
				// "abc": they match, so the old-field check shows the empty toast.
				if (newEditText.getText().toString()
						.equals(reNewEditText.getText().toString())) {
					if (oldEditText.getText().toString() == null
							|| oldEditText.getText().toString()
									.equalsIgnoreCase("")) {
						Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
					} else if (newEditText.getText().toString() == null
							|| newEditText.getText().toString()
									.equalsIgnoreCase("")) {
						Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
					} else if (reNewEditText.getText().toString() == null
							|| reNewEditText.getText().toString()
									.equalsIgnoreCase("")) {
						Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
					} else if (CheckInput.checkPsw(newEditText.getText()
							.toString(), this)) {
						if (CheckInput.checkPsw(reNewEditText.getText()
								.toString(), this)) {
							login();
						}
					}
				} else {
					Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	/**
	 * 友盟统计
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 友盟统计
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 登陆验证密码
	 */
	private void login() {
		creatProgress();
		mLoginHandler = new LoginHandler();
		// The reply to this login goes to LoginHandler, where code 2 leads on to uploadPsw.
		getResultForRequest.getResultForLogin(this, mLoginHandler, phone,
				oldEditText.getText().toString(), "1");
	}

	/**
	 * 修改密码
	 */
	private void uploadPsw() {
		creatProgress();
		// The new password is read here, not when the button was tapped, so a change made while
		// the login was pending is what gets sent.
		RegisterUtils registerUtils = new RegisterUtils();
		registerUtils.setmToken(BaseApplication.sAccessToken);
		registerUtils.setmUpass(newEditText.getText().toString());
		registerUtils.setmUphone(phone);

		mUploadPswHandler = new UploadPswHandler();
		getResultForRequest.getResultForResetPsw(this, mUploadPswHandler,
				registerUtils);
	}

	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The spinner is hidden before the switch, so on success uploadPsw shows it again for
			// the second request.
			dismissProgress();
			switch (msg.what) {
			case 1:// 连接服务器失败
				Toast.makeText(IdentifyPswActivity.this, "服务器连接失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 登陆成功
				uploadPsw();
				break;
			case 3:// 失败
				Toast.makeText(IdentifyPswActivity.this, "密码错误，修改失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class UploadPswHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case 1:// 连接服务器失败
				Toast.makeText(IdentifyPswActivity.this, "服务器连接失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:// 修改密码成功
				Toast.makeText(IdentifyPswActivity.this, "修改成功",
						Toast.LENGTH_SHORT).show();
				// Only success closes the screen; failure codes leave the fields filled for
				// another try.
				finish();
				break;
			case 3:// 修改密码失败
				Toast.makeText(IdentifyPswActivity.this, "修改失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * 启动加载进度条
	 */
	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		// The image's drawable is cast to AnimationDrawable, so loading_img must use an animation
		// drawable or this cast throws. dismissProgress fetches the same drawable again to stop
		// it.
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	/**
	 * 关闭加载进度条
	 */
	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}

}
