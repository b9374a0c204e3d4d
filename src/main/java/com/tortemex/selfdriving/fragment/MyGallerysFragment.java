/*
 * Shows the user's galleries in a two-column grid and keeps the local GalleryPool in step with a
 * server. The first grid cell is always an add-gallery tile, and every later cell is bound from
 * galleryPoolItemsList. onAttach sets up the image fetcher, reads the stored user info and network
 * state, and, if the user is logged in, calls freshMyGallerys. That method reloads and sorts the
 * local list, then, if a network was present, runs GetGallerysAsyncTask, which reconciles local
 * and server galleries in both directions on a background thread before reloading the local list.
 * Views are updated only through MyGallerysHandle messages, and a running sync blocks the delete
 * screen.
 */
package com.tortemex.selfdriving.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.BrowseGalleryActivity;
import com.tortemex.selfdriving.MainActivity;
import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.SelectPicsActivity;
import com.tortemex.selfdriving.bean.GalleryInfoFromServer;
import com.tortemex.selfdriving.model.RequestException;
import com.tortemex.selfdriving.model.request.CheckImageInfoRequest;
import com.tortemex.selfdriving.model.request.GetGalleryImagesListRequest;
import com.tortemex.selfdriving.model.request.GetUserGallerysRequest;
import com.tortemex.selfdriving.model.request.UpdateGalleryImageListRequest;
import com.tortemex.selfdriving.model.request.UpdateGalleryInfoRequest;
import com.tortemex.selfdriving.model.request.UploadGalleryRequest;
import com.tortemex.selfdriving.model.request.UploadPicRequest;
import com.tortemex.selfdriving.utils.DefaultGalleryCoverCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.GalleryPool.GalleryItem;
import com.tortemex.selfdriving.utils.ImageCache.ImageCacheParams;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class MyGallerysFragment extends Fragment implements OnClickListener {
	private static final String TAG = "MyGallerysFragment";
	private Resources mResources;
	/**
	 * Created in the constructor, so it binds to the looper of the thread that builds the
	 * fragment; the background task posts to it rather than touching views directly.
	 */
	private MyGallerysHandle mMyGalleryHandler = null;
	private LayoutInflater mLayoufInflater;
	
	/**
	 * connectMgr and info are read once in onAttach, so freshMyGallerys decides on the server sync
	 * from that snapshot, not from the current network state.
	 */
	private ConnectivityManager connectMgr;
	private NetworkInfo info;
	
	private MainActivity mAttachedActivity;
	private ImageView mCoverImage;
	private GridView mMyGallerysGridView;
	private int mMyGallerysGridViewSpacing = 0;
	private MyGallerysAdapter mMyGallerysAdapter;
	/**
	 * Backs the grid: position p greater than 0 shows element p-1. The field is replaced by
	 * reference in freshMyGallerysFromLocal and SortGallerysByTime rather than filled in place.
	 */
	private List<GalleryPool.GalleryItem> galleryPoolItemsList = new ArrayList<GalleryPool.GalleryItem>();
	private GalleryPool mGalleryPool;
	private ImagePool mImagePool;
	
	private static final int MSG_FRESH_GALLERYS = 41;
	private static final int MSG_SHOW_LOADING = 42;
	private static final int MSG_DISMISS_LOADING = 43;
	
	private ImageView mDeleteButton;
	/**
	 * Its size is returned by getSelecteNumber.
	 */
	private ArrayList<String> mSelectedToDelete = new ArrayList<String>();
	
	private ImageView mUserInfoButton;
	private String mUserInfo;
	
	private View mLoadingZone;
	private ImageView mLoadingImageView;
	/**
	 * mGetGalleryAsyncTaskRunning is read and written only while holding this lock, by the task
	 * threads and by the delete button handler.
	 */
	private Object mGetGallerySyncObject = new Object();
	private boolean mGetGalleryAsyncTaskRunning = false;
	/**
	 * Frame counter for the loading animation, taken modulo the frame count; for example, index 13
	 * shows frame 13 % 10 = 3, which is loading_img4.
	 */
	private int mLoadingImageIndex = 0;
	private int[] mLoadingAnimImages = new int[] {R.drawable.loading_img1,R.drawable.loading_img2,
	                                              R.drawable.loading_img3,R.drawable.loading_img4,
	                                              R.drawable.loading_img5,R.drawable.loading_img6,
	                                              R.drawable.loading_img7,R.drawable.loading_img8,
	                                              R.drawable.loading_img9,R.drawable.loading_img10};
	
	private ImageFetcher mImageFetcher;
	
	/**
	 * Runs on the looper it was bound to, so the task can refresh the grid and drive the loading
	 * overlay from its background thread.
	 */
	@SuppressLint("HandlerLeak")
	class MyGallerysHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FRESH_GALLERYS:
				
				// Creates and attaches the adapter if none exists yet, then asks the grid to
				// rebind from galleryPoolItemsList.
				if (mMyGallerysAdapter == null) {
					mMyGallerysAdapter = new MyGallerysAdapter();
					mMyGallerysGridView.setAdapter(mMyGallerysAdapter);
				}	
				mMyGallerysAdapter.notifyDataSetChanged();		
				break;
			case MSG_SHOW_LOADING:
				// Each show message draws one frame and reposts itself after 100 ms, so the ten
				// frames cycle about once per second until a dismiss message arrives.
				mLoadingZone.setVisibility(View.VISIBLE);
				mLoadingImageView.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex % mLoadingAnimImages.length]);
				mLoadingImageIndex++;
				this.sendEmptyMessageDelayed(MSG_SHOW_LOADING , 100);
				break;
			case MSG_DISMISS_LOADING:
				
				// Removing the queued show messages ends the self-posting loop; resetting the
				// index makes the next animation start at the first frame.
				this.removeMessages(MSG_SHOW_LOADING);
				mLoadingImageIndex = 0;
				mLoadingZone.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		System.out.println(("onCreate"));
	}

	/**
	 * The handler is built here rather than in onCreate, so it exists by the time onAttach calls
	 * freshMyGallerys.
	 */
	public MyGallerysFragment() {
		mMyGalleryHandler = new MyGallerysHandle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(TAG, "MyGalleryFragment onCreateView");
		System.out.println(("onCreateView"));
		View layout = inflater.inflate(R.layout.fragment_my_gallerys, container,false);
		
		mCoverImage = (ImageView) layout.findViewById(R.id.cover_img);
		mCoverImage.setFocusable(true);
		mCoverImage.setFocusableInTouchMode(true);
		mCoverImage.requestFocus();
		mCoverImage.setBackgroundResource(R.drawable.ad_pic);
		
		mMyGallerysGridView = (GridView) layout.findViewById(R.id.gallery_grid_view);
		mMyGallerysAdapter = new MyGallerysAdapter();
		mMyGallerysGridView.setAdapter(mMyGallerysAdapter);
		// Sizes the square cells once the grid has a width: two columns share the width minus one
		// spacing. For example, width 720 with spacing 20 gives (720 - 20) / 2 = 350. If the grid
		// still has width 0, (0 - 20) / 2 = -10 stays at or below zero, so the width is computed
		// again on the next layout.
		mMyGallerysGridView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (mMyGallerysAdapter.getGridColumnWidth() <= 0) {
					int gridViewWidth = mMyGallerysGridView.getWidth();
					mMyGallerysAdapter.setGridColumnWidth((gridViewWidth - mMyGallerysGridViewSpacing) / 2);
				}
			}
		});
		
		mDeleteButton = (ImageView) layout.findViewById(R.id.delete_top_bar);
		mDeleteButton.setOnClickListener(this);
		
		mUserInfoButton = (ImageView) layout.findViewById(R.id.user_info_top_bar);
		mUserInfoButton.setOnClickListener(this);
		
		mLoadingZone = layout.findViewById(R.id.loading_zone);
		// onClick has no case for this id, so a tap on the loading zone falls through the switch
		// with no action.
		mLoadingZone.setOnClickListener(this);
		
		mLoadingImageView = (ImageView) layout.findViewById(R.id.loading_img);
		
		return layout;
	}
	
	/**
	 * Runs before onCreateView and prepares everything the sync needs: resources, pools, user
	 * info, network snapshot and image fetcher. The initial refresh is triggered only at the end
	 * of this method.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.d(TAG, "MyGalleryFragment onAttach");
		
		mAttachedActivity = (MainActivity) activity;
		
		mResources = getResources();
		mMyGallerysGridViewSpacing = (int) mResources.getDimension(R.dimen.my_gallerys_grid_item_spacing);
		
		mGalleryPool = GalleryPool.getInstance(getActivity());
		mImagePool = ImagePool.getInstance(getActivity());
		mLayoufInflater = LayoutInflater.from(getActivity());
		
		// Stays null if nothing was stored under userInfo; the sync task then logs and makes no
		// requests.
		mUserInfo = getActivity().getSharedPreferences("personDetail", Context.MODE_PRIVATE
				).getString("userInfo", null);
		
		connectMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
		
		// The fetcher uses a cache named myGallerys with a memory share of 0.4 and shows
		// loading_img while a cover loads. The cache is flushed in onPause and closed in
		// onDestroy.
		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(), "myGallerys");
		cacheParams.setMemCacheSizePercent(0.4f);
		mImageFetcher = new ImageFetcher(getActivity());
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getFragmentManager(), cacheParams);

		// Without the stored login flag, nothing is loaded here and the grid shows only the add
		// tile until something calls freshMyGallerys.
		boolean loginStatus = PreferenceUtil.getInstance(getActivity()).getBoolean("loginStatus", false);
		if(loginStatus) freshMyGallerys();
	}

	/**
	 * Delete is refused while a sync is running or when there are no galleries; otherwise control
	 * passes to the activity. The user-info button needs only an attached activity.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.delete_top_bar:
			// The break inside the synchronized block leaves the whole switch, so a running sync
			// shows the toast and stops before the empty check.
			synchronized (mGetGallerySyncObject) {
				if (mGetGalleryAsyncTaskRunning) {
					Toast.makeText(getActivity(), "正在同步相册,请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if (galleryPoolItemsList.isEmpty()) {
				Toast.makeText(getActivity(), "当前没有相册,请先添加相册", Toast.LENGTH_SHORT).show();
				break;
			}
			mAttachedActivity.jumpDeleteGallery();
			break;
		case R.id.user_info_top_bar:
			if (mAttachedActivity != null) {
				mAttachedActivity.jumpUserInfo();
			}
			break;
		}
	}
	
	/**
	 * Lets the fetcher run again after onPause stopped it, and rebinds the grid from the current
	 * list.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG, "MyGalleryFragment onResume");
		
		mImageFetcher.setExitTasksEarly(false);
	
		if (mMyGallerysAdapter != null) {
			mMyGallerysAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The fetcher is first unpaused, then told to exit its tasks early, and its cache is flushed
	 * before the fragment goes to the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
	/**
	 * getCount is the gallery count plus one. Position 0 is the add tile and position p is gallery
	 * p-1, so an empty list still shows one cell.
	 */
	class MyGallerysAdapter extends BaseAdapter {
		private int mGridColumnWidth = 0;
	
		@Override
		public int getCount() {
			
			return galleryPoolItemsList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return (position == 0 ? null : galleryPoolItemsList.get(position - 1));
		}

		/**
		 * The add tile gets id 0 and position p gets p-1, so position 1 also maps to 0.
		 */
		@Override
		public long getItemId(int position) {
			return (position == 0 ? 0 : position - 1);
		}

		/**
		 * Two view types keep the grid from handing a recycled add-tile view to a gallery cell, or
		 * the reverse, since their layouts differ.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 1;
			} else {
				return 0;
			}
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		public int getGridColumnWidth() {
			return mGridColumnWidth;
		}

		/**
		 * Cells take the square size only after the layout listener has set mGridColumnWidth.
		 * Before that, gallery cells are inflated but get no click handler or content.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				if (convertView == null) {
					convertView = mLayoufInflater.inflate(R.layout.my_gallerys_grid_item_add_one_gallery, null);
				}
				if (mGridColumnWidth > 0) {
					convertView.setLayoutParams(new AbsListView.LayoutParams(mGridColumnWidth, mGridColumnWidth));
				}
				// Creating a gallery needs at least one image in ImagePool. The browse preference
				// file is cleared first so SelectPicsActivity sees no leftover gallery data.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (mImagePool.getImageItemList().isEmpty()) {
							Toast.makeText(getActivity(), "还没有任何图片,请先导入图片", Toast.LENGTH_SHORT).show();
						} else {
							// 清空SharedPreference文件中缓存的数据
							SharedPreferences sp = getActivity().getSharedPreferences("browseGallerySpFile", 
									Context.MODE_PRIVATE);
							sp.edit().clear().commit();
							
							Intent intent = new Intent(getActivity(), SelectPicsActivity.class);
							intent.putExtra("purpose", "createGallery");
							startActivity(intent);
						}
					}
				});
			} else {
				// galleryItem is final, so the click handler bound below captures the gallery
				// shown at this bind, not whatever the recycled view shows later.
				final GalleryItem galleryItem = galleryPoolItemsList.get(position - 1);
				if (convertView == null) {
					convertView = mLayoufInflater.inflate(R.layout.my_gallerys_grid_item, null);
				}
				
				RelativeLayout viewContainer = (RelativeLayout) convertView;
				if (mGridColumnWidth > 0) {
					viewContainer.setLayoutParams(new AbsListView.LayoutParams(mGridColumnWidth, mGridColumnWidth));
					
					// Tapping a cell passes its gallery to BrowseGalleryActivity through the
					// browseGallerySpFile preferences instead of intent extras. Two stored names
					// differ from the item keys: galleryCover holds galleryCoverKey and
					// galleryCreateTime holds galleryCreatedtime.
					viewContainer.setOnClickListener(new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// 将需要传递的信息缓存到SharedPreference文件中
	                    	SharedPreferences sp = getActivity().getSharedPreferences("browseGallerySpFile", Context.MODE_PRIVATE);
	                    	Editor spEditor = sp.edit();
	                    	spEditor.putString("galleryKey", galleryItem.getValue("galleryKey"));
	                    	spEditor.putString("galleryPics", galleryItem.getValue("galleryPics"));
	                    	spEditor.putString("galleryCover", galleryItem.getValue("galleryCoverKey"));
	                    	spEditor.putString("galleryTitle", galleryItem.getValue("galleryTitle"));
	                    	spEditor.putString("galleryDigest", galleryItem.getValue("galleryDigest"));
	                    	spEditor.putString("galleryCreateTime", galleryItem.getValue("galleryCreatedtime"));
	                    	spEditor.commit();
	                    	
							Intent intent = new Intent(getActivity(), BrowseGalleryActivity.class);
							startActivity(intent);
	                    }
					});
					
					ImageView coverImg = (ImageView) viewContainer.findViewById(R.id.my_gallerys_grid_item_cover_img);
						
					// Picks the cover source in this order: local file path, then a key looked up
					// in ImagePool, then a URL, and otherwise the loading drawable.
					if (galleryItem.hasValue("galleryCoverPath")) {
						Log.d(TAG, "cover 1");
						mImageFetcher.loadImageLocal(galleryItem.getValue("galleryCoverPath"), coverImg, 
								mGridColumnWidth, mGridColumnWidth);
					} else if (galleryItem.hasValue("galleryCoverKey")) {
						Log.d(TAG, "cover 2");
						mImageFetcher.loadImage(mImagePool.getItem(galleryItem.getValue("galleryCoverKey")), 
								coverImg, mGridColumnWidth, mGridColumnWidth, null, null);
					} else if (galleryItem.hasValue("galleryCoverUrl")) {
						Log.d(TAG, "cover 3");
						mImageFetcher.loadGalleryCoverImageURL(galleryItem, coverImg, mGridColumnWidth, mGridColumnWidth,
								new DefaultGalleryCoverCustomerInterface(getActivity()));
					} else {
						Log.d(TAG, "cover 4");
						coverImg.setBackgroundResource(R.drawable.loading_img);
					}
					
					TextView title = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_title);
					if(!galleryItem.hasValue("galleryTitle")){
						title.setText("没有标题");
					} else {
						title.setText(galleryItem.getValue("galleryTitle"));
					}
					
					TextView date = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_date);
					if(!galleryItem.hasValue("galleryCreatedtime")){
						date.setText("未知时间");
					} else {
						String time = galleryItem.getValue("galleryCreatedtime");
						
						// galleryCreatedtime must be a numeric timestamp; Long.valueOf throws
						// NumberFormatException for anything else, and getView does not catch it.
						long timeLong = Long.valueOf(time);
						
						int year = TimeUtils.yearFromTimestamp(timeLong);
						int month = TimeUtils.monthFromTimestamp(timeLong);
						int day = TimeUtils.dayOfMonthFromTimestamp(timeLong);
						date.setText(year + "年" + month + "月" + day + "日");
					}
					
					TextView picsNum = (TextView) viewContainer.findViewById(R.id.my_gallerys_grid_item_info_nums);
					if(!galleryItem.hasValue("galleryPicsNum")){
						picsNum.setText("未知张数");
					} else {
						picsNum.setText(galleryItem.getValue("galleryPicsNum")+"张");
					}
						
				}
			}
			return convertView;
		}

		/**
		 * Rebinds only when the width actually changes, so repeated layout passes at the same
		 * width do not trigger further rebinds.
		 */
		public void setGridColumnWidth(int gridColumnWidth) {
			if (mGridColumnWidth != gridColumnWidth) {
				mGridColumnWidth = gridColumnWidth;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reloads the grid from the pool. The pool is fetched lazily if onAttach has not run, the
	 * pool's list is taken, and a sorted copy is built when the list is not empty. It is called at
	 * attach time and again after each sync finishes.
	 */
	public void freshMyGallerysFromLocal() {
		if (mGalleryPool == null) {
			mGalleryPool = GalleryPool.getInstance(getActivity());
		}
		// Holding the pool as the lock keeps the list from being swapped while it is read and
		// sorted, for other code that also locks the pool.
		synchronized (mGalleryPool) {
			galleryPoolItemsList.clear();
			galleryPoolItemsList = mGalleryPool.getItemsList();
			
			if (! galleryPoolItemsList.isEmpty()) {
				SortGallerysByTime mSortGallerysByTime = new SortGallerysByTime();
				mSortGallerysByTime.doSortWork();
			}
		}
		
		// Posts the refresh instead of calling the adapter directly, so the grid is rebound on the
		// handler's looper.
		mMyGalleryHandler.sendEmptyMessage(MSG_FRESH_GALLERYS);
	}
	
	/**
	 * Always shows local data first; the server sync follows only if network info was present when
	 * onAttach ran.
	 */
	public void freshMyGallerys() {
		freshMyGallerysFromLocal();
		if(info != null ){
			freshMyGallerysFromServer();
		}
	}
	
	public void freshMyGallerysFromServer() {
		(new GetGallerysAsyncTask()).execute();
	}
	
	/**
	 * doInBackground talks to the server; onPostExecute clears the running flag, reloads the local
	 * list, and hides the loading overlay.
	 */
	class GetGallerysAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			
			synchronized (mGetGallerySyncObject) {
				mGetGalleryAsyncTaskRunning = false;
			}
			
			freshMyGallerysFromLocal();
			
			mMyGalleryHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
		}

		/**
		 * The loading overlay is requested before the running check, and onPostExecute runs even
		 * when this method returns early.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			mMyGalleryHandler.sendEmptyMessage(MSG_SHOW_LOADING);
			synchronized (mGetGallerySyncObject) {
				if (mGetGalleryAsyncTaskRunning) {
					return null;
				}
				mGetGalleryAsyncTaskRunning = true;
			}
			
			// Without stored user info, nothing is sent and the task goes straight to
			// onPostExecute.
			if (mUserInfo == null) {
				Log.d(TAG, "用户未登录");
			} else {
				try {
					// Fetches the user's galleries, parses them, and then reconciles in a fixed
					// order: local-to-server first, then server-to-local.
					GetUserGallerysRequest getUserGallerysRequest = new GetUserGallerysRequest(
							getActivity(), mMyGalleryHandler, mUserInfo);
					String getUserGallerysRequestReturn = (String) getUserGallerysRequest.doRequest();
					
					Log.d(TAG, "GetGallerysAsyncTask getUserGallerysRequestReturn : "+getUserGallerysRequestReturn);
					
					List<GalleryInfoFromServer> galleryInfoFromServerList = getUserGallerysRequest
							.parseReturnGetGalleryList(getUserGallerysRequestReturn);
					
					// Any exception from a request or parse is printed and ends both passes at
					// that point. Work already written to the pools stays, and onPostExecute still
					// reloads.
					compareLocalToServer(galleryInfoFromServerList, mGalleryPool.getItemsList());
					compareServerToLocal(galleryInfoFromServerList, mGalleryPool.getItemsList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
	}
	
	public int getSelecteNumber() {
		return mSelectedToDelete.size();
	}
	
	// 本地比服务器新时执行此方法更新到服务器
	private void updateGalleryInfoToServer(GalleryItem galleryItem) throws RequestException, JSONException {
		
		// Pushes newer local gallery info to the server. Only if the server accepts it are the
		// gallery's images made known to the server and its picture list sent.
		UpdateGalleryInfoRequest updateGalleryInfoRequest = new UpdateGalleryInfoRequest(
				getActivity(), mMyGalleryHandler, mUserInfo, galleryItem);
		String updateGalleryInfoRequestReturn = (String) updateGalleryInfoRequest.doRequest();

		// 更新信息成功
		if (updateGalleryInfoRequest.parseUpdateGalleryInfoReturn(updateGalleryInfoRequestReturn)) {
			String galleryPics = galleryItem.getValue("galleryPics");
			if (galleryPics != null) {
				// galleryPics holds image keys joined by "##"; for example, "a##b" gives the keys
				// a and b.
				String[] galleryPicsKeys = galleryPics.split("##");
				
				for (int i = 0; i < galleryPicsKeys.length; i++) {
					String imageShaKey = galleryPicsKeys[i];
					ImageItem imageItemLocal = mImagePool.getItem(imageShaKey);
					// Images that already carry a picId are skipped. Any other image is first
					// looked up on the server by its key: if found, the server record is copied
					// into ImagePool, otherwise the image is uploaded.
					if(!imageItemLocal.hasValue("picId")) {
						// 需要检查imageItemLocal是否存在于服务器
						CheckImageInfoRequest checkImageInfoRequest = new CheckImageInfoRequest(
								getActivity(), mMyGalleryHandler, imageShaKey);
						String checkImageInfoRequestReturn = (String) checkImageInfoRequest.doRequest();
						if (checkImageInfoRequest.checkImageExistInServer(checkImageInfoRequestReturn)) {
							checkImageInfoRequest.copyToLocalIfExistInServer(
									mImagePool, imageItemLocal, checkImageInfoRequestReturn);
						} else {
							UploadPicRequest uploadPicRequest = new UploadPicRequest(
									mMyGalleryHandler, mUserInfo,
									imageItemLocal);
							String addPicReturn = (String) uploadPicRequest
									.doRequest();
							Log.d(TAG, "addPicReturn == " + addPicReturn);
							uploadPicRequest.parseReturnAddPic(mImagePool, addPicReturn);
						}
					}
				}
				
				// 调用更新相册中图片列表的请求
				UpdateGalleryImageListRequest updateGalleryImageListRequest =
						new UpdateGalleryImageListRequest(getActivity(), mMyGalleryHandler, 
								mUserInfo, galleryItem.getValue("galleryId"), galleryPicsKeys);
				String updateGalleryImageListRequestReturn 
				= (String) updateGalleryImageListRequest.doRequest();
				
				Log.d(TAG, "updateGalleryImageListRequestReturn : "+updateGalleryImageListRequestReturn);
				
				// 添加图片成功
				if (updateGalleryImageListRequest.updateSuccess(updateGalleryImageListRequestReturn)){
					// Rejoins the keys and trims the trailing separator before storing: [a, b]
					// becomes "a##b##" and then "a##b".
					String s = "";
					for(String k : galleryPicsKeys) {
						s += (k + "##");
					}
					mGalleryPool.updateItem(PoolItem.LEVEL_DISK, 
							galleryItem.getValue("galleryKey"), "galleryPics", s.equals("") ? null :s.substring(0, s.length()-2));
				}
			}
		}
	}
	
	// 上传新增的相册, 执行此方法出现异常时就直接抛处理了
	private void uploadGalleryToServer(GalleryItem galleryItem) throws RequestException, JSONException  {
		// Registers a gallery that the server does not know yet. It then makes each image known to
		// the server, as updateGalleryInfoToServer does, and sends the picture list. Exceptions go
		// straight to the caller and end the sync pass.
		UploadGalleryRequest uploadGalleryRequest = new UploadGalleryRequest(
				getActivity(), mMyGalleryHandler, mUserInfo, galleryItem);
		String uploadGalleryRequestReturn = (String) uploadGalleryRequest.doRequest();

		Log.d(TAG, "uploadGalleryRequestReturn : "+uploadGalleryRequestReturn);
		
		// The server reply is parsed into mGalleryPool before the picture list request reads
		// galleryItem's galleryId.
		uploadGalleryRequest.parseReturnUploadGallery(mGalleryPool, uploadGalleryRequestReturn);

		// 先添加相册中的图片列表
		String[] galleryPicsKeys = galleryItem.getValue("galleryPics").split("##");
		
		// 逐一检查imageItemLocal是否存在于服务器并上传
		for (int i = 0; i < galleryPicsKeys.length; i++) {
			String imageShaKey = galleryPicsKeys[i];
			ImageItem imageItemLocal = mImagePool.getItem(imageShaKey);
			if(!imageItemLocal.hasValue("picId")) {
				// 需要检查imageItemLocal是否存在于服务器
				CheckImageInfoRequest checkImageInfoRequest = new CheckImageInfoRequest(
						getActivity(), mMyGalleryHandler, imageShaKey);
				String checkImageInfoRequestReturn = (String) checkImageInfoRequest.doRequest();
				if(checkImageInfoRequest.checkImageExistInServer(checkImageInfoRequestReturn)){
					checkImageInfoRequest.copyToLocalIfExistInServer(
							mImagePool, imageItemLocal, checkImageInfoRequestReturn);
				} else {
					UploadPicRequest uploadPicRequest = new UploadPicRequest(
							mMyGalleryHandler, mUserInfo,
							imageItemLocal);
					String addPicReturn = (String) uploadPicRequest
							.doRequest();
					Log.d(TAG, "addPicReturn == " + addPicReturn);
					uploadPicRequest.parseReturnAddPic(mImagePool, addPicReturn);
				}
			}
		}
		
		// 调用添加相册中图片列表的请求
		UpdateGalleryImageListRequest updateGalleryImageListRequest =
				new UpdateGalleryImageListRequest(getActivity(), mMyGalleryHandler, 
						mUserInfo, galleryItem.getValue("galleryId"), galleryPicsKeys);
		String updateGalleryImageListRequestReturn 
		= (String) updateGalleryImageListRequest.doRequest();
		
		Log.d(TAG, "updateGalleryImageListRequestReturn : "+updateGalleryImageListRequestReturn);
		
		// 添加图片成功
		if (updateGalleryImageListRequest.updateSuccess(updateGalleryImageListRequestReturn)){
			String s = "";
			for(String k : galleryPicsKeys) {
				s += (k + "##");
			}
			
			mGalleryPool.updateItem(PoolItem.LEVEL_DISK, 
					galleryItem.getValue("galleryKey"), "galleryPics", s.equals("") ? null :s.substring(0, s.length()-2) );
			// Unlike the update path, a successful new upload also stores the picture count.
			mGalleryPool.updateItem(PoolItem.LEVEL_DISK, 
					galleryItem.getValue("galleryKey"), "galleryPicsNum", String.valueOf(galleryPicsKeys.length));
		}
	}
	
	/**
	 * Handles each local gallery in one of four cases. With a galleryId but no server entry, the
	 * local gallery is removed. With no galleryId and no server entry, it is uploaded. Whenever a
	 * server entry exists, modification times decide: a newer local copy is pushed, an older one
	 * takes the server fields and image list, and equal times change nothing.
	 */
	private void compareLocalToServer(List<GalleryInfoFromServer> infosFromServer, 
			List<GalleryItem> itemsFromLocal)  throws RequestException, JSONException {
		
		for (int i = 0; i < itemsFromLocal.size(); i++) {
			GalleryItem galleryItemLocal = itemsFromLocal.get(i);
			String galleryKeyLocal = galleryItemLocal.getValue("galleryKey");
			GalleryInfoFromServer galleryInfoFromServer = findInfoFromServer(infosFromServer, galleryKeyLocal);
			
			if (galleryItemLocal.hasValue("galleryId")) { 
				// 本地相册已经在服务器存在过
				
				if (galleryInfoFromServer == null) {
					// 服务器已经没有此相册,本地同步删除
					mGalleryPool.removeItem(PoolItem.LEVEL_DISK, galleryKeyLocal);
				} else {
					// 比较本地与服务器的修改时间
					long changeInfoTimeLong = Long.valueOf(galleryItemLocal.getValue("changeInfoTime"));
					// The local changeInfoTime timestamp is turned into a readable time so
					// TimeUtils can compare it with the server's appModifyTime string.
					String appModifyTimeLocal = TimeUtils.readableTimeFromTimestamp(changeInfoTimeLong);
					
					String appModifyTimeServer = galleryInfoFromServer.appModifyTime;
					
					if (TimeUtils.latterThan(appModifyTimeLocal, appModifyTimeServer)) {
						// 新数据交给服务器
						updateGalleryInfoToServer(galleryItemLocal);
					} else if (TimeUtils.earlyThan(appModifyTimeLocal, appModifyTimeServer)) {
						// 旧数据,采纳服务器
						GalleryInfoFromServer.copyFromServer(mGalleryPool, 2,
								galleryKeyLocal, galleryInfoFromServer);
						
						// The image list is requested only when the server reports at least one
						// picture.
						if (galleryInfoFromServer.picCount > 0) {
							GetGalleryImagesListRequest getGalleryImagesListRequest
							= new GetGalleryImagesListRequest(getActivity(), mMyGalleryHandler, galleryItemLocal);
							
							String getGalleryImagesListRequestReturn 
							= (String) getGalleryImagesListRequest.doRequest();
			
							Log.d(TAG, "getGalleryImagesListRequestReturn : "+getGalleryImagesListRequestReturn);
							
							getGalleryImagesListRequest.parseGetGalleryImagesListReturn(mGalleryPool,
									2, getGalleryImagesListRequestReturn);
						}
					}
				}
			}else {
				// 服务器并不存在此相册
				if (galleryInfoFromServer == null) {
					uploadGalleryToServer(galleryItemLocal);
				} else {
					// 比较本地与服务器的修改时间
					long changeInfoTimeLong = Long.valueOf(galleryItemLocal.getValue("changeInfoTime"));
					String appModifyTimeLocal = TimeUtils.readableTimeFromTimestamp(changeInfoTimeLong);
					
					String appModifyTimeServer = galleryInfoFromServer.appModifyTime;
		
					if (TimeUtils.latterThan(appModifyTimeLocal, appModifyTimeServer)) {
						// 新数据,交给服务器
						updateGalleryInfoToServer(galleryItemLocal);
					} else if (TimeUtils.earlyThan(appModifyTimeLocal, appModifyTimeServer)) {
						// 旧数据,采纳服务器
						GalleryInfoFromServer.copyFromServer(mGalleryPool, 2,
								galleryKeyLocal, galleryInfoFromServer);
						
						if (galleryInfoFromServer.picCount > 0) {
							GetGalleryImagesListRequest getGalleryImagesListRequest
							= new GetGalleryImagesListRequest(getActivity(), mMyGalleryHandler, galleryItemLocal);
							
							String getGalleryImagesListRequestReturn 
							= (String) getGalleryImagesListRequest.doRequest();
			
							Log.d(TAG, "getGalleryImagesListRequestReturn : "+getGalleryImagesListRequestReturn);
							
							getGalleryImagesListRequest.parseGetGalleryImagesListReturn(mGalleryPool,
									2, getGalleryImagesListRequestReturn);
						}
					}
				}
			}
		}
	}
	
	// 当表中galleryKey字段相同时就任务找到后退出
	private GalleryInfoFromServer findInfoFromServer(List<GalleryInfoFromServer> infosFromServer, 
			String galleryKey) {
		// Linear search that returns the first server entry whose galleryKey equals the given key,
		// or null if none matches.
		GalleryInfoFromServer result = null;
		for (int i = 0; i < infosFromServer.size(); i++) {
			GalleryInfoFromServer galleryInfoFromServer  = infosFromServer.get(i);
			if (galleryInfoFromServer.galleryKey.equals(galleryKey)) {
				result = galleryInfoFromServer;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds server galleries that are missing locally. It runs after compareLocalToServer and gets
	 * a fresh pool list, so galleries removed or added in the first pass are judged by their
	 * current state.
	 */
	private void compareServerToLocal(List<GalleryInfoFromServer> infosFromServer, 
			List<GalleryItem> itemsFromLocal) throws 
	RequestException, JSONException {
		
		for (int i = 0; i < infosFromServer.size(); i++) {
			GalleryInfoFromServer galleryInfoFromServer  = infosFromServer.get(i);
			String galleryKeyServer = galleryInfoFromServer.galleryKey;
			boolean finded = false;
			
			for (int j = 0; j < itemsFromLocal.size(); j++) {
				GalleryItem galleryItemLocal = itemsFromLocal.get(j);
				// Local items with no galleryKey never match, so they cannot hide a server
				// gallery.
				if (galleryItemLocal.hasValue("galleryKey")) {
					String galleryKeyLocal = galleryItemLocal.getValue("galleryKey");
					if (galleryKeyServer.equals(galleryKeyLocal)) {
						finded = true;
						break;
					}
				}
			}
			
			if(! finded) {
				// 标记未找到,表明本地并没有此相册
				GalleryItem galleryItem = new GalleryItem();
				galleryItem.update("galleryKey", galleryInfoFromServer.galleryKey);
				mGalleryPool.insertItem(PoolItem.LEVEL_DISK, galleryItem);
				
				GalleryInfoFromServer.copyFromServer(mGalleryPool, 2,
						galleryItem.getValue("galleryKey"), galleryInfoFromServer);
				
				Log.d(TAG, "galleryInfoFromServer.picCount == "+galleryInfoFromServer.picCount);
				
				if (galleryInfoFromServer.picCount > 0) {
					GetGalleryImagesListRequest getGalleryImagesListRequest
					= new GetGalleryImagesListRequest(getActivity(), mMyGalleryHandler, galleryItem);
					
					String getGalleryImagesListRequestReturn 
					= (String) getGalleryImagesListRequest.doRequest();
	
					Log.d(TAG, "getGalleryImagesListRequestReturn : "+getGalleryImagesListRequestReturn);
					
					getGalleryImagesListRequest.parseGetGalleryImagesListReturn(mGalleryPool,
							2, getGalleryImagesListRequestReturn);
				}
			}
		}
	}
	
	// 按照时间顺序排序
	protected class SortGallerysByTime {
		
		// 排序后的列表
		private List<GalleryItem> mNewGalleryItems = new LinkedList<GalleryItem>();
		
		/**
		 * Builds a new LinkedList by passing each item through GalleryPool.insertIntoList, which
		 * decides the order. The field is then replaced with the result; a new sorter is made per
		 * refresh, so items never pile up across calls.
		 */
		public void doSortWork() {

			for (int i = 0; i < galleryPoolItemsList.size(); i++) {
				mGalleryPool.insertIntoList(mNewGalleryItems ,galleryPoolItemsList.get(i));
			}
			
			galleryPoolItemsList = mNewGalleryItems;
		}
	}

}
