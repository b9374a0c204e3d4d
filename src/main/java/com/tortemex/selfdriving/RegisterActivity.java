/*
 * Registration screen: it collects a nickname and password and optionally a head picture, taken
 * either from UploadLogoPicActivity or from the camera followed by a crop step, and writes that
 * picture as a JPEG to one fixed file on external storage. The register button validates the
 * input, shows a loading animation, builds a RegisterUtils from the fields and from values in
 * ActivityVarsUtils, and hands it to GetResultForRequset together with RegisterHandler. A success
 * message there requests the user info; that handler saves the login state, switches to
 * MainActivity and starts UploadHeadPhoto, which posts the file and reports to UploadPicHandler.
 * The fields bitmap, photoFile and request carry data between these asynchronous steps.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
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
import com.tortemex.selfdriving.utils.ImageUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.tortemex.selfdriving.utils.UploadPic;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	/**
	 * Codes 10, 60 and 80 are startActivityForResult request codes that onActivityResult
	 * dispatches on. Codes 20, 50 and 40 are message what values for UploadPicHandler, and this
	 * file only ever sends 50.
	 */
	private final static int REQUEST_CODE_TAKE_PHOTO = 10;
	private final static int REQUEST_CODE_UPLOAD = 20;
	private final static int REQUEST_CODE_PULL_IN_BACK_TO_REG = 60;
	private final static int RESULT_REQUEST_CODE_UPLOAD = 50;
	private final static int REQUEST_CODE_SKIP = 80;
	private final static int REQUEST_CODE_UPLOAD_FAILE = 40;
	/**
	 * Replaced with a new handler on every upload run in UploadHeadPhoto.doProcess.
	 */
	private UploadPicHandler mHandler;
	private Context mContext;
	private Button register_btn;
	private RegisterUtils registerUtils;
	/**
	 * Read from ActivityVarsUtils key "isthird". When true, the nickname is prefilled, the title
	 * changes, and mThNickName and mThirdkey are loaded for initRegisterInfo.
	 */
	private Boolean isthird;
	private EditText userNameET;
	private EditText passwordET;
	private ImageView logoImage;
	private View llBack;
	private String password;
	/**
	 * Current head picture, unrounded. It is set by initView and by the picker and crop results,
	 * passed to LoginActivity when registration is abandoned, and cached after a successful
	 * upload.
	 */
	private Bitmap bitmap;
	private String mPhone;
	private String mNickName;
	/**
	 * Written by byteToFile. uploadHeadPic only uploads when it is non-null, and it is deleted
	 * once the upload response has been handled.
	 */
	private File photoFile;
	private String actionUrl;
	/**
	 * Raw response text from UploadPic.uploadFile; UploadPicHandler parses it as JSON.
	 */
	private String request;
	private String mThNickName;
	private String mThirdkey;
	private static RegisterHandler mRegisterHandler;
	private static GetUserInfoHandler mGetUserInfoHandler;
	private UploadHeadPhoto uploadHeadPhoto;
	private ImageView loadingImage;
	private AnimationDrawable animationLoading;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	/**
	 * Where the camera writes its photo. It must still be set when the camera returns so the crop
	 * can start from it.
	 */
	private Uri mSavePhotoFileUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mContext = this;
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
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText("\u6ce8\u518c");

		// The earlier screen must have put "uphone" and "isthird" into ActivityVarsUtils, because
		// both are dereferenced here without a check.
		mPhone = ActivityVarsUtils.getInstance().get("uphone").toString();
		isthird = (Boolean) ActivityVarsUtils.getInstance().get("isthird");
		llBack = findViewById(R.id.ll_back);
		logoImage = (ImageView) findViewById(R.id.logoImage);
		userNameET = (EditText) findViewById(R.id.nick_name);
		if (isthird) {
			mThNickName = ActivityVarsUtils.getInstance().get("uname")
					.toString();
			mThirdkey = ActivityVarsUtils.getInstance().get("uthirdkey")
					.toString();
			userNameET.setText(mThNickName);
			tv.setText("\u5b8c\u5584\u7528\u6237\u8d44\u6599");
		}
		passwordET = (EditText) findViewById(R.id.password);
		register_btn = (Button) findViewById(R.id.register_btn);
		loadingImage = (ImageView) findViewById(R.id.loading_img);
		ImageFileCache imageFileCache ;
		// If a "fileName" byte extra is present, the picture and the typed fields saved by the
		// logo click are restored. Otherwise the picture stored by ImageFileCache, if any, is
		// shown.
		if (getIntent().getByteArrayExtra("fileName") != null) {
			// Returning from the picture picker: restore the picture and the typed fields
			byte b[] = getIntent().getByteArrayExtra("fileName");
			bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bitmap != null) {
				// Only the displayed copy is rounded; the field keeps the square bitmap.
				logoImage.setImageBitmap(BitmapUtils.toRoundBitmap(this,bitmap));
			}
			userNameET.setText(ActivityVarsUtils.getInstance().get("unickname")
					.toString());
			passwordET.setText(ActivityVarsUtils.getInstance().get("upass")
					.toString());
		} else {

			imageFileCache = new ImageFileCache();
			bitmap = imageFileCache.getImage();
			if (bitmap != null) {
				logoImage.setImageBitmap(BitmapUtils.toRoundBitmap(this,bitmap));
			}
		}
	}

	private void initListener() {
		// Register button
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNickName = userNameET.getText().toString();
				password = passwordET.getText().toString();

				// An empty nickname only shows a toast. The request starts only when
				// CheckInput.checkPsw accepts the password.
				if (mNickName == null || mNickName.equalsIgnoreCase("")) {
					Toast.makeText(RegisterActivity.this, "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
				} else {
					if (CheckInput.checkPsw(password, mContext)) {
						// The order matters: RegisterHandler always calls dismissProgress, so the
						// animation must be started first, and initRegisterInfo must create
						// registerUtils before it is passed to the request.
						creatProgress();
						initRegisterInfo();
						mRegisterHandler = new RegisterHandler();
						getResultForRequest.getResultForRegister(mContext,
								mRegisterHandler, registerUtils);
					}
				}

			}
		});
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same confirmation as the back key. The positive button leaves for LoginActivity;
				// the negative one just closes the dialog.
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("\u63d0\u793a")
						.setMessage("\u662f\u5426\u653e\u5f03\u6ce8\u518c\uff1f")
						.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										jumpToLoginActivity();
									}
								})
						.setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).show();
			}
		});
		logoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keep the typed fields while the picture is being chosen
				ActivityVarsUtils.getInstance().put("unickname",userNameET.getText().toString());
				ActivityVarsUtils.getInstance().put("upass",passwordET.getText().toString());
				String[] items = { "\u4e0a\u4f20\u5934\u50cf", "\u62cd\u6444\u5934\u50cf", "\u53d6\u6d88" };
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("\u8bbe\u7f6e\u5934\u50cf")
						.setItems(items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Item 0 opens UploadLogoPicActivity, and its result comes
										// back under code 60. Item 1 starts the camera writing to
										// a new media file URI, and its result comes back under
										// code 10. Item 2 only closes the dialog.
										switch (which) {
										case 0:
											Intent intent1 = new Intent();
											intent1.putExtra("isFromReg",
													Boolean.TRUE);
											intent1.setClass(RegisterActivity.this, UploadLogoPicActivity.class);
											startActivityForResult(intent1,
													REQUEST_CODE_PULL_IN_BACK_TO_REG);
											dialog.cancel();
											break;
										case 1:
											mSavePhotoFileUri = ImageUtils.getOutputMediaFileUri("image");
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													mSavePhotoFileUri);
											startActivityForResult(intent,
													REQUEST_CODE_TAKE_PHOTO);
											dialog.cancel();
											break;
										case 2:
											dialog.cancel();
											break;
										default:
											break;
										}
									}

								}).show();

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera path takes two steps: code 10 starts the crop, and the crop result arrives as
		// code 80. The picker returns its bytes directly under code 60.
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			handleRequestCodeTakePhoto(resultCode, data);
			break;
		case REQUEST_CODE_PULL_IN_BACK_TO_REG:
			handleRequestCodeSelectPic(data);
			break;
		case REQUEST_CODE_SKIP:
			handleRequestCodeSkip(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Null data, meaning the picker returned nothing, is ignored. The bytes are decoded,
	 * re-encoded as a JPEG at quality 100 and written by byteToFile, so photoFile points at the
	 * picture to upload.
	 */
	private void handleRequestCodeSelectPic(Intent data) {
		if (data != null) {
			byte b[] = data.getByteArrayExtra("fileName");
			bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bitmap == null) {
				Toast.makeText(RegisterActivity.this, "\u4e0a\u4f20\u5931\u8d25", Toast.LENGTH_SHORT).show();
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				byteToFile(bitmapByte);
				logoImage.setImageBitmap(bitmap);
			}
		}
	}

	private void handleRequestCodeTakePhoto(int resultCode, Intent data) {
		// Only RESULT_OK with a stored output URI goes on to cropping. A cancel only prints to the
		// console, and any other result shows a toast.
		if (resultCode == RESULT_OK) {
			if (mSavePhotoFileUri == null) {
				Toast.makeText(RegisterActivity.this, "\u62cd\u7167\u5931\u8d25", Toast.LENGTH_SHORT).show();
			} else {
				startPhotoZoom(mSavePhotoFileUri);
			}
		} else if (resultCode == RESULT_CANCELED) {
			System.out.println("\u53d6\u6d88\u62cd\u7167\uff01\uff01");
		} else {
			Toast.makeText(RegisterActivity.this, "\u62cd\u7167\u5931\u8d25", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The crop was requested with return-data true, so the cropped bitmap comes back as the "data"
	 * parcelable in the extras. It then goes through the same JPEG and file steps as a picked
	 * picture.
	 */
	private void handleRequestCodeSkip(Intent data) {
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				bitmap = extras.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				byteToFile(bitmapByte);
				logoImage.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Always writes to the same file name under the app folder on external storage, so each new
	 * picture overwrites the last. Errors are only printed; the caller is not told.
	 */
	private void byteToFile(byte[] bfile) {
		String filePath = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.tortemex.selfdriving/";
		String fileName = "downloaduserlogo.jpg";
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;

		try {
			File dir = new File(filePath);
			// Create the directory if it is missing
			if (!dir.exists()) {
				dir.mkdirs();
			}
			photoFile = new File(filePath + fileName);
			fos = new FileOutputStream(photoFile);
			bos = new BufferedOutputStream(fos);
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the buffered stream flushes its bytes to the file first. Closing the file
			// stream again afterwards has no further effect.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	// Crop the taken photo to a 300x300 square
	private void startPhotoZoom(Uri uri) {
		// Asks for a 1:1 crop scaled to 300 by 300 pixels. return-data makes the result carry the
		// bitmap itself rather than a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_SKIP);
	}

	/**
	 * The uid comes from the "userInfo" entry in the "personDetail" preferences, or is empty if
	 * that entry is absent. It is appended with the access token as query parameters. With no
	 * picture chosen, nothing is uploaded and request keeps its earlier value.
	 */
	private void uploadHeadPic() {
		String uid;
		SharedPreferences preference = getSharedPreferences("personDetail", MODE_PRIVATE);
		uid = preference.getString("userInfo", "");

		actionUrl = "http://forum.example/ziyou/api/user.php?m=avator&token=" + BaseApplication.sAccessToken + "&uid="+ uid;
		if (photoFile != null) {
			request = UploadPic.uploadFile(this, actionUrl, photoFile);
		}
	}

	// Fills the registration data according to the login type
	private void initRegisterInfo() {
		String lgtype;
		// "utype" decides which third-party pair gets filled. For example, "3" sets the QQ name
		// and key from mThNickName and mThirdkey. Type 1 clears all six fields, and any other
		// number sets none of them.
		lgtype = ActivityVarsUtils.getInstance().get("utype").toString();

		registerUtils = new RegisterUtils();
		registerUtils.setmToken(BaseApplication.sAccessToken);
		registerUtils.setmUname(mNickName);
		registerUtils.setmUpass(password);
		registerUtils.setmUphone(mPhone);
		registerUtils.setmUtype(lgtype);
		switch (Integer.parseInt(lgtype)) {
		case 1:
			registerUtils.setmQQname("");
			registerUtils.setmQQkey("");
			registerUtils.setmSinaname("");
			registerUtils.setmSinakey("");
			registerUtils.setmWeixinname("");
			registerUtils.setmWeixinkey("");
			break;
		case 2:
			registerUtils.setmSinaname(mThNickName);
			registerUtils.setmSinakey(mThirdkey);
			break;
		case 3:
			registerUtils.setmQQname(mThNickName);
			registerUtils.setmQQkey(mThirdkey);
			break;
		case 4:
			registerUtils.setmWeixinname(mThNickName);
			registerUtils.setmWeixinkey(mThirdkey);
			break;
		}
	}

	private void jumpToLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Hands the current picture to LoginActivity; it is null if no picture was loaded or
		// chosen.
		intent.putExtra("bitmap", bitmap);
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void jumpToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isFromLogin", Boolean.TRUE);
		// Clearing the task makes MainActivity the only activity left, so back cannot return to
		// registration.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	// Requests the user info of the newly registered phone number
	private void storeRegisterUid(String uphone) {
		// The handler is stored statically like mRegisterHandler. Its message decides whether the
		// login state is saved.
		mGetUserInfoHandler = new GetUserInfoHandler();
		getResultForRequest.getResultForUserInfo(RegisterActivity.this, mGetUserInfoHandler, uphone, "1", true);
	}

	class RegisterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The animation stops for every outcome. Only what 2 continues the flow; 1 and 3 show
			// a toast and leave the form open for another try.
			dismissProgress();
			switch (msg.what) {
			case 1:
				Toast.makeText(RegisterActivity.this, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				storeRegisterUid(mPhone);
				break;
			case 3:
				Toast.makeText(RegisterActivity.this, "\u6ce8\u518c\u5931\u8d25", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	}

	class GetUserInfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only what 2 continues. Values 1 and 3 only log, and the user stays on this screen.
			switch (msg.what) {
			case 1:
				Log.d("SelfDrivingTour", "\u7528\u6237\u5934\u50cf\u4e0a\u4f20\u670d\u52a1\u5668\u5931\u8d25\uff01");
				break;
			case 2:
				// Save the login state, go to the main screen and upload the head picture
				Log.d("SelfDrivingTour", "\u4e0b\u4e00\u6b65\u5c06\u6839\u636e\u7528\u6237UID\u53bb\u4e0a\u4f20\u5934\u50cf......");
				// Persists the phone number, the login type and a logged-in flag through
				// PreferenceUtil before leaving this screen.
				PreferenceUtil.getInstance(mContext).saveString("uphone",ActivityVarsUtils.getInstance().get("uphone").toString());
				PreferenceUtil.getInstance(mContext).saveString("utype",ActivityVarsUtils.getInstance().get("utype").toString());
				PreferenceUtil.getInstance(mContext).saveBoolean("loginStatus", Boolean.TRUE);
				jumpToMainActivity();
				Toast.makeText(RegisterActivity.this, "\u6ce8\u518c\u6210\u529f", Toast.LENGTH_SHORT).show();
				// The upload runs after navigation has started, and its result is posted to the
				// main looper independently of this activity finishing.
				uploadHeadPhoto = new UploadHeadPhoto();
				uploadHeadPhoto.scheduleAsyncTask();
				finish();
				break;
			case 3:
				Log.d("SelfDrivingTour", "\u7528\u6237\u5934\u50cf\u4e0a\u4f20\u670d\u52a1\u5668\u5931\u8d25\uff01");
				break;
			}
		}
	}

	class UploadPicHandler extends Handler {

		public UploadPicHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 20 re-encodes and shows the bitmap, case 50 handles the upload response, and
			// case 40 shows a toast.
			switch (msg.what) {
			case REQUEST_CODE_UPLOAD:
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				if (bitmap != null) {
					logoImage.setImageBitmap(bitmap);
				}
				break;
			case RESULT_REQUEST_CODE_UPLOAD:
				try {
					// A null or empty response returns at once, which also skips the photoFile
					// deletion below.
					if (request == null || request.equals("")) {
						return;
					}
					JSONObject json = new JSONObject(request);
					// Boolean.parseBoolean accepts only "true", in any letter case. For example, a
					// status of "1" counts as failure.
					boolean success = Boolean.parseBoolean(json.getString("status"));
					if (success) {
						String avator = null;
						JSONArray data = json.getJSONArray("data");
						// Keeps the avatorUrl of the last element. With an empty array, avator
						// stays null when it is stored.
						for (int i = 0; i < data.length(); i++) {
							JSONObject infoJSONObject = data.getJSONObject(i);
							avator = infoJSONObject.getString("avatorUrl");
						}
						SharedPreferences preference = getSharedPreferences("personDetail", MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("avatar", avator);
						editor.commit();
						// Saves the picture through ImageFileCache, where initView's getImage
						// looks for it on a later visit.
						if (bitmap != null) {
							ImageFileCache imageFileCache = new ImageFileCache();
							imageFileCache.saveBitmap(bitmap);
							logoImage.setImageBitmap(bitmap);
							Log.d("SelfDrivingTour", "\u4e0a\u4f20\u5934\u50cf\u6210\u529f\uff01");
						}
					} else {
						Log.d("SelfDrivingTour", "bitmap\u4e3a\u7a7a\uff0c\u4e0a\u4f20\u5934\u50cf\u5931\u8d25\uff01");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after success, failure or a parse exception, but not after the early return
				// above.
				if (photoFile != null) {
					photoFile.delete();
				}
				break;
			case REQUEST_CODE_UPLOAD_FAILE:
				Toast.makeText(RegisterActivity.this, "\u4fee\u6539\u5931\u8d25\uff01", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by returning true; leaving happens only through the dialog's
		// positive button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("\u63d0\u793a")
					.setMessage("\u662f\u5426\u653e\u5f03\u6ce8\u518c\uff1f")
					.setPositiveButton("\u662f", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									jumpToLoginActivity();
								}
							}).setNegativeButton("\u5426", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							}).show();
			// The dialog's answer decides; back itself does not close the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	private void creatProgress() {
		// Assumes the loading_img drawable is an AnimationDrawable. dismissProgress fetches the
		// same drawable to stop it.
		loadingImage.setVisibility(View.VISIBLE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}

	// Uploads the head picture in the background
	class UploadHeadPhoto extends AbstractModel {
		@Override
		public void doProcess() {
			try {
				uploadHeadPic();
				// The handler is bound to the main looper, so handleMessage runs on the UI thread
				// whichever thread doProcess runs on. The message is sent after uploadHeadPic
				// returns, so request already holds the response. If an exception occurs, it is
				// logged and no message is sent.
				mHandler = new UploadPicHandler(mContext.getMainLooper());
				mHandler.sendEmptyMessage(RESULT_REQUEST_CODE_UPLOAD);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("SelfDrivingTour", "\u4e0a\u4f20\u5934\u50cf\u8d44\u6e90\u5f02\u5e38");
			}

		}
	}
}
