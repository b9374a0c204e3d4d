/*
 * Shows and edits the signed-in user's profile: phone, nickname, gender, location and avatar. The
 * values come from the "personDetail" preferences and the ImageFileCache image. Taps go through
 * onClick to child screens or dialogs, and their results come back through onActivityResult. A new
 * camera avatar goes camera → crop → JPEG file f → upload on a worker thread, and the server reply
 * returns to the main thread as a message to mHandler. Worker threads never touch views; they only
 * write fields or the cache and post message codes. Network state is read once in init and reused
 * for every later check.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.BitmapUtils;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.ImageUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.UploadPic;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户中心详细信息界面
 */
public class PersonDetailActivity extends Activity {
	// 拍照上传
	private static final int REQUEST_CODE_TAKE_PHOTO = 10;
	/**
	 * The upload codes here are only used as mHandler message codes, while the nickname, sex and
	 * skip codes are only request codes for started activities, so the shared values 20, 40 and 50
	 * never meet in one switch.
	 */
	private static final int REQUEST_CODE_UPLOAD = 20;
	private static final int RESULT_REQUEST_CODE_UPLOAD = 50;
	private static final int REQUEST_CODE_UPLOAD_FAILE = 40;
	// 本地上传
	private static final int REQUEST_CODE_PULL_IN_BACK = 30;
	// 裁剪图片
	private static final int REQUEST_CODE_SKIP = 40;

	private static final int REQUEST_CODE_CHANGE_NICKNAME = 20;
	private static final int REQUEST_CODE_CHANGE_SEX = 50;
	
	// 下载头像
	private static final int REQUEST_CODE_DOWNLOADLOGO = 70;

	private static final int REQUEST_CODE_PERSONDETAIL = 60;
	/**
	 * Remote avatar URL from preferences; an empty value means none is known and stops the
	 * download in ifHasLogoAndDownload.
	 */
	private String avatar;

	private ImageView loadingImage;
	private AnimationDrawable animationLoading;

	/**
	 * Raw server reply of the last upload, written by the upload thread before it posts
	 * RESULT_REQUEST_CODE_UPLOAD and parsed on the main thread.
	 */
	private String request;
	private TextView phoneNumberTv;
	private TextView nicknameTv;
	private TextView sexTv;
	private TextView cityTv;
	private ImageView logo;
	private Bitmap photo;
	private String[] sexItem = {"男", "女"};
	/**
	 * Stored gender number: 1 and 2 index sexItem minus one, and 0 means unset.
	 */
	private int sexWhich = 0;
	/**
	 * File URI the camera writes to; it is set just before the camera starts and later handed to
	 * the crop screen.
	 */
	private Uri mSavePhotoFileUri = null;
	private String actionUrl;

	/**
	 * Temporary JPEG written by byteToFile, read by the upload thread and deleted after the reply
	 * is handled.
	 */
	private File f;
	private String province;
	private String city;
	private String county;

