/*
 * Lets the user enter the SMS code sent to the phone number stored in ActivityVarsUtils under
 * "uphone", checks the code with the server, and then continues the flow chosen by fromWhere.
 * Requests go through GetResultForRequset, and each reply comes back to an inner Handler as a
 * Message.what code: 1 for a connection failure, 2 for success, 3 for failure. A background
 * MyThread posts one tick per second to countHandler, which counts down on the resend button. The
 * two threads share time and the done flag, and use countHandler as the monitor for pausing and
 * resuming the ticks.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册/找回密码
 * 
 * @ClassName: IdentifyNumActivity
 */
public class IdentifyNumActivity extends Activity implements View.OnClickListener,
		TextWatcher {

	private EditText etIdentifyNum;
	private Button btnSubmit, btnResend;
	private ImageView ivClear;
	private TextView tvTitle;

	/**
	 * Seconds left before resend is allowed. initView sets it to RETRY_INTERVAL, and after that
	 * only countHandler changes it, on the main thread, stepping it down to 0.
	 */
	private int time = RETRY_INTERVAL;
	private static final int RETRY_INTERVAL = 60;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private GetPhoneCodeHandler mGetPhoneCodeHandler;
	private CheckPhoneCodeHandler mCheckPhoneCodeHandler;
	private UploadPhoneHandler mUploadPhoneHandler;

	private ConnectivityManager connectMgr;
	/**
	 * Read once in onCreate, so submit and resend both act on the network state as it was when the
	 * screen opened.
	 */
	private NetworkInfo info;

	/**
	 * Shared by the main thread and MyThread: false lets the tick loop run, true makes it pause.
	 * Resend clears it while holding the countHandler lock, just before notify.
	 */
	private volatile Boolean done = false;// 计时是否完成

	/**
	 * Sets the title and where a correct code leads: 1 opens registration, 2 opens password reset,
	 * 3 opens the change-phone screen, and 4 uploads the new phone from this screen.
	 */
	private int fromWhere = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_identify_num);
		fromWhere = (Integer) ActivityVarsUtils.getInstance().get("fromWhere");
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
		initView();
	}

	@Override
	public void finish() {
		// Setting done stops MyThread from posting more ticks once the screen closes, including
		// when a jump method calls finish.
		done = true;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown thread ends with the screen.
		countThread.interrupt();
	}

	/**
	 * 初始化组件
	 */
	public void initView() {

		View llBack = findViewById(R.id.ll_back);
		llBack.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		btnSubmit.setEnabled(false);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		switch (fromWhere) {
		case 3:
			tvTitle.setText("修改手机号");
			break;
		case 1:
			tvTitle.setText(R.string.smssdk_regist);
			break;
		case 2:
			tvTitle.setText(R.string.findpsw);
			break;
		case 4:
			tvTitle.setText("修改手机号");
			break;
		}

		etIdentifyNum = (EditText) findViewById(R.id.et_put_identify);
		etIdentifyNum.addTextChangedListener(this);

		btnResend = (Button) findViewById(R.id.btn_resend);
		btnResend.setText("重新发送");
		btnResend.setOnClickListener(this);
		btnResend.setEnabled(false);
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		ivClear.setOnClickListener(this);

		// The countdown starts with the screen, so resend stays disabled for the first
		// RETRY_INTERVAL seconds here.
		time = RETRY_INTERVAL;
		countThread = new Thread(new MyThread());
		countThread.start();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int id_ll_back = R.id.ll_back;
		int id_btn_submit = R.id.btn_submit;
		int id_btn_resend = R.id.btn_resend;
		int id_iv_clear = R.id.iv_clear;

		if (id == id_ll_back) {
			finish();
		} else if (id == id_btn_submit) {// 提交验证码，验证是否一致。

			if (info != null) {
				String verificationCode = etIdentifyNum.getText().toString()
						.trim();
				if (!TextUtils.isEmpty(verificationCode)) {
					// Submit sends the phone, the access token, the trimmed code and the session
					// id stored under "smssid". The reply arrives at CheckPhoneCodeHandler.
					PhoneCodeUtils mPhoneCodeUtils = new PhoneCodeUtils();
					mPhoneCodeUtils.setmUphone(ActivityVarsUtils.getInstance()
							.get("uphone").toString());
					mPhoneCodeUtils.setmToken(BaseApplication.sAccessToken);
					mPhoneCodeUtils
							.setmUcode(verificationCode);
					mPhoneCodeUtils.setmSid(ActivityVarsUtils.getInstance()
							.get("smssid").toString());
					checkPhoneCodeResult(mPhoneCodeUtils);

				} else {
					Toast.makeText(this,
							R.string.smssdk_write_identify_code,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
			}
		} else if (id == id_btn_resend) {// 重新发送验证码

			if (info != null) {
				btnResend.setEnabled(false);
				// Resend is enabled only after a tick has reached 0 and reset time to
				// RETRY_INTERVAL. Waking MyThread here therefore restarts a full countdown.
				synchronized (countHandler) {
					done = false;
					countHandler.notify();
				}
				PhoneCodeUtils mPhoneCodeUtils = new PhoneCodeUtils();
				mPhoneCodeUtils.setmUphone(ActivityVarsUtils.getInstance()
						.get("uphone").toString());
				mPhoneCodeUtils.setmToken(BaseApplication.sAccessToken);
				getPhoneCodeResult(mPhoneCodeUtils);
			} else {
				Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
			}

		} else if (id == id_iv_clear) {
			etIdentifyNum.getText().clear();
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
	 * 获取手机验证码的结果
	 */
	private void getPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		// A new handler is created for each request, and replies go to this handler instance.
		mGetPhoneCodeHandler = new GetPhoneCodeHandler();
		getResultForRequest.getResultForPhoneCode(this, mGetPhoneCodeHandler,
				mPhoneCode);
	}

	/**
	 * 验证验证码的结果
	 */
	private void checkPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		mCheckPhoneCodeHandler = new CheckPhoneCodeHandler();
		getResultForRequest.getResultForCheckCode(this, mCheckPhoneCodeHandler,
				mPhoneCode);

	}

	/**
	 * 注册
	 */
	private void jumpToRegisterActivity() {
		Intent intent = new Intent(this, RegisterActivity.class);
		// finish runs before startActivity, so this screen leaves the stack, and going back from
		// the next screen does not return here.
		finish();
		startActivity(intent);
	}

	/**
	 * 找回密码
	 */
	private void jumpToResetPswActivity() {
		Intent intent = new Intent(this, ResetPswActivity.class);
		finish();
		startActivity(intent);
	}

	/**
	 * 修改手机号
	 */
	private void jumpToChangePhoneActivity() {
		Intent intent = new Intent(this, ChangePhoneActivity.class);
		finish();
		startActivity(intent);
	}

	/**
	 * On success, case 4 stays on this screen: it sets RESULT_OK before the upload reply arrives,
	 * then sends the stored "userInfo" string along with the new phone.
	 */
	class CheckPhoneCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 成功
				Log.d("SelfDrivingTour", "验证成功！");
				Toast.makeText(IdentifyNumActivity.this, "验证成功！",
						Toast.LENGTH_SHORT).show();

				switch (fromWhere) {

				case 1:
					jumpToRegisterActivity();
					break;
				case 2:
					jumpToResetPswActivity();
					break;
				case 3:
					jumpToChangePhoneActivity();
					break;
				case 4:
					setResult(RESULT_OK);
					SharedPreferences pre = getSharedPreferences("personDetail",
							Context.MODE_PRIVATE);
					// The default is an empty string when nothing is stored, and it is passed on
					// unchanged.
					String userInfo = pre.getString("userInfo", "");
					mUploadPhoneHandler = new UploadPhoneHandler();
					getResultForRequest.getResultForUploadPhone(IdentifyNumActivity.this,
							mUploadPhoneHandler, userInfo, ActivityVarsUtils.getInstance()
							.get("uphone").toString());
					break;
				}
				break;
			case 3:// 失败
				Log.d("SelfDrivingTour", "验证失败！");
				Toast.makeText(IdentifyNumActivity.this,
						R.string.smssdk_virificaition_code_wrong,
						Toast.LENGTH_SHORT).show();
				break;
			case 1:// 服务器连接失败
				Toast.makeText(IdentifyNumActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	class GetPhoneCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 成功
				Log.d("SelfDrivingTour", "获取验证码成功！");
				Toast.makeText(IdentifyNumActivity.this, "已经发送验证码到手机！",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:// 失败
				Log.d("SelfDrivingTour", "获取验证码失败！");
				Toast.makeText(IdentifyNumActivity.this, "发送验证码失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:// 服务器连接失败
				Toast.makeText(IdentifyNumActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Submit and the clear icon follow whether the field holds any character, and whitespace
	 * counts. On submit the code is trimmed, and an all-blank entry then gets the write-code
	 * toast.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() > 0) {
			btnSubmit.setEnabled(true);
			ivClear.setVisibility(View.VISIBLE);
		} else {
			btnSubmit.setEnabled(false);
			ivClear.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	private Thread countThread;
	/**
	 * Runs on the main thread. Starting from 60, ticks show (59) down to (2) with resend disabled.
	 * The tick that reaches 1 shows (1) and sets done so the worker pauses. A tick that reaches 0
	 * restores the plain label, enables resend and resets time to 60.
	 */
	final Handler countHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time--;
				if (time == 1) {
					done = true;// 计时结束
					btnResend.setText("重新发送" + "(" + time + ")");
					btnResend.setEnabled(false);
				} else if (time == 0) {
					btnResend.setText("重新发送");
					btnResend.setEnabled(true);
					time = RETRY_INTERVAL;
				} else {
					btnResend.setText("重新发送" + "(" + time + ")");
					btnResend.setEnabled(false);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	public class MyThread implements Runnable {

		@Override
		public void run() {
			// The outer loop keeps the thread alive, waiting while done holds, so clearing done
			// again (resend) resumes ticking without starting a new thread. An interrupt (the
			// screen destroyed) ends it.
			while (true) {
				// done is checked only before each sleep. A sleep already under way when done
				// turns true still posts its tick, and that tick takes time from 1 to 0.
				while (!done) {
					try {
						Thread.sleep(1000);
						Message message = countHandler.obtainMessage();
						message.what = 1;
						message.sendToTarget();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
					}
				}
				// Waits on countHandler, the same monitor onClick holds while clearing done and
				// calling notify. This keeps the wake-up from landing between the done check and
				// the wait.
				synchronized (countHandler) {
					while (done) {
						try {
							countHandler.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * Receives the reply to the phone upload made for fromWhere 4. On success, modifyData stores
	 * the new number under "phone" in "personDetail", the key IdentifyPswActivity reads.
	 */
	class UploadPhoneHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 上传手机失败
				Toast.makeText(IdentifyNumActivity.this, "修改失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:// 上传手机成功
				Toast.makeText(IdentifyNumActivity.this, "修改成功！", Toast.LENGTH_SHORT)
						.show();
				modifyData();
				break;
			case 3:// 修改失败
				Log.d("SelfDrivingTour", "修改失败！");
				break;
			}

		}
		private void modifyData() {
			SharedPreferences pre = getSharedPreferences("personDetail",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString("phone", ActivityVarsUtils.getInstance()
					.get("uphone").toString());
			// commit writes synchronously, so the new phone is stored before the handler returns.
			editor.commit();

		}
	}
}
