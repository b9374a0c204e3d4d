/*
 * Shows one saved gallery and lets the user share it. On each resume the activity reads the
 * gallery key, title, digest, creation time and a "##"-joined list of image keys from a private
 * preferences file. It then looks the gallery up in GalleryPool, shows the cover and header, and
 * rebuilds a grid of thumbnails grouped by hour. The more button opens a bottom bar that leads to
 * editing the gallery or picking images; back and return clear the preferences file and go to
 * MainActivity. Sharing runs a background task that registers the gallery and its images with the
 * server, then uses the handler to open the share screen. The same handler animates the loading
 * overlay for the request objects it is passed to.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.bean.GalleryInfoFromServer;
import com.tortemex.selfdriving.model.request.CheckGalleryInfoRequest;
import com.tortemex.selfdriving.model.request.CheckImageInfoRequest;
import com.tortemex.selfdriving.model.request.UpdateGalleryImageListRequest;
import com.tortemex.selfdriving.model.request.UploadGalleryRequest;
import com.tortemex.selfdriving.model.request.UploadPicRequest;
import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultGalleryCoverCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.GalleryPool.GalleryItem;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImagePool.SameHourImageGroup;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BrowseGalleryActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "BrowseGalleryActivity";

	/**
	 * Private preferences file holding the gallery being browsed, under the keys galleryKey,
	 * galleryPics, galleryTitle, galleryDigest and galleryCreateTime; onResume reads it and
	 * finishSelfAndJumpToMain clears it.
	 */
	public static final String BROWSE_GALLERY_SP_FILE_NAME = "browseGallerySpFile";

	/**
	 * Each MSG_SHOW_LOADING shows the next loading frame and posts itself again 100 ms later, so
	 * the animation runs until MSG_DISMISS_LOADING removes the pending repeats.
	 */
	private static final int MSG_SHOW_LOADING = 90;

	private static final int MSG_DISMISS_LOADING = 91;

	/**
	 * Sent by ShareGalleryAsyncTask.onPostExecute once sharing succeeded; the handler then opens
	 * SharedActivity.
	 */
	private static final int MSG_JUMP_SHARE_ACTIVITY  = 95;

	private ImagePool mImagePool;

	private GalleryPool mGalleryPool;

	/**
	 * Gallery being shown, looked up by key in onResume; the share task can replace it, and the
	 * handler reads the share extras from it.
	 */
	private GalleryItem mGalleryPoolItem;

	private BrowseGalleryHanlder mBrowseGalleryHandler;

	/**
	 * Loads the square grid thumbnails; mImageFetcherDetail loads the full-width cover. Each has
	 * its own cache.
	 */
	private ImageFetcher mImageFetcherThumb;

	private ImageFetcher mImageFetcherDetail;

	/**
	 * Screen width in pixels, used both for the cover width and for the thumbnail size.
	 */
	private int mWindowWidth = 0;

	private LayoutInflater mLayoutInflater;

	private LinearLayout mPicsListLinearLayout;

	private int mPicsListMargLayoutinLeft = 0;

	private int mPicsListLayoutMarginRight = 0;

	private int mPicsSpcaing = 0;

	/**
	 * Side length in pixels of each square thumbnail, worked out in onCreate from the screen
	 * width, the margins, the spacing and the column count.
	 */
	private int mPicsListItemWidth = 0;

	/**
	 * Thumbnails per grid row, read from an integer resource; it is the divisor for the item width
	 * and for the row count.
	 */
	private int mPicsListColumnNums = 0;

	private int mPicsSplitLineZoneWidth = 0;

	private int mPicsSplitLineZoneMarginLeft = 0;

	private Resources mResources;

	private String mGalleryKey;

	/**
	 * Image keys of the gallery, split from the "##" string in preferences; becomes an empty array
	 * when nothing is stored.
	 */
	private String[] mSelectedPics;

	private String mGalleryTitle;

	private String mGalleryDigest;

	private ImageView mCoverImage;

	private String mGalleryCreateTime;

	private TextView mGalleryTitleTextView;

	private TextView mGalleryDateTextView;

	private TextView mGalleryPicsNumTextView;

	private TextView mGalleryDigestTextView;

	private int mCoverImgHeight = 0;
	/**
	 * 删除/添加图片、编辑画集的底部浮界面
	 */
	private View mBottomBar;

	private View mBottomBarContent;

	private Button mAddAndRemoveButton;

	private Button mEditorGalleryButton;

	private Button mCacelButton;

	private Animation mBottomDismissAnimation = null;

	private Animation mBottomShowAnimation = null;

	/**
	 * Cover image key copied into a newly built GalleryItem in the share task.
	 */
	private String mGalleryCoverPicShaKey;

	private View mLoadingZone;

	private ImageView mLoadingImg;

	/**
	 * Counts loading frames; it is taken modulo the frame count, so it can grow without going out
	 * of range.
	 */
	private int mLoadingImageIndex = 0;

	private int[] mLoadingAnimImages = null;
	{
		// Instance initializer holding the ten frames that MSG_SHOW_LOADING cycles through; it
		// runs before onCreate.
		mLoadingAnimImages = new int[] { R.drawable.loading_img1,
				R.drawable.loading_img2, R.drawable.loading_img3,
				R.drawable.loading_img4, R.drawable.loading_img5,
				R.drawable.loading_img6, R.drawable.loading_img7,
				R.drawable.loading_img8, R.drawable.loading_img9,
				R.drawable.loading_img10 };
	}

	private ImageView mReturnButton;

	/**
	 * Bound to the more button, which opens the bottom bar.
	 */
	private ImageView mCommitButton;

	private ImageView mShareButton;

	/**
	 * Sets up both image fetchers, the layout measurements and the bottom-bar animations, then
	 * binds the views; the data itself is loaded in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_gallery);

		mImagePool = ImagePool.getInstance(this);
		mGalleryPool = GalleryPool.getInstance(this);

		/**
		 * 缩略图显示的ImageFetcher
		 */
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "browseGalleryThumb");
		// Each of the two caches may use 40% of the memory cache budget.
		cacheParams.setMemCacheSizePercent(0.40f);
		mImageFetcherThumb = new ImageFetcher(this);
		mImageFetcherThumb.setLoadingImage(R.drawable.loading_img);
		mImageFetcherThumb.setImageFadeIn(false);
		// The cache is attached through the support fragment manager under the same name as its
		// params.
		mImageFetcherThumb.addImageCache(getSupportFragmentManager(),
				"browseGalleryThumb", cacheParams);

		/**
		 * 大图显示的ImageFetcher
		 */
		ImageCache.ImageCacheParams cacheParams2 = new ImageCache.ImageCacheParams(
				this, "browseGalleryDetail");
		cacheParams2.setMemCacheSizePercent(0.40f);
		mImageFetcherDetail = new ImageFetcher(this);
		mImageFetcherDetail.setLoadingImage(R.drawable.loading_img);
		mImageFetcherDetail.setImageFadeIn(false);
		mImageFetcherDetail.addImageCache(getSupportFragmentManager(),
				"browseGalleryDetail", cacheParams2);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWindowWidth = dm.widthPixels;

		mResources = getResources();
		mPicsListColumnNums = mResources
				.getInteger(R.integer.browse_gallery_pics_list_column_nums);
		mPicsSplitLineZoneWidth = (int) mResources
				.getDimension(R.dimen.browse_gallery_pics_split_line_zone_width);
		Log.d(TAG, "mPicsSplitLineZoneWidth == " + mPicsSplitLineZoneWidth);
		mPicsListMargLayoutinLeft = (int) mResources
				.getDimension(R.dimen.browse_gallery_pics_date_margin_left);
		mPicsListLayoutMarginRight = (int) mResources
				.getDimension(R.dimen.browse_gallery_pics_date_margin_right);
		mPicsSplitLineZoneMarginLeft = (int) mResources
				.getDimension(R.dimen.browse_gallery_pics_split_line_zone_margin_left);
		mPicsSpcaing = (int) mResources
				.getDimension(R.dimen.browse_gallery_pics_spacing);
		mLayoutInflater = LayoutInflater.from(this);
		// Integer division drops any leftover pixels; for example, width 720, margins 20 and 20, 3
		// columns and spacing 10 give (720-20-20-2*10)/3 = 220.
		mPicsListItemWidth = (mWindowWidth - mPicsListMargLayoutinLeft
				- mPicsListLayoutMarginRight - (mPicsListColumnNums - 1)
				* mPicsSpcaing)
				/ mPicsListColumnNums;

		mCoverImgHeight = (int) mResources
				.getDimension(R.dimen.browse_gallery_cover_height);

		mBottomDismissAnimation = AnimationUtils.loadAnimation(this,
				R.anim.bottom_bar_dismiss);
		// The bar is set GONE only when the dismiss animation ends, so the content slides out
		// before the bar disappears; until then the bar still counts as VISIBLE.
		mBottomDismissAnimation
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mBottomBar.setVisibility(View.GONE);
					}
				});

		mBottomShowAnimation = AnimationUtils.loadAnimation(this,
				R.anim.bottom_bar_show);

		// Created on the main thread, so its messages are handled on the UI thread even when
		// request objects post from the background task.
		mBrowseGalleryHandler = new BrowseGalleryHanlder();

		// Must run after setContentView and before onResume, which writes into these views.
		findAllViews();
	}

	/**
	 * Everything is read again from preferences and the pools on each resume, and the thumbnail
	 * grid is rebuilt from scratch.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d(TAG, "onResume");
		SharedPreferences sp = getSharedPreferences(
				BROWSE_GALLERY_SP_FILE_NAME, Context.MODE_PRIVATE);
		mGalleryKey = sp.getString("galleryKey", null);
		if (mGalleryKey != null) {
			mGalleryPoolItem = mGalleryPool.getItem(mGalleryKey);
		}
		// No gallery under the stored key (none stored, or the sync removed it meanwhile): there
		// is nothing left to show.
		if (mGalleryPoolItem == null) {
			finish();
			return;
		}

		String selectedPics = sp.getString("galleryPics", null);
		Log.d(TAG, "selectedPics == " + selectedPics);
		if (selectedPics != null) {
			// The keys are split on the literal "##", so "a##b##c" gives three keys.
			mSelectedPics = selectedPics.split("##");
		}
		if (mSelectedPics == null) {
			mSelectedPics = new String[0];
		}

		mGalleryTitle = sp.getString("galleryTitle", null);
		mGalleryDigest = sp.getString("galleryDigest", null);
		/**
		 * cover img. load the local cover path if set, else the cover image
		 * key from the image pool, else the cover url from the network. if
		 * none is set use a default img
		 */
		if (mGalleryPoolItem.hasValue("galleryCoverPath")) {
			// A local cover file is decoded at screen width by the cover height.
			mImageFetcherDetail.loadImageLocal(mGalleryPoolItem.getValue("galleryCoverPath"),mCoverImage, mWindowWidth, mCoverImgHeight);
		} else if (mGalleryPoolItem.hasValue("galleryCoverKey")) {
			// The cover key is resolved to an ImageItem through ImagePool before it is loaded.
			mImageFetcherDetail.loadGalleryImage(mImagePool.getItem(mGalleryPoolItem
					.getValue("galleryCoverKey")), mCoverImage, mWindowWidth, mCoverImgHeight,
					null, null);
		} else if (mGalleryPoolItem.hasValue("galleryCoverUrl")) {
			mImageFetcherDetail.loadGalleryCoverImageURL(mGalleryPoolItem,mCoverImage, mWindowWidth, mCoverImgHeight,
					new DefaultGalleryCoverCustomerInterface(
							BrowseGalleryActivity.this));
		} else {
			// Without any cover source, the loading drawable is set as the background, not as the
			// image.
			mCoverImage.setBackgroundResource(R.drawable.loading_img);
		}
		mGalleryCreateTime = sp.getString("galleryCreateTime", null);

		/**
		 * title
		 */
		if (mGalleryTitle != null && !mGalleryTitle.equals("")) {

			mGalleryTitleTextView.setText(mGalleryTitle);
		} else {
			mGalleryTitleTextView.setText("没有标题");
		}

		/**
		 * date
		 */
		long timestamp = 0;
		// The stored creation time is parsed with Long.valueOf, in the same unit as
		// System.currentTimeMillis; a non-numeric value throws NumberFormatException.
		if (mGalleryCreateTime != null) {
			timestamp = Long.valueOf(mGalleryCreateTime);

		} else {
			// A missing creation time shows today's date.
			timestamp = System.currentTimeMillis();
		}
		int year = TimeUtils.yearFromTimestamp(timestamp);
		int month = TimeUtils.monthFromTimestamp(timestamp);
		int day = TimeUtils.dayOfMonthFromTimestamp(timestamp);
		mGalleryDateTextView.setText(year + "年" + month + "月" + day
				+ "日");

		/**
		 * pics number
		 */
		mGalleryPicsNumTextView = (TextView) findViewById(R.id.pics_number);
		// The count is the length of the key array, including keys that oragnizePics skips because
		// they have no ImageItem.
		mGalleryPicsNumTextView.setText((new StringBuilder(String
				.valueOf(mSelectedPics.length))).append("张").toString());

		/**
		 * digest
		 */
		mGalleryDigestTextView = (TextView) findViewById(R.id.digest);
		if (mGalleryDigest != null && !mGalleryDigest.equals("")) {

			mGalleryDigestTextView.setText(mGalleryDigest);
		} else {

			mGalleryDigestTextView.setText("没有摘要");

		}

		/**
		 * pics list
		 */
		oragnizePics();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Binds the views and routes their clicks to onClick. The loading zone gets a listener so that
	 * it becomes clickable and absorbs taps while it is shown; onClick has no case for it.
	 */
	private void findAllViews() {
		mReturnButton = (ImageView) findViewById(R.id.return_button);
		mReturnButton.setOnClickListener(this);
		mCommitButton = (ImageView) findViewById(R.id.more_button);
		mCommitButton.setOnClickListener(this);
		mCoverImage = (ImageView) findViewById(R.id.cover_img);

		mAddAndRemoveButton = (Button) findViewById(R.id.add_recmove_pic_button);
		mAddAndRemoveButton.setOnClickListener(this);

		mEditorGalleryButton = (Button) findViewById(R.id.editor_gallery_button);
		mEditorGalleryButton.setOnClickListener(this);

		mGalleryTitleTextView = (TextView) findViewById(R.id.gallery_title);
		mGalleryDateTextView = (TextView) findViewById(R.id.date);

		mPicsListLinearLayout = (LinearLayout) findViewById(R.id.pics_list_item_layout);

		mBottomBar = findViewById(R.id.bottom_bar);
		mBottomBar.setOnClickListener(this);

		mBottomBarContent = findViewById(R.id.bottom_bar_conent);

		mCacelButton = (Button) findViewById(R.id.cancel_button);
		mCacelButton.setOnClickListener(this);

		mShareButton=(ImageView) findViewById(R.id.share_button);
		mShareButton.setOnClickListener(this);

		mLoadingZone = findViewById(R.id.loading_zone);
		mLoadingZone.setOnClickListener(this);
		mLoadingImg = (ImageView) findViewById(R.id.loading_img);
	}

	/**
	 * Groups the selected images into year/month/day/hour buckets in a sorted list. For each
	 * bucket it inflates a block with a header, a split line sized to the grid, rows of square
	 * thumbnails and the distinct addresses.
	 */
	private void oragnizePics() {

		// Runs on every resume, so the earlier blocks are removed first or they would pile up.
		mPicsListLinearLayout.removeAllViews();
		List<SameHourImageGroup> mAllPics = new ArrayList<ImagePool.SameHourImageGroup>();

		Log.d(TAG, "mSelectedPics.length == " + mSelectedPics.length);
		for (int i = 0; i < mSelectedPics.length; i++) {
			ImageItem imagePoolItem = mImagePool.getItem(mSelectedPics[i]);
			// Keys with no ImageItem in the pool are logged and left out of the grid.
			if (imagePoolItem != null && mSelectedPics[i] != null) {

				/**
				 * 将mSelectedPics中的图片按年/月/日/小时分组加入mAllPics
				 */
				long time = imagePoolItem.getImageItemTime();
				int year = TimeUtils.yearFromTimestamp(time);
				int month = TimeUtils.monthFromTimestamp(time);
				int day = TimeUtils.dayOfMonthFromTimestamp(time);
				int hour = TimeUtils.hourOfDayFromTimestamp(time);

				boolean handled = false;
				int j = 0;
				// Ordered insert: the scan stops at a bucket of the same hour, or at the first
				// bucket for which early() is false; if the loop runs off the end, j equals the
				// size.
				while (j < mAllPics.size()) {
					if (mAllPics.get(j).sameHour(year, month, day, hour)) {
						handled = true;
						break;
					}
					if (!mAllPics.get(j).early(year, month, day, hour)) {
						break;
					}
					j++;
				}
				if (handled) {
					// j points at the matching bucket, so the image joins it.
					mAllPics.get(j).getImagesList().add(imagePoolItem);
				} else {

					SameHourImageGroup group = new ImagePool.SameHourImageGroup(
							year, month, day, hour);
					// A new bucket goes in at j, which means before the first bucket early()
					// rejected, or at the end of the list.
					mAllPics.add(j, group);
					group.getImagesList().add(imagePoolItem);
				}
			} else {
				Log.d(TAG, "oragnizePics imagePoolItem == null. shakey == : "
						+ mSelectedPics[i]);
			}
		}

		for (int i = 0; i < mAllPics.size(); i++) {

			SameHourImageGroup sameDayImageGroup = mAllPics.get(i);
			View sameDayGroupLayout = mLayoutInflater.inflate(
					R.layout.browse_gallery_pics_list_layout, null);
			TextView dateTextView = (TextView) sameDayGroupLayout
					.findViewById(R.id.date_textview);
			// Header text is "year-month-day  hour时", with unpadded numbers.
			dateTextView.setText(sameDayImageGroup.mYear + "-" + sameDayImageGroup.mMonth + "-" + sameDayImageGroup.mDay + "  " + sameDayImageGroup.mHour + "时");

			/**
			 * 如果是结果集的第一个group,那么将上面的浅色分割线隐藏。
			 * 如果是结果集的最后一个group，那么将下面的浅色分割线以及大分割线隐藏。
			 */
			if (i == 0) {

				sameDayGroupLayout.findViewById(
						R.id.pics_date_info_top_split_line_zone).setVisibility(
						View.INVISIBLE);
			}

			if (i == mAllPics.size() - 1) {

				sameDayGroupLayout.findViewById(
						R.id.pics_date_info_bottom_split_line_zone)
						.setVisibility(View.INVISIBLE);
				View picsListSplitLineZone = sameDayGroupLayout
						.findViewById(R.id.pics_list_split_line_zone);
				picsListSplitLineZone.setVisibility(View.INVISIBLE);

				View picsLocationSplitLineZone = sameDayGroupLayout
						.findViewById(R.id.pics_location_split_line_zone);
				picsLocationSplitLineZone.setVisibility(View.INVISIBLE);
			}

			// Looked up again for every group, including the last where it is hidden, because it
			// is sized below either way.
			View picsListSplitLineZone = sameDayGroupLayout
					.findViewById(R.id.pics_list_split_line_zone);

			LinearLayout picsList = (LinearLayout) sameDayGroupLayout
					.findViewById(R.id.pics_list);

			int maxLines = 0;
			// Ceiling division; for example, 7 images in 3 columns give 7/3+1 = 3 rows, while 6
			// give exactly 2.
			if (sameDayImageGroup.getGroupSize() % mPicsListColumnNums == 0) {
				maxLines = sameDayImageGroup.getGroupSize()
						/ mPicsListColumnNums;
			} else {
				maxLines = mAllPics.get(i).getGroupSize()
						/ mPicsListColumnNums + 1;
			}
			/**
			 * 根据行数确定picsListSplitLineZone的高度
			 */
			int picsListLineHeight = mPicsListItemWidth * maxLines
					+ (maxLines - 1) * mPicsSpcaing;

			// The split line spans all rows and the gaps between them; for example, item 220, 3
			// rows and spacing 10 give 220*3+2*10 = 680.
			LayoutParams picsListSplitLineZoneLayoutParams = new RelativeLayout.LayoutParams(
					mPicsSplitLineZoneWidth, picsListLineHeight);
			picsListSplitLineZoneLayoutParams.setMargins(
					mPicsSplitLineZoneMarginLeft, 0, 0, 0);
			picsListSplitLineZone
					.setLayoutParams(picsListSplitLineZoneLayoutParams);

			// imageIndex runs across all rows, so the last row holds only the leftover images and
			// has no empty cells.
			int imageIndex = 0;
			// The set drops duplicate addresses; HashSet has no fixed iteration order, so the
			// order of places in the text can vary.
			HashSet<String> set = new HashSet<String>();
			String locationText = "";

			for (int j = 0; j < maxLines; j++) {

				// Each row is as tall as one thumbnail is wide, giving square cells; every row
				// after the first gets a top gap of the spacing.
				LinearLayout onePicLine = new LinearLayout(this);
				onePicLine.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						mPicsListItemWidth);
				if (j != 0) {
					layoutParams.setMargins(0, mPicsSpcaing, 0, 0);
				}
				onePicLine.setLayoutParams(layoutParams);

				for (int k = 0; k < mPicsListColumnNums; k++) {

					if (imageIndex < sameDayImageGroup.getGroupSize()) {
						ImageItem imageitem = sameDayImageGroup
								.getImagesList().get(imageIndex);
						if (imageitem.hasValue("address")) {
							set.add(imageitem
									.getValue("address"));
						}
						ImageView imageView = new ImageView(this);
						// The cell is item width wide and fills the row height, so it is square.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mPicsListItemWidth, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
						imageView.setBackgroundColor(mResources.getColor(R.color.color_blue));
						imageView.setScaleType(ScaleType.CENTER_CROP);
						// The first column keeps the blue background and no margin; the other
						// columns get a left gap and a gray background.
						if (k != 0) {
							params.setMargins(mPicsSpcaing, 0, 0, 0);
							imageView.setBackgroundColor(mResources.getColor(R.color.color_gray));
						}
						imageView.setLayoutParams(params);
						// Thumbnails are requested at item-width by item-width pixels.
						mImageFetcherThumb
								.loadImage(
										imageitem,
										imageView,
										mPicsListItemWidth,
										mPicsListItemWidth,
										new DefaultThumbCustomerInterface(this),
										new DefaultDetailCustomerInterface(this));
						// The click carries the image's shakey to PreShowGalleryActivity.
						imageView
								.setOnClickListener(new ImageClickListener(
										imageitem
												.getValue("shakey")));
						imageIndex++;
						onePicLine.addView(imageView);
					}

				}
				picsList.addView(onePicLine);
			}

			TextView locationTextView = (TextView) sameDayGroupLayout
					.findViewById(R.id.pics_location_text);
			for (String s : set) {

				locationText += s + " ";
			}
			// locationText starts as "" and is never null, so only the empty check matters; with
			// no addresses the unknown-place text is shown.
			if (locationText != null && !locationText.equals("")) {
				locationTextView.setText(locationText);
			} else {
				locationTextView.setText("未知");
			}
			mPicsListLinearLayout.addView(sameDayGroupLayout);
		}

	}

	/**
	 * Back is always consumed: it dismisses the bottom bar with its animation if the bar is
	 * showing, otherwise it leaves for MainActivity. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				// A second back during the dismiss animation starts it again, because the bar
				// stays VISIBLE until the animation ends.
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			} else {
				finishSelfAndJumpToMain();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Opens PreShowGalleryActivity at the clicked image, flagged as coming from browsing.
	 */
	class ImageClickListener implements View.OnClickListener {
		String imageKey = null;

		public ImageClickListener(String key) {
			imageKey = key;
		}

		@Override
		public void onClick(View v) {
			/**
			 * 跳转到PreShowGalleryActivity
			 */
			Intent intent = new Intent();
			intent.setClass(BrowseGalleryActivity.this,
					PreShowGalleryActivity.class);
			intent.putExtra("isFromBrowse", true);
			intent.putExtra("clickImageKey", imageKey);

			startActivity(intent);
			overridePendingTransition(R.anim.browse_fade, R.anim.browse_hold);

		}
	}

	/**
	 * Used by back and by the return button; the bottom bar does not animate on this path.
	 */
	private void finishSelfAndJumpToMain() {
		SharedPreferences sp = getSharedPreferences(
				BROWSE_GALLERY_SP_FILE_NAME, Context.MODE_PRIVATE);
		// Wipes every key in the browse file; commit writes synchronously, before MainActivity
		// starts.
		sp.edit().clear().commit();

		/**
		 * 清除MainActivity之上的活动,确保只有一个MainActivity实例
		 */
		Intent intent = new Intent();
		intent.setClass(BrowseGalleryActivity.this, MainActivity.class);
		intent.putExtra("whichPage", 1);
		// With CLEAR_TOP, any activities above an existing MainActivity in the task are finished;
		// whichPage 1 is passed along for MainActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_bar:
		case R.id.cancel_button:
			/**
			 * 点击BottomBar或取消按钮，BottomBar消失
			 */
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			}
			break;

		case R.id.editor_gallery_button: {

			// The bar is hidden at once, with no dismiss animation, before EditorGalleryActivity
			// opens.
			mBottomBar.setVisibility(View.GONE);
			Intent intent = new Intent(BrowseGalleryActivity.this,EditorGalleryActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.add_recmove_pic_button: {

			// With no images in the pool, the user is told to import images first, the bar closes
			// and nothing opens.
			if (mImagePool.getImageItemList().isEmpty()){
				Toast.makeText(BrowseGalleryActivity.this, "当前没有图片,请先导入图片", Toast.LENGTH_SHORT).show();
				mBottomBar.setVisibility(View.GONE);
				break;
			}
			mBottomBar.setVisibility(View.GONE);
			Intent intent = new Intent(BrowseGalleryActivity.this,SelectPicsActivity.class);
			// SelectPicsActivity is told it is adding or removing pictures of this gallery.
			intent.putExtra("purpose", "addRemoveGalleryPics");
			startActivity(intent);
			break;
		}
		case R.id.return_button: {
			/**
			 * 在return暂无动画
			 */
			finishSelfAndJumpToMain();
			break;
		}
		case R.id.more_button:
			// The bar opens only from GONE; a tap while it is still sliding out does nothing.
			if (mBottomBar.getVisibility() == View.GONE) {
				mBottomBar.setVisibility(View.VISIBLE);
				mBottomBarContent.startAnimation(mBottomShowAnimation);
			}
			break;
		case R.id.share_button: {
			/**
			 * 网络判断
			 */
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Fetched before the login check but only used on the logged-in path; null means no
			// active network.
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			/**
			 * 判断登录
			 */
			PreferenceUtil pref = PreferenceUtil.getInstance(this);
			// Checks in order: logged in, stored user info, then network; any failed check ends
			// the click with a toast, or with the login screen when logged out.
			boolean isLogin = pref.getBoolean("loginStatus",Boolean.FALSE);
			if (isLogin) {
				/**
				 * 读取用户信息
				 */
				SharedPreferences sp = getSharedPreferences(
						"personDetail",
						Context.MODE_PRIVATE);
				// Stored in a field because the request objects in the share task send it to the
				// server.
				mUserInfo = sp.getString("userInfo",
						null);
				if (mUserInfo == null) {
					Toast.makeText(BrowseGalleryActivity.this, "没有用户信息",
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (info == null) {
					Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
					break;

				}
				/**
				 * 网络上传
				 */
				ShareGalleryAsyncTask sharedGalleryTask = new ShareGalleryAsyncTask();
				sharedGalleryTask.execute();
			} else {
				/**
				 * 跳转登录界面
				 */

				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);

			}

			break;
		}
		}
	}

	/**
	 * Runs in the background in order: find or register the gallery on the server, make sure each
	 * image exists there, then send the full key list. onPostExecute then either opens the share
	 * screen or reports failure.
	 */
	class ShareGalleryAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only when doInBackground finishes its try block without an exception.
		 */
		private boolean mCheckGallerySuccess = false;

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread once doInBackground returns.
			synchronized (mShareSyncObject) {
				mShareAsyncTaskRunning = false;
			}
			if (mCheckGallerySuccess) {

				mBrowseGalleryHandler.sendEmptyMessage(MSG_JUMP_SHARE_ACTIVITY);

			} else {
				Toast.makeText(BrowseGalleryActivity.this, "分享失败",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			// The check and the set share one lock, so two tasks cannot both see false and both
			// proceed.
			synchronized (mShareSyncObject) {
				if (mShareAsyncTaskRunning) {
					return null;
				} else {
					mShareAsyncTaskRunning = true;
				}
			}

			try {
				/**
				 * 如果没有从画集池找到匹配的画集。那么这是个新画集。封装成一个GalleryItem
				 */
				GalleryItem galleryToShare = mGalleryPoolItem;
				// If there is no gallery item, a new one is built from the fields read in
				// onResume, with the current time as both key and creation time.
				if (galleryToShare == null) {
					galleryToShare = new GalleryItem();
					galleryToShare
							.update("galleryKey",
									String.valueOf(System.currentTimeMillis()));
					galleryToShare
							.update("galleryTitle",
									mGalleryTitle);
					galleryToShare
							.update("galleryDigest",
									mGalleryDigest);
					galleryToShare
							.update("galleryCoverKey",
									mGalleryCoverPicShaKey);
					galleryToShare
							.update("galleryCreatedtime",
									String.valueOf(System.currentTimeMillis()));
					galleryToShare
							.update("galleryPicsNum",
									String.valueOf(mSelectedPics.length));

					String selectedShaKeysString = "";
					for (int i = 0; i < mSelectedPics.length; i++) {
						selectedShaKeysString += mSelectedPics[i] + "##";
					}
					Log.d(TAG,
							"COLUMN_NAME_GALLERY_PICS == "
									+ selectedShaKeysString);
					// The keys are joined with "##" and the trailing "##" is cut off; for example,
					// ["a","b"] becomes "a##b##" and then "a##b", while an empty selection stores
					// null.
					galleryToShare
							.update("galleryPics",
									selectedShaKeysString.equals("") ? null
											: selectedShaKeysString
													.substring(
															0,
															selectedShaKeysString
																	.length() - 2));
					// Stored back so the handler reads the share extras from this item.
					mGalleryPoolItem = galleryToShare;
				}
				/**
				 * 判断该画集在服务器中是否存在
				 */
				if (!galleryToShare
						.hasValue("galleryId")) {

					// Only a gallery without a galleryId is looked up on the server by its key. If
					// it is found, its id, share URL and cover URL are written to the pool at disk
					// level; if not, the gallery is uploaded and the reply is handed to
					// parseReturnUploadGallery with the pool.
					CheckGalleryInfoRequest checkGalleryInfoRequest = new CheckGalleryInfoRequest(
							BrowseGalleryActivity.this, mBrowseGalleryHandler,
							galleryToShare
									.getValue("galleryKey"));

					String checkGalleryInfoRequestReturn = (String) checkGalleryInfoRequest
							.doRequest();
					Log.d(TAG, "checkGalleryInfoRequestReturn : "
							+ checkGalleryInfoRequestReturn);
					GalleryInfoFromServer galleryInfoFromServer = checkGalleryInfoRequest
							.parseCheckGalleryInfoReturn(checkGalleryInfoRequestReturn);
					if (galleryInfoFromServer != null) {

						// The values go into the pool under the gallery key, not into
						// galleryToShare directly.
						mGalleryPool
								.updateItem(
										PoolItem.LEVEL_DISK,
										galleryToShare
												.getValue("galleryKey"),
										"galleryId",
										String.valueOf(galleryInfoFromServer.galleryId));
						mGalleryPool
						.updateItem(
								PoolItem.LEVEL_DISK,
								galleryToShare
										.getValue("galleryKey"),
								"shareUrl",
								galleryInfoFromServer.shareUrl);
						mGalleryPool
						.updateItem(
								PoolItem.LEVEL_DISK,
								galleryToShare
										.getValue("galleryKey"),
								"galleryCoverUrl",
								galleryInfoFromServer.coverUrl);
					} else {

						UploadGalleryRequest uploadGalleryRequest = new UploadGalleryRequest(
								BrowseGalleryActivity.this,
								BrowseGalleryActivity.this.mBrowseGalleryHandler,
								mUserInfo, galleryToShare);

						String uploadGalleryRequestReturn = (String) uploadGalleryRequest
								.doRequest();
						Log.d(TAG, "uploadGalleryRequestReturn : "
								+ uploadGalleryRequestReturn);
						uploadGalleryRequest.parseReturnUploadGallery(
								mGalleryPool, uploadGalleryRequestReturn);
					}
				}
				/**
				 * 向服务器发送本地新加的图片
				 */
				for (int i = 0; i < mSelectedPics.length; i++) {

					// Each selected key needs an ImageItem in the pool; an exception from any step
					// ends the task and onPostExecute reports failure. Images without a picId are
					// checked on the server; ones found there are copied locally and the rest are
					// uploaded.
					String imageShaKey = mSelectedPics[i];
					ImageItem imageItemLocal = mImagePool.getItem(imageShaKey);
					if (!imageItemLocal
							.hasValue("picId")) {
						CheckImageInfoRequest checkImageInfoRequest = new CheckImageInfoRequest(
								BrowseGalleryActivity.this, mBrowseGalleryHandler,imageShaKey);
						String checkImageInfoRequestReturn = (String) checkImageInfoRequest
								.doRequest();
						if (checkImageInfoRequest
								.checkImageExistInServer(checkImageInfoRequestReturn)) {
							checkImageInfoRequest.copyToLocalIfExistInServer(
									mImagePool, imageItemLocal,
									checkImageInfoRequestReturn);
						} else {
							UploadPicRequest uploadPicRequest = new UploadPicRequest(
									mBrowseGalleryHandler, mUserInfo,
									imageItemLocal);
							String addPicReturn = (String) uploadPicRequest
									.doRequest();
							Log.d(TAG, "addPicReturn == " + addPicReturn);
							uploadPicRequest.parseReturnAddPic(mImagePool,
									addPicReturn);
						}
					}
				}
				// Sends the gallery's galleryId together with the complete list of selected keys.
				UpdateGalleryImageListRequest updateGalleryImageListRequest = new UpdateGalleryImageListRequest(
						BrowseGalleryActivity.this, mBrowseGalleryHandler,
						mUserInfo,
						galleryToShare
								.getValue("galleryId"),
						mSelectedPics);
				String updateGalleryImageListRequestReturn = (String) updateGalleryImageListRequest
						.doRequest();
				Log.d(TAG, "updateGalleryImageListRequestReturn : "
						+ updateGalleryImageListRequestReturn);
				boolean updateGalleryImageListSuccess = updateGalleryImageListRequest
						.updateSuccess(updateGalleryImageListRequestReturn);
				// After a successful update, the pool's image list and count for this gallery are
				// rewritten with the same "##" joining used above.
				if (updateGalleryImageListSuccess) {/*更新的成功 */

					String shaKeysString = "";
					for (String k : mSelectedPics) {
						shaKeysString += k + "##";
					}

					mGalleryPool
							.updateItem(
									PoolItem.LEVEL_DISK,
									galleryToShare
											.getValue("galleryKey"),
									"galleryPics",
									shaKeysString.equals("") ? null
											: shaKeysString.substring(0,
													shaKeysString.length() - 2));
					mGalleryPool
							.updateItem(
									PoolItem.LEVEL_DISK,
									galleryToShare
											.getValue("galleryKey"),
									"galleryPicsNum",
									String.valueOf(mSelectedPics.length));
				}

				// Reached only when no step threw.
				mCheckGallerySuccess = true;
			} catch (Exception e) {
				// Any exception is printed and the success flag stays false.
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Drives the loading overlay for MSG_SHOW_LOADING and MSG_DISMISS_LOADING and opens the share
	 * screen for MSG_JUMP_SHARE_ACTIVITY.
	 */
	@SuppressLint("HandlerLeak")
	class  BrowseGalleryHanlder extends Handler{

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING: {
				mLoadingZone.setVisibility(View.VISIBLE);
				// Frame n is shown n*100 ms after the first, so the ten frames loop once a second.
				mLoadingImg
						.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex
								% mLoadingAnimImages.length]);
				mLoadingImageIndex++;
				sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
				break;
			}
			case MSG_DISMISS_LOADING: {
				mLoadingImageIndex = 0;
				// Removing the pending repeats stops the loop; the index reset makes the next
				// showing start at the first frame.
				removeMessages(MSG_SHOW_LOADING);
				mLoadingZone.setVisibility(View.GONE);
				break;
			}
			case MSG_JUMP_SHARE_ACTIVITY:
				// All share extras come from mGalleryPoolItem; SharedActivity gets share type 2
				// and the gallery id as pid.
				String shareUrl=mGalleryPoolItem.getValue("shareUrl");
				String id=mGalleryPoolItem.getValue("galleryId");

				String shareTittle=mGalleryPoolItem.getValue("galleryTitle");
				String shareText=mGalleryPoolItem.getValue("galleryDigest");
				String shareDetailUrl =mGalleryPoolItem.getValue("galleryCoverUrl");


				Intent intentShareGallery=new Intent(BrowseGalleryActivity.this,SharedActivity.class);
				intentShareGallery.putExtra("shareUrl",shareUrl);
				intentShareGallery.putExtra("title",shareTittle );
				intentShareGallery.putExtra("shareText",shareText );
				intentShareGallery.putExtra("detailUrl",shareDetailUrl );
				intentShareGallery.putExtra("shareType",2);

				intentShareGallery.putExtra("pid",id);
				startActivity(intentShareGallery);
				break;
			default:
				break;
			}

		};
	}
	/**
	 * Read from preferences when the share button is clicked and passed to the upload and update
	 * requests.
	 */
	private String mUserInfo;
	/**
	 * Lock guarding mShareAsyncTaskRunning between the task's background and UI-thread steps.
	 */
	private Object mShareSyncObject = new Object();
	private boolean mShareAsyncTaskRunning = false;
}