	private ConnectivityManager connectMgr;
	/**
	 * Active network snapshot taken once in init; null means there was no network then, and later
	 * checks do not query it again.
	 */
	private NetworkInfo info;

	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	/**
	 * Runs on the main thread and turns worker-thread message codes into view updates.
	 * RESULT_REQUEST_CODE_UPLOAD posts either REQUEST_CODE_UPLOAD or REQUEST_CODE_UPLOAD_FAILE
	 * back to this handler, so each upload ends in exactly one of those two cases.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 修改头像成功
			case REQUEST_CODE_UPLOAD:
				dismissProgress();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				if (photo != null) {
					// Caches the uploaded photo so the next init shows it without downloading.
					ImageFileCache image = new ImageFileCache();
					image.saveBitmap(photo);

					logo.setImageBitmap(photo);
				}
				Toast.makeText(PersonDetailActivity.this, "修改成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case REQUEST_CODE_DOWNLOADLOGO:
				// The download thread has already refreshed the cache, so the image is read back
				// from there and shown rounded; a missing or zero-sized image leaves the current
				// logo.
				ImageFileCache image = new ImageFileCache();
				Bitmap bm = image.getImage();
				if(bm != null && bm.getHeight() != 0 && bm.getWidth() != 0){
					logo.setImageBitmap(BitmapUtils.toRoundBitmap(PersonDetailActivity.this, bm));
				}
				break;
			case REQUEST_CODE_UPLOAD_FAILE:
				dismissProgress();
				Toast.makeText(PersonDetailActivity.this, "修改失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case RESULT_REQUEST_CODE_UPLOAD:
				dismissProgress();
				try {
					JSONObject json = new JSONObject(request);
					// status is read as a string and parsed, so only the text "true", in any case,
					// counts as success.
					boolean isSuccess = Boolean.parseBoolean(json
							.getString("status"));
					if (isSuccess) {
						JSONArray data = json.getJSONArray("data");
						String avator = null;
						// If data holds several entries the last avatorUrl wins; an empty array
						// stores null.
						for (int i = 0; i < data.length(); i++) {
							JSONObject json2 = data.getJSONObject(i);
							avator = json2.getString("avatorUrl");
						}
						SharedPreferences preference = getSharedPreferences(
								"personDetail", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("avatar", avator);
						editor.commit();
						// Success is shown by re-posting REQUEST_CODE_UPLOAD, which stops the
						// progress ring and displays photo.
						mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD);
					} else {
						mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD_FAILE);
					}
				} catch (Exception e) {
					// No reply, or one that can't be read: the change failed.
					e.printStackTrace();
					mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD_FAILE);
				}
				// The temporary file is removed whatever the outcome; byteToFile writes it again
				// on the next upload.
				f.delete();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_detail);
		init();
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

	/**
	 * Fills the views from stored data. A clip_over image in the starting intent wins over the
	 * cached avatar because it is set afterwards.
	 */
	private void init() {
		phoneNumberTv = (TextView) findViewById(R.id.personDetailPhoneNumberTv);
		nicknameTv = (TextView) findViewById(R.id.personDetailNicknameTv);
		sexTv = (TextView) findViewById(R.id.personDetailSexTv);
		cityTv = (TextView) findViewById(R.id.personDetailCityTv);
		logo = (ImageView) findViewById(R.id.personDetailLogo);
		loadingImage = (ImageView) findViewById(R.id.loading_img);

		ImageFileCache image = new ImageFileCache();
		Bitmap bm = image.getImage();
		if(bm != null && bm.getHeight() != 0 && bm.getWidth() != 0){
			logo.setImageBitmap(bm);
		}

		if (getIntent().getByteArrayExtra("clip_over") != null) {
			byte[] b = getIntent().getByteArrayExtra("clip_over");
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bitmap != null) {
				logo.setImageBitmap(bitmap);
			}
		}
		SharedPreferences pre = getSharedPreferences("personDetail",
				Activity.MODE_PRIVATE);
		this.province = pre.getString("province", "");
		this.city = pre.getString("city", "");
		this.county = pre.getString("county", "");
		// An empty or literal "null" part ends the location, e.g. province A, city B and county
		// "null" show "A-B". A missing province shows the unset label even if a city is stored.
		if (!this.province.equals("") && !this.province.equals("null")) {
			if (!city.equals("") && !city.equals("null")) {
				if (!county.equals("") && !county.equals("null")) {
					this.cityTv.setText(this.province + "-" + city + "-"
							+ county);
				} else {
					this.cityTv.setText(this.province + "-" + this.city);
				}
			} else {
				this.cityTv.setText(this.province);
			}
		} else {
			cityTv.setText("未设置");
		}

		// gender is stored as text: "2" gives sexItem[1], and "0" or a missing value gives the
		// unset label. Non-numeric text throws NumberFormatException here.
		this.sexWhich = Integer.parseInt(pre.getString("gender", "0"));
		if (sexWhich != 0) {
			sexTv.setText(sexItem[this.sexWhich - 1]);
		} else {
			sexTv.setText("未设置");
		}

		phoneNumberTv.setText(pre.getString("phone", ""));
		nicknameTv.setText(pre.getString("nickname", ""));

		this.avatar = pre.getString("avatar", "");
		
