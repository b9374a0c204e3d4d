/*
 * Collects a new phone number, checks it locally and asks the server to text a verification code
 * to it. The Next button and the clear icon are shown only while the field has text. A tap on Next
 * validates the number with ifPhone, starts a loading animation and sends the number with
 * BaseApplication.sAccessToken through GetResultForRequset. GetPhoneCodeHandler handles the reply,
 * and on success the number is stored in ActivityVarsUtils and the app moves on to
 * IdentifyNumActivity.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.umeng.analytics.MobclickAgent;

public class ChangePhoneActivity extends Activity {
	
	private ImageView clear;
	
	private EditText editText;
	private Button btnNext;
	
	private ImageView loadingImage;
	private AnimationDrawable animationLoading;
	
	private GetPhoneCodeHandler mGetPhoneCodeHandler;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		
		loadingImage = (ImageView) findViewById(R.id.loading_img);
		
		clear = (ImageView) findViewById(R.id.changePhoneClear);
		
		btnNext = (Button) findViewById(R.id.changePhoneNext);
		// The field is cleared before the watcher is attached, so these starting states for an
		// empty field are set by hand.
		btnNext.setEnabled(false);
		clear.setVisibility(View.GONE);
		
		editText = (EditText) findViewById(R.id.changePhoneEditText);
		editText.setText("");
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Empty text disables Next, so the Next branch of onClick is reached only with
				// some text, though ifPhone still checks for empty.
				if (editText.getText().length() > 0) {
					btnNext.setEnabled(true);
					clear.setVisibility(View.VISIBLE);
				} else {
					btnNext.setEnabled(false);
					clear.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				editText.setText("");
			}
		});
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
	
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.changePhoneBack:
			finish();
			break;
		
		case R.id.changePhoneNext:
			if (ifPhone()) {
				
				creatProgress();
				PhoneCodeUtils mPhoneCodeUtils = new PhoneCodeUtils();
				mPhoneCodeUtils.setmUphone(editText.getText().toString());
				mPhoneCodeUtils.setmToken(BaseApplication.sAccessToken);
				getPhoneCodeResult(mPhoneCodeUtils);
			}
			break;
		 
		}
	}
	
	/**
	 * The checks run in order and stop at the first failure, each with its own toast: empty, then
	 * a length other than 11, then the pattern. The pattern takes 13 with any digit, 15 with any
	 * digit but 4, or 18 with 0 or 5 to 9, followed by eight digits. "13812345678" passes, while
	 * "15412345678" and "17012345678" have the right length but fail the pattern.
	 */
	private boolean ifPhone()
	{
		boolean flag = false;
		String regexphone = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		if ((editText.getText().toString() == null )|| editText.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
		} else if (editText.getText().toString().length()!=11) {
			Toast.makeText(this, "手机号码位数不正确", Toast.LENGTH_SHORT).show();
		} else if (!editText.getText().toString().matches(regexphone)) {
			Toast.makeText(this, "手机号码的格式不正确", Toast.LENGTH_SHORT).show();
		} else { // 可以继续
			flag = true;
		}

		return flag;
	}
	
	class GetPhoneCodeHandler extends Handler {

		public GetPhoneCodeHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			// Every branch stops the animation first; only code 2 moves on, and codes 1 and 3
			// leave the number editable for another try.
			switch (msg.what) {
			case 1: // 连接服务器失败
				dismissProgress();
				Toast.makeText(ChangePhoneActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 获取成功
				dismissProgress();
				Log.d("SelfDrivingTour", "获取验证码成功！");
				Toast.makeText(ChangePhoneActivity.this, "已经发送验证码到手机！",
						Toast.LENGTH_SHORT).show();
				afterVerificationCodeRequested();
				break;
			case 3:
				dismissProgress();
				Log.d("SelfDrivingTour", "获取验证码失败！");
				Toast.makeText(ChangePhoneActivity.this, "发送验证码失败！",
						Toast.LENGTH_SHORT).show();
				break;

			}
		}

	}
	
	private void getPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		
		mGetPhoneCodeHandler = new GetPhoneCodeHandler();
		
		getResultForRequest.getResultForPhoneCode(this,mGetPhoneCodeHandler, mPhoneCode);
		
	}
	
	private void afterVerificationCodeRequested() {
		
		String phone = editText.getText().toString().trim().replaceAll("\\s*", "");
		// startActivity only queues the launch, so the puts below still run before
		// IdentifyNumActivity is created, and calling finish does not end this method early.
		jumpToIdentifyNumActivity();
		// Leaves the whitespace-free number, isthird set to false and fromWhere set to 4 in the
		// shared ActivityVarsUtils instance under these keys.
		ActivityVarsUtils.getInstance().put("uphone", phone);
		ActivityVarsUtils.getInstance().put("isthird", false);
		ActivityVarsUtils.getInstance().put("fromWhere", 4);
	}
	
	private void jumpToIdentifyNumActivity() {
		
		Intent intent = new Intent(this, IdentifyNumActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * Needs the loading_img drawable to be an AnimationDrawable, otherwise the cast throws.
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
