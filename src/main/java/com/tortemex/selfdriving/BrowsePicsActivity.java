/*
 * Shows a full-screen pager over the pictures in the shared image pool, opening on the picture
 * whose "shakey" came in the launch intent. Each page change refills the date, location, comment,
 * index and voice-record controls from that picture's pool item. The bottom menu deletes a picture
 * (through a server request when the item has a detailUrl, otherwise from the pool only) or opens
 * the editor for a result. Sharing uploads the picture first when it has no shareUrl, coordinating
 * with MyPicturesFragment's uploading list under its lock. Background tasks reach the UI through
 * BrowsePicsHander messages, and deleted keys collect in mDeletePics, which is returned as the
 * activity result on finishing.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.fragment.MyPicturesFragment;
import com.tortemex.selfdriving.model.RequestException;
import com.tortemex.selfdriving.model.request.HttpRequest;
import com.tortemex.selfdriving.utils.ExpandTextViewUtils;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.ImageWorker;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BrowsePicsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, SensorEventListener {
	private static final String TAG = "BrowsePicsActivity";
	private ConnectivityManager connectMgr;
	public NetworkInfo info;
	private ImagePool mImagePool;
	/**
	 * List taken from the pool; page positions and the adapter count index into it, and it is
	 * replaced with a fresh copy from the pool after each successful delete.
	 */
	List<ImagePool.ImageItem> imageList = null;
	private ImageFetcher mImageFetcher;

	private FragmentManager mFragmentManager;
	/**
	 * Created at the end of onCreate; background tasks and image-load callbacks post to it so view
	 * changes happen on the thread that owns the views.
	 */
	private BrowsePicsHander mBrowsePicsHander;

	private ViewPager mViewPager;
	private BrowseAdapter mBrowseAdapter;

	private MediaPlayer mMediaPlayer;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Message codes understood by BrowsePicsHander; MSG_SHOW_LOADING reposts itself to animate the
	 * loading frames.
	 */
	private static final int MSG_SHOW_LOADING = 90;
	private static final int MSG_DISMISS_LOADING = 91;
	private static final int MSG_DELETE_SUCCESS = 97;
	private static final int MSG_SHOW_DOWNLOADING_PIC = 98;
	private static final int MSG_DISMISS_DOWNLOADING_PIC = 99;

	private View mLoadingZone;
	private ImageView mLoadingImageView;// 正在打开图片
	/**
	 * Frame counter for the loading animation; the handler takes it modulo the frame count, so it
	 * may grow past 9 without leaving the array.
	 */
	private int mLoadingImageIndex = 0;
	private int[] mLoadingAnimImages = { R.drawable.loading_img1, R.drawable.loading_img2, R.drawable.loading_img3, R.drawable.loading_img4, R.drawable.loading_img5,
			R.drawable.loading_img6, R.drawable.loading_img7, R.drawable.loading_img8, R.drawable.loading_img9, R.drawable.loading_img10 };
	/**
	 * Set only by DeleteAsyncTask between its start and end; deletePic returns early while it is
	 * true, so only one server delete runs at a time.
	 */
	private boolean isDeleting = false;// 删除状态中

	/**
	 * Shakeys of every picture removed here, handed back to the caller by finishSelf.
	 */
	private ArrayList<String> mDeletePics = new ArrayList<String>();// 已删除的图片

	/**
	 * Kept within 0 to size-1 by the clamping in onCreate and after a delete, since onPageSelected
	 * indexes imageList with it.
	 */
	private int mCurrentIndex = 0;
	private String mCurrentShaKey = null;
	private static final int REQUEST_CODE_EDITOR_PICS = 21;
	private boolean mShowTopAndBottom = true;
	private View mTopbar;
	private ImageView mMoreButton;
	private ImageView mReturnButton;
	private TextView mLocation;
	private TextView mDate;
	private TextView mIndexHint;
	private View mBottomBarZone;
	private View mBottomBarContent;

	private ImageView mShareButton;// 分享按钮
	private Button mCancelButton;
	private Button mDeleteButton;
	private Button mEditButton;// 编辑按钮
	private RotateAnimation mArrowDownRotateAnimation;
	private RotateAnimation mArrowUpRotateAnimation;

	private ImageView mExpandButton;
	private View mPicInfoZone;
	private View expandZone;
	private TextView mCommentDetailTextView;
	private View mPlayRecordZone;
	private TextView mRecordLengthTextView;
	private String mRecordPath;
	private long mRecordLength;

	private Animation mPicInfoDismissAnimation = null;
	private Animation mPicInfoShowAnimation = null;
	private Animation mTopBarShowAnimation = null;
	private Animation mTopBarDismissAnimation = null;
	private Animation mBottomBarShowAnimation = null;
	private Animation mBottomBarDismissAnimation = null;
	private LayoutInflater mLayoutInflater;

	private ImagePool.ImageItem mImageItem;

	private String mUserInfo;
	/**
	 * -1 until the pager's first global layout reruns onPageSelected, then 1, so that rerun
	 * happens once.
	 */
	private int FLAG = -1;
	private int mWindowWidth = 0;// 屏幕宽度

	private static final int EXPAND = 1;
	private static final int SHINK = 2;
	/**
	 * EXPAND means the arrow is up and the next expand-button tap moves to SHINK; onPageSelected
	 * resets it to EXPAND on every page change.
	 */
	private int mState = EXPAND;// 默认展开

	private ImageView playRecorde;// 播放录音按钮
	private ImageView aimImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_pics);

		// The screen width in pixels is later passed as both target width and height when detail
		// images are loaded.
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		mWindowWidth = localDisplayMetrics.widthPixels;

		mImagePool = ImagePool.getInstance(this);
		imageList = mImagePool.getImageItemList();

		mMediaPlayer = new MediaPlayer();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = this.mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

		mLayoutInflater = LayoutInflater.from(this);
		mFragmentManager = getSupportFragmentManager();

		// The intent must carry extras; a missing "shakey" leaves the start index at 0.
		mCurrentShaKey = getIntent().getExtras().getString("shakey");
		// Linear search for the item with the same shakey; with no match the index stays 0.
		if (mCurrentShaKey != null) {
			ImagePool.ImageItem temp;
			for (int i = 0; i < imageList.size(); i++) {
				temp = imageList.get(i);
				if (mCurrentShaKey.equals(temp.getValue("shakey"))) {
					mCurrentIndex = i;
					break;
				}
			}
		}
		// Clamps the start index into the list, e.g. an index of 5 in a list of 3 becomes 2.
		if (mCurrentIndex >= imageList.size()) {
			mCurrentIndex = imageList.size() - 1;
		} else if (mCurrentIndex < 0) {
			mCurrentIndex = 0;
		}

		findViews();

		// Cache for this screen is named "browsePics", may use 40% of the memory cache budget and
		// stores images at quality 50.
		ImageCache.ImageCacheParams ImageCacheParams = new ImageCache.ImageCacheParams(this, "browsePics");
		ImageCacheParams.setMemCacheSizePercent(0.40f);
		ImageCacheParams.compressQuality = 50;
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getSupportFragmentManager(), ImageCacheParams);

		mBrowseAdapter = new BrowseAdapter();
		mViewPager.setAdapter(mBrowseAdapter);

		// setCurrentItem does not report a page change when the item is already current (as index
		// 0 is), so the info panel is filled by calling onPageSelected directly.
		mViewPager.setCurrentItem(mCurrentIndex);
		onPageSelected(mCurrentIndex);

		// The dismiss animation hides the whole bottom zone only when it ends, so the menu stays
		// visible while it slides out.
		mBottomBarDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
		mBottomBarDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				mBottomBarZone.setVisibility(View.GONE);
			}
		});

		mBottomBarShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show);
		mBottomBarShowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				Log.d(TAG, "mMenuShowAnimation onAnimationStart");
				mBottomBarZone.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});

		// The arrow turns 180 degrees around its own centre in 200 ms; setFillAfter keeps the
		// final angle, so the down and up animations leave it pointing one way or the other.
		mArrowDownRotateAnimation = new RotateAnimation(0.0f, -180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mArrowDownRotateAnimation.setInterpolator(new LinearInterpolator());
		mArrowDownRotateAnimation.setDuration(200);
		mArrowDownRotateAnimation.setFillAfter(true);

		mArrowUpRotateAnimation = new RotateAnimation(-180.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mArrowUpRotateAnimation.setInterpolator(new LinearInterpolator());
		mArrowUpRotateAnimation.setDuration(200);
		mArrowUpRotateAnimation.setFillAfter(true);

		mBrowsePicsHander = new BrowsePicsHander();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Refreshes every per-picture control from the item at position; it runs on page swipes and is
	 * also called from onCreate, the first layout, a successful delete and a finished edit.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "onPageSelected : position == " + position);
		mCurrentIndex = position;

		mImageItem = imageList.get(position);
		mCurrentShaKey = mImageItem.getValue("shakey");
		setComment(mImageItem.getValue("comment"));
		// A comment left shrunk on the previous page is put back into the expanded state and the
		// arrow turned back up, matching mState = EXPAND.
		if (mState == SHINK) {
			mState = EXPAND;
			mExpandButton.startAnimation(mArrowUpRotateAnimation);
			ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
		}

		// Playback of the previous picture's record stops here and the play icon is reset, so a
		// record is never left playing under another picture.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			playRecorde.setBackgroundResource(R.drawable.play_record_white);
			aimImageView.setVisibility(View.GONE);
		}

		long time = mImageItem.getImageItemTime();
		// A time of zero or less is treated as unknown; fields are joined without zero padding, so
		// minute 5 is shown as "5", not "05".
		if (time > 0) {
			int year = TimeUtils.yearFromTimestamp(time);
			int month = TimeUtils.monthFromTimestamp(time);
			int day = TimeUtils.dayOfMonthFromTimestamp(time);
			int hour = TimeUtils.hourOfDayFromTimestamp(time);
			int minute = TimeUtils.minuteOfHourFromTimestamp(time);
			String dateTime = year + "-" + month + "-" + day + "  " + hour + ":" + minute;
			mDate.setText(dateTime);
		} else {
			mDate.setText("未知时间");
		}

		if (mImageItem.hasValue("address")) {
			String location = mImageItem.getValue("address");
			mLocation.setText(location);
		} else {
			mLocation.setText("无法获取拍摄地点");
		}
		// Position is 0-based, so the first of 12 pictures shows "1/12".
		mIndexHint.setText((position + 1) + "/" + imageList.size());

		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		mRecordPath = mImageItem.getValue("recordPath");
		// A missing "recordLength" counts as 0, which hides the record zone even when a path
		// exists; both a path and a positive length are needed to show it.
		mRecordLength = mImageItem.hasValue("recordLength") ? Long.valueOf(mImageItem.getValue("recordLength")) : 0;
		Log.d(TAG, "recordPath == " + mRecordPath);
		if (mRecordPath != null && mRecordLength > 0) {
			mPlayRecordZone.setVisibility(View.VISIBLE);
			mRecordLengthTextView.setText(String.valueOf(mRecordLength) + "''");
		} else {
			mPlayRecordZone.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty or null comment clears the text and hides the expand button; otherwise the text is
	 * set and the line count decides whether the expand zone is needed.
	 */
	private void setComment(final String comment) {
		if (comment == null || comment.equals("")) {
			mCommentDetailTextView.setText("");
			mExpandButton.setVisibility(View.GONE);
		} else {
			mCommentDetailTextView.setVisibility(View.VISIBLE);
			mCommentDetailTextView.setText(comment);
			mExpandButton.setVisibility(View.VISIBLE);
			// Two lines matches the setMaxLines(2) set in findViews; TextView.getLineCount returns
			// 0 before the view has a layout, which is why onPageSelected is rerun after the first
			// layout.
			if (mCommentDetailTextView.getLineCount() <= 2) {
				expandZone.setVisibility(View.GONE);
			} else if (mCommentDetailTextView.getLineCount() > 2) {
				expandZone.setVisibility(View.VISIBLE);
				mExpandButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the editor's request code is acted on; any other result is ignored.
		switch (requestCode) {
		case REQUEST_CODE_EDITOR_PICS:
			handleRequestCodeEditorPics(resultCode, data);
			break;
		default:
			break;

		}
	}

	/**
	 * Counterpart of onPause: lets the fetcher run tasks again, refreshes the pages (for example
	 * after an edit), syncs the play icon with the player and starts listening to the proximity
	 * sensor.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mImageFetcher.setExitTasksEarly(false);
		if (mBrowseAdapter != null) {
			mBrowseAdapter.notifyDataSetChanged();
		}
		if (mMediaPlayer.isPlaying()) {
			playRecorde.setBackgroundResource(R.drawable.pause_record_white);
			aimImageView.setVisibility(View.VISIBLE);
		} else {
			playRecorde.setBackgroundResource(R.drawable.play_record_white);
			aimImageView.setVisibility(View.GONE);
		}
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Image work is unpaused but told to exit early, and cached images are flushed before the
		// screen goes to the background.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		// Pairs with the registration in onResume; the lock and the in-call mode the sensor may
		// have set are let go with it.
		mSensorManager.unregisterListener(this);
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * The cache is closed and the player released; neither may be used after this.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
		mMediaPlayer.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
	}

	/**
	 * Looks up the views and wires click listeners; it must run before the adapter is set and
	 * before onPageSelected, which write into these views.
	 */
	private void findViews() {
		// 播放录音的按钮
		playRecorde = (ImageView) findViewById(R.id.play_record);
		aimImageView = (ImageView) findViewById(R.id.play_record_aim_img);
		expandZone = findViewById(R.id.expandZone);
		mTopbar = findViewById(R.id.top_bar);
		// Top bar animations are loaded on the first layout pass; the null checks stop them from
		// being rebuilt on later passes, and trigleShowTopAndBottom needs them non-null.
		mTopbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				if (mTopBarShowAnimation == null) {
					mTopBarShowAnimation = AnimationUtils.loadAnimation(BrowsePicsActivity.this, R.anim.top_bar_show);
					mTopBarShowAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							mTopbar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
				}
				if (mTopBarDismissAnimation == null) {
					mTopBarDismissAnimation = AnimationUtils.loadAnimation(BrowsePicsActivity.this, R.anim.top_bar_dismiss);
					mTopBarDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mTopbar.setVisibility(View.GONE);
						}
					});
				}
			}
		});
		mTopbar.setOnClickListener(this);

		mPicInfoZone = findViewById(R.id.pic_info_zone);
		// The picture info zone reuses the bottom bar animation resources, with its own listeners
		// to show it at the start and hide it at the end.
		mPicInfoZone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mPicInfoDismissAnimation == null) {
					mPicInfoDismissAnimation = AnimationUtils.loadAnimation(BrowsePicsActivity.this, R.anim.bottom_bar_dismiss);
					mPicInfoDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mPicInfoZone.setVisibility(View.GONE);
						}
					});
				}
				if (mPicInfoShowAnimation == null) {
					mPicInfoShowAnimation = AnimationUtils.loadAnimation(BrowsePicsActivity.this, R.anim.bottom_bar_show);
					mPicInfoShowAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							mPicInfoZone.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				}
			}
		});

		mLocation = (TextView) findViewById(R.id.location_browse);
		mDate = (TextView) findViewById(R.id.date);

		mReturnButton = (ImageView) findViewById(R.id.return_button);
		mReturnButton.setOnClickListener(this);

		mExpandButton = (ImageView) findViewById(R.id.expand_button);
		mExpandButton.setOnClickListener(this);

		mIndexHint = (TextView) findViewById(R.id.index_hint);

		mMoreButton = (ImageView) findViewById(R.id.more_button);
		mMoreButton.setOnClickListener(this);

		mShareButton = (ImageView) findViewById(R.id.share_button);
		mShareButton.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Second call of onPageSelected once the views have a layout, so setComment can
				// read real line counts.
				if (FLAG < 0) {
					BrowsePicsActivity.this.onPageSelected(mCurrentIndex);
					FLAG = 1;
				}
			}
		});
		mViewPager.setOnPageChangeListener(this);

		mBottomBarZone = findViewById(R.id.bottom_bar);
		mBottomBarZone.setOnClickListener(this);
		mBottomBarContent = findViewById(R.id.bottom_bar_conent);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(this);
		mDeleteButton = (Button) findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(this);
		mEditButton = (Button) findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(this);

		mPlayRecordZone = findViewById(R.id.paly_record_zone);
		mPlayRecordZone.setOnClickListener(this);
		mRecordLengthTextView = (TextView) findViewById(R.id.record_length);

		mCommentDetailTextView = (TextView) findViewById(R.id.comment_detail);
		mCommentDetailTextView.setMaxLines(2);

		mLoadingZone = findViewById(R.id.loading_zone);
		mLoadingZone.setOnClickListener(this);
		mLoadingImageView = (ImageView) findViewById(R.id.loading_img);
	}

	/**
	 * Dispatches taps by view id; ids with no case are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the menu background or Cancel slides the menu content out; the zone itself turns
		// GONE when that animation ends.
		case R.id.bottom_bar:
		case R.id.cancel_button:
			mBottomBarContent.startAnimation(mBottomBarDismissAnimation);
			break;
		case R.id.paly_record_zone:
			playRecord();
			break;
		case R.id.expand_button:
			// Both branches call the same helper on the comment view; they differ only in the new
			// state and the arrow direction.
			if (mState == EXPAND) {
				ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
				mState = SHINK;
				mExpandButton.startAnimation(mArrowDownRotateAnimation);
			} else if (mState == SHINK) {
				ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
				mState = EXPAND;
				mExpandButton.startAnimation(mArrowUpRotateAnimation);
			}
			break;
		case R.id.delete_button:
			deletePic();
			break;
		case R.id.edit_button:
			editPic();
			break;
		case R.id.return_button:
		case R.id.index_hint:
			finishSelf();
			break;
		case R.id.more_button:
			// Opens the menu only when it is fully gone, so taps during the show animation do not
			// restart it.
			if (mBottomBarZone.getVisibility() == View.GONE) {
				mBottomBarZone.setVisibility(View.VISIBLE);
				mBottomBarContent.startAnimation(mBottomBarShowAnimation);
			}
			break;
		case R.id.share_button:
			// Sharing needs an active network, the saved login flag and stored user info; without
			// login the login screen is opened instead.
			info = connectMgr.getActiveNetworkInfo();
			if (info == null) {
				Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
				return;
			}
			boolean isLogin = PreferenceUtil.getInstance(this).getBoolean("loginStatus", false);
			if (isLogin) {
				SharedPreferences userInfo = getSharedPreferences("personDetail", Context.MODE_PRIVATE);
				mUserInfo = userInfo.getString("userInfo", null);
				if (mUserInfo == null) {
					Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
					return;
				}
				final ImagePool.ImageItem imageItem = ImagePool.getInstance(this).getItem(mCurrentShaKey);
				// A picture with a shareUrl is shared at once; otherwise the shared uploading list
				// is read under the fragment's lock to either wait for an upload already running
				// for this key or start one here.
				if (imageItem.hasValue("shareUrl")) {
					sharePic(imageItem);
				} else {
					synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
						if (MyPicturesFragment.sUpLoadingImageItemList.contains(mCurrentShaKey)) {
							new CheckUploadingAsyncTask().execute(mCurrentShaKey);
						} else {
							new UploadAsyncTask().execute(mCurrentShaKey);
						}
					}
				}
			} else {
				Intent loginActivity = new Intent(this, LoginActivity.class);
				startActivity(loginActivity);
			}
			break;
		}

	}

	/**
	 * Toggles playback of the current picture's voice record; a failed start is only printed.
	 */
	private void playRecord() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			playRecorde.setBackgroundResource(R.drawable.play_record_white);
			aimImageView.setVisibility(View.GONE);
		} else {
			if (mRecordPath != null) {
				File file = new File(mRecordPath);
				if (file.exists()) {
					try {
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						// reset returns the player to its idle state, which MediaPlayer requires
						// before setDataSource when it has played or stopped before.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(mRecordPath);
						mMediaPlayer.prepare();
						mMediaPlayer.start();

						// On completion the player is stopped and the play icon and aim image are
						// restored.
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mMediaPlayer.stop();
								playRecorde.setBackgroundResource(R.drawable.play_record_white);
								aimImageView.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			playRecorde.setBackgroundResource(R.drawable.pause_record_white);
			aimImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 打开分享页面分享图片
	 */
	private void sharePic(ImagePool.ImageItem imageItem) {
		final String picDetailUrl = imageItem.getValue("detailUrl");
		final String picThumbUrl = imageItem.getValue("thumbUrl");
		final String shareUrl = imageItem.getValue("shareUrl");
		final String shareText = imageItem.getValue("comment");
		final String picId = imageItem.getValue("picId");
		final String time = String.valueOf(imageItem.getImageItemTime());// 时间
		final String gps = imageItem.getValue("address");// 地址
		Intent sharePic = new Intent(this, SharedActivity.class);
		sharePic.putExtra("imageUrl", picThumbUrl);// 图片的缩略图路径
		sharePic.putExtra("detailUrl", picDetailUrl);// 图片的原图的在线地址
		sharePic.putExtra("shareUrl", shareUrl);// 图片的在线分享地址
		sharePic.putExtra("shareText", shareText);// 标题
		sharePic.putExtra("shareType", 1);// 操作的类型
		sharePic.putExtra("pid", picId);// 图片ID
		sharePic.putExtra("time", time);// 时间
		sharePic.putExtra("gps", gps);// 地址
		startActivity(sharePic);
	}

	/**
	 * 删除当前图片
	 */
	private void deletePic() {
		info = connectMgr.getActiveNetworkInfo();
		if (info == null) {
			mBottomBarZone.setVisibility(View.GONE);
			Toast.makeText(this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isDeleting) {
			return;
		}
		// An item with a detailUrl is deleted on the server by DeleteAsyncTask, which requires
		// login and user info; mUserInfo is set here before the request reads it.
		if (mImageItem.hasValue("detailUrl")) {
			boolean isLogin = PreferenceUtil.getInstance(this).getBoolean("loginStatus", false);
			if (isLogin) {
				SharedPreferences userInfo = getSharedPreferences("personDetail", Context.MODE_PRIVATE);
				mUserInfo = userInfo.getString("userInfo", null);
				if (mUserInfo == null) {
					Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
					return;
				}
				mBottomBarZone.setVisibility(View.GONE);
				new DeleteAsyncTask().execute(mCurrentShaKey);
			} else {
				Intent loginActivity = new Intent(this, LoginActivity.class);
				startActivity(loginActivity);
			}
		} else {
			// A local-only item is removed from the pool's disk level at once and the success
			// message reloads the pager.
			mBottomBarZone.setVisibility(View.GONE);
			mImagePool.removeItem(PoolItem.LEVEL_DISK, mCurrentShaKey);
			mDeletePics.add(mCurrentShaKey);
			mBrowsePicsHander.sendEmptyMessage(MSG_DELETE_SUCCESS);
		}
	}

	/**
	 * Returns the removed shakeys as the "deletedPics" string array with RESULT_OK; the array is
	 * empty when nothing was deleted.
	 */
	private void finishSelf() {
		String[] deletePictures = new String[mDeletePics.size()];
		for (int i = 0; i < mDeletePics.size(); i++) {
			deletePictures[i] = mDeletePics.get(i);
		}
		Intent data = new Intent();
		data.putExtra("deletedPics", deletePictures);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The editor receives the current shakey; its result comes back through onActivityResult to
	 * handleRequestCodeEditorPics.
	 */
	private void editPic() {
		mBottomBarZone.setVisibility(View.GONE);
		Intent editPicIntent = new Intent(this, EditorPicsActivity.class);
		editPicIntent.putExtra("shakey", mCurrentShaKey);
		startActivityForResult(editPicIntent, REQUEST_CODE_EDITOR_PICS);
	}

	/**
	 * Back closes the open menu first and otherwise finishes with the deleted-pictures result; the
	 * key is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mBottomBarZone.getVisibility() == View.VISIBLE) {
				mBottomBarContent.startAnimation(mBottomBarDismissAnimation);
			} else {
				exitByUser();
			}
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	private void exitByUser() {
		finishSelf();
	}

	// =================================================================================================
	private class BrowseAdapter extends PagerAdapter {
		public BrowseAdapter() {
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// instantiateItem returns the page view itself, so identity comparison is enough.
			return v == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			Log.d(TAG, "BrowseAdapter2 destroyItem position == " + position);
			View v = (View) view;
			container.removeView(v);
			try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(TAG, "BrowseAdapter2 instantiateItem position == " + position);

			View view = mLayoutInflater.inflate(R.layout.fragment_picture_detail_page, container, false);
			String shaKey = imageList.get(position).getValue("shakey");
			ImagePool.ImageItem imageItem = mImagePool.getItem(shaKey);
			ImageView image = (ImageView) view.findViewById(R.id.img_detail);
			ProgressBar loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageFetcher.loadDetailImage(imageItem, image, mWindowWidth, mWindowWidth, new BrowsePicsCustomerInterface(loadingBar));
			// Tapping a picture shows or hides the top bar and the info zone.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trigleShowTopAndBottom();
				}
			});

			container.addView(view);
			return view;
		}
	}

	/**
	 * Receives load events for one page and posts show and hide requests for that page's progress
	 * bar through the handler; a failed load hides the bar as a finished one does.
	 */
	private class BrowsePicsCustomerInterface implements ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface {
		private ProgressBar mProgressBar;

		public BrowsePicsCustomerInterface(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}

		public void onProcessStart(String shaKey) {
			Message msg = mBrowsePicsHander.obtainMessage(MSG_SHOW_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mBrowsePicsHander.sendMessage(msg);
		}

		public void onProcessProgress(String shaKey, int progress) {
		}

		public void onProcessFinish(String shaKey) {
			Message msg = mBrowsePicsHander.obtainMessage(MSG_DISMISS_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mBrowsePicsHander.sendMessage(msg);
		}

		public void onProcessFailed(String shaKey) {
			Message msg = mBrowsePicsHander.obtainMessage(MSG_DISMISS_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mBrowsePicsHander.sendMessage(msg);
		}

		public void onStorageFinish(String shaKey, String path) {
			// Records the local file path under "detailPath" on the pool's disk level for that
			// picture.
			mImagePool.updateItem(PoolItem.LEVEL_DISK, shaKey, "detailPath", path);
		}
	}

	// =================================================================================================
	class DeleteAsyncTask extends AsyncTask<String, Void, Void> {
		private String shaKey;
		private boolean deletedSuccess = false;

		@Override
		protected void onPreExecute() {
			isDeleting = true;
			mLoadingImageIndex = 0;
			mBrowsePicsHander.sendEmptyMessage(MSG_SHOW_LOADING);
		}

		@Override
		protected void onPostExecute(Void result) {
			isDeleting = false;
			mLoadingImageIndex = 0;
			// The success message is queued before the dismiss message, so the pager is reloaded
			// before the loading zone hides.
			if (deletedSuccess) {
				mBrowsePicsHander.sendEmptyMessage(MSG_DELETE_SUCCESS);
			} else {
				Toast.makeText(BrowsePicsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
			mBrowsePicsHander.sendEmptyMessage(MSG_DISMISS_LOADING);
		}

		@Override
		protected Void doInBackground(String... params) {
			shaKey = params[0];
			ImagePool.ImageItem imageItemToDelete = mImagePool.getItem(shaKey);
			// A key no longer in the pool returns with deletedSuccess still false, which shows the
			// failure toast.
			if (null == imageItemToDelete) {
				return null;
			}
			try {
				if (imageItemToDelete.hasValue("detailUrl")) {
					DeletePicRequest deletePicRequest = new DeletePicRequest(BrowsePicsActivity.this, mBrowsePicsHander);
					deletePicRequest.setPicId(imageItemToDelete.getValue("picId"));
					String deletePicReturn = (String) deletePicRequest.doRequest();
					Log.d(TAG, "deletePicReturn : " + deletePicReturn);
					// Missing "msg" or "status" keys throw JSONException, and a status of the
					// string "false" throws too; both land in the catch and count as failure.
					JSONObject mResult = new JSONObject(deletePicReturn);
					String mMsg = mResult.getString("msg");
					String mStatus = mResult.getString("status");
					Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
					Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
					if (mStatus.equals("false")) {
						Log.d(TAG, "删除错误");
						throw new Exception("删除失败");
					}
				}
				// Reached only when the server accepted the delete or the item has no detailUrl;
				// the key is then removed from the pool and recorded.
				mImagePool.removeItem(PoolItem.LEVEL_DISK, shaKey);
				mDeletePics.add(shaKey);
				deletedSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
				deletedSuccess = false;
			}
			return null;
		}
	}

	// =================================================================================================
	class DeletePicRequest extends HttpRequest {
		private String mPicId;

		public DeletePicRequest(Context context, Handler handler) {
			super(context, handler);
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			List<NameValuePair> paramList = new LinkedList<NameValuePair>();
			paramList.add(new BasicNameValuePair("m", "delmypic"));
			paramList.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
			paramList.add(new BasicNameValuePair("uid", mUserInfo));
			paramList.add(new BasicNameValuePair("pid", mPicId));
			return paramList;
		}

		public void setPicId(String picId) {
			mPicId = picId;
		}

		@Override
		protected String getRequestURL() {
			return "http://www.photos.example//api/pic.php";
		}
	}

	// =================================================================================================
	class UploadAsyncTask extends AsyncTask<String, Void, Void> {
		private String shaKey;
		private boolean upLoadSuccess = false;

		@Override
		protected void onPreExecute() {
			mLoadingImageIndex = 0;
			mBrowsePicsHander.sendEmptyMessage(MSG_SHOW_LOADING);
		}

		@Override
		protected void onPostExecute(Void result) {
			mLoadingImageIndex = 0;
			mBrowsePicsHander.sendEmptyMessage(MSG_DISMISS_LOADING);
			// Removing the key under the lock is what lets a CheckUploadingAsyncTask waiting on it
			// stop polling.
			synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
				MyPicturesFragment.sUpLoadingImageItemList.remove(shaKey);
			}
			if (upLoadSuccess) {
				sharePic(mImagePool.getItem(shaKey));
			} else {
				Toast.makeText(BrowsePicsActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			shaKey = params[0];
			ImagePool.ImageItem loadingItem = mImagePool.getItem(shaKey);
			try {
				String addPicReturn;
				synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
					MyPicturesFragment.sUpLoadingImageItemList.add(shaKey);
				}
				addPicReturn = MyPicturesFragment.uploadOnePic(mUserInfo, loadingItem);
				Log.d(TAG, "addPicReturn == " + addPicReturn);
				// A null reply is turned into a RequestException so it follows the same failure
				// path as other errors.
				if (addPicReturn == null) {
					throw new RequestException("上传图片，返回null");
				}
				MyPicturesFragment.parseReturnAddPic(BrowsePicsActivity.this, mUserInfo, loadingItem, addPicReturn);
				upLoadSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "上传失败");
			}
			return null;
		}
	}

	// =================================================================================================
	@SuppressLint("HandlerLeak")
	class BrowsePicsHander extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				// Shows the next frame and reposts itself after 100 ms; e.g. index 13 shows frame
				// 13 % 10 = 3, the fourth image.
				mLoadingZone.setVisibility(View.VISIBLE);
				mLoadingImageView.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex % mLoadingAnimImages.length]);
				mLoadingImageIndex++;
				sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
				break;
			case MSG_DISMISS_LOADING:
				mLoadingImageIndex = 0;
				// Removing pending show messages is what stops the frame loop.
				removeMessages(MSG_SHOW_LOADING);
				mLoadingZone.setVisibility(View.GONE);
				break;
			case MSG_DELETE_SUCCESS:
				Toast.makeText(BrowsePicsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				// Reloads the list and clamps the index, e.g. deleting the last of 5 at index 4
				// leaves 4 items and index 3; an empty list finishes the activity with its result.
				imageList = mImagePool.getImageItemList();
				Log.d(TAG, "MSG_DELETE_SUCCESS imageList.size() == " + imageList.size());
				if (imageList.size() > 0) {
					if (mCurrentIndex >= imageList.size()) {
						mCurrentIndex = imageList.size() - 1;
					} else if (mCurrentIndex < 0) {
						mCurrentIndex = 0;
					}
					mBrowseAdapter = new BrowseAdapter();
					mViewPager.setAdapter(mBrowseAdapter);
					mViewPager.setCurrentItem(mCurrentIndex);
					onPageSelected(mCurrentIndex);
				} else {
					finishSelf();
				}
				break;
			case MSG_SHOW_DOWNLOADING_PIC:
				// obj is the progress bar of the page whose load started or ended.
				if (msg.obj != null) {
					ProgressBar progressBar = (ProgressBar) msg.obj;
					progressBar.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_DISMISS_DOWNLOADING_PIC:
				if (msg.obj != null) {
					ProgressBar progressBar = (ProgressBar) msg.obj;
					progressBar.setVisibility(View.GONE);
				}
				break;

			}
		}

	}

	// =================================================================================================
	class CheckUploadingAsyncTask extends AsyncTask<String, Void, Void> {
		private String shaKey;

		@Override
		protected void onPreExecute() {
			mLoadingImageIndex = 0;
			mBrowsePicsHander.sendEmptyMessage(MSG_SHOW_LOADING);
		}

		@Override
		protected void onPostExecute(Void result) {
			mBrowsePicsHander.sendEmptyMessage(MSG_DISMISS_LOADING);
			if (mImagePool.getItem(shaKey).hasValue("shareUrl")) {
				sharePic(mImagePool.getItem(shaKey));
			} else {
				Toast.makeText(BrowsePicsActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			shaKey = params[0];
			ImagePool.ImageItem imageItem = mImagePool.getItem(shaKey);
			// Polls once a second until the upload running elsewhere stores a shareUrl on the
			// item, or ends without one (it leaves the uploading list); an interrupt is only
			// logged and the wait goes on.
			while (!imageItem.hasValue("shareUrl")) {
				synchronized (MyPicturesFragment.sUpLoadingSyncObject) {
					if (!MyPicturesFragment.sUpLoadingImageItemList.contains(shaKey)) {
						break;
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}

	// =================================================================================================
	private void trigleShowTopAndBottom() {
		if (mShowTopAndBottom) {
			mShowTopAndBottom = false;
			mPicInfoZone.startAnimation(mPicInfoDismissAnimation);
			mTopbar.startAnimation(mTopBarDismissAnimation);
		} else {
			mShowTopAndBottom = true;
			mTopbar.startAnimation(mTopBarShowAnimation);
			mPicInfoZone.startAnimation(mPicInfoShowAnimation);
		}
	}

	/**
	 * RESULT_OK refreshes the pages and refills the info panel of the current picture; cancel and
	 * any other code are only logged.
	 */
	private void handleRequestCodeEditorPics(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (mBrowseAdapter != null) {
				mBrowseAdapter.notifyDataSetChanged();
			}
			onPageSelected(mCurrentIndex);
		} else if (resultCode == RESULT_CANCELED) {
			Log.d(TAG, "取消编辑图片");
		} else {
			Log.d(TAG, "编辑图片出错！resultCode == " + resultCode);
		}
	}

	// =================================================================================================
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * The proximity reading equal to the sensor's maximum range counts as far: normal audio mode
	 * and the screen-off lock released; any smaller reading switches to in-call mode and takes the
	 * lock.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float distance = event.values[0];
		if (mMediaPlayer.isPlaying()) {
			if (distance == this.mSensor.getMaximumRange()) {
				this.audioManager.setMode(AudioManager.MODE_NORMAL);// 远离时恢复普通模式
				boolean isHoldingWakeLock = mWakeLock.isHeld();
				if (isHoldingWakeLock) {
					this.mWakeLock.setReferenceCounted(false);
					this.mWakeLock.release();
				}
			} else {
				this.audioManager.setMode(AudioManager.MODE_IN_CALL);// 靠近时切换为通话模式
				boolean isHoldingWakeLock = mWakeLock.isHeld();
				if (!isHoldingWakeLock) {
					mWakeLock.acquire();
				}
			}
		} else {
			// With reference counting off, one release drops the lock no matter how many acquires
			// came before. The sound goes back to the normal mode once playback has ended.
			this.audioManager.setMode(AudioManager.MODE_NORMAL);
			this.mWakeLock.setReferenceCounted(false);
			this.mWakeLock.release();
		}
	}

}
