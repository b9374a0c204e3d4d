/*
 * Shows an entry screen with login and register buttons for a user who is not signed in. Login
 * opens LoginActivity with "loginToMain" and waits for a result; a returned non-null Intent opens
 * MainActivity and closes this screen. Two Back presses within 1500 ms open MainActivity with an
 * "exit" extra.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.umeng.analytics.MobclickAgent;

public class MLoginActivity extends Activity {
	private ImageView mLoginBtn, mRegisterBtn;
	private static final int REQUEST_CODE_LOGIN = 100;

	private long mLastBackKeyDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mlogin);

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
		mLoginBtn = (ImageView) findViewById(R.id.login_btn);
		mRegisterBtn = (ImageView) findViewById(R.id.register_btn);
	}

	private void initListener() {
		mLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpLoginActivity();
			}
		});

		mRegisterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityVarsUtils.getInstance().put("utype", "1");
				jumpToPhoneRegActivty();
			}
		});
	}

	// 设置返回键控制事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; every other key goes to the default handling.
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// mLastBackKeyDown starts at 0, so the first press always shows the toast. Presses at
			// 10000 and 11200 ms differ by 1200, which is under 1500, so the app exits; presses at
			// 10000 and 12000 restart the window.
			if (currentTime - mLastBackKeyDown < 1500) {
				jumpToMainToExit();
			} else {
				mLastBackKeyDown = currentTime;
				Toast.makeText(this, "再按一次退出客户端", Toast.LENGTH_SHORT).show();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void jumpToMainToExit() {
		Intent intent = new Intent(this, MainActivity.class);
		// MainActivity reads this extra, and CLEAR_TOP removes the screens above it.
		intent.putExtra("exit", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void jumpLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("loginToMain", true);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked. A login that is cancelled, or that returns RESULT_OK
		// with no Intent, gives null data and leaves this screen open.
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			handleRequestLoginToMainActivity(data);
			break;
		default:
			break;
		}
	}

	private void handleRequestLoginToMainActivity(Intent data) {
		if (data != null) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("isFromLogin", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	private void jumpToPhoneRegActivty() {
		Intent intent = new Intent(MLoginActivity.this,
				PhoneRegisterActivity.class);
		startActivity(intent);
	}
}
