/*
 * Lets the user pick a JPEG from the device folder that holds the most .jpg files, crop it to a
 * 300x300 square and hand it back to the caller as an avatar. onCreate scans the media store on a
 * worker thread, and mHandler then drives every later step through integer message codes. Tapping
 * a grid item starts the system crop. onActivityResult writes the cropped bitmap to a file, then
 * either skips the upload (when opened from registration) or uploads it on a worker thread. The
 * fields photo, imageFile and request carry data between the threads, the handler and the crop
 * callback.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.tortemex.selfdriving.utils.ImageFileCache;
import com.tortemex.selfdriving.utils.UploadPic;
import com.tortemex.selfdriving.view.adapter.UploadLogoPicAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadLogoPicActivity extends Activity {
	/**
	 * RESULT_REQUEST_CODE identifies the crop request. Codes 10, 20, 40 and 50 are mHandler
	 * message codes, while 30 and 60 are result codes returned to the calling activity.
	 */
	private static final int RESULT_REQUEST_CODE = 3;
	private static final int REQUEST_CODE_PULL_IN = 10;
	private static final int REQUEST_CODE_UPLOAD = 20;
	private static final int REQUEST_CODE_PULL_IN_BACK = 30;
	private static final int REQUEST_CODE_UPLOAD_FAILE = 40;
	private static final int RESULT_REQUEST_CODE_UPLOAD = 50;
	private static final int REQUEST_CODE_PULL_IN_BACK_TO_REG = 60;
	private GridView mGirdView;
	private File mImgDir;
	private List<String> mImgs;
	private Bitmap photo;
	private String actionUrl, userInfo;
	private String request;
	private File imageFile, selectedFile;
	private int mPicsSize;
	private HashSet<String> mDirPaths = new HashSet<String>();
	private ListAdapter mAdapter;
	private ConnectivityManager connectMgr;
	private NetworkInfo networkInfo;
	private ImageView loadingImage;
	private AnimationDrawable animationLoading;
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there. Worker
	 * threads post only a code, and the data travels through fields.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// mImgDir stays null when no scanned folder held at least one .jpg, because mPicsSize
			// starts at 0 and is replaced only by a strictly larger count.
			case REQUEST_CODE_PULL_IN:
				dismissProgress();
				// 没有找到任何图片目录
				if (mImgDir == null) {
					break;
				}
				// The chosen folder is listed again here, and only bare file names are kept. The
				// adapter gets the folder path so it can build full paths. endsWith is
				// case-sensitive, so ".JPG" files are skipped.
				mImgs = Arrays.asList(mImgDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						if (filename.endsWith(".jpg"))
							return true;
						return false;
					}
				}));
				mAdapter = new UploadLogoPicAdapter(getApplicationContext(),
						mImgs, mImgDir.getAbsolutePath());
				mGirdView.setAdapter(mAdapter);
				break;
			case REQUEST_CODE_UPLOAD:
				dismissProgress();
				// The cropped bitmap is encoded again as a quality-100 JPEG, and the caller
				// receives it as a byte array under "fileName".
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos2);
				byte[] bitmapByte2 = baos2.toByteArray();
				Intent intent2 = new Intent();
				// From registration, the result code is 60 and nothing is cached. Otherwise it is
				// 30, and the bitmap is also saved through ImageFileCache.
				if (isFromReg) {
					intent2.putExtra("fileName", bitmapByte2);
					UploadLogoPicActivity.this.setResult(
							REQUEST_CODE_PULL_IN_BACK_TO_REG, intent2);
				} else {
					intent2.putExtra("fileName", bitmapByte2);
					UploadLogoPicActivity.this
							.setResult(REQUEST_CODE_PULL_IN_BACK, intent2);
					ImageFileCache image2 = new ImageFileCache();
					image2.saveBitmap(photo);
				}
				finish();
				Toast.makeText(UploadLogoPicActivity.this, "修改成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case REQUEST_CODE_UPLOAD_FAILE:
				dismissProgress();
				Toast.makeText(UploadLogoPicActivity.this, "修改失败！",
						Toast.LENGTH_SHORT).show();
				break;
			// From registration, no upload took place, so this goes straight to the success step.
			// Otherwise request holds the server's reply from the upload thread.
			case RESULT_REQUEST_CODE_UPLOAD:
				if (isFromReg) {
					mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD);
				} else {
					dismissProgress();
					try {
						JSONObject json = new JSONObject(request);
						// Boolean.parseBoolean yields true only for the text "true", in any case.
						// Anything else sends the failure message.
						Boolean status = Boolean.parseBoolean(json
								.getString("status"));
						if (status) {
							JSONArray data = json.getJSONArray("data");
							String avator = null;
							// Only the last element's avatorUrl is kept. An empty array leaves
							// avator null, and null is then stored.
							for (int i = 0; i < data.length(); i++) {
								JSONObject jsonObject = data.getJSONObject(i);
								avator = jsonObject.getString("avatorUrl");
							}

							SharedPreferences preference = getSharedPreferences(
									"personDetail", 0);
							SharedPreferences.Editor editor = preference.edit();
							editor.putString("avatar", avator);
							editor.commit();

							mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD);
						} else {
							mHandler.sendEmptyMessage(REQUEST_CODE_UPLOAD_FAILE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs after the try/catch whatever the outcome, so the temporary upload file
					// is removed after every non-registration attempt.
					imageFile.delete();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Set from the "isFromReg" intent extra in init, with false as the default.
	 */
	Boolean isFromReg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_logo_pic);
		init();
		getImages();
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
		isFromReg = getIntent().getBooleanExtra("isFromReg", false);
		loadingImage = (ImageView) findViewById(R.id.loading_img);
		SharedPreferences preference = getSharedPreferences("personDetail", MODE_PRIVATE);
		userInfo = preference.getString("userInfo", "");
		// Built once, from the token and the userInfo preference, which is used as the uid.
		actionUrl = "http://api.example/ziyou/api/user.php?m=avator&token="
				+ BaseApplication.sAccessToken + "&uid=" + userInfo;
		mGirdView = (GridView) findViewById(R.id.gridView);
		mGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
									long arg3) {
				selectedFile = new File(mImgDir + "/" + mImgs.get(position));
				startPhotoZoom(Uri.fromFile(selectedFile));
			}
		});
		connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// The network state is read once here. onActivityResult checks this snapshot, not the
		// state at upload time.
		networkInfo = connectMgr.getActiveNetworkInfo();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadLogoPicBack:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 剪裁图片
	 */
	public void startPhotoZoom(Uri uri) {
		// return-data=true makes the crop activity put the cropped bitmap into the result extras
		// under "data", which onActivityResult reads.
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
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {

		// A cancelled crop returns before anything is changed, and photo keeps its earlier value.
		if (resultCode == RESULT_CANCELED)
			return;
		// 裁剪头像
		switch (requestCode) {
		case RESULT_REQUEST_CODE:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					photo = extras.getParcelable("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bitmapByte = baos.toByteArray();
					// The bitmap must be on disk before the upload because UploadPic.uploadFile
					// takes a File.
					byteToFile(bitmapByte);
					if (isFromReg) {
						mHandler.sendEmptyMessage(RESULT_REQUEST_CODE_UPLOAD);
					} else {
						if (networkInfo != null) {
							creatProgress();
							// The upload runs off the UI thread, and its reply is posted back as
							// code 50.
							new Thread() {
								@Override
								public void run() {
									request = UploadPic.uploadFile(
											UploadLogoPicActivity.this,
											actionUrl, imageFile);
									mHandler.sendEmptyMessage(RESULT_REQUEST_CODE_UPLOAD);
								}
							}.start();
						} else {
							Toast.makeText(UploadLogoPicActivity.this,
									"当前无网络！", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}

	// 把byte数组写入文件
	private void byteToFile(byte[] fileBytes) {
		// Every crop writes to the same fixed path under external storage, replacing the previous
		// file. Write errors are only printed, and imageFile is still set.
		String savePath = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.tortemex.selfdriving/";
		String fileName = "downloaduserlogo.jpg";
		BufferedOutputStream buf = null;
		FileOutputStream fos = null;
		try {
			File fileDir = new File(savePath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			imageFile = new File(savePath + fileName);
			fos = new FileOutputStream(imageFile);
			buf = new BufferedOutputStream(fos);
			buf.write(fileBytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * If external storage is not mounted, only a toast is shown. No scan runs, and the grid stays
	 * empty.
	 */
	private void getImages() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(UploadLogoPicActivity.this, "暂无外部存储",
					Toast.LENGTH_SHORT).show();
			return;
		}
		creatProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = getContentResolver();
				Cursor mCursor = mContentResolver.query(mImageUri, new String[] {
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DISPLAY_NAME,
								MediaStore.Images.Media.DATA }, null, null, null);
				// 找出含jpg图片最多的目录
				while (mCursor != null && mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					File parentFile = new File(path).getParentFile();
					String dirPath = parentFile.getAbsolutePath();
					// Each folder is counted once, however many images the media store lists in
					// it. For example, with folders of 5, 12 and 12 .jpg files, the first 12-file
					// folder is kept, because a tie does not replace it.
					if (mDirPaths.contains(dirPath)) {
						continue;
					} else {
						mDirPaths.add(dirPath);
					}
					String[] pics = parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename.endsWith(".jpg")) {
								return true;
							}
							return false;
						}
					});
					// A folder that can't be listed (gone since the media store saw it) has none.
					int picSize = pics == null ? 0 : pics.length;
					if (picSize > mPicsSize) {
						mPicsSize = picSize;
						mImgDir = parentFile;
					}
				}
				if (mCursor != null) {
					mCursor.close();
				}
				mDirPaths = null;
				// Posted even when no folder was found, so the handler still hides the loading
				// animation.
				mHandler.sendEmptyMessage(REQUEST_CODE_PULL_IN);
			}
		}).start();
	}

	/**
	 * Same animation helper as on the bind screen. The drawable must be an AnimationDrawable.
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
