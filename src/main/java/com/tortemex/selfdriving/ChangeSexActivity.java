/*
 * Lets the user pick a gender and saves the choice only after the server accepts it. The stored
 * code, "1" or "2", is read from the "personDetail" preferences at start. Tapping the stored
 * choice just closes the screen, while tapping the other one, when a network is active, starts the
 * loading animation and uploads the new code. The success message in UploadGenderHandler calls
 * jump, which writes the code back and returns the matching label to the caller.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.umeng.analytics.MobclickAgent;

public class ChangeSexActivity extends Activity {

	/**
	 * Code stored at start: "1" pairs with sexMan and "2" with sexWoman; when nothing is saved it
	 * is "", which counts as a change for either button.
	 */
	private String getGender;

	private ConnectivityManager connectMgr;
	private NetworkInfo info;

	private ImageView loadingImage;

	private String userInfo;
	/**
	 * Label of the choice being uploaded; jump maps it back to "1" or "2", so it must be set
	 * before the success message is handled.
	 */
	private String gender;

	private UploadGenderHandler mUploadGenderHandler;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	private AnimationDrawable animationLoading;

	/**
	 * Used as the result code in setResult, so the caller sees 50, not RESULT_OK.
	 */
	private static final int REQUEST_CODE_CHANGE_SEX = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_sex);
		loadingImage = (ImageView) findViewById(R.id.loading_img);

		SharedPreferences pre = getSharedPreferences("personDetail",
				Context.MODE_PRIVATE);
		userInfo = pre.getString("userInfo", "");
		getGender = pre.getString("gender", "");

		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
	}

	public void onClick(View v) {
		// Sampled again at each tap, so a network that came or went since the screen opened is
		// seen.
		info = connectMgr.getActiveNetworkInfo();
		switch (v.getId()) {
		case R.id.changeSexBack:
			finish();
			break;
		case R.id.sexMan:
			// Example: with "2" stored and a network present, a tap here starts the animation,
			// uploads "1" and sets the male label; with no network only the toast shows.
			if (getGender.equals("1")) {
				finish();
			} else if (!getGender.equals("1") && info != null) {
				creatProgress();
				upload("1");
				gender = "男";
			}
			else if(info==null)
			{
				Toast.makeText(ChangeSexActivity.this, "当前无网络！",
						Toast.LENGTH_SHORT).show();
				
			}
			break;
		case R.id.sexWoman:
			if (getGender.equals("2")) {
				finish();
			} else if (!getGender.equals("2") && info != null) {
				creatProgress();
				upload("2");
				gender = "女";
			}
			else if(info==null)
			{
				 Toast.makeText(ChangeSexActivity.this, "当前无网络！",
							Toast.LENGTH_SHORT).show();
			}
			break;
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

	public void upload(String gender) {

		mUploadGenderHandler = new UploadGenderHandler();
		getResultForRequest.getResultForUploadGender(this, mUploadGenderHandler,
				userInfo, gender);
	}

	public void jump() {
		SharedPreferences preference = getSharedPreferences("personDetail",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// Only the two labels that onClick sets are mapped; the label itself is returned under the
		// "sex" extra.
		if (gender.equals("男")) {
			editor.putString("gender", "1");
		} else if (gender.equals("女")) {
			editor.putString("gender", "2");
		}

		editor.commit();
		
		Intent intentGender = new Intent();
		intentGender.putExtra("sex", gender);
		setResult(REQUEST_CODE_CHANGE_SEX, intentGender);
		finish();
	}

	// 上传性别的handler
	class UploadGenderHandler extends Handler {
		public UploadGenderHandler() {

		}

		@Override
		public void handleMessage(Message msg) {

			// Code 2 is success and ends in jump; codes 1 and 3 stop the animation and keep the
			// screen open, and only code 1 shows a toast.
			switch (msg.what) {
			case 1: // 上传失败
				Toast.makeText(ChangeSexActivity.this, "修改失败！",
						Toast.LENGTH_SHORT).show();
				dismissProgress();
				break;
			case 2: // 上传成功
				Toast.makeText(ChangeSexActivity.this, "修改成功！",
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
