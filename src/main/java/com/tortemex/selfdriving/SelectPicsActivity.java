/*
 * Shows every ImagePool image in day groups for multi-selection, seeded with a "##"-joined key
 * list from the "browseGallerySpFile" preferences. onCreate sizes the grid cells, sets up the
 * ImageFetcher, loads the stored selection and gallery key, then schedules PrepareDatasModel. That
 * model fills mAllPics and posts start and finish messages to SelectPicsHandler, which runs a
 * loading animation and then attaches the adapter. mAllPics and mSelectedItems are handed by
 * reference to SelectPicsAdapter, which posts MSG_SHOW_SELECTD_NUM when the selection changes. On
 * confirm the selection is re-sorted and then either written back into the edited gallery or
 * stored for EditorGalleryActivity.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.tortemex.selfdriving.view.adapter.SelectPicsAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SelectPicsActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "SelectPicsActivity";

	public static final String PURPOSE_CREATE_GALLERY = "createGallery";
	public static final String PURPOSE_ADD_REMOVE_GALLERY_PICS = "addRemoveGalleryPics";

	private static final int MSG_PREPARE_DATAS_START = 11;
	private static final int MSG_PREPARE_DATAS_FINISH = 12;
	/** The message SelectPicsAdapter sends when the selection changes. */
	private static final int MSG_SHOW_SELECTD_NUM = SelectPicsAdapter.MSG_SHOW_SELECTD_NUM;
	private static final int MSG_SHOW_LOADING = 17;
	private static final int MSG_DISMISS_LOADING = 18;

	private ListView mList;

	private int mImageThumbSpacing;

	private PrepareDatasModel mPrepareDatasModel;
	private SelectPicsAdapter mListAdapter;

	private ImageFetcher mImageFetcher;

	private TextView mTitle;
	private TextView mSelectedNumsText;
	private String mPurpose;

	private ImagePool mImagePool;
	private GalleryPool mGalleryPool;
	private GalleryPool.GalleryItem mGalleryItem;

	private ImageView mReturnButton;
	private ImageView mConfirmButton;

	private View mLoadingZone;
	private View mLoadingImageView;
	private int mLoadingImageIndex = 0;
	/**
	 * Ten frames that the MSG_SHOW_LOADING loop cycles through.
	 */
	private int[] mLoadingAnimImages = { R.drawable.loading_img1,
			R.drawable.loading_img2, R.drawable.loading_img3,
			R.drawable.loading_img4, R.drawable.loading_img5,
			R.drawable.loading_img6, R.drawable.loading_img7,
			R.drawable.loading_img8, R.drawable.loading_img9,
			R.drawable.loading_img10, };

	private int mRowWidth = 0;
	private int mViewContainerWidth = 0;
	private int mGridColumnsNums = 0;

	private SelectPicsHandler mSelectPicsHander = null;

	/**
	 * Day groups kept in the order set by the insertion loop in doProcess, and read directly by
	 * the adapter.
	 */
	private List<ImagePool.SameDayImageGroup> mAllPics = new ArrayList<ImagePool.SameDayImageGroup>();
	/**
	 * Shared with the adapter by reference, so the count text and the commit both see the
	 * adapter's changes.
	 */
	private List<String> mSelectedItems = new LinkedList<String>();

	private String mGalleryKey;
	private String mGalleryCoverKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_pics);

		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.pull_in_image_thumbnail_spacing);
		mGridColumnsNums = getResources().getInteger(
				R.integer.main_grid_columns_nums);
		mSelectPicsHander = new SelectPicsHandler();
		mImagePool = ImagePool.getInstance(this);
		mGalleryPool = GalleryPool.getInstance(this);

		Bundle bundle = getIntent().getExtras();
		// A null bundle or purpose throws here or in findAllViews. Only the two PURPOSE_ constants
		// give a title and a commit action.
		mPurpose = bundle.getString("purpose");

		// computing the size of window.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int windowWidth = displayMetrics.widthPixels;
		// Rounds the column width up so the columns cover the whole screen. For example, 1080 px
		// over 4 columns gives 270, while 1081 px gives 271.
		if (windowWidth % mGridColumnsNums == 0) {
			mRowWidth = windowWidth / mGridColumnsNums;
		} else {
			mRowWidth = windowWidth / mGridColumnsNums + 1;
		}
		// Each cell's image area is the column width minus the spacing; with a 270 px column and 6
		// px spacing it would be 264 px.
		mViewContainerWidth = mRowWidth - mImageThumbSpacing;

		// fetch the bitmaps.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "pullIn");
		cacheParams.setMemCacheSizePercent(0.4f);
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		// prepare the datas in parallel.
		if (mPrepareDatasModel == null) {
			mPrepareDatasModel = new PrepareDatasModel();
		}

		findAllViews();

		SharedPreferences sp = getSharedPreferences(
				"browseGallerySpFile", MODE_PRIVATE);
		// get the selectedItems outside.
		String selectedPics = sp.getString(
				"galleryPics", null);
		if (selectedPics != null) {
			// For example, "a##b" gives two keys, a and b. An empty stored string gives one empty
			// key.
			String[] selectedPicsArray = selectedPics.split("##");
			for (int i = 0; i < selectedPicsArray.length; i++) {
				mSelectedItems.add(selectedPicsArray[i]);
			}
		}

		// get the gallery being edited and its cover
		mGalleryKey = sp
				.getString("galleryKey", null);
		mGalleryCoverKey = sp.getString(
				"galleryCover", null);
		// Without a stored gallery key mGalleryItem stays null, and an add/remove commit then
		// writes nothing and does not close the screen.
		if (mGalleryKey != null) {
			mGalleryItem = mGalleryPool.getItem(mGalleryKey);
		}

		// Scheduled last, so the views, the handler and the stored selection exist before the
		// model's messages arrive.
		mPrepareDatasModel.scheduleAsyncTask();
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

	private void findAllViews() {
		mTitle = (TextView) findViewById(R.id.title_top_bar);

		if (mPurpose.equals(SelectPicsActivity.PURPOSE_CREATE_GALLERY)) {
			mTitle.setText("选择图片");
		} else if (mPurpose
				.equals(SelectPicsActivity.PURPOSE_ADD_REMOVE_GALLERY_PICS)) {
			mTitle.setText("增加(删除)相册图片");
		}

		mSelectedNumsText = (TextView) findViewById(R.id.selected_nums_text);

		mList = (ListView) findViewById(R.id.list);

		mReturnButton = (ImageView) findViewById(R.id.left_button_top_bar);
		mReturnButton.setOnClickListener(this);

		mConfirmButton = (ImageView) findViewById(R.id.right_button_top_bar);
		mConfirmButton.setBackgroundResource(R.drawable.confirm);
		mConfirmButton.setOnClickListener(this);

		mLoadingZone = findViewById(R.id.loading_zone);
		mLoadingZone.setOnClickListener(this);
		mLoadingImageView = (ImageView) findViewById(R.id.loading_img);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button_top_bar:
			finish();
			break;
		case R.id.right_button_top_bar:
			commitByUser();
			break;
		default:
			break;
		}
	}

	/**
	 * commit the selection to the edited gallery or pass it on to EditorGalleryActivity
	 */
	private void commitByUser() {
		// With nothing selected the screen just closes, and neither the preferences nor the
		// gallery are changed.
		if (mSelectedItems.isEmpty()) {
			finish();
			return;
		}

		SortPicsByTime mSortPicsByTime = new SortPicsByTime();
		// Replaces mSelectedItems with a new list ordered by ImagePool.ImageGroup. The adapter
		// keeps the old list, which matters little because every commit path then finishes.
		mSortPicsByTime.doSortWork();

		if (mPurpose.equals(SelectPicsActivity.PURPOSE_ADD_REMOVE_GALLERY_PICS)) {
			if (mGalleryItem != null) {
				SharedPreferences sp = getSharedPreferences(
						"browseGallerySpFile", MODE_PRIVATE);
				SharedPreferences.Editor spEditor = sp.edit();

				// update the pics info in the shared preferences
				String picsJoined = "";
				for (int i = 0; i < mSelectedItems.size(); i++) {
					// Joins keys with a trailing separator, and the substring below drops the last
					// two characters. For example, [a, b] gives "a##b##", stored as "a##b".
					picsJoined = picsJoined + mSelectedItems.get(i) + "##";
				}
				spEditor
						.putString(
								"galleryPics",
								(picsJoined.equals("") ? null : (picsJoined
										.substring(0, picsJoined.length() - 2))));

				// update the pics info in Gallery
				mGalleryItem
						.update("galleryPics",
								(picsJoined.equals("") ? null : (picsJoined
										.substring(0, picsJoined.length() - 2))));
				mGalleryItem.update(
						"changeInfoTime",
						String.valueOf(System.currentTimeMillis()));
				mGalleryItem
						.update("galleryPicsNum",
								String.valueOf(mSelectedItems.size()));
				// When the old cover is no longer selected, the cover fields are cleared in both
				// the gallery item and the preferences, so neither points at a removed picture.
				if (!mSelectedItems.contains(mGalleryCoverKey)) {
					mGalleryItem.update("galleryCoverKey", null);
					mGalleryItem
							.update("galleryCoverPath", null);
					mGalleryItem.update("galleryCoverUrl", null);
					spEditor
							.putString("galleryCover",
									null);
				}

				spEditor.commit();

				// Persists the updated gallery item to disk through the pool after the preferences
				// have been committed.
				mGalleryPool.updateItem(PoolItem.LEVEL_DISK,
						mGalleryItem);

				finish();
			}
		} else if (mPurpose.equals(SelectPicsActivity.PURPOSE_CREATE_GALLERY)) {
			SharedPreferences sp = getSharedPreferences(
					"browseGallerySpFile", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sp.edit();

			String picsJoined = "";
			for (int i = 0; i < mSelectedItems.size(); i++) {
				picsJoined = picsJoined + mSelectedItems.get(i) + "##";
			}
			spEditor
					.putString(
							"galleryPics",
							(picsJoined.equals("") ? null : (picsJoined
									.substring(0, picsJoined.length() - 2))));
			spEditor.commit();

			// In create mode the selection reaches EditorGalleryActivity only through the
			// "galleryPics" preference, not through intent extras.
			Intent intent = new Intent(SelectPicsActivity.this,
					EditorGalleryActivity.class);
			startActivity(intent);
			finish();
		}

	}

	private void handlePrepareDatasStart() {
		mSelectPicsHander.sendEmptyMessage(MSG_SHOW_LOADING);
	}

	private void handlePrepareDatasFinish() {
		// Created on the first finish only; later finishes only refresh the adapter, which reads
		// mAllPics in place.
		if (mListAdapter == null) {
			mListAdapter = new SelectPicsAdapter(this, mSelectPicsHander,
					mAllPics, mSelectedItems);
			// set up model settings
			mListAdapter.setGridColumnNums(mGridColumnsNums);
			mListAdapter.setImageThumbSpacing(mImageThumbSpacing);
			mListAdapter.setViewSize(mViewContainerWidth);
			mListAdapter.setImageFetcher(mImageFetcher);
			// Selection is matched on "shakey", the same field whose values fill mSelectedItems
			// and are read back in SortPicsByTime.
			mListAdapter.setSelectedKeyField("shakey");
			// set the adapter
			mList.setAdapter(mListAdapter);
		} else {
			mListAdapter.notifyDataSetChanged();
		}

		// Stops the self-reposting animation loop started by handlePrepareDatasStart.
		mSelectPicsHander.sendEmptyMessage(MSG_DISMISS_LOADING);
	}

	private void handleShowSelectedNums() {
		// Hides the count text when nothing is selected.
		if (mSelectedItems.size() == 0) {
			mSelectedNumsText.setVisibility(View.GONE);
		} else {
			mSelectedNumsText.setVisibility(View.VISIBLE);

			String numS = String.valueOf(mSelectedItems.size());
			String text = "已选中" + numS + "张照片";

			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ForegroundColorSpan numberSpan = new ForegroundColorSpan(
					getResources().getColor(
							R.color.pull_in_selected_nums_zone_number_color));
			ForegroundColorSpan textSpan = new ForegroundColorSpan(
					getResources().getColor(
							R.color.pull_in_selected_nums_zone_text_color));

			// The prefix has no digits, so indexOf finds the count. With 12 selected, the number
			// span covers characters 3 to 5, and the text spans cover the parts before and after
			// it.
			ssb.setSpan(textSpan, 0, text.indexOf(numS),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(numberSpan, text.indexOf(numS), text.indexOf(numS)
					+ numS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.pull_in_selected_nums_zone_text_color)), text.indexOf(numS) + numS.length(),
					text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			mSelectedNumsText.setText(ssb);
		}
	}

	class PrepareDatasModel extends AbstractModel {
		@Override
		public void doProcess() {
			// Posted rather than handled directly, so the loading animation starts on the
			// handler's thread.
			mSelectPicsHander.sendEmptyMessage(MSG_PREPARE_DATAS_START);

			List<ImagePool.ImageItem> allItems = mImagePool.getImageItemList();
			Log.d(TAG, "PrepareDatasModel allItems.size() == "
					+ allItems.size());
			for (ImagePool.ImageItem imageItem : allItems) {
				String sha1Code = imageItem.getValue("shakey");
				// An image without a key is left out, and the scan goes on to the others.
				if (sha1Code == null) {
					Log.d(TAG, "sha1 code wrong!!");
					continue;
				}
				long time = imageItem.getImageItemTime();
				int year = TimeUtils.yearFromTimestamp(time);
				int month = TimeUtils.monthFromTimestamp(time);
				int day = TimeUtils.dayOfMonthFromTimestamp(time);

				boolean hasSameDay = false;
				int i = 0;
				// check if there is already have a SameDayItem.
				for (; i < mAllPics.size(); i++) {
					ImagePool.SameDayImageGroup sameDayImageGroup = mAllPics.get(i);
					if (sameDayImageGroup.sameDay(year, month, day)) {
						hasSameDay = true;
						break;
					} else if (sameDayImageGroup.latter(year, month, day)) {
						continue;
					} else {
						break;
					}
				}

				if (hasSameDay) {
					mAllPics.get(i).addItemByPullInTime(imageItem);
				} else {
					ImagePool.SameDayImageGroup sameDayImageGroup = new ImagePool.SameDayImageGroup(year, month,
							day);
					// Inserting at i rather than appending keeps the group order; a new day after
					// every existing group goes at the end.
					mAllPics.add(i, sameDayImageGroup);
					sameDayImageGroup.addItemByPullInTime(imageItem);
				}
			}

			mSelectPicsHander.sendEmptyMessage(MSG_PREPARE_DATAS_FINISH);
		}
	}

	@SuppressLint("HandlerLeak")
	class SelectPicsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PREPARE_DATAS_START:
				handlePrepareDatasStart();
				break;
			case MSG_PREPARE_DATAS_FINISH:
				handlePrepareDatasFinish();
				break;
			case MSG_SHOW_SELECTD_NUM:
				handleShowSelectedNums();
				break;
			case MSG_SHOW_LOADING:
				// Shows frame index modulo 10 and reposts itself every 100 ms; for example, index
				// 13 shows the fourth frame. The loop runs until MSG_DISMISS_LOADING removes the
				// pending post.
				mLoadingZone.setVisibility(View.VISIBLE);
				mLoadingImageView
						.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex
								% mLoadingAnimImages.length]);
				++mLoadingImageIndex;
				mSelectPicsHander
						.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
				break;
			case MSG_DISMISS_LOADING:
				mSelectPicsHander.removeMessages(MSG_SHOW_LOADING);
				// Resets the frame counter so the next loading run starts at the first frame.
				mLoadingImageIndex = 0;
				mLoadingZone.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Re-orders the selected keys by running each selected image through an ImageGroup; its lists
	 * are per instance, so a fresh instance starts empty.
	 */
	protected class SortPicsByTime {
		private List<ImagePool.ImageItem> mImageItems = new LinkedList<ImagePool.ImageItem>();
		private List<String> mNewSelectedItems = new LinkedList<String>();
		private ImagePool.ImageGroup mImageGroup = new ImagePool.ImageGroup();

		public void doSortWork() {
			int i = 0;
			for (i = 0; i < mSelectedItems.size(); i++) {
				String shaKey = mSelectedItems.get(i);
				// Resolves each selected key to its pool item, and the keys are read back from the
				// group's ordered list below.
				ImagePool.ImageItem imageItem = mImagePool.getItem(shaKey);
				mImageItems.add(imageItem);
			}
			for (i = 0; i < mImageItems.size(); i++) {
				mImageGroup.addItemByPullInTimeForUp(mImageItems.get(i));
			}
			for (i = 0; i < mImageGroup.getGroupSize(); i++) {
				mNewSelectedItems.add(mImageGroup.getImagesList().get(i)
						.getValue("shakey"));
			}

			mSelectedItems = mNewSelectedItems;
		}
	}
}
