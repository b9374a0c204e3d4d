/*
 * Screen where a user arriving from a third-party login adds a phone number before continuing. On
 * creation it reads the account's name, id and avatar URL from the shared ActivityVarsUtils store,
 * shows the name, and starts InitHeadPhoto, whose doProcess downloads the avatar and posts it to
 * GetImageHandler on the main thread. The register button validates the number, then asks the
 * server whether it is taken; GetUserInfoHandler requests a verification code only for reply 3.
 * GetPhoneCodeHandler then, only for reply 2, stores the phone and flags in ActivityVarsUtils and
 * opens IdentifyNumActivity. The other button stores the unvalidated phone and opens
 * ThirdCombinActivity instead.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.CheckInput;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.BitmapUtils;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * One instance serves as click listener for the five views wired in initView and as text watcher
 * for the phone field.
 */
public class PhoneRegisterForThirdActivity extends Activity implements
		View.OnClickListener, TextWatcher {

	/**
	 * The single message code the avatar download sends to GetImageHandler; no failure code
	 * exists, so a failed download sends nothing.
	 */
	private static final int PROCESS_IMAGE_SUCCESS = 1;
	private TextView tvCountry;
	private TextView tvCountryNum;
	private EditText etPhoneNum;
	private ImageView ivClear;
	private Button btnNext;
	private TextView txtCom;
	private TextView tvNickName;
	private ImageView ivThirdHead;
	private ImageView loadingImage;

	private InitHeadPhoto initHeadPhoto;
	/**
	 * Written by the download in doProcess and read by GetImageHandler; it is assigned before the
	 * message is sent, so the handler sees the finished bitmap.
	 */
	private Bitmap headBitmap;
	private String userName;
	private String userImaUrl;
	private String currentId;
	private String currentCode;
	private String userId;
	private AnimationDrawable animationLoading;
	/**
	 * One helper carries both server requests; a fresh handler is created for each request.
	 */
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	private GetUserInfoHandler mGetUserInfoHandler;
	private GetPhoneCodeHandler mGetPhoneCodeHandler;
	private GetImageHandler mGetImageHandler;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_register_third);
		initView();
	}

	/**
	 * Sets up the title bar and the input views.
	 */
	public void initView() {
		mContext = PhoneRegisterForThirdActivity.this;
		View llBack = findViewById(R.id.ll_back);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("\u5b8c\u5584\u7528\u6237\u8d44\u6599");
		View viewCountry = findViewById(R.id.rl_country);
		btnNext = (Button) findViewById(R.id.btn_third_reg);
		// Stays disabled while the field is empty; onTextChanged keeps it in step with every edit.
		btnNext.setEnabled(false);
		txtCom = (TextView) findViewById(R.id.btn_third_com);
		ivThirdHead = (ImageView) findViewById(R.id.ivThirdImage);
		tvCountry = (TextView) findViewById(R.id.tv_country);
		tvCountry.setText("\u4e2d\u56fd");
		tvCountryNum = (TextView) findViewById(R.id.tv_country_num);
		tvCountryNum.setText("+86");
		tvNickName = (TextView) findViewById(R.id.tv_third_nick);
		etPhoneNum = (EditText) findViewById(R.id.et_write_phone);
		etPhoneNum.setText("");
		etPhoneNum.addTextChangedListener(this);
		etPhoneNum.requestFocus();
		ivClear = (ImageView) findViewById(R.id.iv_clear);
		loadingImage = (ImageView) findViewById(R.id.loading_img);

		if (etPhoneNum.getText().length() > 0) {
			btnNext.setEnabled(true);
			ivClear.setVisibility(View.VISIBLE);
		}

		// Must run after tvNickName is looked up, because it sets that view's text.
		initThirdInfo();

		llBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		txtCom.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		viewCountry.setOnClickListener(this);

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
		dismissProgress();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// s is the whole field text, so deleting the last character disables the button and hides
		// the clear icon.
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

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int id_ll_back = R.id.ll_back;
		int id_btn_reg = R.id.btn_third_reg;
		int id_btn_com = R.id.btn_third_com;
		int id_iv_clear = R.id.iv_clear;
		if (id == id_ll_back) {
			this.finish();
		} else if (id == id_btn_reg) {
			// The loading animation starts before validation; each early exit in checkPhoneNum
			// hides it, and otherwise GetUserInfoHandler hides it when the reply arrives.
			creatProgress();
			// The pattern removes all whitespace, e.g. "138 0013 8000" becomes "13800138000".
			String phone = etPhoneNum.getText().toString().trim()
					.replaceAll("\\s*", "");
			final String code = tvCountryNum.getText().toString().trim();
			checkPhoneNum(phone, code);
		} else if (id == id_btn_com) {
			// Stores the phone and the third-party flag for the next screen; this path skips the
			// validation and server check of the register button.
			ActivityVarsUtils.getInstance().put("uphone",
					etPhoneNum.getText().toString().trim().replaceAll("\\s*", ""));
			ActivityVarsUtils.getInstance().put("isthird", true);
			jumpToThirdComActivity();
		} else if(id==id_iv_clear){
			etPhoneNum.getText().clear();
		}
	}

	/**
	 * Validates the phone number before checking its registration.
	 */
	private void checkPhoneNum(String phone, String code) {
		// Drops a leading plus, e.g. "+86" becomes "86".
		if (code.startsWith("+")) {
			code = code.substring(1);
		}
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, R.string.smssdk_write_register_phone,
					Toast.LENGTH_SHORT).show();
			dismissProgress();
			return;
		} else {
			CheckInput checkInput = new CheckInput();
			// On a failed check only the animation is hidden; any message to the user is left to
			// CheckInput.
			if (!checkInput.checkPhone(phone, mContext))
				dismissProgress();
			else {
				checkPhoneRegister(phone);
			}
		}
	}

	/**
	 * Asks the server whether the phone number can be registered.
	 */
	private void checkPhoneRegister(String uphone) {
		// Created on the main thread inside a click, so its handleMessage also runs on the main
		// thread.
		mGetUserInfoHandler = new GetUserInfoHandler();
		// The reply comes back as msg.what 1, 2 or 3 to GetUserInfoHandler.
		getResultForRequest.getResultForUserInfo(this, mGetUserInfoHandler,
				uphone, "1", true);
	}

	/**
	 * Moves on to entering the verification code.
	 */
	private void afterVerificationCodeRequested() {

		// The number is read again from the field at reply time rather than carried from the click
		// that started the request.
		String phone = etPhoneNum.getText().toString().trim()
				.replaceAll("\\s*", "");
		String code = tvCountryNum.getText().toString().trim();
		if (code.startsWith("+")) {
			code = code.substring(1);
		}
		// The puts below still precede the next screen's creation, because that is queued on this
		// same main thread after this method returns.
		jumpToIdentifyNumActivity();
		ActivityVarsUtils.getInstance().put("uphone", phone);
		ActivityVarsUtils.getInstance().put("isthird", true);
		ActivityVarsUtils.getInstance().put("fromWhere", 1);
	}

	private void getPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		mGetPhoneCodeHandler = new GetPhoneCodeHandler();
		getResultForRequest.getResultForPhoneCode(this, mGetPhoneCodeHandler,
				mPhoneCode);
	}

	/**
	 * Shows the third-party account's name and loads its avatar.
	 */
	private void initThirdInfo() {

		// Requires the previous screen to have stored "uname", "uid" and "uimage"; calling
		// toString on a missing value throws a NullPointerException.
		userName = ActivityVarsUtils.getInstance().get("uname").toString();
		userId = ActivityVarsUtils.getInstance().get("uid").toString();
		userImaUrl = ActivityVarsUtils.getInstance().get("uimage").toString();
		initHeadPhoto = new InitHeadPhoto();
		// The download runs through AbstractModel's scheduling; its result reaches the UI only
		// through GetImageHandler.
		initHeadPhoto.scheduleAsyncTask();

		tvNickName.setText(userName);
	}

	private void jumpToThirdComActivity() {
		Intent intent = new Intent(this, ThirdCombinActivity.class);

		startActivity(intent);

	}

	private void jumpToIdentifyNumActivity() {
		Intent intent = new Intent(this, IdentifyNumActivity.class);
		// Finishing first removes this screen from the back stack, so leaving the code screen does
		// not return here.
		this.finish();
		startActivity(intent);

	}

	/**
	 * Asks for confirmation when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the dialog's Yes button finishes the activity; No just closes the dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle("\u63d0\u793a")
					.setMessage("\u662f\u5426\u653e\u5f03\u6ce8\u518c\uff1f")
					.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							PhoneRegisterForThirdActivity.this.finish();
						}
					}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).show();
			// The dialog's answer decides; back itself does not close the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		// Requires loading_img's drawable to be an AnimationDrawable, otherwise the cast throws.
		animationLoading = (AnimationDrawable) loadingImage
				.getDrawable();
		animationLoading.start();
	}

	private void dismissProgress() {
		// Also called from onPause, so the animation never keeps running behind another screen.
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage
				.getDrawable();
		animationLoading.stop();
	}

	class GetUserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The animation is hidden first, whatever the reply code.
			dismissProgress();
			// Codes 1 and 2 only show a toast and stop; only 3 continues to the verification-code
			// request.
			switch (msg.what) {
			case 1:
				Toast.makeText(PhoneRegisterForThirdActivity.this,
						"\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(PhoneRegisterForThirdActivity.this,
						"\u8be5\u624b\u673a\u53f7\u5df2\u6ce8\u518c\uff0c\u5173\u8054\u5373\u53ef", Toast.LENGTH_SHORT).show();

				break;
			case 3:
				Log.d("SelfDrivingTour", "\u624b\u673a\u53f7\u53ef\u4ee5\u6b63\u5e38\u6ce8\u518c");
				String phone = etPhoneNum.getText().toString().trim()
						.replaceAll("\\s*", "");
				String code = tvCountryNum.getText().toString().trim();
				if (code.startsWith("+")) {
					code = code.substring(1);
				}
				// The request carries the cleaned phone and the application's access token; the
				// stripped country code is not added to it.
				PhoneCodeUtils mPhoneCodeUtils = new PhoneCodeUtils();
				mPhoneCodeUtils.setmUphone(phone);
				mPhoneCodeUtils.setmToken(BaseApplication.sAccessToken);
				getPhoneCodeResult(mPhoneCodeUtils);
				break;
			}
		}
	}

	class GetPhoneCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// No animation is running here, since GetUserInfoHandler already hid it; only code 2
			// moves the flow on.
			switch (msg.what) {
			case 1:
				Toast.makeText(PhoneRegisterForThirdActivity.this,
						"\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Log.d("SelfDrivingTour", "\u83b7\u53d6\u9a8c\u8bc1\u7801\u6210\u529f\uff01");
				Toast.makeText(PhoneRegisterForThirdActivity.this,
						"\u5df2\u7ecf\u53d1\u9001\u9a8c\u8bc1\u7801\u5230\u624b\u673a\uff01", Toast.LENGTH_SHORT).show();
				afterVerificationCodeRequested();
				break; 
			case 3:
				Log.d("SelfDrivingTour", "\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25\uff01");
				Toast.makeText(PhoneRegisterForThirdActivity.this,
						"\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Loads the third-party avatar in the background.
	 */
	class InitHeadPhoto extends AbstractModel {

		@Override
		public void doProcess() {
			try {
				// Bound to the main looper explicitly, so handleMessage touches the views on the
				// UI thread even though doProcess is called off it.
				mGetImageHandler = new GetImageHandler(Looper.getMainLooper());
				// Any exception, including a malformed URL or a network error, is caught here: it
				// is logged, no message is sent and ivThirdHead keeps the image from its layout.
				headBitmap = getHeadBitmap();
				mGetImageHandler.sendEmptyMessage(PROCESS_IMAGE_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("SelfDrivingTour", "\u4ece\u7f51\u7edc\u83b7\u53d6\u7b2c\u4e09\u65b9\u5934\u50cf\u8d44\u6e90\u5f02\u5e38");
			}
		}

		// Downloads the avatar image from its URL
		private Bitmap getHeadBitmap() throws JSONException, IOException {
			Bitmap headMap = null;
			StringBuilder urlSb = new StringBuilder(userImaUrl);
			// A malformed userImaUrl makes this constructor throw, which doProcess catches.
			URL url = new URL(urlSb.toString());
			HttpURLConnection httpConnection = (HttpURLConnection) url
					.openConnection();
			httpConnection.setDoInput(true);
			try {
				httpConnection.connect();
				InputStream is = httpConnection.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode, and that null is
					// returned as is.
					headMap = BitmapFactory.decodeStream(is);
				} finally {
					// The nested finally blocks close the stream before disconnecting, and both
					// run even when decoding throws.
					is.close();
				}
			} finally {
				httpConnection.disconnect();
			}
			return headMap;

		}
	}

	/**
	 * Shows the downloaded avatar and caches it.
	 */
	class GetImageHandler extends Handler {

		public GetImageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROCESS_IMAGE_SUCCESS:
				// The rounded copy is only for display; the unrounded bitmap is what goes to the
				// file cache.
				ivThirdHead.setImageBitmap(BitmapUtils.toRoundBitmap(
						PhoneRegisterForThirdActivity.this, headBitmap));
				ImageFileCache imageFileCache = new ImageFileCache();
				imageFileCache.saveBitmap(headBitmap);
				break;

			}
		}

	}

}
