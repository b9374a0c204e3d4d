/*
 * A phone number goes through two server calls in a row. GetUserInfoHandler learns whether the
 * number is taken, and only a free number, message 3, leads to an SMS code request, whose reply
 * reaches GetPhoneCodeHandler. The loading animation runs from the tap until one of the handlers
 * ends the chain. On success the number and flags are left in ActivityVarsUtils before the code
 * screen is started and this one finishes. The next button is enabled only while the field holds
 * text.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.GenerateToken;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * First step of registering with a phone number: the number is checked, the server is asked
 * whether it is registered already, and an SMS code is requested for a new one before the code
 * screen opens.
 */
@SuppressLint("HandlerLeak")
public class PhoneRegisterActivity extends Activity implements View.OnClickListener, TextWatcher {
	private EditText etPhoneNum;
	private Button btnNext;
	private ImageView ivClear;
	private ImageView loadingImage;
	/**
	 * One request helper serves both calls of the chain.
	 */
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	/**
	 * The number as it was checked, kept so the code request and the next screen use it rather
	 * than whatever the field holds later.
	 */
	private String mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_register);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.smssdk_regist);
		btnNext = (Button) findViewById(R.id.btn_next);
		etPhoneNum = (EditText) findViewById(R.id.et_write_phone);
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		loadingImage = (ImageView) findViewById(R.id.loading_img);
		etPhoneNum.addTextChangedListener(this);
		findViewById(R.id.ll_back).setOnClickListener(this);
		btnNext.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		// The entry screen can lead here before any screen has asked for the device's token.
		if (BaseApplication.sAccessToken == null) {
			new GenerateToken().generateToken(this);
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any text enables next, spaces included; an all-space entry is caught on click once the
		// spaces are stripped.
		btnNext.setEnabled(s.length() > 0);
		ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.iv_clear:
			etPhoneNum.getText().clear();
			break;
		case R.id.btn_next:
			// Removes every whitespace character, so "12 34" is sent as "1234".
			mPhone = etPhoneNum.getText().toString().replaceAll("\\s*", "");
			if (TextUtils.isEmpty(mPhone)) {
				Toast.makeText(this, R.string.smssdk_write_register_phone, Toast.LENGTH_SHORT).show();
			} else if (CheckInput.checkPhone(mPhone, this)) {
				showProgress(true);
				// The handler is made on the UI thread, so its reply is handled there.
				getResultForRequest.getResultForUserInfo(this, new GetUserInfoHandler(), mPhone, "1", false);
			}
			break;
		default:
			break;
		}
	}

	private void showProgress(boolean show) {
		loadingImage.setVisibility(show ? View.VISIBLE : View.GONE);
		// The loading image's drawable must be an AnimationDrawable, or this cast throws.
		AnimationDrawable animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		if (show) {
			animationLoading.start();
		} else {
			animationLoading.stop();
		}
	}

	/** Whether the number is registered already. */
	class GetUserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 2 means the number is taken, so the chain stops here.
			case 2:
				showProgress(false);
				Toast.makeText(PhoneRegisterActivity.this, "该手机号已经注册，请直接登录", Toast.LENGTH_SHORT).show();
				break;
			// 3 means the number is free; the progress keeps running and GetPhoneCodeHandler stops
			// it.
			case 3:
				PhoneCodeUtils phoneCode = new PhoneCodeUtils();
				phoneCode.setmUphone(mPhone);
				phoneCode.setmToken(BaseApplication.sAccessToken);
				getResultForRequest.getResultForPhoneCode(PhoneRegisterActivity.this, new GetPhoneCodeHandler(), phoneCode);
				break;
			// Any other value is treated as a failed request.
			default:
				showProgress(false);
				Toast.makeText(PhoneRegisterActivity.this, "连接服务器失败！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/** The SMS code request; once it is sent the code screen opens. */
	class GetPhoneCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Stopped on both outcomes, because this handler ends the chain.
			showProgress(false);
			if (msg.what == 2) {
				Toast.makeText(PhoneRegisterActivity.this, "已经发送验证码到手机！", Toast.LENGTH_SHORT).show();
				// Put before the code screen starts, so the values are in place when it opens;
				// isthird false and fromWhere 1 go with this phone path.
				ActivityVarsUtils.getInstance().put("uphone", mPhone);
				ActivityVarsUtils.getInstance().put("isthird", false);
				ActivityVarsUtils.getInstance().put("fromWhere", 1);
				startActivity(new Intent(PhoneRegisterActivity.this, IdentifyNumActivity.class));
				// Finishing means going back from the code screen does not return here.
				finish();
			} else {
				Toast.makeText(PhoneRegisterActivity.this, "发送验证码失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
