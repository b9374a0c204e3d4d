/*
 * Previews a set of pictures as full-size pages in a ViewPager with a strip of square thumbnails
 * below, and keeps the two in step through one Handler message,
 * MSG_HORIZONTAL_GALLERY_ITEM_CLICKED, which both thumbnail taps and page swipes post. The picture
 * keys, title, digest and cover come from the "browseGallerySpFile" preferences, and views are
 * sized and filled in global-layout listeners once their dimensions are known. Each selection
 * refreshes the date, address, comment and optional voice record, which plays through one shared
 * MediaPlayer while the proximity sensor switches the audio mode and a screen-off wake lock. The
 * commit button writes the gallery to GalleryPool, updating the stored item or inserting a new
 * one, and then opens BrowseGalleryActivity.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.ExpandTextViewUtils;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.GalleryPool.GalleryItem;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * The activity itself listens for button clicks, pager page changes and proximity sensor events,
 * so each of those callbacks is a method of this class.
 */
public class PreShowGalleryActivity extends FragmentActivity implements
		OnClickListener, OnPageChangeListener, SensorEventListener {

	private static final String TAG = "PreShowGalleryActivity";

	/**
	 * Values for mState; onClick flips between them and handleHorizontalGalleryItemClicked resets
	 * to EXPAND.
	 */
	private static final int EXPAND = 1;
	private static final int SHINK = 2;

	/**
	 * When true, the commit button only finishes and writes nothing to GalleryPool.
	 */
	private boolean mIsFromBrowse;
	/**
	 * Key of the picture tapped on the previous screen; onCreate turns it into mClickIndex.
	 */
	private String mClickImageKey;
	/**
	 * Index of the selected picture, -1 before the first selection. A message for this same index
	 * is ignored, which ends the loop of setCurrentItem raising onPageSelected, which posts
	 * another message.
	 */
	private int lastItemClicked = -1;
	private TextView mPicDate;
	private TextView mPicLocation;

	private View mTopbar;
	private View mPicInfoZone;
	private HorizontalScrollView mHorizontalGallery;
	private LinearLayout mRow;
	/** 预览大图 */
	private ViewPager mViewPager;
	private PreShowGalleryPagerAdapter mPreShowGalleryPagerAdapter;
	private TextView mClickIndexHint;
	private ImageView aimImageView;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private AudioManager audioManager;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Message codes for PreShowGalleryHandler; for the click message arg1 is the picture index and
	 * arg2 is 1 when the thumbnail strip should scroll.
	 */
	private final static int MSG_HORIZONTAL_GALLERY_ITEM_CLICKED = 100;
	private final static int MSG_SHOW_DOWNLOADING_PIC = 101;
	private final static int MSG_DISMISS_DOWNLOADING_PIC = 102;

	/**
	 * Bound to the same view id as mPlayRecordButton; its background switches between the play and
	 * pause icons.
	 */
	private ImageView playRecorde;
	// 进行录音播放的对象
	private MediaPlayer mMediaPlayer;
	/**
	 * Read from preferences and written back unchanged on commit.
	 */
	private String mGalleryDigest;
	/**
	 * Created in onCreate, so it runs messages on the main thread; image-loading callbacks post
	 * through it instead of touching views directly.
	 */
	private PreShowGalleryHandler mPreShowGalleryHandler;
	private AnimationDrawable animationLoading;
	/**
	 * Thumbnails and full-size pages use separate fetchers, each with its own named cache, so
	 * entries of the two sizes stay apart.
	 */
	private ImageFetcher mImageFetcherThumb;
	private ImageFetcher mImageFetcherDetail;
	private ImagePool mImagePool;
	/**
	 * One thumbnail view per entry of mSelectedPics, built once in the row's layout listener;
	 * index i matches key i and pager position i.
	 */
	private View[] mGalleryItemViews;
	private LayoutInflater mLayoutInflater;
	private GalleryPool mGalleryPool;
	private GalleryItem mGalleryPoolItem;
	/**
	 * Pager size in pixels, 0 until the pager is first laid out; pages are decoded to this size.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	/** 横向缩略 */
	private int mRowItemWidth = -1;

	/** 横向缩略图一行能够显示的最大数量 ：RowWidth / RowItemWidth */
	private int mMaxItemsOfRow = 0;

	/**
	 * Bottom info-zone animations, loaded on the zone's first layout; their listeners set the
	 * visibility.
	 */
	private Animation mPicInfoDismissAnimation;

	private Animation mPicInfoShowAnimation;

	/**
	 * Arrow rotations for the comment expand button: down turns 0 to -180 degrees, up turns back.
	 */
	private RotateAnimation mArrowDownRotateAnimation;
	private RotateAnimation mArrowUpRotateAnimation;

	private TextView mCommentDetailTextView;
	private View expandZone;
	private ImageView mExpandButton;

	/**
	 * Record file of the selected picture; set only when that picture has a "recordPath", and the
	 * play zone is hidden otherwise.
	 */
	private String mRecordPath;
	private TextView mRecordLengthTextView;
	private View mPlayRecordZone;
	private ImageView mPlayRecordButton;

	/**
	 * Comment state: EXPAND while the comment is collapsed to two lines, so the button expands it,
	 * and SHINK while it is expanded. The expand button toggles it, and choosing another picture
	 * resets it to EXPAND.
	 */
	private int mState = EXPAND;

	private String mGalleryTitle;
	/**
	 * Picture keys in display order; after onCreate it is never null, so getCount and the loops
	 * can use its length directly.
	 */
	private String[] mSelectedPics;
	/**
	 * Key of the gallery being edited; when present the matching GalleryPool item is updated on
	 * commit instead of inserting a new one.
	 */
	private String mGalleryKey;
	private String mGalleryCoverPicShaKey;
	private String mGalleryCreateTime;

	/**
	 * Whether the top bar and info zone are shown; tapping a full-size picture toggles it.
	 */
	private boolean mShowTopAndBottom = true;

	/**
	 * Loaded in the top bar's layout listener, so they stay null until the bar has been laid out
	 * once.
	 */
	private Animation mTopBarShowAnimation = null;
	private Animation mTopBarDismissAnimation = null;
	private ImageView mCommitButton;
	private ImageView mReturnButton;

	/**
	 * Position opened first; stays 0 when no key was passed or the key is not in the list.
	 */
	private int mClickIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preshow_gallery);
		Intent intent = getIntent();
		// Extras from the starting screen; the gallery data itself arrives through preferences,
		// not the intent.
		mIsFromBrowse = intent.getBooleanExtra("isFromBrowse", false);
		mClickImageKey = intent.getStringExtra("clickImageKey");

		mGalleryPool = GalleryPool.getInstance(this);
		// Preferences hold the gallery being previewed; the same file later receives the key of a
		// newly inserted gallery.
		SharedPreferences sp = this.getSharedPreferences("browseGallerySpFile",
				Context.MODE_PRIVATE);

		String selectedPics = sp.getString("galleryPics", null);
		if (selectedPics != null) {
			// Keys are stored joined by "##", so "a##b##c" gives three keys in that order.
			mSelectedPics = selectedPics.split("##");
		}
		// An absent preference leaves an empty array, so the pager and strip show no pages.
		if (mSelectedPics == null) {
			mSelectedPics = new String[] {};
		}
		mGalleryKey = sp.getString("galleryKey", null);
		if (mGalleryKey != null) {
			// A null item here makes the commit button insert a new gallery.
			mGalleryPoolItem = mGalleryPool.getItem(mGalleryKey);
		}
		mGalleryTitle = sp.getString("galleryTitle", null);
		mGalleryDigest = sp.getString("galleryDigest", null);
		mGalleryCoverPicShaKey = sp.getString("galleryCover", null);
		if (mClickImageKey != null) {
			// 计算当前点击的是第几张
			for (int i = 0; i < mSelectedPics.length; i++) {
				if (mClickImageKey.equals(mSelectedPics[i])) {
					mClickIndex = i;
					break;
				}
			}
		}

		// One player serves every record; each play resets and reloads it, and onDestroy releases
		// it.
		mMediaPlayer = new MediaPlayer();
		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Proximity sensor, registered in onResume and unregistered in onPause.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		// While held, this lock type lets the system turn the screen off when something is near
		// the sensor.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

		// Each fetcher gets its own cache name with a 0.4 memory share, attached through the
		// support fragment manager.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "preShowGalleryThumb");
		cacheParams.setMemCacheSizePercent(0.4f);
		mImageFetcherThumb = new ImageFetcher(this);
		mImageFetcherThumb.setLoadingImage(R.drawable.loading_img);
		mImageFetcherThumb.setImageFadeIn(false);
		mImageFetcherThumb.addImageCache(getSupportFragmentManager(),
				"preShowGalleryThumb", cacheParams);

		ImageCache.ImageCacheParams cacheParams2 = new ImageCache.ImageCacheParams(
				this, "preShowGalleryDetail");
		cacheParams2.setMemCacheSizePercent(0.4f);
		mImageFetcherDetail = new ImageFetcher(this);
		mImageFetcherDetail.setLoadingImage(R.drawable.loading_img);
		mImageFetcherDetail.setImageFadeIn(false);
		mImageFetcherDetail.addImageCache(getSupportFragmentManager(),
				"preShowGalleryDetail", cacheParams2);

		mLayoutInflater = LayoutInflater.from(this);
		mImagePool = ImagePool.getInstance(this);
		mPreShowGalleryHandler = new PreShowGalleryHandler();

		// Rotations pivot on the arrow's centre; fillAfter keeps the final angle until the
		// opposite rotation runs.
		mArrowDownRotateAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mArrowDownRotateAnimation.setInterpolator(new LinearInterpolator());
		mArrowDownRotateAnimation.setDuration(200);
		mArrowDownRotateAnimation.setFillAfter(true);

		mArrowUpRotateAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mArrowUpRotateAnimation.setInterpolator(new LinearInterpolator());
		mArrowUpRotateAnimation.setDuration(200);
		mArrowUpRotateAnimation.setFillAfter(true);

		// Must run last: the layout listeners it registers use the handler, fetchers, inflater and
		// pools created above.
		findAllViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies ExpandTextViewUtils to the comment view when a configuration change reaches
		// this live activity.
		ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
	}

	private void findAllViews() {
		playRecorde = (ImageView) findViewById(R.id.play_record);
		aimImageView = (ImageView) findViewById(R.id.play_record_aim_img);
		expandZone = findViewById(R.id.expand_zone);
		mReturnButton = (ImageView) findViewById(R.id.return_button);
		mReturnButton.setOnClickListener(this);
		mCommitButton = (ImageView) findViewById(R.id.commit_button);
		mCommitButton.setOnClickListener(this);
		mPicDate = (TextView) findViewById(R.id.date_textview);
		mPicLocation = (TextView) findViewById(R.id.location_textview);

		mTopbar = findViewById(R.id.top_bar);
		// The listener stays registered and runs on every layout, but the null checks make it load
		// each animation only once.
		mTopbar.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (mTopBarShowAnimation == null) {
							mTopBarShowAnimation = AnimationUtils
									.loadAnimation(
											PreShowGalleryActivity.this,
											R.anim.top_bar_show);
							mTopBarShowAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
											// The show animation makes the bar visible at its
											// start so the slide-in is seen; the dismiss animation
											// hides it only at its end.
											mTopbar.setVisibility(View.VISIBLE);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
										}
									});
						}
						if (mTopBarDismissAnimation == null) {
							mTopBarDismissAnimation = AnimationUtils
									.loadAnimation(
											PreShowGalleryActivity.this,
											R.anim.top_bar_dismiss);
							mTopBarDismissAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											mTopbar.setVisibility(View.GONE);
										}
									});
						}
					}
				});
		mTopbar.setOnClickListener(this);

		mPicInfoZone = findViewById(R.id.pic_info_zone);
		mPicInfoZone.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if (mPicInfoDismissAnimation == null) {
							mPicInfoDismissAnimation = AnimationUtils
									.loadAnimation(
											PreShowGalleryActivity.this,
											R.anim.bottom_bar_dismiss);
							mPicInfoDismissAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											mPicInfoZone
													.setVisibility(View.GONE);
										}
									});
						}
						if (mPicInfoShowAnimation == null) {
							mPicInfoShowAnimation = AnimationUtils
									.loadAnimation(
											PreShowGalleryActivity.this,
											R.anim.bottom_bar_show);
							mPicInfoShowAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
											mPicInfoZone
													.setVisibility(View.VISIBLE);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
										}
									});
						}
					}
				});

		mHorizontalGallery = (HorizontalScrollView) findViewById(R.id.horizontal_gallery);
		mRow = (LinearLayout) findViewById(R.id.row);
		// Runs the setup once, on the first layout where the row has been measured. Example: row
		// height 120 and strip width 720 give 120 px thumbnails and 6 per visible row.
		mRow.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (mRowItemWidth < 0) {
							mRowItemWidth = mRow.getHeight();
							Log.d(TAG, "mRowHeight == " + mRowItemWidth);

							mMaxItemsOfRow = mHorizontalGallery.getWidth()
									/ mRowItemWidth;
							Log.d(TAG, "mMaxItemsOfRow == " + mMaxItemsOfRow);

							if (mGalleryItemViews == null) {
								// Each thumbnail posts the click message with arg2 0, so a tap
								// selects without scrolling the strip.
								mGalleryItemViews = new View[mSelectedPics.length];
								Log.d(TAG, "mGalleryItemViews.length == "
										+ mGalleryItemViews.length);
								for (int i = 0; i < mGalleryItemViews.length; i++) {
									final int index = i;
									mGalleryItemViews[i] = mLayoutInflater
											.inflate(
													R.layout.pre_show_horizontal_gallery_item,
													null);
									mGalleryItemViews[i]
											.setLayoutParams(new LinearLayout.LayoutParams(
													mRowItemWidth,
													LayoutParams.MATCH_PARENT));
									mGalleryItemViews[i]
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Message msg = mPreShowGalleryHandler
															.obtainMessage();
													msg.arg1 = index;
													msg.arg2 = 0;
													msg.what = MSG_HORIZONTAL_GALLERY_ITEM_CLICKED;
													mPreShowGalleryHandler
															.sendMessage(msg);
												}
											});
									ImageView image = (ImageView) mGalleryItemViews[i]
											.findViewById(R.id.gallery_item_image);
									// Thumbnails are decoded as squares of the row height.
									mImageFetcherThumb
											.loadImage(
													mImagePool
															.getItem(mSelectedPics[i]),
													image,
													mRowItemWidth,
													mRowItemWidth,
													new DefaultThumbCustomerInterface(
															PreShowGalleryActivity.this),
													new DefaultDetailCustomerInterface(
															PreShowGalleryActivity.this));
									// Added in index order, so child i of the row is thumbnail i.
									mRow.addView(mGalleryItemViews[i]);
								}
							}
						}
					}
				});
		mPlayRecordZone = findViewById(R.id.play_record_zone);
		mPlayRecordButton = (ImageView) findViewById(R.id.play_record);
		mRecordLengthTextView = (TextView) findViewById(R.id.record_length);

		mCommentDetailTextView = (TextView) findViewById(R.id.comment_detail);
		// Starts collapsed at two lines, matching the initial EXPAND state.
		mCommentDetailTextView.setMaxLines(2);
		mExpandButton = (ImageView) findViewById(R.id.expand_button);
		mExpandButton.setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Waits until the pager has a non-zero size, since pages decode at that
						// size; the adapter is set only then, and the first selection is posted
						// for mClickIndex without scrolling.
						if (mImageWidth <= 0 || mImageHeight <= 0) {
							mImageWidth = mViewPager.getWidth();
							mImageHeight = mViewPager.getHeight();
							if (mPreShowGalleryPagerAdapter == null) {
								mPreShowGalleryPagerAdapter = new PreShowGalleryPagerAdapter();
								mViewPager
										.setAdapter(mPreShowGalleryPagerAdapter);
							}
							Message msg = mPreShowGalleryHandler
									.obtainMessage();
							msg.what = MSG_HORIZONTAL_GALLERY_ITEM_CLICKED;
							msg.arg1 = mClickIndex;
							msg.arg2 = 0;
							mPreShowGalleryHandler.sendMessage(msg);

						}
					}
				});
		mViewPager.setOnPageChangeListener(this);
		mClickIndexHint = (TextView) findViewById(R.id.index_hint);
	}

	/**
	 * Starts both hide or both show animations together; the animation listeners do the visibility
	 * changes.
	 */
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

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Lets the fetchers run again after onPause told them to exit early.
		mImageFetcherThumb.setExitTasksEarly(false);
		mImageFetcherDetail.setExitTasksEarly(false);
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		// onPause does not stop the player, so the play icon is set from the player's real state
		// on return.
		if (mMediaPlayer.isPlaying()) {
			playRecorde.setBackgroundResource(R.drawable.pause_record_white);
			aimImageView.setVisibility(View.VISIBLE);
		} else {
			playRecorde.setBackgroundResource(R.drawable.play_record_white);
			aimImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Unpauses, asks running fetch tasks to exit early, and flushes both caches while the
		// activity is in the background.
		mImageFetcherThumb.setPauseWork(false);
		mImageFetcherThumb.setExitTasksEarly(true);
		mImageFetcherThumb.flushCache();
		mImageFetcherDetail.setPauseWork(false);
		mImageFetcherDetail.setExitTasksEarly(true);
		mImageFetcherDetail.flushCache();
		// Pairs with the registration in onResume; the lock and the in-call mode the sensor may
		// have set are let go with it.
		mSensorManager.unregisterListener(this);
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes both image caches and frees the player for good; no playback is possible after
		// this.
		mImageFetcherThumb.closeCache();
		mImageFetcherDetail.closeCache();
		mMediaPlayer.release();
	}

	/**
	 * 计算点击的缩略图的位置，返回值 :HorizontalScrollView.scrollTo(int x)的x值
	 * 
	 * @param itemIndex
	 */
	private int computerXScrollTo(int itemIndex) {

		// Scrolls so the selected thumbnail sits near the middle. Example: 6 per row and 120 px
		// items; index 5 gives left 3, delta 2, x 240, so items 2 to 7 show with item 5 in the
		// fourth slot.
		int left = (mMaxItemsOfRow / 2);

		int delter = itemIndex - left;

		// Items in the first half-row need no scroll; HorizontalScrollView.scrollTo also clamps
		// past the far end.
		if (delter < 0) {
			delter = 0;
		}

		return mRowItemWidth * delter;

	}

	@SuppressLint("HandlerLeak")
	private class PreShowGalleryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HORIZONTAL_GALLERY_ITEM_CLICKED:
				// arg2 0 means a thumbnail tap or the initial selection; any other value means a
				// page swipe, which also scrolls the strip.
				handleHorizontalGalleryItemClicked(msg.arg1, msg.arg2 == 0 ? false
						: true);
				break;
			case MSG_SHOW_DOWNLOADING_PIC:
				// obj is the progress bar of one pager page; a message without one is ignored.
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

			default:
				break;
			}
		}
	}

	/**
	 * Ties one page's progress bar to its detail fetch: start shows the bar, finish and failure
	 * hide it, each by posting to the handler.
	 */
	private class BrowsePicsCustomerInterface implements
			ImageWorkCustomerInterface {

		private ProgressBar mProgressBar;

		public BrowsePicsCustomerInterface(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}

		@Override
		public void onProcessStart(String shaKey) {
			Message msg = mPreShowGalleryHandler
					.obtainMessage(MSG_SHOW_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mPreShowGalleryHandler.sendMessage(msg);
		}

		@Override
		public void onProcessProgress(String shaKey, int progress) {
		}

		@Override
		public void onProcessFinish(String shaKey) {
			Message msg = mPreShowGalleryHandler
					.obtainMessage(MSG_DISMISS_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mPreShowGalleryHandler.sendMessage(msg);
		}

		@Override
		public void onProcessFailed(String shaKey) {
			Message msg = mPreShowGalleryHandler
					.obtainMessage(MSG_DISMISS_DOWNLOADING_PIC);
			msg.obj = mProgressBar;
			mPreShowGalleryHandler.sendMessage(msg);
		}

		@Override
		public void onStorageFinish(String shaKey, String cacheFilePath) {
			// Records where the full-size file was cached as the item's "detailPath" in ImagePool
			// at disk level.
			mImagePool.updateItem(PoolItem.LEVEL_DISK, shaKey, "detailPath", cacheFilePath);
		}

	}

	/**
	 * 处理横向缩略图点击事件
	 * 
	 * @param clickIndex
	 *            点击的图片在数组中的位置
	 * @param needScroll
	 *            false - Click事件触发，点击图标设置mViewPager；否则由onPageSelected回调触发
	 */
	private void handleHorizontalGalleryItemClicked(int clickIndex,
			boolean needScroll) {

		// A repeat of the current index does nothing, which stops the echo from onPageSelected
		// after setCurrentItem.
		if (lastItemClicked != clickIndex) {

			// The range check covers the initial -1 as well as any index out of range.
			if (lastItemClicked >= 0 && lastItemClicked < mSelectedPics.length) {
				((ImageView) mGalleryItemViews[lastItemClicked]
						.findViewById(R.id.gallery_item_background))
						.setVisibility(View.GONE);
			}

			// A record playing for the previous picture is stopped and the icons reset before the
			// new one is shown.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				playRecorde.setBackgroundResource(R.drawable.play_record_white);
				aimImageView.setVisibility(View.GONE);
			}
			ImageItem imageItem = mImagePool.getItem(mSelectedPics[clickIndex]);

			lastItemClicked = clickIndex;

			((ImageView) mGalleryItemViews[clickIndex]
					.findViewById(R.id.gallery_item_background))
					.setVisibility(View.VISIBLE);

			// If this changes the page, onPageSelected posts another message, but lastItemClicked
			// already equals the index, so it is ignored.
			mViewPager.setCurrentItem(lastItemClicked);

			// Only page swipes scroll the strip; a tapped thumbnail is already on screen.
			if (needScroll) {
				int xScrollTo = computerXScrollTo(lastItemClicked);
				mHorizontalGallery.scrollTo(xScrollTo, 0);
			}
			// Shown 1-based: index 2 of 10 pictures reads "3/10".
			mClickIndexHint.setText((clickIndex + 1) + "/" + mSelectedPics.length);
			if (imageItem.hasValue("address")) {
				mPicLocation.setText(imageItem.getValue("address"));
			} else {
				mPicLocation.setText("无法获得拍摄地址");
			}

			// The length text gets a '' suffix, so a record length of 5 shows as "5''".
			if (imageItem.hasValue("recordPath")) {
				mPlayRecordZone.setVisibility(View.VISIBLE);
				mRecordPath = imageItem.getValue("recordPath");
				mRecordLengthTextView.setText(imageItem.getValue("recordLength") + "''");
			} else {
				mPlayRecordZone.setVisibility(View.GONE);
			}

			Log.d(TAG, "imageItem.getValue(ImageStorageDBColumns.COLUMN_NAME_COMMENT) : "
					+ imageItem.getValue("comment"));
			setComment(imageItem.getValue("comment"));
			// A newly selected picture starts collapsed: if the last comment was expanded, the
			// arrow turns back and the helper is called again as the expand button would.
			if (mState == SHINK) {
				mState = EXPAND;
				mExpandButton.startAnimation(mArrowUpRotateAnimation);
				ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
			}
			long timestamp = imageItem.getImageItemTime();
			// A timestamp of 0 or less counts as unknown. Fields are joined without zero padding,
			// so minute 5 shows as ":5".
			if (timestamp > 0) {
				int year = TimeUtils.yearFromTimestamp(timestamp);
				int month = TimeUtils.monthFromTimestamp(timestamp);
				int day = TimeUtils.dayOfMonthFromTimestamp(timestamp);
				int hour = TimeUtils.hourOfDayFromTimestamp(timestamp);
				int minute = TimeUtils.minuteOfHourFromTimestamp(timestamp);

				mPicDate.setText(year + "-" + month + "-" + day
						+ "  " + hour + ":" + minute);
			} else {
				mPicDate.setText("时间未知");
			}
		}

	}

	/**
	 * A null or empty comment hides both the text and the expand button; otherwise the expand zone
	 * shows only when the text spans more than two lines.
	 */
	private void setComment(String comment) {
		if (comment != null && !comment.equals("")) {
			mCommentDetailTextView.setVisibility(View.VISIBLE);
			mCommentDetailTextView.setText(comment);
			mExpandButton.setVisibility(View.VISIBLE);

			if (mCommentDetailTextView.getLineCount() <= 2) {
				expandZone.setVisibility(View.GONE);
			} else if (mCommentDetailTextView.getLineCount() > 2) {
				expandZone.setVisibility(View.VISIBLE);
				mExpandButton.setVisibility(View.VISIBLE);
			}

		} else {
			mCommentDetailTextView.setVisibility(View.GONE);
			mExpandButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Flips mState, turns the arrow the matching way, then hands the text view to
		// ExpandTextViewUtils.
		case R.id.expand_button:
			if (mState == EXPAND) {
				mState = SHINK;
				mExpandButton.startAnimation(mArrowDownRotateAnimation);
			} else if (mState == SHINK) {
				mState = EXPAND;
				mExpandButton.startAnimation(mArrowUpRotateAnimation);
			}
			ExpandTextViewUtils.expandTextView(mCommentDetailTextView);
			break;

		case R.id.play_record_zone:
			// A tap while playing only stops playback and resets the icons.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				playRecorde.setBackgroundResource(R.drawable.play_record_white);
				aimImageView.setVisibility(View.GONE);
				return;
			} else {
				if (mRecordPath != null) {
					File file = new File(mRecordPath);
					if (file.exists()) {
						try {
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							// reset returns the player to its idle state, which setDataSource
							// needs after an earlier stop or completion; prepare loads
							// synchronously before start.
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(mRecordPath);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							// When playback ends the player is stopped and the icons go back to
							// the play state.
							mMediaPlayer
									.setOnCompletionListener(new OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											mMediaPlayer.stop();
											playRecorde
													.setBackgroundResource(R.drawable.play_record_white);
											aimImageView
													.setVisibility(View.GONE);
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
			break;

		case R.id.return_button:
			finish();
			break;

		case R.id.commit_button:
			// Opened from browsing, commit only closes this screen.
			if (mIsFromBrowse) {
				finish();
				break;
			}

			if (mGalleryPoolItem != null) {
				mGalleryPoolItem.update("galleryTitle", mGalleryTitle);
				mGalleryPoolItem.update("galleryDigest", mGalleryDigest);
				mGalleryPoolItem.update("galleryCoverKey",
						mGalleryCoverPicShaKey);
				mGalleryPoolItem.update("galleryPicsNum",
						String.valueOf(mSelectedPics.length));

				// Keys are joined with "##" and the trailing separator is cut: ["a","b"] gives
				// "a##b##", stored as "a##b"; no keys stores null.
				String s = "";
				for (int i = 0; i < mSelectedPics.length; i++) {
					s += mSelectedPics[i] + "##";
				}
				mGalleryPoolItem.update("galleryPics",
						s.equals("") ? null : s.substring(0, s.length() - 2));
				// Marks the change time with the current clock, then saves the item at disk level.
				mGalleryPoolItem.update("changeInfoTime",
						String.valueOf(System.currentTimeMillis()));
				mGalleryPool.updateItem(PoolItem.LEVEL_DISK, mGalleryPoolItem);
			} else {
				insertNewGallery();
			}
			// Opens the gallery browser on top of this activity, which is not finished here.
			Intent intent = new Intent(this, BrowseGalleryActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a gallery item from the previewed data, saves it at disk level and returns it.
	 */
	private GalleryItem insertNewGallery() {
		GalleryItem galleryPoolItem = new GalleryItem();
		// The key is the current time in milliseconds as a string; the created time comes from a
		// second clock read.
		galleryPoolItem.update("galleryKey",
				String.valueOf(System.currentTimeMillis()));
		galleryPoolItem.update("galleryTitle", mGalleryTitle);
		galleryPoolItem.update("galleryDigest", mGalleryDigest);
		galleryPoolItem.update("galleryCoverKey", mGalleryCoverPicShaKey);
		galleryPoolItem.update("galleryCreatedtime",
				String.valueOf(System.currentTimeMillis()));
		galleryPoolItem.update("galleryPicsNum",
				String.valueOf(mSelectedPics.length));

		String s = "";
		for (int i = 0; i < mSelectedPics.length; i++) {
			s += mSelectedPics[i] + "##";
		}
		Log.d(TAG, "COLUMN_NAME_GALLERY_PICS == " + s);
		galleryPoolItem.update("galleryPics",
				s.equals("") ? null : s.substring(0, s.length() - 2));
		// changeInfoTime comes from TimeUtils on a fixed readable time string rather than the
		// clock.
		galleryPoolItem.update("changeInfoTime", String.valueOf(TimeUtils
				.timestampFromReadableTime("0000-00-00 00:00:00")));
		mGalleryPool.insertItem(PoolItem.LEVEL_DISK, galleryPoolItem);

		// The new key goes to "galleryKey" in the same preferences file onCreate reads it from;
		// commit writes synchronously.
		Editor spEditor = this.getSharedPreferences("browseGallerySpFile",
				Context.MODE_PRIVATE).edit();
		spEditor.putString("galleryKey", galleryPoolItem.getValue("galleryKey"));

		spEditor.commit();
		return galleryPoolItem;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// arg2 1 asks the handler to scroll the thumbnail strip to follow the swipe.
		Message msg = mPreShowGalleryHandler.obtainMessage();
		msg.arg1 = position;
		msg.arg2 = 1;
		msg.what = MSG_HORIZONTAL_GALLERY_ITEM_CLICKED;
		mPreShowGalleryHandler.sendMessage(msg);
	}

	/**
	 * Builds one page per picture key, in the order of mSelectedPics.
	 */
	private class PreShowGalleryPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mSelectedPics.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's object is its own root view.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroyItem position == " + position);
			View view = (View) object;
			container.removeView(view);
			try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(TAG, "instantiateItem position == " + position);
			View layout = mLayoutInflater.inflate(
					R.layout.fragment_picture_detail_page, container, false);

			// The page position indexes mSelectedPics directly, so pages and thumbnails share
			// positions.
			final String shaKey = mSelectedPics[position];
			ImageItem imageItem = mImagePool.getItem(shaKey);
			ImageView imageView = (ImageView) layout
					.findViewById(R.id.img_detail);
			ProgressBar progressBar = (ProgressBar) layout
					.findViewById(R.id.loading_bar);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			// Decodes at the pager's measured size; the page's own progress bar shows while the
			// image loads.
			mImageFetcherDetail.loadDetailImage(imageItem, imageView,
					mImageWidth, mImageHeight,
					new BrowsePicsCustomerInterface(progressBar));

			container.addView(layout);
			// Tapping a full-size picture hides or shows the top bar and info zone.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					trigleShowTopAndBottom();
				}
			});
			return layout;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	/*
	 * 实现距离感应听筒和扬声器模式切换
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acts only during playback: a reading equal to the sensor's maximum range counts as
		// nothing near, giving normal mode and no lock; anything closer gives in-call mode and
		// holds the screen-off lock.
		float distance = event.values[0];
		if (mMediaPlayer.isPlaying()) {
			if (distance == mSensor.getMaximumRange()) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if (mWakeLock.isHeld()) {
					// Turning off reference counting first makes this single release drop the lock
					// at once.
					mWakeLock.setReferenceCounted(false);
					mWakeLock.release();
				}
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				// The isHeld check keeps repeated near readings from acquiring the lock more than
				// once.
				if (!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
			}
		}else{
			// Playback has ended: the normal mode comes back and the lock is let go.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			mWakeLock.setReferenceCounted(false);
			mWakeLock.release();
		}
	}
}