		String userInfo = pre.getString("userInfo", "");
		// The upload endpoint carries the access token and the userInfo preference as uid. It is
		// built once, so a token change only takes effect the next time init runs.
		this.actionUrl = "http://bbs.auto.example/ziyou/api/user.php?m=avator&token="
				+ BaseApplication.sAccessToken + "&uid=" + userInfo;

		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
		// Needs avatar and info, both set above.
		ifHasLogoAndDownload();

	}
	
	//检查有没有头像，有，则下载；没有，则显示默认
	private void ifHasLogoAndDownload() {
		ImageFileCache image = new ImageFileCache();
		Bitmap bm = image.getImage();
		// Downloads only when a URL is known, a network was present at init and the cache has no
		// usable image, so a cached avatar is never fetched again here.
		if(!avatar.equals("") && info != null && (bm == null || bm.getHeight() == 0 || bm.getWidth() == 0)){
			// The blocking HTTP call stays off the main thread. The handler message is posted even
			// when the download failed, and then it finds no new image.
			new Thread() {
				public void run() {
					getUserLogo(avatar);
					mHandler.sendEmptyMessage(REQUEST_CODE_DOWNLOADLOGO);
				}
			}.start();
		}
	}
	
	/**
	 * Fetches url with a blocking GET and, on status 200, replaces the cached avatar with the
	 * decoded image; any other status or exception leaves the cache untouched and is only logged.
	 */
	private void getUserLogo(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();

			// 获取成功
			if (code == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				byte[] data = EntityUtils.toByteArray(httpEntity);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				ImageFileCache image = new ImageFileCache();
				// The old file is removed before saving, so the cache holds only the latest
				// avatar.
				image.deleteBitmap();
				image.saveBitmap(bitmap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click target for the layout's views, chosen by view id; ids not listed do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detailBack:
			returnResult();
			break;
		case R.id.detailLogo:
			// 获取用户选择的头像
			AlertDialog logoDialog = new AlertDialog.Builder(this)
					.setTitle("上传头像")
					.setItems(new String[] { "拍照上传", "本地上传", "取消" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									switch (which) {
									case 0:
										// The camera writes the full image to this URI instead of
										// returning a thumbnail, and handleRequestCodeTakePhoto
										// then crops from it.
										mSavePhotoFileUri = ImageUtils
												.getOutputMediaFileUri("image");
										Intent intent2 = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										intent2.putExtra(MediaStore.EXTRA_OUTPUT, mSavePhotoFileUri);
										startActivityForResult(intent2,
												REQUEST_CODE_TAKE_PHOTO);
										dialog.cancel();
										break;
									case 1:
										Intent intent3 = new Intent(PersonDetailActivity.this, 
												UploadLogoPicActivity.class);
										// Opened with isFromReg false; the picked image comes back
										// as bytes under fileName.
										intent3.putExtra("isFromReg", Boolean.FALSE);
										startActivityForResult(intent3,
												REQUEST_CODE_PULL_IN_BACK);
										
										dialog.cancel();
										break;
									case 2:
										dialog.cancel();
										break;
									}
								}
							}).create();
			logoDialog.show();
			break;
		// 修改手机号：先向现在的手机号发送验证码
		case R.id.personDetailPhoneNumber:
			// The ring stays visible until GetPhoneCodeHandler gets a reply.
			creatProgress();
			PhoneCodeUtils phoneCode = new PhoneCodeUtils();
			phoneCode.setmUphone(phoneNumberTv.getText().toString().trim());
			phoneCode.setmToken(BaseApplication.sAccessToken);
			getPhoneCodeResult(phoneCode);
			break;
		case R.id.personDetailNickname:
			Intent changeNicknameIntent = new Intent(this,
					ChangeNicknameActivity.class);
			startActivityForResult(changeNicknameIntent,
					REQUEST_CODE_CHANGE_NICKNAME);
			break;
		case R.id.personDetailCity:
			Intent changeCityIntent = new Intent(this, ChangeCityActivity.class);
			// Started without a result, so the location text here is only refreshed the next time
			// init runs.
			startActivity(changeCityIntent);
			break;
		case R.id.detailSex:
			Intent sexIntent = new Intent(this, ChangeSexActivity.class);
			startActivityForResult(sexIntent, REQUEST_CODE_CHANGE_SEX);
			break;

		// 修改密码
		case R.id.editPassword:
			Intent intent = new Intent(this, IdentifyPswActivity.class);
			startActivity(intent);
			break;
		case R.id.exit:
			AlertDialog exitDialog = new AlertDialog.Builder(this)
					.setTitle("是否要退出登录")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Marks the user logged out, then opens the login screen with
							// CLEAR_TOP | NEW_TASK so activities above it are dropped, and
							// finishes this one.
							PreferenceUtil
									.getInstance(PersonDetailActivity.this)
									.saveBoolean("loginStatus", Boolean.FALSE);
							Intent intent = new Intent(PersonDetailActivity.this,
									MLoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
							
						}
					})
					.setNegativeButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			exitDialog.show();

		}
	}

	/**
	 * Asks the system crop screen for a square 300 by 300 crop returned inline through
	 * return-data, so handleRequestCodeSkip reads the bitmap from the extras under data rather
	 * than from a file.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, REQUEST_CODE_SKIP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Nickname and sex results are applied whenever data is present, whatever the resultCode.
		switch (requestCode) {
		// 更改昵称
		case REQUEST_CODE_CHANGE_NICKNAME:
			if (data != null) {
				String nickname = data.getStringExtra("nickname");
				nicknameTv.setText(nickname);
			}
			break;

		// 更改性别
		case REQUEST_CODE_CHANGE_SEX:
			if (data != null) {
				String sex = data.getStringExtra("sex");
				sexTv.setText(sex);
			}
			break;

		// 拍照修改
		case REQUEST_CODE_TAKE_PHOTO:
			handleRequestCodeTakePhoto(resultCode, data);
			break;
		// 本地修改
		case REQUEST_CODE_PULL_IN_BACK:
			handleRequestCodeSelectPic(data);
			break;

		// This is the last case, so the missing break simply leaves the switch.
		case REQUEST_CODE_SKIP:
			 handleRequestCodeSkip(data);

		}

	}

	/**
	 * Final step of the camera path: takes the cropped bitmap, writes it as JPEG at quality 100 to
	 * f, and uploads f on a worker thread whose reply lands in mHandler.
	 */
	private void handleRequestCodeSkip(Intent data) {
		if (data == null) {
			return;
		} else {
			Bundle extras = data.getExtras();
			if (extras != null) {
				creatProgress();
				photo = (Bitmap) extras.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();

				byteToFile(bitmapByte);
				// Uses the network snapshot taken in init.
				if (info != null) {
					new Thread() {
						public void run() {
							request = UploadPic.uploadFile(
									PersonDetailActivity.this, actionUrl, f);
							mHandler.sendEmptyMessage(RESULT_REQUEST_CODE_UPLOAD);
						};
					}.start();
				} else {
					Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Writes bfile to one fixed path under the app folder on external storage, replacing any
	 * earlier file and pointing f at it. On a write error the exception is only logged and f still
	 * names the file.
	 */
	private void byteToFile(byte[] bfile) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;

		String filePath = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.tortemex.selfdriving/";
		String fileName = "downloaduserlogo.jpg";
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {// 判断文件目录是否存在
				dir.mkdirs();
			}
			f = new File(filePath + fileName);
			fos = new FileOutputStream(f);
			bos = new BufferedOutputStream(fos);
			bos.write(bfile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing both streams in finally releases the file even when writing failed.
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

	/**
	 * Local-pick path: decodes the bytes returned by UploadLogoPicActivity. Unlike the camera path
	 * it only caches and shows the image, with no upload from this screen.
	 */
	private void handleRequestCodeSelectPic(Intent data) {
		if (data == null) {
			return;
		} else {
			byte[] b = data.getByteArrayExtra("fileName");
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bitmap == null) {
				Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
			} else {
				// 将本地上传的头像的bitmap对象存储
				ImageFileCache image = new ImageFileCache();
				image.saveBitmap(bitmap);
				logo.setImageBitmap(bitmap);
			}
		}
	}

	private void handleRequestCodeTakePhoto(int resultCode, Intent data) {

		// A cancelled or failed capture also stops any progress ring; only RESULT_OK with a saved
		// URI goes on to cropping.
		if (resultCode == RESULT_OK) {
			if (mSavePhotoFileUri == null) {
				dismissProgress();
				Toast.makeText(PersonDetailActivity.this, "拍照失败",
						Toast.LENGTH_SHORT).show();
			} else {
				startPhotoZoom(mSavePhotoFileUri);
			}
		} else if (resultCode == RESULT_CANCELED) {
			dismissProgress();
			System.out.println("取消拍照！！");
		} else {
			dismissProgress();
			Toast.makeText(PersonDetailActivity.this, "拍照失败",
					Toast.LENGTH_SHORT).show();
		}

	}

	// 返回键
	private void returnResult() {
		// Returns the current nickname under result code 60 (REQUEST_CODE_PERSONDETAIL) so the
		// caller can refresh its label. Both the back key and the back button use this path.
		Intent intent = new Intent();
		intent.putExtra("nickname", nicknameTv.getText().toString());
		setResult(REQUEST_CODE_PERSONDETAIL, intent);
		finish();
	}

	/**
	 * Handles the outcome of the verification-code request: 2 is success, 3 is refusal and 1 is a
	 * connection failure. Case 1 falls into default, which only breaks.
	 */
	class GetPhoneCodeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				Log.d("SelfDrivingTour", "获取验证码成功！");
				Toast.makeText(PersonDetailActivity.this, "已经发送验证码到手机！",
						Toast.LENGTH_SHORT).show();
				dismissProgress();
				afterVerificationCodeRequested();
				break;
			case 3:
				dismissProgress();
				Log.d("SelfDrivingTour", "获取验证码失败！");
				Toast.makeText(PersonDetailActivity.this, "发送验证码失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dismissProgress();
				Toast.makeText(PersonDetailActivity.this, "连接服务器失败！",
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}

	}

	/**
	 * Only logs the outcome codes and changes no views.
	 */
	class GetAreaForIdHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d("SelfDrivingTour", "获取成功！");
				break;
			case 2:
				Log.d("SelfDrivingTour", "获取失败！");
				break;
			case 3:

				Log.d("SelfDrivingTour", "获取失败！");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 按下返回键
	 */
	@Override
	public void onBackPressed() {
		returnResult();
	}

	/**
	 * 获取验证接口返回结果
	 */
	private void getPhoneCodeResult(PhoneCodeUtils mPhoneCode) {
		// A fresh handler is made per request; it is created on the main thread, so its callbacks
		// run there.
		mGetPhoneCodeHandler = new GetPhoneCodeHandler();
		getResultForRequest.getResultForPhoneCode(this, mGetPhoneCodeHandler,
				mPhoneCode);
	}

	private GetPhoneCodeHandler mGetPhoneCodeHandler;

	/**
	 * 已经发送验证码到手机
	 */
	private void afterVerificationCodeRequested() {

		// Removes all whitespace, e.g. "12 34 56" becomes "123456".
		String phone = phoneNumberTv.getText().toString().trim()
				.replaceAll("\\s*", "");
		// 跳转到验证码界面
		jumpToIdentifyNumActivity();

		// startActivity only queues the launch, so these values are stored before
		// IdentifyNumActivity is created on this thread.
		ActivityVarsUtils.getInstance().put("uphone", phone);
		ActivityVarsUtils.getInstance().put("isthird", false);
		ActivityVarsUtils.getInstance().put("fromWhere", 3);

	}

	/**
	 * 跳转到验证码界面
	 */
	private void jumpToIdentifyNumActivity() {
		Intent intentPhone = new Intent(this, IdentifyNumActivity.class);
		startActivity(intentPhone);
	}

	/**
	 * 创建详情页的等待进度圈
	 */
	private void creatProgress() {
		// The loading image must hold an AnimationDrawable, otherwise the cast throws.
		loadingImage.setVisibility(View.VISIBLE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}

	/**
	 * 隐藏详情页的等待进度圈
	 */
	private void dismissProgress() {
		// Calling this when no ring is running just hides the view again.
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}
}
