/*
 * Runs the settings screen: it loads image quality, the upload-over-wifi flag and the notification
 * status from the "personDetail" preferences, shows the cached avatar and the cache size, and lets
 * the user change these through dialogs and a toggle. Changes are held only in fields until the
 * user leaves or opens the person detail screen. If the user is logged in and a network was active
 * when the screen was created, they are sent to the server through GetResultForRequset, and the
 * preferences are written only when the reply handler gets code 2. Otherwise they are written
 * locally at once. The avatar is downloaded on a background thread into ImageFileCache, and a
 * main-thread handler then redraws it.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.BitmapUtils;
import com.tortemex.selfdriving.utils.CacheUtils;
import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SettingActivity extends Activity {
	private String notificationStatus;
	/**
	 * A 1-based index into qualityItem, from 1 to 3, because the last entry is never stored.
	 */
	private int qualityWhich = 0;
	/**
	 * The last entry is the dialog's cancel choice, not a quality level.
	 */
	private String[] qualityItem = new String[] { "低质量", "标准", "高清" ,"取消"};
	/**
	 * Mirrors the toggle and becomes "1" (on) or "2" (off) when saved or sent.
	 */
	private boolean wifiFlag;
	private ToggleButton upLoadToggleBtn;
	private String userInfo;
	private TextView quality;
	private static UploadPicAndWifiConfigHandler mUploadPicAndWifiConfigHandler;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	private TextView cache;
	private long cacheSize;

	private TextView nickname;
	private boolean isLogin;
	private ImageView logoImageView;

	private static final int REQUEST_CODE_SKIP = 40;
	private static final int REQUEST_CODE_PERSONDETAIL = 60;

	private static final int REQUEST_CODE_DOWNLOADLOGO = 70;

	private ConnectivityManager connectMgr;
	/**
	 * Captured once in init, so null means no network was active at creation; every later
	 * upload-or-save-locally choice uses this snapshot.
	 */
	private NetworkInfo info;

	private String avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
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

	private void init() {
		logoImageView = (ImageView) findViewById(R.id.logo);
		upLoadToggleBtn = (ToggleButton) findViewById(R.id.upLoadToggleBtn);
		quality = (TextView) findViewById(R.id.qualityTv);
		cache = (TextView) findViewById(R.id.cache);
		nickname = (TextView) findViewById(R.id.settingName);
		isLogin = PreferenceUtil.getInstance(this).getBoolean("loginStatus",
				false);
		String ukey = PreferenceUtil.getInstance(this).getString("uphone", "");
		String utype = PreferenceUtil.getInstance(this).getString("utype", "");
		SharedPreferences pre = getSharedPreferences("personDetail", MODE_PRIVATE);
		userInfo = pre.getString("userInfo", "");

		qualityWhich = Integer.parseInt(pre.getString("picConfig", "1"));
		// "1": upload over wifi enabled, "2": disabled
		if (pre.getString("wifiConfig", "1").equals("1")) {
			wifiFlag = true;
		} else if (pre.getString("wifiConfig", "1").equals("2")) {
			wifiFlag = false;
		}
		upLoadToggleBtn.setChecked(wifiFlag);
		quality.setText(qualityItem[qualityWhich - 1]);
		upLoadToggleBtn.setChecked(wifiFlag);

		// "1" means push is on and "2" means off; off is the default.
		notificationStatus = pre.getString("notificationStatus", "2");

		// show the user name and cached avatar
		if (isLogin && !utype.equals("") && !ukey.equals("")) {
			nickname.setText(pre.getString("nickname", ""));
			ImageFileCache image=new ImageFileCache();
			Bitmap bm=image.getImage();
			// Only a non-null bitmap with non-zero height and width is rounded and shown;
			// otherwise the view keeps what the layout set.
			if (bm!=null&&!(bm.getHeight()==0)&&!(bm.getWidth()==0)) {
				logoImageView.setImageBitmap(BitmapUtils.toRoundBitmap(
						SettingActivity.this, bm));
			}
		} else if (!isLogin) {
			nickname.setText("");
		}

		connectMgr = (ConnectivityManager) getSystemService(SettingActivity.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();

		// no cached avatar: download it
		avatar = pre.getString("avatar", "");
		// Relies on avatar, isLogin and info all being set above, so it must stay after them.
		ifHasLogoAndDownload();

		upLoadToggleBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// false: disabled, true: enabled
						wifiFlag = isChecked;
					}
				});

		// If measuring the cache directory throws, the stack trace is printed and the cache label
		// keeps its layout text.
		try {
			cacheSize = CacheUtils.getFolderSize(getCacheDir());
			cache.setText(CacheUtils.getFormatSize(cacheSize));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on the main thread. The download thread only signals it, and it reloads the bitmap from
	 * ImageFileCache rather than receiving it in the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_DOWNLOADLOGO:
				ImageFileCache image=new ImageFileCache();
				Bitmap bm=image.getImage();
				if (bm!=null&&(bm.getHeight()!=0)&&!(bm.getWidth()==0)) {
					logoImageView.setImageBitmap(BitmapUtils.toRoundBitmap(
							SettingActivity.this, bm));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts a download only when the avatar URL is non-empty, the user is logged in, a network
	 * was active at creation, and the cache holds no usable bitmap. The signal is sent even if the
	 * download fails, in which case the handler finds nothing to draw.
	 */
	private void ifHasLogoAndDownload() {
		ImageFileCache image=new ImageFileCache();
		Bitmap bm=image.getImage();
		if (!avatar.equals("") && isLogin && info != null&&(bm==null||bm.getHeight()==0||bm.getWidth()==0)) {
			new Thread() {
				public void run() {
					getUserLogo(avatar);
					mHandler.sendEmptyMessage(REQUEST_CODE_DOWNLOADLOGO);
				}
			}.start();
		}
	}

	/**
	 * Blocking HTTP call, so it is only invoked from the background thread. A non-200 status or an
	 * exception leaves the cache unchanged. On success the old image is deleted before the new one
	 * is saved. The connection manager is shut down in every case.
	 */
	private void getUserLogo(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity httpEntity = httpResponse.getEntity();

				byte[] data = EntityUtils.toByteArray(httpEntity);
				// decode the downloaded bytes into a bitmap
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				ImageFileCache image=new ImageFileCache();
				image.deleteBitmap();
				image.saveBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * Uses the same upload-or-save choice as the back button in onClick, then always finishes with
	 * RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		if (isLogin && !(info == null)) {
			uploadPicAndWifiConfig();
		} else {
			// save locally
			uploadPicAndWifiConfigSuccess();
		}
		backToMain();
	}
	
	/**
	 * Hands notificationStatus back to the calling activity along with RESULT_OK.
	 */
	private void backToMain() {
		Intent intent = new Intent();
		intent.putExtra("notificationStatus", notificationStatus);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Converts the fields to the same string codes used in preferences. The request is
	 * asynchronous, and local storage is updated only from UploadPicAndWifiConfigHandler on code
	 * 2.
	 */
	private void uploadPicAndWifiConfig() {
		String picConfig = "" + qualityWhich;
		String wifiConfig = null;
		if (wifiFlag) {
			wifiConfig = "1";
		} else {
			wifiConfig = "2";
		}
		mUploadPicAndWifiConfigHandler = new UploadPicAndWifiConfigHandler();
		getResultForRequest.getResultForUploadPicConfigAndWifiConfig(this,
				mUploadPicAndWifiConfigHandler, userInfo, picConfig,
				wifiConfig, notificationStatus);
	}

	private void jumpToPersonDetail() {
		Intent intent = new Intent(this, PersonDetailActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PERSONDETAIL);
	}

	/**
	 * Dispatches on the clicked view id; ids not listed do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help:
			Intent helpIntent = new Intent(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.settingBack:
			if (isLogin && !(info == null)) {
				uploadPicAndWifiConfig();
			} else {
				// save locally
				uploadPicAndWifiConfigSuccess();
			}
			backToMain();
			break;

		// Online and logged in: upload, then open details. Online but logged out: save locally and
		// go to login, closing this screen. Offline: save locally and open details.
		case R.id.personDetail:
			if (info != null) {
				if (isLogin) {

					uploadPicAndWifiConfig();
					jumpToPersonDetail();
				} else {
					uploadPicAndWifiConfigSuccess();
					Intent intentLogo = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivity(intentLogo);
					finish();
				}
			} else {
				uploadPicAndWifiConfigSuccess();
				jumpToPersonDetail();
			}
			break;
		// Behaves like personDetail except offline, where a logged-out user is sent to login
		// instead of to details.
		case R.id.logo:
			if (info != null) {
				if (isLogin) {
					uploadPicAndWifiConfig();
					jumpToPersonDetail();
				} else {
					uploadPicAndWifiConfigSuccess();
					Intent intentLogo = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivity(intentLogo);
					finish();
				}
			} else {
				if (isLogin) {
					uploadPicAndWifiConfigSuccess();
					jumpToPersonDetail();
				} else {
					uploadPicAndWifiConfigSuccess();
					Intent intentLogo = new Intent(SettingActivity.this,
							LoginActivity.class);
					startActivity(intentLogo);
					finish();
				}
			}
			break;
		case R.id.quality:
			AlertDialog singleDialog = new AlertDialog.Builder(this).setTitle(
					"请选择默认图片质量").setItems(qualityItem,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// last item is "cancel"
							if (which == qualityItem.length - 1) {
								dialog.dismiss();
							} else {
								// Dialog positions 0 to 2 map to qualityWhich 1 to 3; for example,
								// tapping position 1 stores 2. It is saved only on leaving.
								qualityWhich = which + 1;
								quality.setText(qualityItem[which]);
							}
						}
					}).create();
			singleDialog.show();
			break;
		case R.id.clean:
			AlertDialog singleDialogClean = new AlertDialog.Builder(this)
					.setTitle("是否清理缓存")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletion is skipped when the label already shows "0.0Byte",
									// the same text written after clearing. The toast and label
									// reset happen either way.
									if (!cache.getText().equals("0.0Byte")) {
										CacheUtils.deleteFolderFile(
												getApplicationContext()
														.getCacheDir()
														.getPath(), true);
									}
									Toast.makeText(SettingActivity.this, "清理成功",
											Toast.LENGTH_SHORT).show();
									cache.setText("0.0Byte");
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			singleDialogClean.show();
			break;

		case R.id.tuisong:
			AlertDialog suisongDialog = new AlertDialog.Builder(this)
					.setTitle("推送设置")
					.setPositiveButton("开启",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the field changes; it is persisted, uploaded and
									// returned to the caller when the screen is left.
									notificationStatus = "1";
								}
							})
					.setNegativeButton("关闭",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									notificationStatus = "2";
								}
							}).create();
			suisongDialog.show();
			break;

		case R.id.grade:

			Intent webIntent=new Intent("android.intent.action.VIEW");
			// A market URI built from this app's own package name opens its store listing.
			webIntent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
			startActivity(webIntent);
			
			break;

		case R.id.about:
			Intent intentAbout = new Intent(this, AboutActivity.class);
			startActivity(intentAbout);
			break;
		}
	}

	/**
	 * Writes all three settings with a synchronous commit. It is used both for offline or
	 * logged-out saves and after the server accepts the upload.
	 */
	private void uploadPicAndWifiConfigSuccess() {
		SharedPreferences preference = getSharedPreferences("personDetail", MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		if (wifiFlag) {
			editor.putString("wifiConfig", "1");
		} else {
			editor.putString("wifiConfig", "2");
		}
		editor.putString("notificationStatus", notificationStatus);
		editor.putString("picConfig", "" + qualityWhich);
		editor.commit();
	}

	/**
	 * Receives result codes 1 to 3 from GetResultForRequset; only code 2 writes the settings
	 * locally, and the others just log.
	 */
	class UploadPicAndWifiConfigHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d("SelfDrivingTour", "修改失败！");
				break;
			case 2:
				
				uploadPicAndWifiConfigSuccess();
				Log.d("SelfDrivingTour", "修改成功！");
				break;
			case 3:
				Log.d("SelfDrivingTour", "获取失败！");
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SKIP:
			// When a result arrives, login status is re-read from preferences and the nickname is
			// cleared.
			if (data != null) {

				isLogin = PreferenceUtil.getInstance(
						SettingActivity.this).getBoolean("loginStatus", false);
				nickname.setText("");
			}
			break;

		case REQUEST_CODE_PERSONDETAIL:
			if (data != null) {
				// Takes the nickname returned by the details screen, then retries the avatar
				// download if the cache is still empty.
				String nickname = data.getStringExtra("nickname");
				this.nickname.setText(nickname);
				
				ifHasLogoAndDownload();

				// Draws whatever is cached now; if a download was just started, mHandler redraws
				// once it finishes.
				ImageFileCache image=new ImageFileCache();
				Bitmap bm=image.getImage();
				if (bm!=null&&(bm.getHeight()!=0)&&!(bm.getWidth()==0)) {
					logoImageView.setImageBitmap(BitmapUtils.toRoundBitmap(
							SettingActivity.this, bm));
				}
			}
			break;

		default:
			break;
		}

	}
	
}
