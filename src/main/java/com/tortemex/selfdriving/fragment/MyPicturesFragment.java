/*
 * Shows the user's pictures as a scrolling list of day groups, optionally headed by one special
 * row, and keeps them in step with a cloud server. startFreshMyPictures empties the groups,
 * refills them from the ImagePool singleton through organizeImages, then sends MSG_FRESH_LIST to a
 * main-looper handler, which calls notifyDataSetChanged so the adapter rebuilds each row's grid
 * with initImagesTable. A sync runs in UpLoadingTask: it fetches the server list, matches it to
 * local items by their "shakey" value, queues keys to send, inserts server-only pictures, and then
 * syncWithCloud sends the queued items one at a time. The static lock sUpLoadingSyncObject guards
 * the running flag and the two static key lists, which the UI thread and background tasks both
 * touch. After every sync GetLocationInfoAsyncTask fills in missing addresses, and drawing a cell
 * whose voice note is only in the cloud starts DownloadMp3AsyncTask.
 */
package com.tortemex.selfdriving.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.MainActivity;
import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.bean.PicInfoFromServer;
import com.tortemex.selfdriving.bean.SuggestionPlace;
import com.tortemex.selfdriving.common.DownPullRefreshListView;
import com.tortemex.selfdriving.common.DownPullRefreshListView.OnRefreshListener;
import com.tortemex.selfdriving.model.RequestException;
import com.tortemex.selfdriving.model.request.HttpRequest;
import com.tortemex.selfdriving.net.ConnectManager;
import com.tortemex.selfdriving.utils.AppUtils;
import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.GetLocationOrCity;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImagePool.LastPullInImageGroup;
import com.tortemex.selfdriving.utils.ImagePool.NoInfoImageGroup;
import com.tortemex.selfdriving.utils.ImagePool.SameDayImageGroup;
import com.tortemex.selfdriving.utils.ImageUtils;
import com.tortemex.selfdriving.utils.ImageWorker;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.tortemex.selfdriving.utils.UploadPic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must be a MainActivity: onAttach casts to it, and navigation, the "more"
 * handling and the static compressBitmap all go through that stored reference.
 */
