/*
 * Lets the user pick photos from the device's media store and imports the chosen ones into the
 * shared image pool, returning the number of newly imported images to the calling activity. On
 * creation a CollectAllPicsModel task queries every external image, groups them into
 * SameDayImageGroup entries in mAllPics and posts MSG_COLLECT_PICS_INFO_DONE, after which the list
 * adapter is built over mAllPics and mSelectedPics. The confirm button shows a bottom bar whose
 * import button schedules PullInImageModel, which drains mSelectedPics under that list's lock and
 * either updates an existing pool item or inserts a new one with a scaled detail copy. Background
 * work reaches the UI only through MainHandler messages. The activity finishes once
 * MSG_PULL_IN_JOB_FINISH or MSG_PULL_IN_JOB_CANCLED is handled while mModelRunning is false.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.utils.ImageCache.ImageCacheParams;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImagePool.SameDayImageGroup;
import com.tortemex.selfdriving.utils.ImageUtils;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.tortemex.selfdriving.view.adapter.SelectPicsAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PullInPicsActivity extends FragmentActivity implements OnClickListener {
	private static final String TAG = "PullInPicsActivity";
	
	//消息
	private static final int MSG_COLLECT_PICS_INFO_DONE = 1;
	/**
	 * Message codes handled by MainHandler; code 7, which refreshes the selected-count text, is
	 * matched there by its literal value.
	 */
	private static final int MSG_PULL_IN_JOB_START = 3;
	private static final int MSG_PULL_IN_JOB_FINISH = 4;
	private static final int MSG_PULL_IN_ONE_DONE = 5;
	private static final int MSG_PULL_IN_JOB_CANCLED = 6;
	private static final int MSG_SHOW_LOADING = 8;
	private static final int MSG_DISMISS_LOADING = 9;
	
	/**
	 * Target box for imported detail copies; PullInImageModel scales each photo so it covers this
	 * box without enlarging it.
	 */
	public static final int CUT_WIDTH = 1024;
	public static final int CUT_HEIGHT = 768;
	
	//异步任务实例
	private CollectAllPicsModel mCollectAllPicsModel = null;
	/**
	 * Created lazily on the first import and reused if startPullIn runs again.
	 */
	private PullInImageModel mPullInImageModel = null;
	
	//数据项
	private List<SameDayImageGroup> mAllPics = new ArrayList<SameDayImageGroup>();
	/**
	 * Shared with the adapter and drained by the import loop, which treats each entry as a file
	 * path; the worker reads and removes entries only inside synchronized (mSelectedPics).
	 */
	private List<String> mSelectedPics = new ArrayList<String>();
	
	//控件
	private ListView mList = null;
	private SelectPicsAdapter mListAdapter = null;
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity, the main thread.
	 */
	private Handler mMainHandler = new MainHandler();
	private ImagePool mImagePool = null;;
	private ImageView mReturnButton;
	private ImageView mConfirmButton;
	private TextView mTitle;
	private TextView mSelectedNumsText;
	private View mLoadingZone;
	private ImageView mLoadingImageView;
	private AlertDialog mDialog;
	private ImageFetcher mImageFetcher;
	
	private View mBottomBar;
	private View mBottomBarContent;
	private Button mCancelButtonBottom;
	private Button mPullinButtonBottom;
	
	//状态
	private int mWindowWidth = 0;
	private int mRowWidth = 0;
	private int mViewContainerWidth = 0;
	private int mImageThumbSpacing;
	private int mGridColumnNums;
	/**
	 * Set true on the UI thread just before the import is scheduled and cleared by the worker
	 * before it posts MSG_PULL_IN_JOB_FINISH; the finish and cancel handlers close the activity
	 * only while it is false.
	 */
	private boolean mModelRunning = false;
	/**
	 * Set by the dialog's confirm button; the import loop checks it before taking each next path
	 * and stops there.
	 */
	private boolean mExitByUser = false;
	private int mPullInNums = 0;
	private HashMap<String, ImageWorkCustomer> mImageWorkCustomerParams = new HashMap<String, ImageWorkCustomer>();
	/**
	 * Cached selection count used by the confirm button; it is refreshed only when message 7 is
	 * handled.
	 */
	private int mSelectedNum = 0;
	
	//动画
	private Animation mBottomDismissAnimation = null;
	private Animation mBottomShowAnimation = null;
	
	/**
	 * Frame counter for the loading animation; used modulo the ten frames and reset to 0 on
	 * dismiss.
	 */
	private int mLoadingImageIndex = 0;
	private int[] mLoadingAnimImages = {
		R.drawable.loading_img1,
		R.drawable.loading_img2,
		R.drawable.loading_img3,
		R.drawable.loading_img4,
		R.drawable.loading_img5,
		R.drawable.loading_img6,
		R.drawable.loading_img7,
		R.drawable.loading_img8,
		R.drawable.loading_img9,
		R.drawable.loading_img10,
	};
	
	///////////////////////////////// 系统回调接口	/////////////////////////////////
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_pull_in_pics);
		
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.pull_in_image_thumbnail_spacing);
		mGridColumnNums = getResources().getInteger(R.integer.pull_in_grid_columns_nums);
		
		mTitle = (TextView)findViewById(R.id.title_top_bar);
		mTitle.setText("选择图片");
		//初始化列表项显示控件组
		mList = (ListView) findViewById(R.id.list);
		mSelectedNumsText = (TextView)findViewById(R.id.selected_nums_text);
		
		//设置返回按钮
        mReturnButton = (ImageView)findViewById(R.id.left_button_top_bar);
        mReturnButton.setOnClickListener(this);
        
        //设置完成按钮
        mConfirmButton = (ImageView)findViewById(R.id.right_button_top_bar);
        mConfirmButton.setBackgroundResource(R.drawable.confirm);
        mConfirmButton.setOnClickListener(this);
        
        //加载框
        mLoadingZone = findViewById(R.id.loading_zone);
        mLoadingZone.setOnClickListener(this);
        mLoadingImageView = (ImageView)findViewById(R.id.loading_img);
        
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
        mBottomBarContent = findViewById(R.id.bottom_bar_conent);
        mCancelButtonBottom = (Button)findViewById(R.id.cancel_button);
        mCancelButtonBottom.setOnClickListener(this);
        mPullinButtonBottom = (Button)findViewById(R.id.pull_in_button_bottom);
        mPullinButtonBottom.setOnClickListener(this);
        
        //统计所有图片
        mCollectAllPicsModel = new CollectAllPicsModel();
        // The collection task is scheduled before the widths below are computed; its result
        // reaches the UI only through MSG_COLLECT_PICS_INFO_DONE, which this thread handles after
        // onCreate returns.
        mCollectAllPicsModel.scheduleAsyncTask();
        
        //计算宽度
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWindowWidth = dm.widthPixels;
		// Each column gets the window width divided by the column count, rounded up: 1080 px over
		// 4 columns gives 270, over 7 columns gives 154 remainder 2, so 155. The thumbnail
		// container is that width minus the spacing.
		if (mWindowWidth % mGridColumnNums == 0) {
			mRowWidth = mWindowWidth / mGridColumnNums;
		} else {
			mRowWidth = mWindowWidth / mGridColumnNums + 1;
		}
		mViewContainerWidth = mRowWidth - mImageThumbSpacing;
		
		//获取图片池
		mImagePool = ImagePool.getInstance(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("正在导入，确定要放弃?")
		       .setCancelable(true)
		       .setPositiveButton("是", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   // Only raises the flag; the running import notices it at its next iteration
		        	   // and then posts the finish message, which closes the activity.
		        	   mExitByUser = true;
		           }
		       })
		       .setNegativeButton("否", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   dialog.cancel();
		           }
		       });
		mDialog = builder.create();
		
		ImageCacheParams cacheParams = new ImageCacheParams(this, "pullIn");
		cacheParams.setMemCacheSizePercent(0.4f); 
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);	//关闭淡入淡出效果
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		mBottomDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
		mBottomDismissAnimation.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation arg0) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The bar is hidden only after the slide-out ends, so the animation stays visible
				// until then.
				mBottomBar.setVisibility(View.GONE);
			}
		});
		
		mBottomShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Re-enables the fetching that onPause told to exit early, and redraws the list if it has
        // been built.
        mImageFetcher.setExitTasksEarly(false);
        if (mListAdapter != null) {
        	mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();	
        MobclickAgent.onPause(this);
        // Clears any pause flag, makes pending image loads exit early, then flushes the cache
        // while the activity is in the background.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		// Back first dismisses an open bottom bar; only when the bar is hidden does it go
    		// through exitByUser, which asks for confirmation while an import runs. The back key
    		// is always consumed.
    		if (mBottomBar.getVisibility() == View.VISIBLE) {
    			mBottomBarContent.startAnimation(mBottomDismissAnimation);
    		} else {
    			exitByUser();
    		}
    		ret =  true;
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
	///////////////////////////////// 系统回调接口	/////////////////////////////////
    
    ///////////////////////////////// 功能函数	/////////////////////////////////
	private int getSelectedNum() {
		return mSelectedPics.size();
	}
	
	private void handleCollectPicsInfoDone() {
		mMainHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
		if (mListAdapter == null) {
			// The adapter is built once over the same list objects the tasks fill, so later runs
			// only need notifyDataSetChanged; selection uses the thumbPath value, which the
			// collector sets to the file path.
			mListAdapter = new SelectPicsAdapter(this, mMainHandler, mAllPics, mSelectedPics);
			mListAdapter.setGridColumnNums(mGridColumnNums);
			mListAdapter.setViewSize(mViewContainerWidth);
			mListAdapter.setImageThumbSpacing(mImageThumbSpacing);
			mListAdapter.setImageFetcher(mImageFetcher);
			mListAdapter.setSelectedKeyField("thumbPath");
			mList.setAdapter(mListAdapter);
		} else {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void handlePullInJobStart() {
		mMainHandler.sendEmptyMessage(MSG_SHOW_LOADING);
		// Confirm stays unclickable for the rest of the import; the activity finishes when the job
		// ends.
		mConfirmButton.setClickable(false);
	}
	
	private void handlePullInJobFinish() {
		// Ignored while mModelRunning is true; the worker clears it before posting this message,
		// and the empty-selection path in startPullIn never sets it. The result carries the count
		// of new inserts, not of selected photos.
		if (mModelRunning == false) {
			mDialog.dismiss();
			mMainHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
			Intent intent = new Intent();
    		intent.putExtra("pullInNums", mPullInNums);
    		setResult(RESULT_OK, intent);
    		finish();
		}
	}
	
	/**
	 * Reached from exitByUser when no import is running; returns RESULT_CANCELED with the count so
	 * far.
	 */
	private void handlePullInJobCancled() {
		if (mModelRunning == false) {
			mDialog.dismiss();
			mMainHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
			Intent intent = new Intent();
    		intent.putExtra("pullInNums", mPullInNums);
    		setResult(RESULT_CANCELED, intent);
    		finish();
		}
	}
	
	private void handlePullInOneDone() {
		// Counts only new pool inserts; photos already in the pool and missing files do not
		// increment it.
		mPullInNums++;
	}
	
	private void handleShowSelectedNums() {
		mSelectedNum = getSelectedNum();
        if (mSelectedNum == 0) {
        	mSelectedNumsText.setVisibility(View.GONE);
        } else {
        	mSelectedNumsText.setVisibility(View.VISIBLE);
        	String numS = String.valueOf(mSelectedNum);
        	// Example: with 3 selected the text is "已选中3张照片" and numS starts at index 3, so
        	// characters 0 to 2 get the text colour, index 3 the number colour and the rest the
        	// text colour again. The prefix holds no digits, so indexOf finds the count itself.
        	String text = "已选中" + numS + "张照片";
        	SpannableStringBuilder ssb = new SpannableStringBuilder(text);  
        	ForegroundColorSpan numberSpan = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_number_color));
        	ForegroundColorSpan textSpan = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color));
        	ssb.setSpan(textSpan, 0, text.indexOf(numS), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        	ssb.setSpan(numberSpan, text.indexOf(numS), text.indexOf(numS) + numS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color)),
        			text.indexOf(numS) + numS.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        	mSelectedNumsText.setText(ssb);
        }
	}
	
	private void exitByUser() {
		// While an import runs, leaving needs confirmation; otherwise the activity cancels through
		// the handler.
		if (mModelRunning == true) {
			mDialog.show();
		} else {
			mMainHandler.sendEmptyMessage(MSG_PULL_IN_JOB_CANCLED);
		}
	}
    ///////////////////////////////// 功能函数	/////////////////////////////////
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the bar's backdrop or its cancel button slides the content out; the bar is set
		// GONE when that animation ends.
		case R.id.bottom_bar:
		case R.id.cancel_button:
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			}
			break;
		case R.id.left_button_top_bar:
			exitByUser();
			break;
		case R.id.pull_in_button_bottom:
			Log.d(TAG, "pull_in_button_bottom click");
			if (mBottomBar.getVisibility() == View.VISIBLE) {
				// Hidden at once, without the slide-out, before the import begins.
				mBottomBar.setVisibility(View.GONE);
			}
			startPullIn();
			break;
		case R.id.right_button_top_bar:
			// With nothing selected, confirm behaves like leaving; otherwise it shows the bar
			// labelled with the current count, and does nothing if the bar is already showing.
			if (mSelectedNum == 0) {
				exitByUser();
			} else {
				if (mBottomBar.getVisibility() == View.GONE) {
					mBottomBar.setVisibility(View.VISIBLE);
					mPullinButtonBottom.setText("导入" + mSelectedNum + "张图片");
					mBottomBarContent.startAnimation(mBottomShowAnimation);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void startPullIn() {
		Log.d(TAG, "startPullIn func");
		// The check and the running flag are set under the list's lock, so the worker cannot drain
		// the list in between. An empty selection goes straight to the finish path and returns
		// RESULT_OK with the current count.
		synchronized(mSelectedPics) {
			if (!mSelectedPics.isEmpty()) {
				if (null == mPullInImageModel) {
					mPullInImageModel = new PullInImageModel();
				}
				mModelRunning = true;
				mPullInImageModel.scheduleAsyncTask();
			} else {
				mMainHandler.sendEmptyMessage(MSG_PULL_IN_JOB_FINISH);
			}
		}
	}
	
	/**
	 * Background import loop: each pass takes the head of mSelectedPics under its lock and imports
	 * that file. It ends, clearing mModelRunning and posting MSG_PULL_IN_JOB_FINISH, when the list
	 * is empty, the flag is already cleared, or the user confirmed leaving.
	 */
	class PullInImageModel extends AbstractModel {
		@Override
		public void doProcess() {
			mMainHandler.sendEmptyMessage(MSG_PULL_IN_JOB_START);
			while (true) {
				Log.d(TAG, "PullInImageModel doProcess. before synchronized mPendingQueue mPendingQueue.size() == " + mSelectedPics.size());
				String rootPath = null;
				synchronized (mSelectedPics) {
					if (mSelectedPics.isEmpty() || mModelRunning == false || mExitByUser == true) {
						mModelRunning = false;
						mMainHandler.sendEmptyMessage(MSG_PULL_IN_JOB_FINISH);
						return;
					}
					// Because entries are removed under the lock, each selected path is processed
					// once, and the list the adapter shares shrinks as the import proceeds.
					rootPath = mSelectedPics.remove(0);
				}
				File rootPic = new File(rootPath);
				if (rootPic.exists()) {
					// Pool items are looked up by the digest returned for this path with SHA-1,
					// not by the path itself.
					String shaCode = ImageUtils.getImageDigest("SHA-1", rootPath);
					ImageItem imageItem = mImagePool.getItem(shaCode);
					Log.d(TAG, "shaCode == " + shaCode);
					// A hit whose stored shakey matches counts as already imported: only its
					// userOwner field changes and the loop moves on without counting it.
					if (imageItem != null && shaCode.equals(imageItem.getValue("shakey"))) {
						Log.d(TAG, "pic has in pool. shaCode == " + shaCode);
						//已存在该图片
						if (!imageItem.hasValue("userOwner")) {
							mImagePool.updateItem(PoolItem.LEVEL_DISK, shaCode, "userOwner", "all");
						} else {
							// Merges "all" into the ##-separated owner list through a set, so
							// duplicates collapse: "a##b" becomes a, b and all joined by ## with a
							// trailing ## that the substring trims. HashSet order is unspecified,
							// so the stored order may change.
							String userOwner = imageItem.getValue("userOwner");
							String[] userOwnerArray = userOwner.split("##");
							HashSet<String> set = new HashSet<String>();
							for (String ss : userOwnerArray) {
								set.add(ss);
							}
							set.add("all");
							String fi = new String();
							for (String ss : set) {
								fi += (ss + "##");
							}
							mImagePool.updateItem(PoolItem.LEVEL_DISK, shaCode, "userOwner", fi.substring(0, fi.length()-2));
						}
						continue;
					} else {
						//处理新的图片
						//1、根据EXIF设置源图片各类信息
						//2、产生detailPic
						//3、插入图片池
						ImageItem newItem = new ImageItem();
						newItem.update("shakey", shaCode);
						// New items take the file's modification time as createTime.
						long createTime = rootPic.lastModified();
						newItem.update("createTime", String.valueOf(createTime));
						newItem.update("pullinTime", String.valueOf(System.currentTimeMillis()));
						newItem.update("lastPullIn", "true");
						
						//1
						ImageUtils.storeExif(newItem, rootPath);
						//2
						int width = ImageUtils.getImageRawWidth(rootPath);
						int height =  ImageUtils.getImageRawHeight(rootPath);
						float scale = 0f;
						// Picks the larger of the two ratios so the result covers 1024x768, then
						// caps it at 1 so small photos are not enlarged. Example: 2048x1536 gives
						// 0.5 both ways, so 1024x768; 2048x4096 gives 0.5 against 0.1875, so 0.5
						// and 1024x2048; 800x600 gives 1.28, capped to 1, so it stays 800x600.
						if ((float)CUT_WIDTH/width > (float)CUT_HEIGHT/height) {
						    scale = (float)CUT_WIDTH/width;
						} else {
						    scale = (float)CUT_HEIGHT/height;
						}
						if (1.0 < scale) {
							scale = 1.0f;
						}
						int reqCutWidth = (int)((float)width * scale);
						int reqCutHeight =(int)((float)height * scale);
						String detailPath = ImageUtils.cacheDetailPic(PullInPicsActivity.this, newItem, rootPath, reqCutWidth, reqCutHeight);
						newItem.update("detailPath", detailPath);
						newItem.update("userOwner", "all");
						newItem.update("changeInfoTime", String.valueOf(TimeUtils.timestampFromReadableTime("0000-00-00 00:00:00")));
						//3、插入图片池
						mImagePool.insertItem(PoolItem.LEVEL_DISK, newItem);
						// Only new inserts post this, so the returned count excludes photos
						// already in the pool.
						mMainHandler.sendEmptyMessage(MSG_PULL_IN_ONE_DONE);
					}
				} else {
					// Files deleted since the scan are skipped without being counted.
					Log.d("SelfDrivingTour", "root pic not exists!");
					continue;
				}
				try {
					this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class CollectAllPicsModel extends AbstractModel {
		
		@Override
		public void doProcess() {
			// The whole scan holds the mAllPics lock and starts the loading spinner first.
			// MSG_COLLECT_PICS_INFO_DONE, which stops the spinner, is posted after the cursor is
			// closed, even when the query returns null or no rows.
			synchronized (mAllPics) {
				mMainHandler.sendEmptyMessage(MSG_SHOW_LOADING);
				
				String[] projection = { Media._ID, Media.DISPLAY_NAME, Media.DATA };
				ContentResolver cr = getContentResolver();
				Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
				if (null != c && c.moveToFirst()) {
					do {
						String localPath = c.getString(c.getColumnIndex(Media.DATA));
						
						File file = new File(localPath);
						if (file.exists()) {
							long createTime = ImageUtils.getExifDataTime(file.getPath());
							// A photo without an EXIF time (0) falls back to the file's modification time.
							if (createTime <= 0) {
								createTime = file.lastModified();
							}
							int year = TimeUtils.yearFromTimestamp(createTime);
							int month = TimeUtils.monthFromTimestamp(createTime);
							int day = TimeUtils.dayOfMonthFromTimestamp(createTime);
							boolean hasSame = false;
							int i = 0;
		             	  	// Walks past groups while e.latter(year, month, day) holds and stops
		             	  	// at the first same-day group or the first that is neither. i then
		             	  	// points either at the matching group or at the insertion point, so
		             	  	// the list stays ordered by that comparison.
		             	  	for (i=0; i<mAllPics.size(); i++) {
		             	  		SameDayImageGroup e = mAllPics.get(i);
		             	  		if (e.sameDay(year, month, day)) {
		             	  			hasSame = true;
		             	  			break;
		             	  		} else if (!e.latter(year, month, day)) {
		             	  			break;
		             	  		} else {
		             	  			continue;
		             	  		}
		             	  	}
		             	  	if (hasSame) {
		             	  		ImageItem image_e = new ImageItem();
		             	  		// At this stage shakey holds the file path, not a digest; the
		             	  		// digest is computed only when the photo is imported.
		             	  		image_e.update("shakey", localPath);
		             	  		image_e.update("thumbPath", localPath);
		             	  		mAllPics.get(i).getImagesList().add(image_e);
		             	  	} else {
		             	  		//新加入的image group
		             	  		SameDayImageGroup new_e = new SameDayImageGroup(year, month, day);
		             	  		// Inserting at i keeps the order the search relies on; when every
		             	  		// group is latter, i equals the size and the group is appended.
		             	  		mAllPics.add(i, new_e);
		             	  		ImageItem image_e = new ImageItem();
		             	  		image_e.update("shakey", localPath);
		             	  		image_e.update("thumbPath", localPath);
		             	  		new_e.getImagesList().add(image_e);
		             	  	}
						}
					} while (c.moveToNext());
				}
				if (null != c) {
					c.close();
				}
				mMainHandler.sendEmptyMessage(MSG_COLLECT_PICS_INFO_DONE);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COLLECT_PICS_INFO_DONE:
				handleCollectPicsInfoDone();
				break;
			case MSG_PULL_IN_JOB_FINISH:
				handlePullInJobFinish();
				break;
			case MSG_PULL_IN_ONE_DONE:
				handlePullInOneDone();
				break;
			case MSG_PULL_IN_JOB_START:
				handlePullInJobStart();
				break;
			case MSG_PULL_IN_JOB_CANCLED:
				handlePullInJobCancled();
				break;
			case MSG_SHOW_LOADING:
				mLoadingZone.setVisibility(View.VISIBLE);
				// Shows one frame and re-posts itself every 100 ms, cycling the ten drawables
				// until MSG_DISMISS_LOADING removes the pending message.
				mLoadingImageView.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex % mLoadingAnimImages.length]);
				mLoadingImageIndex++;
				mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
				break;
			case MSG_DISMISS_LOADING:
				mMainHandler.removeMessages(MSG_SHOW_LOADING);
				mLoadingImageIndex = 0;
				mLoadingZone.setVisibility(View.GONE);
				break;
			// Message 7 has no named constant; it recounts the selection and updates the count
			// text.
			case 7:
				handleShowSelectedNums();
				break;
			default:
				break;
			}
		}
	}
}
