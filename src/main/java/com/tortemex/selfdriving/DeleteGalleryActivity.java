/*
 * Shows the galleries held in the local gallery pool as a two-column grid of square cells, where
 * tapping a cell toggles its key in a selection list, and deletes the selected galleries on a
 * background task. The top-right confirm button either finishes at once when nothing is selected
 * or slides up a bottom bar whose delete button starts the task, while back and the bar's cancel
 * slide that bar away. The task takes keys one at a time from the shared selection list under its
 * lock, asks the server whether each gallery still exists, deletes it remotely when it does, and
 * drops the local disk copy. A Handler on the UI thread animates the loading frames, redraws the
 * selection count and, once no delete is running, finishes with the processed count as the result.
 * The flags deleteModelRunning and mExitByUser, guarded by the same lock, let a user exit stop a
 * running task between galleries.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.bean.GalleryInfoFromServer;
import com.tortemex.selfdriving.model.request.CheckGalleryInfoRequest;
import com.tortemex.selfdriving.model.request.DeleteGalleryRequest;
import com.tortemex.selfdriving.utils.DefaultGalleryCoverCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.GalleryPool.GalleryItem;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DeleteGalleryActivity extends FragmentActivity implements OnClickListener {
	
	private static final String TAG = "DeleteGalleryActivity";
	
	///////////////////////////////////////////////////////////////////////////////
	// Components and layout in page
	///////////////////////////////////////////////////////////////////////////////
	private GridView mGridView = null;
	private DeleteGallerysAdapter mDeleteGallerysAdapter = null;
	/**
	 * Gap between the two grid columns in pixels, subtracted from the grid width before it is
	 * halved into the cell size.
	 */
	private int mMyGallerysGridViewSpacing = 0;
	
	/**
	 * Replaced in onCreate by the list the gallery pool returns; the adapter reads its positions
	 * straight from it.
	 */
	private List<GalleryItem> galleryPoolItemsList = new ArrayList<GalleryItem>();
	
	private ImageFetcher mImageFetcher = null;
	private ImagePool mImagePool = null;
	private GalleryPool mGalleryPool = null;
	
	private TextView mSelectedHintTextView = null;
	
	private ImageView mReturnButton = null;		//左上角的返回按钮
	private ImageView mConfirmButton = null;	//右上角的确认按钮
	
	private View mLoadingZone = null;		//加载进度显示界面
	private ImageView mLoadingImg = null;
	
	private View mBottomBar = null;	//选中图片后，底部出现的删除按钮
	private View mBottomBarContent = null;	//选中图片后，底部出现的删除按钮的父容器
	private Button mCancelButtonBottom = null;	//删除按钮的左侧按钮
	private Button mDeleteButtonBottom = null;	//删除按钮
	
	/**
	 * Shared by the UI thread and the delete task: the task and the cell listener change it only
	 * while holding its lock, which also guards deleteModelRunning and mExitByUser.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();	//选中的相册的key
	
	private Animation mBottomDismissAnimation = null;
	private Animation mBottomShowAnimation = null;
	
	private ConnectivityManager connectMgr;
	/**
	 * Read once in onCreate; startDeleteGallerys only tests it for null, so later changes in
	 * network state are not seen here.
	 */
	private NetworkInfo info;
	private String mUserInfo;
	
	private boolean deleteModelRunning = false;     //是否在删除状态中
	/**
	 * Set by exitByUser; the delete loop checks it before taking each key and stops when it is
	 * set.
	 */
	private boolean mExitByUser = false;
	
	//handler标志
	private static final int MSG_SHOW_LOADING = 701;        //显示“正在加载”进度标志
	private static final int MSG_DISMISS_LOADING = 702;     //关闭“正在加载”进度标志
	/**
	 * Sent by exitByUser when no task runs and by the task's onPostExecute; handleDeleteFinish
	 * acts on it only while no delete is running.
	 */
	private static final int MSG_DELETE_FINISH = 704;
	private static final int MSG_FRESH_SELECTED_NUM = 777;
	
	/**
	 * Frame counter for the loading animation, raised on every 100 ms tick and taken modulo the
	 * ten frames, so index 23 shows loading_img4.
	 */
	private int mLoadingImageIndex = 0;
	private int[] mLoadingAnimImages = new int[]{
			R.drawable.loading_img1,R.drawable.loading_img2,R.drawable.loading_img3,R.drawable.loading_img4,R.drawable.loading_img5,
			R.drawable.loading_img6,R.drawable.loading_img7,R.drawable.loading_img8,R.drawable.loading_img9,R.drawable.loading_img10
			};
	
	/**
	 * Galleries processed by the delete task, handed back to the caller as the
	 * "deletedGalleryNums" extra.
	 */
	private int mDeletedGalleryNums = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_gallerys);
		
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
		
		mMyGallerysGridViewSpacing = (int) getResources().getDimension(R.dimen.my_gallerys_grid_item_spacing);
		mImagePool = ImagePool.getInstance(DeleteGalleryActivity.this);
		mGalleryPool = GalleryPool.getInstance(DeleteGalleryActivity.this);
		galleryPoolItemsList = mGalleryPool.getItemsList();
		
		// Created on the UI thread here, so every message it handles, including those posted from
		// the background task, runs on the main looper.
		mDeleteGalleryHandler = new DeleteGalleryHandler();
		
		((TextView) this.findViewById(R.id.title_top_bar)).setText("删除相册");
		
		mGridView = (GridView) findViewById(R.id.gallery_grid_view);
		
		
		mDeleteGallerysAdapter = new DeleteGallerysAdapter();
		mGridView.setAdapter(mDeleteGallerysAdapter);
		// The grid width is only known after layout, so the cell size is computed on the first
		// layout pass that finds it unset; for a 720 px grid with 20 px spacing each cell is (720
		// - 20) / 2 = 350 px square. Later passes see a positive width and do nothing.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				if (mDeleteGallerysAdapter.getGridColumnWidth() <= 0) {
					int gridViewWidth = mGridView.getWidth();
					mDeleteGallerysAdapter.setGridColumnWidth((gridViewWidth - mMyGallerysGridViewSpacing) / 2);
				}
			}
		});
		
		mSelectedHintTextView = (TextView) findViewById(R.id.selected_nums_text);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				"myGallerys");
		// Set memory cache to 30% of app memory
		cacheParams.setMemCacheSizePercent(0.30f);
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// The ImageFetcher takes care of caching images for us
		
		mLoadingZone = findViewById(R.id.loading_zone);
		mLoadingImg = (ImageView) findViewById(R.id.loading_img);
		
		mBottomBar = findViewById(R.id.bottom_bar);
		// Tapping the bar outside its buttons acts like the cancel button.
		mBottomBar.setOnClickListener(this);
		
		mBottomBarContent = findViewById(R.id.bottom_bar_conent);
		
		mCancelButtonBottom = (Button) findViewById(R.id.cancel_button);
		mCancelButtonBottom.setOnClickListener(this);
		
		mDeleteButtonBottom = (Button) findViewById(R.id.delete_button_bottom);
		mDeleteButtonBottom.setOnClickListener(this);
		
		mReturnButton = (ImageView) findViewById(R.id.left_button_top_bar);
		mReturnButton.setOnClickListener(this);
		
		mConfirmButton = (ImageView) findViewById(R.id.right_button_top_bar);
		mConfirmButton.setBackgroundResource(R.drawable.confirm);
		mConfirmButton.setOnClickListener(this);
		
		mBottomDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
		// The bar is only set GONE when the slide-out ends, so it still counts as VISIBLE while
		// the animation plays.
		mBottomDismissAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {			}
			@Override
			public void onAnimationRepeat(Animation animation) {			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomBar.setVisibility(View.GONE);
			}
		});
		mBottomShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Session start for the analytics agent, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it dismisses the bottom bar when shown, otherwise leaves
		// through exitByUser; other keys go to the default handling.
		boolean consumed = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				//如果有提交后的底边栏显示，返回键取消该底边栏
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			} else {
				//如果没有底边栏显示，相当于返回键返回
				exitByUser();
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	/**
	 * Checks run in order: login flag, stored user info, the network state captured at launch,
	 * then the running flag. When the user is not logged in, the login screen opens and the
	 * selection is kept.
	 */
	private void startDeleteGallerys() {
		boolean loginStatus = PreferenceUtil.getInstance(DeleteGalleryActivity.this).getBoolean(
				"loginStatus", false);
		if (loginStatus) {
			SharedPreferences personDetailSharedPreferences = this
					.getSharedPreferences("personDetail", Activity.MODE_PRIVATE);

			mUserInfo = personDetailSharedPreferences.getString(
					"userInfo", null);
			if(mUserInfo==null){
				Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (info == null) {
				Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Testing and setting the flag under the lock means a second tap while a task is
			// running shows a toast instead of starting another task.
			synchronized (mSelected) {
				if (!deleteModelRunning) {
					deleteModelRunning = true;
					new DeleteGalleryAsyncTask().execute();
				} else {
					Toast.makeText(this, "正在删除, 请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
			
		}else {
			Intent intent = new Intent(DeleteGalleryActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * With an empty selection this finishes without setting a result; otherwise it shows the bar
	 * with the count, for example three keys give "删除3个相册".
	 */
	private void commitByUser() {
		if (mSelected.size() == 0) {
			finish();
		} else {
			if (mBottomBar.getVisibility() == View.GONE) {
				mBottomBar.setVisibility(View.VISIBLE);
				mDeleteButtonBottom.setText("删除" + mSelected.size() + "个相册");
				mBottomBarContent.startAnimation(mBottomShowAnimation);
			}
		}
	}
	
	/**
	 * With no task running the finish is posted at once; during a delete only the flag is set, the
	 * loop stops after its current gallery and onPostExecute posts the finish.
	 */
	private void exitByUser() {
		synchronized (mSelected) {
			if (!deleteModelRunning) {
				mExitByUser = true;
				mDeleteGalleryHandler.sendEmptyMessage(MSG_DELETE_FINISH);
			} else {
				mExitByUser = true;
			}
		}
	}
	
	/**
	 * Does nothing while a delete is running; otherwise returns RESULT_OK with the processed
	 * count.
	 */
	private void handleDeleteFinish() {
		if (!deleteModelRunning) {
			Intent intent = new Intent();
			intent.putExtra("deletedGalleryNums", mDeletedGalleryNums);
			setResult(RESULT_OK, intent);
			// The loading frames repost themselves; they stop with the screen.
			mDeleteGalleryHandler.removeMessages(MSG_SHOW_LOADING);
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button_top_bar:
			//顶栏左侧按钮点击
			this.exitByUser();
			break;
		case R.id.right_button_top_bar:
			//顶栏右侧按钮点击
			this.commitByUser();
			break;
		case R.id.bottom_bar:
		case R.id.cancel_button:
			//底栏左侧按钮点击
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			}
			break;
		// The bar is hidden at once, without the slide-out animation, before the delete starts.
		case R.id.delete_button_bottom:
			//底栏右侧按钮点击
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				mBottomBar.setVisibility(View.GONE);
			}
			this.startDeleteGallerys();
			break;
		default:
			break;
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////
	// 异步线程类和Handler类
	///////////////////////////////////////////////////////////////////////////////
	class DeleteGalleryAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on the UI thread; the flag must be cleared before the message is sent, because
		 * handleDeleteFinish ignores it while the flag is still true.
		 */
		@Override
		protected void onPostExecute(Void result) {
			synchronized (mSelected) {
				deleteModelRunning = false;
				mDeleteGalleryHandler.sendEmptyMessage(MSG_DELETE_FINISH);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Starts the self-reposting frame loop, which keeps running until handleDeleteFinish
			// removes its pending messages.
			mLoadingImageIndex = 0;
			mDeleteGalleryHandler.sendEmptyMessage(MSG_SHOW_LOADING);
			while (true) {
				String S_galleryKey;
				synchronized (mSelected) {
					// Stops on an empty selection, a cleared running flag or a user exit.
					if (mSelected.isEmpty() || !deleteModelRunning || mExitByUser) {
						break;
					}
					// Each key leaves the selection before its requests are made, so a gallery
					// that fails is not retried.
					S_galleryKey = mSelected.remove(0);
				}
				// Keys missing from the local pool are skipped and not counted.
				GalleryItem galleryItem = mGalleryPool.getItem(S_galleryKey);		//本地缓存的相册对象
				if (galleryItem != null) {
					try {
						CheckGalleryInfoRequest checkGalleryInfoRequest = new CheckGalleryInfoRequest(
								DeleteGalleryActivity.this, mDeleteGalleryHandler, S_galleryKey);
						String checkGalleryInfoRequestReturn = (String) checkGalleryInfoRequest.doRequest();
						Log.d(TAG, "checkGalleryInfoRequestReturn : " + checkGalleryInfoRequestReturn);
						GalleryInfoFromServer galleryInfoFromServer = checkGalleryInfoRequest.parseCheckGalleryInfoReturn(checkGalleryInfoRequestReturn);
						// An unparsable or empty server answer also comes back as null here and is
						// treated as a gallery that no longer exists on the server.
						if (galleryInfoFromServer == null){
							// 服务器端已无此相册，只删除本地缓存相册
							mGalleryPool.removeItem(PoolItem.LEVEL_DISK, galleryItem);
						}else {
							// The remote delete uses the server's gallery id from the check, not
							// the local key.
							DeleteGalleryRequest deleteGalleryRequest = new DeleteGalleryRequest(
									DeleteGalleryActivity.this, mDeleteGalleryHandler, mUserInfo, String.valueOf(galleryInfoFromServer.galleryId));
							String deleteGalleryRequestReturn = (String) deleteGalleryRequest.doRequest();
							boolean flag = deleteGalleryRequest.isDeleteServerSuccess(deleteGalleryRequestReturn);
							if(flag){
								//删除本地缓存相册
								mGalleryPool.removeItem(PoolItem.LEVEL_DISK, galleryItem);
							}
						}
						
						// Counted even when the server delete reports failure and the local copy
						// is kept.
						mDeletedGalleryNums++;
						
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception ends the whole loop and leaves the remaining keys
						// selected; onPostExecute still runs and finishes the screen.
						break;
					}
				}
			}
			return null;
		}
	}
	
	private DeleteGalleryHandler mDeleteGalleryHandler = null;
	@SuppressLint("HandlerLeak")
	class DeleteGalleryHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			String S_Number = "";
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				mLoadingZone.setVisibility(View.VISIBLE);
				mLoadingImg.setBackgroundResource(
						mLoadingAnimImages[mLoadingImageIndex % mLoadingAnimImages.length]);
				mLoadingImageIndex++;
				// Reposts itself every 100 ms, so the frames keep cycling until this message type
				// is removed.
				this.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
				break;
			case MSG_DISMISS_LOADING:
				mLoadingImageIndex = 0;
				this.removeMessages(MSG_SHOW_LOADING);
				mLoadingZone.setVisibility(View.GONE);
				break;
			case MSG_FRESH_SELECTED_NUM:
				if (mSelected.size() == 0) {
					mSelectedHintTextView.setVisibility(View.GONE);
				} else {
					mSelectedHintTextView.setVisibility(View.VISIBLE);
					// Colours the digits apart from the text: for 12 selected the text "已选中12个相册"
					// has 8 characters and the first "12" is found at 3, giving text spans [0,3)
					// and [5,8) and a number span [3,5).
					StringBuilder numb = new StringBuilder();
					int num = mSelected.size();
					S_Number = String.valueOf(num);
					numb.append("已选中").append(S_Number).append("个相册");
					SpannableStringBuilder ssb = new SpannableStringBuilder(numb);
					ForegroundColorSpan numberFirst = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_number_color));
					ForegroundColorSpan textFirst = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color));
					ssb.setSpan(textFirst, 0, numb.indexOf(S_Number), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(numberFirst, numb.indexOf(S_Number), numb.indexOf(S_Number) + S_Number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color)),
							numb.indexOf(S_Number) + S_Number.length(), numb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSelectedHintTextView.setText(ssb);
				}
				break;
			case MSG_DELETE_FINISH:
				handleDeleteFinish();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Binds each pool item to a square cell showing its cover, title, date, picture count and a
	 * selection overlay.
	 */
	class DeleteGallerysAdapter extends BaseAdapter {
		
		private LayoutInflater mLayoufInflater = null;
		private int mGridColumnWidth = 0;
		
		public DeleteGallerysAdapter() {
			mLayoufInflater = LayoutInflater.from(DeleteGalleryActivity.this);
		}
		
		public int getGridColumnWidth() {
			return mGridColumnWidth;
		}
		
		/**
		 * Redraws only when the width really changes, so repeated layout passes cause no extra
		 * rebinding.
		 */
		public void setGridColumnWidth(int gridColumnWidth) {
			if (mGridColumnWidth != gridColumnWidth) {
				mGridColumnWidth = gridColumnWidth;
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return galleryPoolItemsList.size();
		}

		@Override
		public Object getItem(int position) {
			return galleryPoolItemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoufInflater.inflate(R.layout.delete_gallery_grid_item, null);
			}
			RelativeLayout viewContainer = (RelativeLayout) convertView;
			GalleryItem galleryItem = galleryPoolItemsList.get(position);
			// Until the column width is known, cells are returned inflated but unbound and not
			// clickable.
			if (mGridColumnWidth > 0) {
				viewContainer.setLayoutParams(new GridView.LayoutParams(mGridColumnWidth, mGridColumnWidth));
				// A fresh listener per bind captures this cell's key, so a recycled view toggles
				// the gallery it now shows.
				viewContainer.setOnClickListener(new GridItemOnClickListener(galleryItem.getValue("galleryKey")));
				
				ImageView coverImg = (ImageView) viewContainer.findViewById(R.id.my_gallerys_grid_item_cover_img);
				// Cover sources are tried in order: local file path, image pool key, cover URL,
				// then the placeholder drawable.
				if (galleryItem.hasValue("galleryCoverPath")) {
					mImageFetcher.loadImageLocal(galleryItem.getValue("galleryCoverPath"),
							coverImg, mGridColumnWidth, mGridColumnWidth);
				} else if (galleryItem.hasValue("galleryCoverKey")) {
					String coverPicKey = galleryItem.getValue("galleryCoverKey");
					mImageFetcher.loadImage(mImagePool.getItem(coverPicKey),
							coverImg, mGridColumnWidth, mGridColumnWidth, new DefaultThumbCustomerInterface(DeleteGalleryActivity.this), null);
				} else if (galleryItem.hasValue("galleryCoverUrl")) {
					mImageFetcher.loadGalleryCoverImageURL(galleryItem,
							coverImg, mGridColumnWidth, mGridColumnWidth, new DefaultGalleryCoverCustomerInterface(DeleteGalleryActivity.this));
				} else {
					coverImg.setBackgroundResource(R.drawable.loading_img);
				}
				
				TextView title = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_title);
				if (!galleryItem.hasValue("galleryTitle")) {
					title.setText("没有标题");
				} else {
					title.setText(galleryItem.getValue("galleryTitle"));
				}
				
				TextView date = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_date);
				if (!galleryItem.hasValue("galleryCreatedtime")) {
					date.setText("未知时间");
				} else {
					String time = galleryItem.getValue("galleryCreatedtime");
					
					// The stored time must be numeric; any other text throws NumberFormatException
					// out of getView.
					long timeLong = Long.valueOf(time);
					int year = TimeUtils.yearFromTimestamp(timeLong);
					int month = TimeUtils.monthFromTimestamp(timeLong);
					int day = TimeUtils.dayOfMonthFromTimestamp(timeLong);
					
					// Shown as year年month月day日 with no zero padding.
					date.setText(year + "年" + month + "月" + day + "日");
				}
				
				TextView picsNum = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_nums);
				if (!galleryItem.hasValue("galleryPicsNum")) {
					picsNum.setText("未知张数");
				} else {
					picsNum.setText(galleryItem.getValue("galleryPicsNum") + "张");
				}
				
				View blur = viewContainer.findViewById(R.id.blur);
				// The overlay marks selected cells; a click toggles the key and then calls
				// notifyDataSetChanged, so the overlay follows.
				if (mSelected.contains(galleryItem.getValue("galleryKey"))) {
					blur.setVisibility(View.VISIBLE);
				} else {
					blur.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
	}
	/**
	 * One instance per bound cell, holding the gallery key that the cell toggles.
	 */
	class GridItemOnClickListener implements OnClickListener {
		private String mGalleryKey = null;
		
		public GridItemOnClickListener(String galleryKey) {
			mGalleryKey = galleryKey;
		}
		
		@Override
		public void onClick(View v) {
			// Toggles the key in or out of the selection, under the lock the delete task takes
			// keys with. The handler message then redraws the "已选中" count, which is hidden when
			// the count is zero.
			synchronized (mSelected) {
				if (mSelected.contains(mGalleryKey)) {
					mSelected.remove(mGalleryKey);
				} else {
					mSelected.add(mGalleryKey);
				}
			}
			mDeleteGallerysAdapter.notifyDataSetChanged();
			mDeleteGalleryHandler.sendEmptyMessage(MSG_FRESH_SELECTED_NUM);
		}
	}
}
