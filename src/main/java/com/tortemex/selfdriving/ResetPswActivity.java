/*
 * Lets the user enter a new password and sends a reset request carrying it, an access token and a
 * stored phone number. A click validates the input with CheckInput, builds the request data in
 * initResetInfo and passes it with a new ResetPswHandler to GetResultForRequset. The handler
 * reacts to message codes 1 to 3 with a toast. On code 2 it also leaves for a screen chosen by the
 * "e_psw" value read in onCreate. initResetInfo must run before each request, because
 * registerUtils is null until it does.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.umeng.analytics.MobclickAgent;

public class ResetPswActivity extends Activity{
	private View llBack;
	private EditText passwordET = null;//密码
	private Button finishBtn = null;//提交
	private String mNewpsw = null;
	private String mPhone = null;
	private int editPsw = 1;
	/**
	 * Static and replaced on every valid click, so it always refers to the most recently created
	 * handler.
	 */
	private static ResetPswHandler mResetPswHandler = null;
	private RegisterUtils registerUtils = null;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_psw);
		mContext = this;
		// The Integer result is unboxed into an int, so a missing "e_psw" entry throws a
		// NullPointerException here.
		this.editPsw = (Integer) ActivityVarsUtils.getInstance().get(
				"e_psw");
		initView();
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
		((TextView)findViewById(R.id.tv_title)).setText("找回密码");
		passwordET = (EditText)findViewById(R.id.newpassword);
		finishBtn = (Button)findViewById(R.id.finish_btn);
		llBack = findViewById(R.id.ll_back);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNewpsw = passwordET.getText().toString();
				CheckInput cinp = new CheckInput();
				// 确认提交信息是否正确
				if (cinp.checkPsw(mNewpsw, mContext)) {
					// Rebuilds registerUtils on each click so the request carries the password
					// just typed; the first request would otherwise get a null registerUtils.
					initResetInfo();
					mResetPswHandler = new ResetPswHandler();
					getResultForRequest.getResultForResetPsw(mContext, mResetPswHandler, registerUtils);
				}
			}
		});
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initResetInfo() {
		// Calls toString on the stored value, so a missing "uphone" entry throws a
		// NullPointerException.
		mPhone = ActivityVarsUtils.getInstance().get("uphone").toString();
		registerUtils = new RegisterUtils();
		registerUtils.setmToken(BaseApplication.sAccessToken);
		registerUtils.setmUpass(mNewpsw);
		registerUtils.setmUphone(mPhone);
	}

	
	class ResetPswHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ResetPswActivity.this, "连接服务器失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(ResetPswActivity.this, "密码修改成功", Toast.LENGTH_SHORT)
				.show();
				// where to go depends on the screen that opened the reset
				switch(editPsw){
				case 1:
					// Any editPsw value other than 1, 2 or 3 shows the toast but leaves this
					// screen open.
					jumpToLoginActivity();
					break;
				case 2:
					jumpToCombinActivity();
					break;
				case 3:
					jumpToPersonDetailActivity();
					break;
				}
				break;
			case 3:
				Toast.makeText(ResetPswActivity.this, "密码修改失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}
	
	private void jumpToLoginActivity() {
		Intent intent = new Intent(ResetPswActivity.this, LoginActivity.class);
		finish();
		startActivity(intent);
	}
	private void jumpToCombinActivity() {
		Intent intent = new Intent(ResetPswActivity.this, ThirdCombinActivity.class);
		// CLEAR_TOP makes an existing instance of the target in the task come forward, and the
		// activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(intent);
	}
	private void jumpToPersonDetailActivity() {
		Intent intent = new Intent(ResetPswActivity.this, PersonDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(intent);
	}
}
