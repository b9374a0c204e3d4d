/*
 * Lets the user edit their nickname, limited to 12 characters, and saves it only after the server
 * accepts it. The current nickname and the "userInfo" value are read from the "personDetail"
 * preferences at start. upload sends the field's text through GetResultForRequset, and the success
 * message in UploadNickmaneHandler triggers jump, which stores that text and returns it to the
 * caller.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.net.ConnectManager;
import com.umeng.analytics.MobclickAgent;

public class ChangeNicknameActivity extends Activity {

	private EditText editText;
	private String nickname;
	/** The name sent with the upload that is running. */
	private String mUploadedNickname;

	private ImageView loadingImage;

	private UploadNickmaneHandler mUploadNickmaneHandler;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	private AnimationDrawable animationLoading;

	private String userInfo;

	/**
	 * Passed to setResult as the result code, so the caller receives 20 rather than RESULT_OK.
	 */
	private static final int REQUEST_CODE_CHANGE_NICKNAME = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_nickname);

		loadingImage = (ImageView) findViewById(R.id.loading_img);

		editText = (EditText) findViewById(R.id.changeNicknameEdit);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });

		SharedPreferences pre = getSharedPreferences("personDetail",
				Context.MODE_PRIVATE);
		userInfo = pre.getString("userInfo", "");
		nickname = pre.getString("nickname", "");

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
		case R.id.changeNicknameBack:
			finish();
			break;
		case R.id.changeNicknameRight:
			// The text is compared exactly, untrimmed, with the stored name, and an unchanged name
			// just closes the screen. With "Tom" stored, the text " Tom" counts as changed, passes
			// the blank check after trimming and is uploaded as " Tom", keeping its space.
			if (!editText.getText().toString().equals(nickname)) {
				if (ConnectManager.isNetworkConnected(ChangeNicknameActivity.this) && !editText.getText().toString().trim().equals("")) {
					
					upload();
				} else {
					// Reaching here means either no network or a blank name; the network is tested
					// first, so when both apply only the network toast shows.
					if (!ConnectManager.isNetworkConnected(ChangeNicknameActivity.this)) {
						Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "昵称不能为空！", Toast.LENGTH_SHORT).show();

					}
				}
			} else {
				finish();
			}
			break;
		}
	}

	// 上传昵称
	public void upload() {
		
		// The text is captured once, before the request starts, so edits made while it runs do not
		// change what jump saves.
		creatProgress();
		mUploadedNickname = editText.getText().toString();
		mUploadNickmaneHandler = new UploadNickmaneHandler();
		getResultForRequest.getResultForUploadNickname(
				this,
				mUploadNickmaneHandler,
				userInfo,
				mUploadedNickname);
	}

	// 保存昵称信息,并跳转
	public void jump() {
		SharedPreferences pre = getSharedPreferences("personDetail",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		// What is saved and returned is the name that was uploaded, whatever the field holds now.
		editor.putString("nickname", mUploadedNickname);
		editor.commit();
		
		Intent intentNickname = new Intent();
		intentNickname.putExtra("nickname", mUploadedNickname);
		setResult(REQUEST_CODE_CHANGE_NICKNAME, intentNickname);
		finish();
	}

	// 上传昵称的handler
	class UploadNickmaneHandler extends Handler {
		public UploadNickmaneHandler() {

		}

		@Override
		public void handleMessage(Message msg) {

			// Code 2 is success and ends in jump; codes 1 and 3 both stop the animation and keep
			// the screen open for a retry, but only code 1 shows a toast.
			switch (msg.what) {
			case 1: // 上传失败
				Toast.makeText(ChangeNicknameActivity.this, "修改失败！",
						Toast.LENGTH_SHORT).show();
				dismissProgress();
				break;
			case 2: // 上传成功
				Toast.makeText(ChangeNicknameActivity.this, "修改成功！",
						Toast.LENGTH_SHORT).show();
				dismissProgress();
				jump();
				break;
			case 3:
				dismissProgress();
				Log.d("SelfDrivingTour", "修改失败！");
				break;
			}
		}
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