public class MyPicturesFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "MyPicturesFragment";

	// ////////////////////////////////////////////////////////////////////////////////////
	// handler
	@SuppressLint("HandlerLeak")
	class MyPicturesHandle extends Handler {
		public MyPicturesHandle(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper given to the constructor, which onCreate sets to the main looper,
			// so list refreshes and toasts always happen on the UI thread even when background
			// tasks send the messages.
			switch (msg.what) {
			case MSG_FRESH_LIST_START:
				handleFreshListStart();
				break;
			case MSG_FRESH_LIST:
				handleFreshList();
				break;
			// Re-posts itself every 300 ms and each pass redraws the list, so every uploading cell
			// advances one animation frame per redraw. syncWithCloud removes any queued copy
			// before sending a fresh one, so only one chain runs, and onPostExecute removes it to
			// end the loop.
			case MSG_UPLOADING: {
				sendEmptyMessage(MSG_FRESH_LIST);
				sendEmptyMessageDelayed(MSG_UPLOADING, 300);
				break;
			}
			// msg.obj must be non-null; its toString() is the toast text.
			case MSG_TOAST_INFO: {
				String info = msg.obj.toString();
				Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Created in onCreate; until then startFreshMyPictures does nothing, because it checks this
	 * field first.
	 */
	private MyPicturesHandle mMyPicturesHandle;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 有关下载图片
	private ImageFetcher mImageFetcher;
	/**
	 * Handed to ImageFetcher for thumbnail loads. The detail interface below is used instead when
	 * an item has neither a thumb path nor a thumb URL.
	 */
	ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface mThumbCustomerInterface = null;
	ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface mDetailCustomerInterface = null;
	// 所有图片数据池
	private ImagePool mImagePool;

	// 本单元影响图片排版的变量
	private static final int MAX_CACHE_VIEWS_NUM = 20;
	private LayoutInflater mLayoutInflater;
	private int mImageThumbSpacing;
	/**
	 * Read from resources in onCreate. It is 0 before that, and initImagesTable divides by it, so
	 * no grid may be built before onCreate.
	 */
	private int mGridColumnsNums = 0; // 一行的图片个数
	/**
	 * Screen width split into equal columns, rounded up. The "without spacing" width is the side
	 * of each square cell, for example 270 - 4 = 266 px.
	 */
	private int mColumnWidthWithSpacing = 0;
	private int mColumnWidthWithoutSpacing = 0;

	/**
	 * Cells taken off old rows when a grid is rebuilt, reused before any new inflation. Views are
	 * added while the size is at most MAX_CACHE_VIEWS_NUM, so up to 21 can be held.
	 */
	private LinkedList<View> mCacheViews = new LinkedList<View>();;
	// 上传中提示动画
	private static final int[] sUploadingAnim = { R.drawable.uploading1,
			R.drawable.uploading2, R.drawable.uploading3, R.drawable.uploading4,
			R.drawable.uploading5, R.drawable.uploading6, R.drawable.uploading7, };
	/**
	 * Grows by one for every uploading cell drawn and is used modulo the 7 frames, so neighbouring
	 * cells show different frames. It is reset to 0 when an item starts sending and when the task
	 * ends.
	 */
	private int mNextUploadingAnimIndex = 0;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 有关显示内容
	// 行的内容
	private static final int SHOW_LAST_PULL_IN = 1;
	private static final int SHOW_NO_INFO = 2;
	/**
	 * Decides whether organizeImageItem splits out items flagged "lastPullIn", and which group, if
	 * non-empty, the adapter shows as row 0.
	 */
	private int mFirstLineShow = SHOW_NO_INFO;

	// 存放要显示的全部内容 --- 除去上次导入图片的其他全部图片的内容
	private ArrayList<SameDayImageGroup> mNormalPics = new ArrayList<SameDayImageGroup>();
	// 存放要显示的上次导入的图片的内容
	private LastPullInImageGroup mLastPullInPics = new LastPullInImageGroup();
	// 单张上传时要上传的图片
	private List<ImageItem> mImageItemOne = new ArrayList<ImagePool.ImageItem>();
	// 存放要显示的多余图片的内容
	private NoInfoImageGroup mNoInfoPics = new NoInfoImageGroup();
	
	// 图片的显示单元
	private MyPicturesListAdapter mMyPicturesListAdapter;			
	private ListView mMyPicturesListView;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 上传到云端相关参数
	public static Object sUpLoadingSyncObject = new Object();
	/**
	 * Set true only by UpLoadingTask.doInBackground and cleared when it ends; the delete button
	 * and updateImageWithCloud refuse to act while it is set. Read and write it only while holding
	 * sUpLoadingSyncObject.
	 */
	public static boolean sUpLoadingTaskIsRunning = false;
	/**
	 * Keys of the items being sent right now; initImagesTable draws a blur and an animation frame
	 * over these cells.
	 */
	public static ArrayList<String> sUpLoadingImageItemList = new ArrayList<String>();
	/**
	 * Keys queued by addToUploadingList and taken from the front by syncWithCloud; onPostExecute
	 * empties both lists after every sync.
	 */
	public static ArrayList<String> sPendingUpLoadingList = new ArrayList<String>();

	public static class UpLoadingData {
		public long hasUploadLength;
		public long maxDataLength;
	}
	/**
	 * User id read from the "personDetail" preferences in updateImageWithCloud. It is sent as
	 * "uid" in every server call and merged into "userOwner"; it stays null until the first sync
	 * attempt.
	 */
	private String mUserInfo;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 网络情况
	public NetworkInfo info;
	/**
	 * Obtained in onAttach; every network decision below first refreshes info from it.
	 */
	private ConnectivityManager connectMgr;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 消息处理
	private static final int MSG_FRESH_LIST_START = 1;
	private static final int MSG_FRESH_LIST = 2;
	private static final int MSG_UPLOADING = 4;
	private static final int MSG_TOAST_INFO = 5;

	// ////////////////////////////////////////////////////////////////////////////////////
	private DownPullRefreshListView UserList;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 标题栏
	private ImageView mPullInButton = null;
	private ImageView mDeleteButton = null;
	private ImageView mLoginButton = null;
	private ImageView mUpLoadButton = null;

	/**
	 * Loaded in onCreate and reloaded by updateImageWithCloud; handleRequestCodePullIn relies on
	 * the last value loaded.
	 */
	private boolean isLogin; // 用户登录状态
	/**
	 * Static so the static compressBitmap can reach a Context; it holds the most recently attached
	 * activity.
	 */
	private static MainActivity mAttachedActivity;

	// ////////////////////////////////////////////////////////////////////////////////////
	// 有关本生周期
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Fragment", ">>>>>>>>>>>>>>>>onCreate()");

		// init sizes
		mGridColumnsNums = getResources().getInteger(
				R.integer.main_grid_columns_nums);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.main_image_thumbnail_spacing);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Round up so the columns cover the full width: 1080 px over 4 columns gives 270, while
		// 1082 px gives 271.
		int width = metrics.widthPixels;
		if ((width % mGridColumnsNums) == 0) {
			mColumnWidthWithSpacing = width / mGridColumnsNums;
		} else {
			mColumnWidthWithSpacing = width / mGridColumnsNums + 1;
		}
		// Each cell is a square of this side; the spacing is added back as the left margin of
		// every cell except the first in its row.
		mColumnWidthWithoutSpacing = mColumnWidthWithSpacing
				- mImageThumbSpacing;

		// init ImageFetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				getActivity(), "myPics");
		cacheParams.setMemCacheSizePercent(0.4f); // Set memory cache to 40% of
													// mem class

		mImageFetcher = new ImageFetcher(getActivity());
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getFragmentManager(), cacheParams);

		// init ImagePool
		mImagePool = ImagePool.getInstance(getActivity());

		// init 图片排版
		mLayoutInflater = LayoutInflater.from(getActivity());

		// init 消息处理
		mMyPicturesHandle = new MyPicturesHandle(getActivity().getMainLooper());

		// init DefaultImageClickInterface
		mThumbCustomerInterface = new DefaultThumbCustomerInterface(
				getActivity());
		mDetailCustomerInterface = new DefaultDetailCustomerInterface(
				getActivity());

		// 清上次导入标志位
		for (ImageItem imageItem : mLastPullInPics.getImagesList()) {
			imageItem.update("lastPullIn", "false");
		}

		// Login state must be known before the first refresh, because later auto-uploads check it.
		isLogin = PreferenceUtil.getInstance(getActivity()).getBoolean(
				"loginStatus", false);
		// Builds the groups at once; the adapter made later in onCreateView reads them when the
		// list first asks for rows.
		startFreshMyPictures();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, ">>>>>>>>>>>>>>>>onAttach()");
		// Throws ClassCastException if the host is not a MainActivity.
		mAttachedActivity = (MainActivity) activity;

		connectMgr = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Only a snapshot; the refresh, upload and import paths each query the network again
		// before deciding.
		info = connectMgr.getActiveNetworkInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		if (mMyPicturesListAdapter != null) {
			mMyPicturesListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While hidden, pending image loads are told to stop early and the image cache is flushed;
		// onResume lets loads run again and redraws.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);

		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();

		// 清上次导入标志位
		for (ImageItem imageItem : mLastPullInPics.getImagesList()) {
			imageItem.update("lastPullIn", "false");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("Fragment", ">>>>>>>>>>>>>>>>onCreateView()");
		final View layout = inflater.inflate(R.layout.fragment_my_pictures,
				container, false);

		mMyPicturesListView = (ListView) layout.findViewById(R.id.list);

		// 标题栏
		mPullInButton = (ImageView) layout.findViewById(R.id.pull_imgs_top_bar);
		mPullInButton.setOnClickListener(this);

		mDeleteButton = (ImageView) layout.findViewById(R.id.delete_top_bar);
		mDeleteButton.setOnClickListener(this);

		mLoginButton = (ImageView) layout.findViewById(R.id.user_info_top_bar);
		mLoginButton.setOnClickListener(this);

		mUpLoadButton = (ImageView) layout
				.findViewById(R.id.upload_cloud_top_bar);
		mUpLoadButton.setOnClickListener(this);

		mMyPicturesListAdapter = new MyPicturesListAdapter(getActivity());
		UserList = (DownPullRefreshListView) layout.findViewById(R.id.UserList);
		// The adapter goes on the pull-to-refresh list, so onRefreshComplete and onRefreshCancle
		// on UserList end the spinner after a sync.
		UserList.setAdapter(mMyPicturesListAdapter);

		// 设置更新监听
		UserList.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.d(TAG, "onRefresh");

				// With no network the refresh is cancelled. On mobile data the spinner stops at
				// once and a dialog asks first, so a confirmed sync runs without the refresh
				// header. On Wi-Fi all pictures sync directly. needLogin is false here, so a
				// logged-out user gets a toast, not the login screen.
				info = connectMgr.getActiveNetworkInfo();
				if (info == null) {
					UserList.onRefreshCancle();
					Toast.makeText(getActivity(), "当前没有网络连接",
							Toast.LENGTH_SHORT).show();

				} else if (info.getType() != ConnectivityManager.TYPE_WIFI) {
					AlertDialog uploadAlertDialog = new AlertDialog.Builder(
							getActivity())
							.setTitle("当前不是wifi环境，是否继续同步")
							.setPositiveButton(
									"是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 更新数据
											updateImageWithCloud("all", false);
										}
									})
							.setNegativeButton(
									"否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create();
					uploadAlertDialog.show();
					UserList.onRefreshCancle();
				} else {
					// 更新数据
					updateImageWithCloud("all", false);

				}
			}
		});
		return layout;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// 有关UI
	/* ---- list ---- */
	private View getLastFullInListItemView(View convertView) {
		// Reusing convertView is safe because getItemViewType gives this row its own type 0.
		RelativeLayout pullinListItemLayout = (RelativeLayout) (convertView == null ? LayoutInflater
				.from(getActivity()).inflate(
						R.layout.my_pics_list_item_pull_in, null)
				: convertView);

		TextView nums = (TextView) pullinListItemLayout
				.findViewById(R.id.pull_nums);
		nums.setText("最近上传..." + "(" + mLastPullInPics.getGroupSize() + "张)");

		TextView time = (TextView) pullinListItemLayout
				.findViewById(R.id.pull_time);

		long pullInTime = 0;
		// The date comes from the first item's "pullinTime" in milliseconds and falls back to now
		// when that value is missing or not positive. A value that is not a number makes
		// Long.valueOf throw.
		if (mLastPullInPics.getGroupSize() > 0
				&& mLastPullInPics.getImagesList().get(0)
						.hasValue("pullinTime")) {
			pullInTime = Long.valueOf(mLastPullInPics.getImagesList().get(0)
					.getValue("pullinTime"));
		}
		if (pullInTime <= 0) {
			pullInTime = System.currentTimeMillis();
		}
		time.setText(TimeUtils.yearFromTimestamp(pullInTime) + "年"
				+ TimeUtils.monthFromTimestamp(pullInTime) + "月"
				+ TimeUtils.dayOfMonthFromTimestamp(pullInTime) + "日");

		ImageView upToLoadImage = (ImageView) pullinListItemLayout
				.findViewById(R.id.upload_cloud_img);
		TextView upToLoadText = (TextView) pullinListItemLayout
				.findViewById(R.id.upload_cloud_text);

		// Both upload controls lead to onClick, which syncs only this group ("lastPullIn").
		upToLoadImage.setOnClickListener(this);
		upToLoadText.setOnClickListener(this);

		// 第三层
		LinearLayout tableLayout = (LinearLayout) pullinListItemLayout
				.findViewById(R.id.grid);
		// 中间层 横
		initImagesTable(tableLayout, mLastPullInPics.getImagesList());
		return pullinListItemLayout;
	}

	/** 初始化每日图片列表, 参数为每日第三层tablelayout,和照片列表 */
	@SuppressWarnings("deprecation")
	private void initImagesTable(LinearLayout tableLayout,
			List<ImageItem> imageItems) {
		// Old cells are detached from their rows before the rows are dropped. A View can have only
		// one parent, so a cell must leave its row before it can be reused in another.
		for (int i = 0; i < tableLayout.getChildCount(); i++) {
			LinearLayout rowLayout = (LinearLayout) tableLayout.getChildAt(i);
			for (int j = 0; j < rowLayout.getChildCount(); j++) {
				View view = rowLayout.getChildAt(j);
				if (mCacheViews.size() <= MAX_CACHE_VIEWS_NUM) {
					mCacheViews.add(view);
				}
			}
			rowLayout.removeAllViews();
		}
		tableLayout.removeAllViews();
		LinearLayout rowLinearLayout = null;

		for (int dataIndex = 0; dataIndex < imageItems.size(); dataIndex++) {
			ImageItem imageItem = imageItems.get(dataIndex);

			// A new row starts every mGridColumnsNums items. With 4 columns and 10 items, rows
			// start at items 0, 4 and 8, and the last row holds 2 cells.
			if (dataIndex % mGridColumnsNums == 0) {
				// 新的一行
				rowLinearLayout = new LinearLayout(getActivity());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
				// Only rows after the first get a top margin equal to the spacing, so gaps are the
				// same vertically and horizontally.
				if (dataIndex == 0) {
					layoutParams.setMargins(0, 0, 0, 0);
				} else {
					layoutParams.setMargins(0, mImageThumbSpacing, 0, 0);
				}
				rowLinearLayout.setLayoutParams(layoutParams);
				tableLayout.addView(rowLinearLayout);
			}

			// 第一层图片

			int columnIndex = dataIndex % mGridColumnsNums;
			View gridItem = null;
			// Cells from the pool were built from my_pics_grid_item, so the lookups for img, blur
			// and load_progress_hint work on them too.
			if (!mCacheViews.isEmpty()) {
				gridItem = mCacheViews.remove(0);
			} else {
				gridItem = mLayoutInflater.inflate(R.layout.my_pics_grid_item,
						null);
			}

			RelativeLayout gridItemLayout = (RelativeLayout) gridItem;

			LinearLayout.LayoutParams gridItemLayoutParams = new LinearLayout.LayoutParams(
					mColumnWidthWithoutSpacing, mColumnWidthWithoutSpacing);
			// The left margin is added only between cells, so a full row is columns × side +
			// (columns − 1) × spacing, which stays within the width.
			if (columnIndex == 0) {
				gridItemLayoutParams.setMargins(0, 0, 0, 0);
			} else {
				gridItemLayoutParams.setMargins(mImageThumbSpacing, 0, 0, 0);
			}
			gridItemLayout.setLayoutParams(gridItemLayoutParams);

			ImageView image = (ImageView) gridItemLayout.findViewById(R.id.img);
			// A thumbnail is used when a thumb path or URL exists; otherwise the detail image is
			// loaded at the same cell size.
			if (imageItem.hasValue("thumbPath")
					|| imageItem.hasValue("thumbUrl")) {
				mImageFetcher.loadThumbImage(imageItem, image,
						mColumnWidthWithoutSpacing, mColumnWidthWithoutSpacing,
						mThumbCustomerInterface);
			} else {
				mImageFetcher.loadDetailImage(imageItem, image,
						mColumnWidthWithoutSpacing, mColumnWidthWithoutSpacing,
						mDetailCustomerInterface);
			}

			// 录音
			if (!imageItem.hasValue("recordPath") && imageItem.hasValue("recordUrl")) {
				// Each such cell starts its own task, and each task scans the whole pool, not only
				// this item.
				new DownloadMp3AsyncTask().execute();
			}
		
			image.setOnClickListener(new GridItemOnClickListener(imageItem));

			ImageView blur = (ImageView) gridItemLayout
					.findViewById(R.id.blur);
			ImageView uploadingHint = (ImageView) gridItemLayout
					.findViewById(R.id.load_progress_hint);

			// There are three looks: an item being sent shows a blur and the next animation frame;
			// an item with "detailUrl" (already in the cloud) shows nothing; any other item shows
			// the first frame without a blur, marking it as not uploaded yet.
			if (sUpLoadingImageItemList.contains(imageItem
					.getValue("shakey"))) {
				blur.setVisibility(ImageView.VISIBLE);
				uploadingHint.setVisibility(ImageView.VISIBLE);
				uploadingHint
						.setBackgroundResource(sUploadingAnim[mNextUploadingAnimIndex
								% sUploadingAnim.length]);
				mNextUploadingAnimIndex++;
			} else {
				if (imageItem.hasValue("detailUrl")) {
					blur.setVisibility(ImageView.GONE);
					uploadingHint.setVisibility(ImageView.GONE);
				} else {
					blur.setVisibility(ImageView.GONE);
					uploadingHint.setVisibility(ImageView.VISIBLE);
					uploadingHint
							.setBackgroundResource(R.drawable.uploading1);
				}
			}

			rowLinearLayout.addView(gridItem);
		}
	}

	@SuppressWarnings("deprecation")
	private View getNoInListItemView(View convertView) {
		// Reusing convertView is safe because this row alone has view type 1.
		RelativeLayout noInfoListItemLayout = (RelativeLayout) (convertView == null ? (RelativeLayout) mLayoutInflater
				.inflate(R.layout.my_pics_list_item_no_info, null)
				: convertView);

		TextView time = (TextView) noInfoListItemLayout
				.findViewById(R.id.date);
		long pullInTime = 0;
		// The date is the first item's time, or now when the group is empty or that time is not
		// positive.
		if (mNoInfoPics.getGroupSize() > 0) {
			pullInTime = Long.valueOf(mNoInfoPics.getImagesList().get(0)
					.getImageItemTime());
		}
		if (pullInTime <= 0) {
			pullInTime = System.currentTimeMillis();
		}
		time.setText(TimeUtils.yearFromTimestamp(pullInTime) + "年"
				+ TimeUtils.monthFromTimestamp(pullInTime) + "月"
				+ TimeUtils.dayOfMonthFromTimestamp(pullInTime) + "日");

		// 第三层
		LinearLayout tableLayout = (LinearLayout) noInfoListItemLayout
				.findViewById(R.id.grid);

		// If there are more items than columns, a single row shows columns − 1 pictures and then a
		// "more" cell. With 4 columns and 6 items, 3 pictures are shown before it. Otherwise the
		// plain grid is used.
		if (mNoInfoPics.getGroupSize() > mGridColumnsNums) {
			// 修改tableLayout内容，适应显示"多余图片"文字按键
			tableLayout.removeAllViews();
			LinearLayout rowLinearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			layoutParams.setMargins(0, 0, 0, 0);
			rowLinearLayout.setLayoutParams(layoutParams);

			// 最多 mGridColumnsNums 列
			for (int columnIndex = 0; columnIndex < mGridColumnsNums - 1; columnIndex++) {
				ImageItem imageItem = mNoInfoPics.getImagesList().get(
						columnIndex);

				// These cells are inflated fresh rather than taken from mCacheViews, and they get
				// no upload overlay.
				View gridItem = mLayoutInflater.inflate(
						R.layout.my_pics_grid_item, null);

				RelativeLayout gridItemLayout = (RelativeLayout) gridItem;

				LinearLayout.LayoutParams gridItemLayoutParams = new LinearLayout.LayoutParams(
						mColumnWidthWithoutSpacing, mColumnWidthWithoutSpacing);
				if (columnIndex == 0) {
					gridItemLayoutParams.setMargins(0, 0, 0, 0);
				} else {
					gridItemLayoutParams.setMargins(mImageThumbSpacing, 0, 0, 0);
				}
				gridItemLayout.setLayoutParams(gridItemLayoutParams);

				ImageView image = (ImageView) gridItemLayout
						.findViewById(R.id.img);
				if (imageItem.hasValue("thumbPath")
						|| imageItem
								.hasValue("thumbUrl")) {
					mImageFetcher.loadThumbImage(imageItem, image,
							mColumnWidthWithoutSpacing,
							mColumnWidthWithoutSpacing,
							mThumbCustomerInterface);
				} else {
					mImageFetcher.loadDetailImage(imageItem, image,
							mColumnWidthWithoutSpacing,
							mColumnWidthWithoutSpacing,
							mDetailCustomerInterface);
				}

				image.setOnClickListener(new GridItemOnClickListener(imageItem));

				rowLinearLayout.addView(gridItem);
			}

			// 最后一列为"更多"按键
			View moreItem = mLayoutInflater.inflate(
					R.layout.my_pics_more_no_info_item, null);
			LinearLayout.LayoutParams gridItemLayoutParams = new LinearLayout.LayoutParams(
					mColumnWidthWithoutSpacing, mColumnWidthWithoutSpacing);
			gridItemLayoutParams.setMargins(mImageThumbSpacing, 0, 0, 0);
			moreItem.setLayoutParams(gridItemLayoutParams);
			rowLinearLayout.addView(moreItem);

			moreItem.setOnClickListener(this);

			tableLayout.addView(rowLinearLayout);
		} else {
			initImagesTable(tableLayout, mNoInfoPics.getImagesList());
		}
		return noInfoListItemLayout;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// 图片数据结构重构,将所有图片按拍摄时间排布,已有信息的图片按导入时间排布)
	public void organizeImages() {
		// 对新加入的图片逐个进行操作

		List<ImageItem> imageItems = mImagePool.getImageItemList();
		Log.d(TAG,"TestMainActivity organizeImages func. imageItems.size() == " + imageItems.size());
		// Appends to the current groups without clearing them; startFreshMyPictures clears them
		// first when a full rebuild is wanted.
		for (int i = 0; i < imageItems.size(); i++) {
			// 获取相应的imageItem
			ImageItem imageItem = imageItems.get(i);

			// 处理imageItem
			organizeImageItem(imageItem);
		}
		return;
	}

	private void organizeImageItem(ImageItem imageItem) {

		// Items with no key or no positive time are skipped, so they never appear in any group.
		if (imageItem == null) {
			return;
		}

		String sha1Code = imageItem
				.getValue("shakey");
		if (sha1Code == null) {
			Log.d(TAG, "sha1 code wrong!!");
			return;
		}

		long time = imageItem.getImageItemTime();
		if (time <= 0) {
			// imageItem 时间错误!!
			Log.d("SelfDrivingTour", "time wrong!!");
			return;
		}
		int year = TimeUtils.yearFromTimestamp(time);
		int month = TimeUtils.monthFromTimestamp(time);
		int day = TimeUtils.dayOfMonthFromTimestamp(time);

		// In this mode only items whose "lastPullIn" value is "true" go to the top row; every
		// other item is placed in a day group.
		if (mFirstLineShow == SHOW_LAST_PULL_IN) {
			// 处理第一行"最近上传"内容
			if (!imageItem.getValue("lastPullIn").equals(
					"true")) {
				int i = 0;
				boolean hasSameDay = false;
				// Finds where the item belongs: the scan stops at the first group of the same day,
				// or at the first group for which latter is false. A new day group is inserted at
				// that index, so mNormalPics keeps the order that latter defines.
				for (; i < mNormalPics.size(); i++) {
					SameDayImageGroup sameDayImageGroup = mNormalPics.get(i);
					if (sameDayImageGroup.sameDay(year, month, day)) {
						hasSameDay = true;
						break;
					}

					if (!sameDayImageGroup.latter(year, month, day)) {
						break;
					}
				}
				// An existing day group takes the item in its pull-in order; otherwise a new group
				// is created in place and the item added to it.
				if (hasSameDay) {
					mNormalPics.get(i).addItemByPullInTime(imageItem);
				} else {
					SameDayImageGroup sameDayImageGroup = new SameDayImageGroup(year,
							month, day);
					mNormalPics.add(i, sameDayImageGroup);
					sameDayImageGroup.addItemByPullInTime(imageItem);
				}
				return;
			} else {
				mLastPullInPics.addItemByPullInTime(imageItem);
			}
		} else if (mFirstLineShow == SHOW_NO_INFO) {
			// 所有图片按日期分组
			int i = 0;
			// Same ordered insertion as above, but every item goes into a day group whatever its
			// flag.
			boolean hasSameDay = false;
			for (; i < mNormalPics.size(); i++) {
				SameDayImageGroup sameDayImageGroup = mNormalPics.get(i);
				if (sameDayImageGroup.sameDay(year, month, day)) {
					hasSameDay = true;
					break;
				}

				if (!sameDayImageGroup.latter(year, month, day)) {
					break;
				}
			}
			if (hasSameDay) {
				mNormalPics.get(i).addItemByPullInTime(imageItem);
			} else {
				SameDayImageGroup sameDayImageGroup = new SameDayImageGroup(year,
						month, day);
				mNormalPics.add(i, sameDayImageGroup);
				sameDayImageGroup.addItemByPullInTime(imageItem);
			}
			return;
		} else {
			Log.d("SelfDrivingTour", "illegle first line show");
			return;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// 会导致改变图片更新的其它单元的接口函数
	/**
	 * 导入图片后，图片排列情况的更新
	 */
	public void handleRequestCodePullIn(int pullNums) {
		// A positive count switches to the last-import row. If that row was already showing, the
		// previous group's items lose their flag before the rebuild. A count of 0 switches back to
		// SHOW_NO_INFO and clears the flags, unless that mode was already active.
		int lastFirstLineShow = mFirstLineShow;
		if (pullNums > 0) {
			// 导入的图片有信息的情况
			mFirstLineShow = SHOW_LAST_PULL_IN;
			if (lastFirstLineShow == SHOW_LAST_PULL_IN) {
				// 清上次导入标志位
				for (ImageItem imageItem : mLastPullInPics.getImagesList()) {
					imageItem.update("lastPullIn", "false");
				}
			}
			startFreshMyPictures();
		} else if (lastFirstLineShow != SHOW_NO_INFO) {
			// 导入的图片没有信息的情况
			// 清上次导入标志位
			for (ImageItem imageItem : mLastPullInPics.getImagesList()) {
				imageItem.update("lastPullIn", "false");
			}

			mFirstLineShow = SHOW_NO_INFO;
			startFreshMyPictures();
		}

		// Auto-upload of the last import happens only when logged in, the "wifiConfig" preference
		// is "1", and the device is on Wi-Fi. With no network at all a toast is shown instead.
		if(isLogin){
			// The network as it is now, not as it was when the fragment was attached.
			info = connectMgr.getActiveNetworkInfo();
			if(info != null){
				SharedPreferences sp = getActivity().getSharedPreferences("personDetail", Context.MODE_PRIVATE);
				String wifiConfig = sp.getString("wifiConfig", "");
				if(wifiConfig.equals("1") && info.getType() == ConnectivityManager.TYPE_WIFI){
					updateImageWithCloud("lastPullIn", false);
				}
				}else if(getActivity() != null){
				Toast.makeText(getActivity(), "没有网络", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 录制专属图片并保存后，图片排列情况的更新
	 */
	public void handleRequestCodeSaveRecord() {
		// Saving a recording always shows the last-import row; the old flags are cleared only when
		// switching from the other mode.
		int newFirstLineShow = mFirstLineShow;
		// 录制专属图片适用于上次导入图片有信息的情况
		if (newFirstLineShow != SHOW_LAST_PULL_IN) {
			// 清上次导入标志位
			for (ImageItem imageItem : mLastPullInPics.getImagesList()) {
				imageItem.update("lastPullIn", "false");
			}
			newFirstLineShow = SHOW_LAST_PULL_IN;
		}
		mFirstLineShow = newFirstLineShow;
		startFreshMyPictures();
		// The "one" sync that follows sends just the first item of the rebuilt last-import group,
		// and only when the "wifiConfig" preference is "1" and the device is on Wi-Fi.
		if(ConnectManager.isNetworkConnected(getActivity())){
			SharedPreferences sp=getActivity().getSharedPreferences("personDetail", Context.MODE_PRIVATE);
			String wifiConfig=sp.getString("wifiConfig", "");
			if(wifiConfig.equals("1")&&ConnectManager.isWifiNetwork(getActivity())){
				updateImageWithCloud("one", false);
				}
			}else{
				Toast.makeText(getActivity(), "没有网络", Toast.LENGTH_SHORT).show();
			}
	}

	/** Fresh the pictures */
	public void startFreshMyPictures() {
		// Before onCreate has created the handler this call does nothing at all, not even clearing
		// the groups.
		if (mMyPicturesHandle != null) {
			mMyPicturesHandle.sendEmptyMessage(MSG_FRESH_LIST_START);

			// The groups are cleared and rebuilt on the calling thread. The MSG_FRESH_LIST that
			// follows makes the redraw happen later on the main thread.
			mLastPullInPics.clearGroupImage();
			mNoInfoPics.clearGroupImage();
			mNormalPics.clear();
			organizeImages();
			mMyPicturesHandle.sendEmptyMessage(MSG_FRESH_LIST);

		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// 对标题栏的处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 标题栏
		case R.id.pull_imgs_top_bar: {
			mAttachedActivity.jumpPullInPics();
			break;
		}
		case R.id.delete_top_bar: {
			// A "break" inside the synchronized block leaves the switch and releases the lock, so
			// deleting is refused while a sync holds the running flag.
			synchronized (sUpLoadingSyncObject) {
				if (sUpLoadingTaskIsRunning) {
					Toast.makeText(getActivity(), "正在与云端同步, 请稍后再试",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// An empty pool gets a toast instead of the delete screen.
			if (mImagePool.getImageItemList().size() == 0) {
				Toast.makeText(getActivity(), "还没有任何图片,请先导入图片",
						Toast.LENGTH_SHORT).show();

			} else {
				mAttachedActivity.jumpDeletePics();
			}
			break;
		}
		case R.id.user_info_top_bar: {
			mAttachedActivity.jumpUserInfo();
			break;
		}
		case R.id.upload_cloud_top_bar:{
			 // Uses the same network checks as pull-to-refresh, but needLogin is true, so a
			 // logged-out user is sent to the login screen.
			 info = connectMgr.getActiveNetworkInfo();
			 if (info == null) {
					Toast.makeText(getActivity(), "当前没有网络连接",
							Toast.LENGTH_SHORT).show();
				 
				 
			 }else if(info.getType() != ConnectivityManager.TYPE_WIFI){
					 AlertDialog exitDialog = new AlertDialog.Builder(getActivity())
						.setTitle("当前不是wifi环境，是否继续同步")
						.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
									int which) {
									
									updateImageWithCloud("all", true);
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
					exitDialog.show();
				
			 }else if(info.getType() == ConnectivityManager.TYPE_WIFI){
				 	updateImageWithCloud("all", true);
			 }
			
			break;
		}
		
		// 最近上传的单元
		case R.id.upload_cloud_img:
		// Both controls in the last-import row sync only that group.
		case R.id.upload_cloud_text: {
			 info = connectMgr.getActiveNetworkInfo();
			 if (info == null) {
					Toast.makeText(getActivity(), "当前没有网络连接",
							Toast.LENGTH_SHORT).show();
				 
				 
			 }else if(info.getType() != ConnectivityManager.TYPE_WIFI){
					 AlertDialog exitDialog = new AlertDialog.Builder(getActivity())
						.setTitle("当前不是wifi环境，是否继续同步")
						.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
									int which) {
									
									updateImageWithCloud("lastPullIn", true);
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
					exitDialog.show();
				
			 }else if(info.getType() == ConnectivityManager.TYPE_WIFI){
				 	updateImageWithCloud("lastPullIn", true);
			 }
			
			break;
		}
		}

	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// 更新图片视图
	private void handleFreshList() {
		// Called from the handler and from the runnable UpLoadingTask posts. notifyDataSetChanged
		// makes the list call getView again, which rebuilds every visible grid from the current
		// groups.
		if (mMyPicturesListAdapter == null) {
			mMyPicturesListAdapter = new MyPicturesListAdapter(getActivity());
			mMyPicturesListView.setAdapter(mMyPicturesListAdapter);
		}
		mMyPicturesListAdapter.notifyDataSetChanged();
	}

	private void handleFreshListStart() {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// 有关MyPictureList adapter
	class MyPicturesListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater; // 每日图片Item

		public MyPicturesListAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row 0 is added only when the group for the current mode is non-empty. For example, 3
			// day groups plus 5 last-import items give 4 rows.
			if ((mFirstLineShow == SHOW_LAST_PULL_IN)
					&& (mLastPullInPics.getGroupSize() != 0)) {
				return mNormalPics.size() + 1;
			} else if ((mFirstLineShow == SHOW_NO_INFO)
					&& (mNoInfoPics.getGroupSize() != 0)) {
				return mNormalPics.size() + 1;
			} else {
				return mNormalPics.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Row 0 maps to null, and later rows are shifted by one into mNormalPics; getView
			// casts this result, so it must only be reached for day rows.
			Object object = null;
			if ((mFirstLineShow == SHOW_LAST_PULL_IN)
					&& (mLastPullInPics.getGroupSize() != 0)) {
				if (position == 0) {
					object = null;
				} else {
					object = mNormalPics.get(position - 1);
				}
			} else if ((mFirstLineShow == SHOW_NO_INFO)
					&& (mNoInfoPics.getGroupSize() != 0)) {
				if (position == 0) {
					object = null;
				} else {
					object = mNormalPics.get(position - 1);
				}
			} else {
				object = mNormalPics.get(position);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			long itemId = 0;
			if ((mFirstLineShow == SHOW_LAST_PULL_IN)
					&& (mLastPullInPics.getGroupSize() != 0)) {
				if (position == 0) {
					itemId = 0;
				} else {
					itemId = position - 1;
				}
			} else if ((mFirstLineShow == SHOW_NO_INFO)
					&& (mNoInfoPics.getGroupSize() != 0)) {
				if (position == 0) {
					itemId = 0;
				} else {
					itemId = position - 1;
				}
			} else {
				itemId = position;
			}

			return itemId;
		}

		@Override
		public int getItemViewType(int position) {
			// 0 is the last-import row and 1 the no-info row; all day rows are 2. Three types let
			// the list hand each builder a convertView of its own layout.
			if (position == 0) {
				if ((mFirstLineShow == SHOW_LAST_PULL_IN)
						&& (mLastPullInPics.getGroupSize() != 0)) {
					return 0;
				} else if ((mFirstLineShow == SHOW_NO_INFO)
						&& (mNoInfoPics.getGroupSize() != 0)) {
					return 1;
				} else {
					return 2;
				}
			} else {
				return 2;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row 0 goes to its special builder only when that group has items; otherwise it falls
			// through and is drawn as a day row.
			if (position == 0) {
				if (mFirstLineShow == SHOW_LAST_PULL_IN
						&& mLastPullInPics.getGroupSize() > 0) {
					return getLastFullInListItemView(convertView);
				} else if (mFirstLineShow == SHOW_NO_INFO
						&& mNoInfoPics.getGroupSize() > 0) {
					return getNoInListItemView(convertView);
				}
			}

			// A recycled view here is always the my_pics_list_item_with_info layout, because only
			// type-2 rows reach this point.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.my_pics_list_item_with_info, null);
			}
			RelativeLayout withInfoListItemLayout = (RelativeLayout) convertView;

			SameDayImageGroup sameDayImageGroup = (SameDayImageGroup) getItem(position);

			// 第一行
			TextView timeWithInfo = (TextView) withInfoListItemLayout
					.findViewById(R.id.date);
			timeWithInfo.setText(sameDayImageGroup.mYear + "年"
					+ sameDayImageGroup.mMonth + "月"
					+ sameDayImageGroup.mDay + "日");

			// 第二行
			TextView locationInfo = (TextView) withInfoListItemLayout
					.findViewById(R.id.location);
			// Collects each distinct "address" in the group through a HashSet, so their order is
			// not fixed. They are joined with spaces and the last space is cut off; with no
			// addresses the text is "未知".
			List<ImageItem> listss = sameDayImageGroup.getImagesList();
			HashSet<String> set = new HashSet<String>();
			String locationText = "";
			for (ImageItem i : listss) {
				if (i.hasValue("address")) {
					set.add(i.getValue("address"));
				}
			}
			
			for (String s : set) {
				locationText += s+" ";
			}
			if (locationText == null || locationText.equals("")) {
				locationInfo.setText("未知");
			} else {
				locationInfo.setText(locationText.substring(0,
						locationText.length()-1));
			}
			

			// 第三层
			LinearLayout tableLayout = (LinearLayout) withInfoListItemLayout
					.findViewById(R.id.grid);
			initImagesTable(tableLayout, sameDayImageGroup.getImagesList());

			return convertView;

		}
	}

	class GridItemOnClickListener implements View.OnClickListener {
		private ImageItem mImageItem;

		public GridItemOnClickListener(ImageItem imageItem) {
			this.mImageItem = imageItem;
		}

		@Override
		public void onClick(View v) {
			// Opens the picture browser on this item's key.
			mAttachedActivity.jumpBrowsePics(mImageItem
					.getValue("shakey"));
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// 有关 需要到服务器上处理数据的接口
	public void updateImageWithCloud(String type, Boolean needLogin) {
		// Login state and user id are read again on every call, so a login made elsewhere takes
		// effect without restarting the fragment.
		isLogin = PreferenceUtil.getInstance(getActivity()).getBoolean(
				"loginStatus", false);
		SharedPreferences sp = getActivity().getSharedPreferences("personDetail",
				Context.MODE_PRIVATE);
		// A missing stored user id stops the refresh and shows a toast; no task is started.
		if (isLogin) {
			mUserInfo = sp.getString("userInfo", null);
			if (mUserInfo == null) {
				Toast.makeText(getActivity(), "没有用户信息", Toast.LENGTH_SHORT)
						.show();
				UserList.onRefreshCancle();
			} else {
				// Rejects a new sync while the flag is set. The task sets the flag itself in
				// doInBackground, so two calls made before it starts can both get past here;
				// doInBackground checks again.
				synchronized (sUpLoadingSyncObject) {
					if (sUpLoadingTaskIsRunning) {
						Toast.makeText(getActivity(), "正在上传中",
								Toast.LENGTH_SHORT).show();
					} else {
						// "one" needs a non-empty last-import group and copies its first item into
						// mImageItemOne, which the task then reads as its whole list.
						if (type.equals("one")) {
							mImageItemOne.clear();
							ImageItem i = mLastPullInPics.getImagesList()
									.get(0);
							mImageItemOne.add(i);
							new UpLoadingTask().execute("one");
							startFreshMyPictures();
						} else if (type.equals("lastPullIn")) {
							// The groups are rebuilt right after the task is queued, so the list
							// is redrawn before the server replies.
							new UpLoadingTask().execute("lastPullIn");
							startFreshMyPictures();
						} else if (type.equals("all")) {
							new UpLoadingTask().execute("all");
							startFreshMyPictures();
						}

					}

				}
			}
		} else if (!isLogin) {
			// A logged-out user goes to the login screen only when needLogin is set; otherwise the
			// refresh is cancelled and a toast is shown.
			if (needLogin) {
				mAttachedActivity.jumpLoginActivity();
			} else {
				UserList.onRefreshCancle();
				Toast.makeText(getActivity(), "用户未登陆", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public boolean syncWithCloud() throws RequestException, JSONException {
		// Takes one key at a time from the front of the pending list, skipping keys already in
		// flight, and marks it in flight. It then sends the item and unmarks it. The loop ends
		// when the queue is empty. A null server reply throws RequestException and ends the loop,
		// so the task's upLoadSuccess stays false.
		while (true) {
			String upLoadingShaKey = null;
			synchronized (sUpLoadingSyncObject) {
				if (sPendingUpLoadingList.isEmpty()) {
					// "break" leaves the while loop once the queue is empty, and the lock is
					// released as it goes.
					break;
				} else {
					upLoadingShaKey = sPendingUpLoadingList.remove(0);
					if (sUpLoadingImageItemList.contains(upLoadingShaKey)) {
						// A duplicate key is dropped; "continue" releases the lock and takes the
						// next key.
						continue;
					} else {
						sUpLoadingImageItemList.add(upLoadingShaKey);
					}
				}
				// Removing the queued tick before sending a new one keeps a single MSG_UPLOADING
				// chain running.
				mMyPicturesHandle.removeMessages(MSG_UPLOADING);
			}
			// get loading item
			ImageItem loadingItem = mImagePool.getItem(upLoadingShaKey);

			// The animation restarts from frame 0 for each item sent.
			mNextUploadingAnimIndex = 0;
			mMyPicturesHandle.sendEmptyMessage(MSG_UPLOADING);

			// 更新图片详细图片
			if (!loadingItem.hasValue("detailUrl")) {
				// Items without "detailUrl" are sent as new uploads; the rest are sent as updates
				// to existing server records.
				Log.d(TAG, "upload one pic : " + loadingItem.getValue("shakey"));
				Log.d(TAG, "loadingItem : " + loadingItem.toString());
				String addPicReturn = uploadOnePic(mUserInfo, loadingItem);
				Log.d(TAG, "addPicReturn == " + addPicReturn);
				// A null reply means the post failed, so the loop stops here; items still queued
				// are left for the next sync after onPostExecute empties the lists.
				if (addPicReturn == null) {
					throw new RequestException("上传图片，返回null");
				}
				parseReturnAddPic(getActivity(), mUserInfo, loadingItem,
						addPicReturn);
			} else {// 更新图片
				Log.d(TAG, "update one pic : " + loadingItem.getValue("shakey"));
				Log.d(TAG, "loadingItem : " + loadingItem.toString());
				String updatePicReturn = updateOnePic(mUserInfo, loadingItem);
				Log.d(TAG, "updatePicReturn == " + updatePicReturn);
				if (updatePicReturn == null) {
					throw new RequestException("上传图片，返回null");
				}
				parseReturnUpdatePic(getActivity(), loadingItem,
						updatePicReturn);
			}

			// Unmarking the key removes the uploading overlay from this cell on the next redraw.
			synchronized (sUpLoadingSyncObject) {
				sUpLoadingImageItemList.remove(upLoadingShaKey);
			}

		}// end of while(true)
		return true;
	}

	class UpLoadingTask extends AsyncTask<String, Void, Void> {

		/**
		 * Set only from the result of syncWithCloud. Every early return or caught exception leaves
		 * it false, so onPostExecute reports failure.
		 */
		boolean upLoadSuccess = false;

		@Override
		protected void onPreExecute() {
			Toast.makeText(getActivity(), "开始与云端同步", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Success completes the refresh and failure cancels it; the lists are then cleared and
			// an address lookup runs either way.
			if (upLoadSuccess) {
				UserList.onRefreshComplete();
				Toast.makeText(getActivity(), "同步成功", Toast.LENGTH_SHORT).show();
				

			} else {
				UserList.onRefreshCancle();
				Toast.makeText(getActivity(), "同步失败，服务器端错误",
						Toast.LENGTH_SHORT).show();
			}
			
			new GetLocationInfoAsyncTask().execute();

			// - STEP 3 ---------------------------清楚临时变量沙------------------------------------------------
			synchronized (sUpLoadingSyncObject) {
				if (!sUpLoadingImageItemList.isEmpty()) {
					sUpLoadingImageItemList.clear();
				}
				if (!sPendingUpLoadingList.isEmpty()) {
					sPendingUpLoadingList.clear();
				}
			}
			mNextUploadingAnimIndex = 0;
			// Stops the animation ticks and redraws once without any overlay.
			mMyPicturesHandle.removeMessages(MSG_UPLOADING);
			mMyPicturesHandle.sendEmptyMessage(MSG_FRESH_LIST);
			

		}

		@Override
		protected Void doInBackground(String... params) {
			// - STEP 1 ---------------------------判断是否可上传------------------------------------------------
			String target = params[0];// 要上传的范围
			// The second gate: only the task that finds the flag clear proceeds. A task that finds
			// it set returns at once, without touching the flag.
			synchronized (sUpLoadingSyncObject) {
				if (sUpLoadingTaskIsRunning) {
					return null;
				} else {
					sUpLoadingTaskIsRunning = true; // 确认自己正在运行
				}

			}

			// - STEP 2 ---------------------------与服务器端做同步------------------------------------------------
			// get userInfos
			// 得到云端的全部照片列表
			ArrayList<PicInfoFromServer> picInfoFromServerList = null;
			String upLoadingShaKey = null;
			// The server list is fetched on this background thread; parsing errors land in the
			// catch below.
			GetUserImageListRequest request = new GetUserImageListRequest(
					getActivity(), mMyPicturesHandle);
			try {
				// doRequest returns an Object that must be the server's reply text.
				String userImageListReturn = (String) request.doRequest();
				picInfoFromServerList = parseReturnGetPicsList(userImageListReturn);
				if (picInfoFromServerList == null) {
					return null;
				}

			} catch (Exception e) {
				// On failure the running flag is cleared so a later sync can start.
				e.printStackTrace();
				synchronized (sUpLoadingSyncObject) {
					sUpLoadingTaskIsRunning = false;
					return null;
				}
			}

			try {
				synchronized (sUpLoadingSyncObject) {
					// The target picks which local items are compared: the whole pool, the
					// last-import group, the single item, or nothing for an unknown target.
					// Matching against the server is done while holding the lock.
					List<ImageItem> allItems;
					if (target.equals("all")) {
						allItems = mImagePool.getImageItemList();
					} else if (target.equals("lastPullIn")) {
						allItems = mLastPullInPics.getImagesList();
					} else if (target.equals("one")) {
						allItems = mImageItemOne;
					} else {
						allItems = new ArrayList<ImageItem>();
					}
					// sUpLoadingList保存的是云端没有，本地有的图片
					addToUploadingList(allItems, picInfoFromServerList);
					// localList保存的是云端有，本地没有的图片
					addToLocalList(allItems, picInfoFromServerList);

				}
				
				// 展现出云端带来的变化: on the main thread, where the list is told of it at once
				mMyPicturesHandle.post(new Runnable() {
					@Override
					public void run() {
						// For "one" the items are only added to the groups through organizeImages;
						// other targets clear and rebuild the groups. Either way handleFreshList
						// redraws on the main thread.
						if (target.equals("one")) {
							organizeImages();
						} else {
							startFreshMyPictures();
						}
						handleFreshList();
					}
				});
				
				// Sending starts right after the post, without waiting for the redraw.
				upLoadSuccess = syncWithCloud();
				
			} catch (final Exception e) {
				e.printStackTrace();
			}
			
			// Clears the running flag so the next sync or delete can go ahead.
			synchronized (sUpLoadingSyncObject) {
				sUpLoadingTaskIsRunning = false;
				sUpLoadingImageItemList.remove(upLoadingShaKey);
			}
			return null;
		}
		
		public void addToUploadingList(ImageItem imageItem,
				ArrayList<PicInfoFromServer> picInfoFromServerList) {
			String shaKey = null;

			// Items with no key are passed over and stay in the pool; the log text says otherwise.
			if (!imageItem.hasValue("shakey")) {
				Log.d(TAG, "local imageItem has no shaKey, delete it");
				return;
			}

			shaKey = imageItem.getValue("shakey");
			Log.d(TAG, "addToUploadingList shaKey local == " + shaKey);
			// Not yet in the cloud locally. If the server already has the key, the local picId is
			// filled in, and the item is either queued, when the local info is newer, or refreshed
			// from the server through copyToLocal. If the server lacks the key, it is queued as a
			// new upload.
			if (!imageItem.hasValue("detailUrl")) {
				Log.d(TAG, "addToUploadingList imageItem detail URL : false");
				// local imageItem has no detail url
				PicInfoFromServer picInfoFromServer = findFromServer(shaKey,
						picInfoFromServerList);
				if (picInfoFromServer != null) {
					Log.d(TAG, "addToUploadingList picInfoFromServer != null");
					if (!imageItem.hasValue("picId")) {
						mImagePool.updateItem(PoolItem.LEVEL_DISK,
								imageItem, "picId",
								String.valueOf(picInfoFromServer.picid));
					}
					if (needUpdateServer(imageItem, picInfoFromServer)) {
						// may only update some info
						Log.d(TAG,
								"addToUploadingList picInfoFromServer != null . needUpdateServer()");
						// Storing the server's detailUrl before queueing makes syncWithCloud send
						// this item as an update instead of uploading the picture again, because
						// that choice depends only on "detailUrl".
						if (picInfoFromServer.detailUrl != null) {
							mImagePool
									.updateItem(
											PoolItem.LEVEL_DISK,
											imageItem,
											"detailUrl",
											picInfoFromServer.detailUrl);
						}
						synchronized (sUpLoadingSyncObject) {
							sPendingUpLoadingList
									.add(imageItem
											.getValue("shakey"));
						}
					} else {
						Log.d(TAG,
								"addToUploadingList picInfoFromServer != null . do not needUpdateServer()");
						picInfoFromServer.copyToLocal(mImagePool, imageItem);
					}
				} else {
					Log.d(TAG, "addToUploadingList picInfoFromServer == null");
					synchronized (sUpLoadingSyncObject) {
						sPendingUpLoadingList.add(imageItem
								.getValue("shakey"));
					}
				}
			} else {
				Log.d(TAG,
						"addToUploadingList imageItem detail URL : "
								+ imageItem
										.getValue("detailUrl"));
				PicInfoFromServer pifs = findFromServer(shaKey,
						picInfoFromServerList);
				// Already in the cloud locally: the item is queued when the local info is newer,
				// and otherwise overwritten from the server copy.
				if (pifs != null) {
					if (!imageItem.hasValue("picId"))
						mImagePool.updateItem(PoolItem.LEVEL_DISK,
								imageItem, "picId",
								String.valueOf(pifs.picid));
					Log.d(TAG,
							"addToUploadingList picInfoFromServer != null 22222222");
					if (needUpdateServer(imageItem, pifs)) {
						Log.d(TAG,
								"addToUploadingList picInfoFromServer != null 22222222. needUpdateServer");
						// may only update some info
						synchronized (sUpLoadingSyncObject) {
							sPendingUpLoadingList
									.add(imageItem
											.getValue("shakey"));
						}
					} else {
						Log.d(TAG,
								"addToUploadingList picInfoFromServer != null 22222222. do not needUpdateServer");
						// get data from server
						pifs.copyToLocal(mImagePool, imageItem);
					}
				} else {
					// The key is missing on the server even though the item has a cloud URL, so
					// the item is removed from the pool.
					Log.d(TAG,
							"addToUploadingList picInfoFromServer != null deleteddddd");
					// 此张图片已经被用户在云端删除， 所以本地也删除
					mImagePool.removeItem(
							PoolItem.LEVEL_DISK, shaKey);
				}
			}
		}

		public void addToUploadingList(List<ImageItem> picInfoFromLocalList,
				ArrayList<PicInfoFromServer> picInfoFromServerList) {
			// Checks each local item against the whole server list, which costs local × server
			// comparisons.
			for (int i = 0; i < picInfoFromLocalList.size(); i++) {
				Log.d(TAG, "addToUploadingList : the " + i
						+ " picInfoFromLocalList");
				ImageItem imageItem = picInfoFromLocalList.get(i);
				addToUploadingList(imageItem, picInfoFromServerList);
			}
		}

		public void addToLocalList(List<ImageItem> picInfoFromLocalList,
				ArrayList<PicInfoFromServer> picInfoFromServerList) {
			// add images from server to local, which doesn't exist in local
			for (int i = 0; i < picInfoFromServerList.size(); i++) {
				PicInfoFromServer picInfoFromServer = picInfoFromServerList
						.get(i);
				// Server entries without a key are skipped, because they cannot be matched.
				String shaKeyFromServer = picInfoFromServer.shaKey;
				if (shaKeyFromServer != null) {
					boolean findSamePic = false;
					// Matching uses only the list chosen by the target, not the whole pool, so a
					// server picture outside that list counts as missing and is inserted.
					for (int j = 0; j < picInfoFromLocalList.size(); j++) {
						String shaKeyFromLocal = picInfoFromLocalList.get(j)
								.getValue("shakey");
						if (shaKeyFromLocal != null
								&& shaKeyFromLocal.equals(shaKeyFromServer)) {
							findSamePic = true;
							break;
						}
					}

					// The new item is inserted straight into the pool; it appears in the groups
					// when the posted rebuild runs.
					if (!findSamePic) {
						addOneImageFromServer(picInfoFromServer);
					}
				} else {
					Log.d(TAG, "云端没有图片的key");
				}
			}

		}

		public void addOneImageFromServer(PicInfoFromServer picInfoFromServer) {
			// Builds a fresh local item from the server fields. Null fields are passed through as
			// they are, and there is no local file path, so images and voice load from their URLs.
			ImageItem imageItem = new ImageItem();

			imageItem.update("shakey",
					picInfoFromServer.shaKey);
			imageItem.update("picId",
					String.valueOf(picInfoFromServer.picid));
			imageItem.update("detailUrl",
					picInfoFromServer.detailUrl);
			imageItem.update("originalUrl",
					picInfoFromServer.originalUrl);
			imageItem.update("shareUrl",
					picInfoFromServer.shareUrl);
			imageItem.update("thumbUrl",
					picInfoFromServer.thumbUrl);
			// may address is null
			imageItem.update("address",
					picInfoFromServer.position);
			// comment may be null
			imageItem.update("comment",
					picInfoFromServer.essay);
			imageItem.update("latitude",
					picInfoFromServer.latitude);
			imageItem.update("longitude",
					picInfoFromServer.longitude);

			// may voiceUrl is null
			imageItem.update("recordUrl",
					picInfoFromServer.voiceUrl);

			imageItem.update("recordLength",
					String.valueOf(picInfoFromServer.playtime));

			// The server sends times as readable strings; they are stored as timestamps so
			// needUpdateServer and the uploads can format them again.
			imageItem.update("changeRecordTime",
					String.valueOf(TimeUtils
							.timestampFromReadableTime(picInfoFromServer.voiceModifyTime)));
			imageItem.update("changedHandlyTime",
					String.valueOf(TimeUtils
							.timestampFromReadableTime(String.valueOf(picInfoFromServer.shootTime))));
			imageItem.update("changeInfoTime",
					String.valueOf(TimeUtils
							.timestampFromReadableTime(picInfoFromServer.appModifyTime)));

			// Inserted at disk level, so the item outlives the fragment.
			mImagePool
					.insertItem(PoolItem.LEVEL_DISK, imageItem);
		}

		// 是否需要改本地的信息描述给云端
		public boolean needUpdateServer(ImageItem imageItem,
				PicInfoFromServer picInfoFromServer) {
			// Besides answering, this can rewrite the item's voice fields, so call it once per
			// item during a sync.
			boolean updateServer = false;

			// A missing "changeInfoTime" counts as 0, so such an item is never judged newer than
			// the server.
			long changeInfoTime = 0;

			if (imageItem
					.hasValue("changeInfoTime")) {
				Log.d(TAG,
						"needUpdateServer imageItem.getValue(ImageStorageDBColumns.COLUMN_NAME_CHANGE_INFO_TIME) : "
								+ imageItem
										.getValue("changeInfoTime"));
				changeInfoTime = Long
						.valueOf(imageItem
								.getValue("changeInfoTime"));
				Log.d(TAG,
						"needUpdateServer changeInfoTime == " + changeInfoTime);
				Log.d(TAG,
						"needUpdateServer TimeUtils.readableTimeFromTimestamp(changeInfoTime) == "
								+ TimeUtils
										.readableTimeFromTimestamp(changeInfoTime));
			}

			long appModifyTime = TimeUtils
					.timestampFromReadableTime(picInfoFromServer.appModifyTime);
			Log.d(TAG, "needUpdateServer appModifyTime == " + appModifyTime);
			Log.d(TAG,
					"needUpdateServer picInfoFromServer.appModifyTime == "
							+ picInfoFromServer.appModifyTime);

			// Local info wins only when its edit time, formatted the same way as the server
			// string, is later than the server's appModifyTime.
			if (TimeUtils.latterThan(
					TimeUtils.readableTimeFromTimestamp(changeInfoTime),
					picInfoFromServer.appModifyTime)) {
				updateServer = true;

				// 本地记录的相关数据
				long recordModifyTileLocal = 0;
				if (imageItem
						.hasValue("changeRecordTime")) {
					recordModifyTileLocal = Long
							.valueOf(imageItem
									.getValue("changeRecordTime"));
				}

				// A newer local voice note clears "recordUrl", so the next upload attaches the
				// local file; both upload builders attach it only when "recordUrl" is absent.
				if (TimeUtils.latterThan(TimeUtils.readableTimeFromTimestamp(recordModifyTileLocal), picInfoFromServer.voiceModifyTime)) {
					// may also add features to upload record
					mImagePool.updateItem(PoolItem.LEVEL_DISK, imageItem,
							"recordUrl", null);
				}else if (TimeUtils.earlyThan(TimeUtils.readableTimeFromTimestamp(recordModifyTileLocal), picInfoFromServer.voiceModifyTime)) {
					// A newer server voice note replaces the local one: the file and path are
					// dropped and the server URL is stored, so DownloadMp3AsyncTask fetches it
					// again.
					imageItem.deleteRecordFile();
					mImagePool.updateItem(PoolItem.LEVEL_DISK, imageItem,
							"recordPath", null);
					mImagePool.updateItem(PoolItem.LEVEL_DISK, imageItem,
							"recordUrl", picInfoFromServer.voiceUrl);
				} else {
					Log.d(TAG, "needUpdateServer record change time : SAME!!");
				}
			}
	
			return updateServer;
		}

		public PicInfoFromServer findFromServer(String shaKey,
				ArrayList<PicInfoFromServer> picInfoFromServerList) {
			// Returns the first server entry whose key equals shaKey, or null when there is none.
			PicInfoFromServer result = null;
			for (int i = 0; i < picInfoFromServerList.size(); i++) {
				result = picInfoFromServerList.get(i);
				if (result.shaKey != null && result.shaKey.equals(shaKey)) {
					return result;
				}
			}
			return null;
		}

		
	}
	
	class GetUserImageListRequest extends HttpRequest {

		public GetUserImageListRequest(Context context, Handler mainHandler) {
			super(context, mainHandler);
		}

		@Override
		protected List<NameValuePair> getRequestParams() {
			// A pull list request needs the method name, the global access token and the current
			// user id; mUserInfo is read when the request builds its parameters.
			List<NameValuePair> result = new LinkedList<NameValuePair>();
			result.add(new BasicNameValuePair("m", "getpiclist"));
			result.add(new BasicNameValuePair("token",
					BaseApplication.sAccessToken));
			result.add(new BasicNameValuePair("uid", mUserInfo));

			return result;
		}

		@Override
		protected String getRequestURL() {
			return "http://pics.example//api/photo.php";
		}
	}

	private ArrayList<PicInfoFromServer> parseReturnGetPicsList(
			String getPicsListReturn) throws JSONException {
		String mMsg;
		String mStatus;
		// A "false" status means the user has uploaded nothing and yields an empty list, not null.
		// A missing field throws JSONException, which the task treats as a failed sync.
		ArrayList<PicInfoFromServer> result = new ArrayList<PicInfoFromServer>();
		JSONObject json = new JSONObject(getPicsListReturn);
		mMsg = json.getString("msg");
		mStatus=json.getString("status");
		Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
		Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
		// Only the exact string "false" counts as no data; any other status is parsed as a list.
		if(mStatus.equals("false")){
			Log.d(TAG, "该用户没有上传过图片");
		}else{
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray == null) {
				return result;
			}
			
			Log.d(TAG, "已经上传了" + jsonArray.length() + "张照片");
			// One PicInfoFromServer is built per array element, in server order.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				PicInfoFromServer picInfoFromServer = PicInfoFromServer
						.getPicInfoFromServer(jsonObject);
				result.add(picInfoFromServer);
			}
			
		}
		return result;

	}

	public static String uploadOnePic(String userInfo, ImageItem imageItem) {

		// Builds an "addpic" post; "pid" is "0" because the server has no record of the picture
		// yet.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("m", "addpic");
		postParams.put("token", BaseApplication.sAccessToken);
		postParams.put("uid", userInfo);
		// Text fields are sent only when present, so a missing comment or place is left out
		// instead of being sent as null.
		postParams.put("pid", "0");

		// comment may be null
		if (imageItem.hasValue("comment")) {
			postParams.put("essay",
					imageItem.getValue("comment"));
		}
		// address may be null
		if (imageItem.hasValue("address")) {
			postParams.put("position",
					imageItem.getValue("address"));
		}
		if (imageItem.hasValue("latitude")) {
			postParams.put("latitude",
					imageItem.getValue("latitude"));
		}
		if (imageItem.hasValue("longitude")) {
			postParams.put("longitude",
					imageItem.getValue("longitude"));
		}
		if (imageItem.hasValue("shakey")) {
			postParams.put("pickey",
					imageItem.getValue("shakey"));
		}
		// Shoot time is always sent, formatted from the item's timestamp.
		postParams.put(
				"shootTime",
				TimeUtils.readableTimeFromTimestamp(imageItem.getImageItemTime()));

		if(imageItem.hasValue("changeInfoTime")){
			postParams
			.put("appModifyTime",
					TimeUtils.readableTimeFromTimestamp(Long.valueOf(imageItem.getValue("changeInfoTime"))));
		}

		// The picture file goes under "pic" when a local detail path exists. The voice file goes
		// under "video", with its length and edit time, only when no cloud voice URL is stored.
		Map<String, File> files = new HashMap<String, File>();

		if (imageItem.hasValue("detailPath")) {
			files.put("pic",
					new File(
							imageItem
									.getValue("detailPath")));
		}

		// 录音文件
		if (!imageItem.hasValue("recordUrl")
				&& imageItem.hasValue("recordPath")) {
			files.put("video",
					new File(
							imageItem
									.getValue("recordPath")));
			postParams.put("playtime",
					imageItem.getValue("recordLength"));
			if(imageItem.hasValue("changeRecordTime")){
			postParams
					.put("voiceModityTime",
							TimeUtils.readableTimeFromTimestamp(Long.valueOf(imageItem.getValue("changeRecordTime"))));
			}
		}
		
		Log.d(TAG, "postParams : " + postParams.keySet());
		Log.d(TAG, "fileParams : " + files);

		// 上传前压缩详细图片
		compressBitmap(imageItem);
		// Returns the server's reply, or null, which makes syncWithCloud throw.
		return UploadPic.postFile("http://pics.example//api/pic.php",
				postParams, files);
	}

	private String updateOnePic(String userInfo, ImageItem imageItem) {
		// Builds an "uppic" post for the existing server record picId. Every text field is put
		// even when the item lacks it, so absent values go into the map as null.
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("m", "uppic");
		postParams.put("token", BaseApplication.sAccessToken);
		postParams.put("uid", userInfo);
		postParams.put("pid", imageItem.getValue("picId"));
		postParams.put("essay", imageItem.getValue("comment"));
		postParams.put("position", imageItem.getValue("address"));
		postParams.put("latitude", imageItem.getValue("latitude"));
		postParams.put("longitude", imageItem.getValue("longitude"));
		postParams.put("shootTime",
				TimeUtils.readableTimeFromTimestamp(imageItem.getImageItemTime()));
		postParams.put("pickey", imageItem.getValue("shakey"));
		if(imageItem.hasValue("changeInfoTime")){
		postParams.put("appModifyTime", TimeUtils.readableTimeFromTimestamp(Long.valueOf(imageItem.getValue("changeInfoTime"))));
		}
		Map<String, File> files = new HashMap<String, File>();
		// The picture file is attached only when there is no cloud URL yet; the voice file follows
		// the same rule as in uploadOnePic.
		if (!imageItem.hasValue("detailUrl")
				&& imageItem.hasValue("detailPath")) {

			files.put("pic",
					new File(
							imageItem
									.getValue("detailPath")));
		}
		
		// may need to update record
		if (!imageItem.hasValue("recordUrl")
				&& imageItem.hasValue("recordPath")) {
			files.put("video",
					new File(
							imageItem
									.getValue("recordPath")));
			postParams.put("playtime",
					imageItem.getValue("recordLength"));
			if (imageItem
					.hasValue("changeRecordTime")) {
				postParams.put(
						"voiceModityTime",
						TimeUtils.readableTimeFromTimestamp(Long.valueOf(imageItem
								.getValue("changeRecordTime"))));
			}
		}

		Log.d(TAG, "postParams : " + postParams.keySet());
		Log.d(TAG, "fileParams : " + files);

		return UploadPic.postFile("http://pics.example//api/pic.php",
				postParams, files);
		
	}

	static private void compressBitmap(ImageItem imageItem) {
		// Does nothing without external storage or a local detail path.
		if (AppUtils.isExternalStorageAvailable()) {
			// 是否可以保存文件
			String sourcePath = imageItem
					.getValue("detailPath");
			if (sourcePath != null) {
				int imageWidth = ImageUtils.getImageRawWidth(sourcePath);
				int imageHeight = ImageUtils.getImageRawHeight(sourcePath);
				// A zero size means the image could not be read; returning here also avoids
				// dividing by zero below.
				if (imageWidth == 0 || imageHeight == 0) {
					return;
				}
				// The larger of the two ratios is used, then capped at 1, so the image shrinks
				// until its width reaches 1024 or its height reaches 768, whichever keeps it
				// larger, and it is never enlarged. 4000×3000 becomes 1024×768, 3000×4000 becomes
				// 1023×1365, and 800×600 stays the same.
				float widthScale = 1024f / imageWidth, heightScale = 768f / imageHeight;
				float scaleRate = (widthScale > heightScale ? widthScale
						: heightScale);
				if (1 < scaleRate) {
					scaleRate = 1;
				}

				int reqCutWidth = (int) (imageWidth * scaleRate);
				int reqCutHeight = (int) (imageHeight * scaleRate);
				// Uses the static activity reference as its Context, so a MainActivity must have
				// been attached.
				ImageUtils.cacheDetailPic(mAttachedActivity, imageItem,
						sourcePath, reqCutWidth, reqCutHeight);
			}
		} else {
			// 不能写文件！ 无SD卡
			Log.d("SelfDrivingTour", "no sd card!!!");
		}
	}

	public static void parseReturnAddPic(Context context, String userInfo, ImageItem imageItem,
			String addPicReturn) throws JSONException {
		String mMsg;
		String mStatus;
		// The "msg" and "status" fields are required; missing either one throws JSONException,
		// which ends the sync.
		JSONObject json = new JSONObject(addPicReturn);
		mMsg = json.getString("msg");
		mStatus = json.getString("status");
		Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
		Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);

		if(mStatus.equals("false")){
			Log.d(TAG, "上传图片status == false");
		}else{
			JSONArray jsonArray = json.getJSONArray("data");
			PicInfoFromServer picInfoFromServer;
			JSONObject jo;
			// Exactly one returned record is expected; otherwise nothing is stored, and the item
			// is sent again as a new upload on the next sync.
			if (jsonArray == null || jsonArray.length() != 1) {
				Log.d(TAG, "上传图片 返回 的数据个数不对");

			} else {
				jo = jsonArray.getJSONObject(0);
				picInfoFromServer = PicInfoFromServer.getPicInfoFromServer(jo);
				// Without a returned detail URL nothing is stored, so the item still counts as not
				// uploaded.
				if (picInfoFromServer.detailUrl == null) {
					Log.d(TAG, "上传了图片，没返回云端图片地址");
				} else {
					ImagePool imagePool = ImagePool.getInstance(context);

					// Once "detailUrl" is stored, later syncs treat this item as an update instead
					// of a new upload.
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							imageItem, "detailUrl",
							picInfoFromServer.detailUrl);
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							imageItem, "shareUrl",
							picInfoFromServer.shareUrl);
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							imageItem, "thumbUrl",
							picInfoFromServer.thumbUrl);

					imagePool.updateItem(PoolItem.LEVEL_DISK,
							imageItem, "recordUrl",
							picInfoFromServer.voiceUrl);

					imagePool.updateItem(PoolItem.LEVEL_DISK,
							imageItem, "picId",
							String.valueOf(picInfoFromServer.picid));
					// 更新用户名字
					if (imageItem
							.hasValue("userOwner")) {
						String userOwner = imageItem
								.getValue("userOwner");
						// "userOwner" holds ids joined by "##". The current id is added through a
						// set, so there are no duplicates, and the order is unspecified: "a##b"
						// plus "c" can become "b##c##a". The trailing "##" is then cut off.
						String[] user = userOwner.split("##");
						HashSet<String> users = new HashSet<String>();
						for (int i = 0; i < user.length; i++) {
							users.add(user[i]);
						}
						if (userInfo != null) {
							users.add(userInfo);
						}
						String s = "";
						for (String key : users) {
							s = s + key + "##";
						}
						// Cutting the last two characters assumes the set is non-empty, which
						// holds because split always returns at least one entry.
						s = s.substring(0, s.length() - 2);
						Log.d(TAG, "parseReturnAddPic users : " + s);
						// The merged value is written only when there is a user id; otherwise
						// "userOwner" is left as it was.
						if (userInfo != null) {
							imagePool
									.updateItem(
											PoolItem.LEVEL_DISK,
											imageItem,
											"userOwner",
											s);
						}
					} else {
						if (userInfo != null) {
							imagePool
									.updateItem(
											PoolItem.LEVEL_DISK,
											imageItem,
											"userOwner",
											userInfo);
						}
					}
				}
			}
		}

	}

	private static void parseReturnUpdatePic(Context context, ImageItem imageItem,
			String updatePicReturn) throws JSONException {
		String mMsg;
		String mStatus;
		JSONObject json = new JSONObject(updatePicReturn);
		mMsg = json.getString("msg");
		mStatus = json.getString("status");
		Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
		Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);

		if(mStatus.equals("false")){
			Log.d(TAG, "上传图片status == false");
		}else{
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray == null || jsonArray.length() != 1) {
				Log.d(TAG, "更新图片 返回 的数据个数不对");
			} else {
				// Only the voice URL is taken from an update reply, and only when the item has
				// none; the other fields are not touched.
				JSONObject jo = jsonArray.getJSONObject(0);
				// 本地没有录音地址时, 记下云端返回的录音地址
				if (!imageItem.hasValue("recordUrl") && jo.has("voiceUri")
						&& jo.getString("voiceUri") != null) {
					ImagePool.getInstance(context).updateItem(PoolItem.LEVEL_DISK, imageItem,
							"recordUrl", jo.getString("voiceUri"));
				}
			}
		}
	}
	
	 //下载录音
	
	/** Whether the file was downloaded and written. */
	private boolean downloadRecorde(String url,String fileName) {
	    // Returns true only on HTTP 200 after the whole body has been read into memory and written
	    // to fileName. Any other status or an IO error returns false, so the caller stores no path
	    // and a later pass tries again.
	    HttpClient client = new DefaultHttpClient();
	    try {  	    
	        HttpGet getRequest = new HttpGet(url);
	        HttpResponse response = client.execute(getRequest);
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            HttpEntity entity = response.getEntity();
	            InputStream is = entity.getContent();
	            byte[] b = new byte[1024];
	            int currentLen = -1;
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            while((currentLen = is.read(b)) != -1) {
	                bos.write(b,0,currentLen);
	            }
	            byte[] imgData = bos.toByteArray();
	            File tempMp3 = new File(fileName);
	            // The file is marked for deletion when the VM exits.
	            tempMp3.deleteOnExit();
	            FileOutputStream fos = new FileOutputStream(tempMp3);
	            fos.write(imgData);
	            fos.close();
	            return true;
	        }
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        // The connection manager is shut down on every path, including success and exceptions.
	        client.getConnectionManager().shutdown();
	    }
	    return false;
	}
	
	
	private static boolean hasNoParentReference(String name) {
		// Splits on "/" or "\" and rejects any segment that is exactly "..": "a/../b" is refused,
		// while "a..b" passes.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	class DownloadMp3AsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Scans the whole pool for voice notes that have a cloud URL but no local file,
			// downloading them one after another on this background thread.
			List<ImageItem> list=mImagePool.getImageItemList();
			for (int i=0;i<list.size();i++){
				ImageItem imageItem=list.get(i);
				if(!imageItem.hasValue("recordPath")&&imageItem.hasValue("recordUrl")){
				String recordeUrl=imageItem.getValue("recordUrl");
				// The local file name is the last 17 characters of the URL.
				String typeToRecordeName = recordeUrl.substring(recordeUrl.length()-17,recordeUrl.length());
				// A name with a parent-directory segment is skipped, so no file is written outside
				// the voice cache folder.
				if (!hasNoParentReference(typeToRecordeName)) {
					Log.d(TAG, "record name not usable : " + typeToRecordeName);
					continue;
				}
				String recordeName= AppUtils.getExternalCacheFilePath(getActivity(),
						AppUtils.MEDIA_TYPE.MEDIA_VOICE,typeToRecordeName );
				// A voice note that could not be downloaded keeps no path, so a later sync tries again.
				if(!recordeName.equals("") && !recordeName.equals(null) && downloadRecorde(recordeUrl,recordeName)){
				// The path is stored only after a successful download, and the list is redrawn
				// once for each file.
				mImagePool.updateItem(
						PoolItem.LEVEL_DISK, imageItem,
						"recordPath", recordeName);
				mMyPicturesHandle.sendEmptyMessage(MSG_FRESH_LIST);
				}
				
				}
				
			}
			return null;
		}
	}

	
	
	class GetLocationInfoAsyncTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			// Looks up a place only for items with no address but with both latitude and
			// longitude, and takes the first suggestion returned.
			List<ImageItem> list=mImagePool.getImageItemList();
			for (int i=0;i<list.size();i++){
				ImageItem imageItem=list.get(i);
				if(!imageItem.hasValue("address")){
					System.out.println("download");
					// Items without coordinates keep no address, and the day row shows its
					// fallback text for them.
					if(imageItem.hasValue("latitude")&&imageItem.hasValue("longitude")){
						String latitude = imageItem.getValue("latitude");
						String  longtude = imageItem.getValue("longitude");
						Log.d(TAG, "latitude == " + latitude);
						Log.d(TAG, "longtude == " + longtude);
						if(GetLocationOrCity.getCityFromLocation(latitude, longtude) != null){
					
					// The location is looked up a second time here to read the value; the first
					// call only checked it for null.
					SuggestionPlace place = GetLocationOrCity.getCityFromLocation(latitude, longtude).get(0);
					if(place != null){
						Log.d(TAG, "place.getAddress() == " + place.getName());
						Log.d(TAG, "place.getCity() == " + place.getProvince());
					// Stored as the place name and the province joined by " • ", and the list is
					// redrawn so the day row shows it.
					mImagePool.updateItem(
							PoolItem.LEVEL_DISK, imageItem,
							"address", place.getName() + " • " + place.getProvince());
					mMyPicturesHandle.sendEmptyMessage(MSG_FRESH_LIST);
					}
						}
				}
				}
			}
			return null;
		}
		
	}
}
