/*
 * Shows the image pool's photos grouped by day in a selectable list, deletes the chosen ones and
 * returns their keys to the caller. At the end of onCreate, PrepareDatasModel groups the pool's
 * items into mAllPics and signals DeletePicsHandler, which builds a SelectPicsAdapter that shares
 * mSelectedItems. The confirm button slides in a bottom bar, and its delete button starts
 * DeletePicsModel. That model takes one key at a time off mSelectedItems, asks the server to
 * delete pictures that carry a detailUrl, and removes each success from the pool. All view work
 * goes through DeletePicsHandler messages, and mSelectedItems doubles as the lock guarding
 * mDeleteModelRunning and mExitByUser.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;

import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.model.request.HttpRequest;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.tortemex.selfdriving.view.adapter.SelectPicsAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * DeletePicsActivity.java
 * 删除图片页面.
 */
public class DeletePicsActivity extends FragmentActivity implements OnClickListener {
    private ListView mList;
    private TextView mTitle;
    private ImageView mReturnButton;
    private View mLoadingZone;
    private ImageView mLoadingImageView;

    private ImageView mConfirmButton;
    private View mBottomBar;
    private View mBottomBarContent;
    private Button mCancelButtonBottom;
    private Button mDeleteButtonBottom;
    /**
     * Read from the personDetail preferences in startDeletePics and sent as the uid parameter of
     * every DeletePicRequest; it stays null until a delete is started.
     */
    private String mUserInfo;

    private TextView mSelectedNumsText;

    /**
     * Width of one grid cell in pixels: the screen width divided by mGridColumnsNums, rounded up.
     * mViewContainerWidth is that width minus the thumbnail spacing, and it is the view size given
     * to the adapter.
     */
    private int mRowWidth  = 0;
    private int mViewContainerWidth = 0;

    private int mGridColumnsNums = 0;
    private int mImageThumbSpacing;
    private static final String TAG = "DeletePicsActivity";

    /**
     * Message codes handled by DeletePicsHandler; code 7 is also handled there but has no constant
     * here.
     */
    private static final int
        MSG_PREPARE_DATAS_START = 11, MSG_PREPARE_DATAS_FINISH = 12,
        MSG_DELETE_START = 13, MSG_DELETE_FINISH = 14,
        MSG_TOAST_INFO = 16,
        MSG_SHOW_LOADING = 17, MSG_DISMISS_LOADING= 18;
    /**
     * Created in onCreate on the main thread, so every message, including those the models send,
     * is handled on the UI thread.
     */
    private DeletePicsHandler mDeletePicsHandler = null;

    private ImageFetcher mImageFetcher;

    private DeletePicsModel mDeletePicsModel;
    private PrepareDatasModel mPrepareDatasModel;
    private ImagePool mImagePool;
    /**
     * Day groups built by PrepareDatasModel; the adapter receives this same list object, so the
     * grouping fills it in place.
     */
    private List<ImagePool.SameDayImageGroup> mAllPics = new ArrayList <ImagePool.SameDayImageGroup> ();
    /**
     * Keys of the selected pictures, shared with the adapter. DeletePicsModel removes keys from
     * its head while deleting, and the list is also the monitor for mDeleteModelRunning and
     * mExitByUser.
     */
    private List<String> mSelectedItems = new ArrayList <String> ();
    /**
     * Keys whose deletion succeeded; they are returned to the caller as the deletedPics extra.
     */
    private List<String> mDeletedPics = new ArrayList <String> ();

    private SelectPicsAdapter mListAdapter;

    /**
     * True from the moment a delete run is scheduled until DeletePicsModel stops, whether it ran
     * out of keys, failed or was asked to exit.
     */
    private boolean mDeleteModelRunning = false;
    /**
     * Set by exitByUser; a running DeletePicsModel checks it before each key and then stops.
     */
    private boolean mExitByUser = false;

    private Animation mBottomDismissAnimation = null;
    private Animation mBottomShowAnimation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_pics);

        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.pull_in_image_thumbnail_spacing);
        mGridColumnsNums = getResources().getInteger(R.integer.main_grid_columns_nums);
        mDeletePicsHandler = new DeletePicsHandler();
        mImagePool = ImagePool.getInstance(this);

        mTitle = (TextView)findViewById(R.id.title_top_bar);
        mTitle.setText("删除图片");
        mSelectedNumsText = (TextView)findViewById(R.id.selected_nums_text);

        mList = (ListView)findViewById(R.id.list);
        mReturnButton = (ImageView)findViewById(R.id.left_button_top_bar);
        mReturnButton.setOnClickListener(this);
        mConfirmButton = (ImageView)findViewById(R.id.right_button_top_bar);
        mConfirmButton.setBackgroundResource(R.drawable.confirm);
        mConfirmButton.setOnClickListener(this);

        // Cell width uses ceiling division so the cells cover the whole screen: for example, 1081
        // px over 4 columns is 270 with a remainder, so each cell is 271 px.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        if (width % mGridColumnsNums == 0) {
            mRowWidth = width / mGridColumnsNums;
        } else {
            mRowWidth =  width / mGridColumnsNums + 1;
        }
        // With a spacing of, say, 4 px, a 271 px cell leaves 267 px for the thumbnail view.
        mViewContainerWidth = mRowWidth - mImageThumbSpacing;
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "deletePics");
        cacheParams.setMemCacheSizePercent(0.4f);

        mImageFetcher = new ImageFetcher(this);
        mImageFetcher.setLoadingImage(R.drawable.loading_img);
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        if (mPrepareDatasModel == null) {
            mPrepareDatasModel = new PrepareDatasModel();
        }

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
        mBottomBarContent = findViewById(R.id.bottom_bar_conent);
        mCancelButtonBottom = (Button)findViewById(R.id.cancel_button);
        mCancelButtonBottom.setOnClickListener(this);
        mDeleteButtonBottom = (Button)findViewById(R.id.delete_button_bottom);
        mDeleteButtonBottom.setOnClickListener(this);

        mLoadingZone = findViewById(R.id.loading_zone);
        mLoadingZone.setOnClickListener(this);
        mLoadingImageView = (ImageView)findViewById(R.id.loading_img);

        mBottomDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
        // The bar is set GONE only when the slide-out animation ends, so the animation stays
        // visible while it plays.
        mBottomDismissAnimation.setAnimationListener(new AnimationListener() {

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
        mBottomShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show);

        // Started last, because its doProcess messages the handler at once, and the finish message
        // builds the adapter on mList, so both must already be set up.
        mPrepareDatasModel.scheduleAsyncTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.delete_button_bottom:
            Log.d(TAG, "pull_in_button_bottom click");
            // Here the bar is hidden at once, without the dismiss animation, before deleting
            // starts.
            if (mBottomBar.getVisibility() == View.VISIBLE) {
                mBottomBar.setVisibility(View.GONE);
            }
            startDeletePics();
            break;
        case R.id.cancel_button:
        // Tapping the bar's backdrop acts like cancel; the bar itself goes GONE in the dismiss
        // animation's end listener.
        case R.id.bottom_bar:
            if (mBottomBar.getVisibility() == View.VISIBLE) {
                mBottomBarContent.startAnimation(mBottomDismissAnimation);
            }
            break;
        case R.id.left_button_top_bar:
            exitByUser();
            break;
        case R.id.right_button_top_bar:
            commitByUser();
            break;
        default :
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Lets the fetcher load again after onPause set exit-early, and redraws the list if the
        // adapter was already built.
        mImageFetcher.setExitTasksEarly(false);
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Clears any paused state, tells pending loads to exit early and flushes the cache before
        // the screen goes to the background.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the image cache that addImageCache attached in onCreate.
        mImageFetcher.closeCache();
    }

    /**
     * Runs under the mSelectedItems lock, so checking and setting mDeleteModelRunning is atomic
     * with respect to DeletePicsModel's loop. A tap while a run is active only shows a toast.
     * Without a login the login screen opens and nothing is deleted. Without stored user info
     * nothing starts.
     */
    private void startDeletePics() {
        synchronized (mSelectedItems) {
            if (!mDeleteModelRunning) {
                boolean isLogin = PreferenceUtil.getInstance(this).
                        getBoolean("loginStatus", false);
                if (isLogin) {
                    SharedPreferences personDetailPreferences = getSharedPreferences("personDetail",
                            Context.MODE_PRIVATE);
                    mUserInfo = personDetailPreferences.getString("userInfo", null);
                    if (mUserInfo == null) {
                        Toast.makeText(this, "没有用户信息", Toast.LENGTH_SHORT).show();
                    } else {
                        // Set before scheduling, because the worker's loop treats a false flag as
                        // a request to stop and would finish at once.
                        mDeleteModelRunning = true;
                        // The model object is reused across runs.
                        if (mDeletePicsModel == null) {
                            mDeletePicsModel = new DeletePicsModel();
                        }
                        mDeletePicsModel.scheduleAsyncTask();
                    }
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(this, "正在删除, 请稍后再试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first dismisses an open bottom bar and exits only when the bar is gone; the back
        // event is consumed either way.
        boolean result;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mBottomBar.getVisibility() == View.VISIBLE) {
                mBottomBarContent.startAnimation(mBottomDismissAnimation);
            } else {
                exitByUser();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * With no delete run active it finishes right away through MSG_DELETE_FINISH. Otherwise it
     * only sets the flag, and DeletePicsModel sends the finish itself after its current key.
     */
    private void exitByUser() {
        synchronized (mSelectedItems) {
            if (!mDeleteModelRunning) {
                mExitByUser = true;
                mDeletePicsHandler.sendEmptyMessage(MSG_DELETE_FINISH);
            } else {
                mExitByUser = true;
            }
        }
    }

    /**
     * With nothing selected, the confirm button just exits. Otherwise it shows the bottom bar with
     * the count, and a tap while the bar is already visible does nothing.
     */
    private void commitByUser() {
        synchronized (mSelectedItems) {
            if (mSelectedItems.size() == 0) {
                exitByUser();
            } else if (mBottomBar.getVisibility() == View.GONE) {
                mBottomBar.setVisibility(View.VISIBLE);
                mDeleteButtonBottom.setText("删除" + mSelectedItems.size() + "张图片");
                mBottomBarContent.startAnimation(mBottomShowAnimation);
            }
        }

    }

    private void handlePrepareDatasStart() {
        mDeletePicsHandler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    /**
     * The first finish builds the adapter over mAllPics and mSelectedItems, using the grid
     * settings from onCreate; any later finish only refreshes it. The loading animation is
     * dismissed in both cases.
     */
    private void handlePrepareDatasFinish() {
        if (mListAdapter == null) {
            mListAdapter = new SelectPicsAdapter(this, mDeletePicsHandler, mAllPics, mSelectedItems);
            mListAdapter.setGridColumnNums(mGridColumnsNums);
            mListAdapter.setViewSize(mViewContainerWidth);
            mListAdapter.setImageThumbSpacing(mImageThumbSpacing);
            mListAdapter.setSelectedKeyField("shakey");
            mListAdapter.setImageFetcher(mImageFetcher);
            mList.setAdapter(mListAdapter);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
        mDeletePicsHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
    }

    private void handleDeleteStart() {
        mDeletePicsHandler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    /**
     * Reached after every delete run and from exitByUser. It finishes only when
     * mDeleteModelRunning is false; while a run is still active it just keeps the loading
     * animation going and waits for the worker's own MSG_DELETE_FINISH. The result is RESULT_OK
     * even when mDeletedPics is empty.
     */
    private void handleDeleteFinish() {
        mDeletePicsHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        if (!mDeleteModelRunning) {
            // Copies the deleted keys into an array because the extra is put as a String[].
            String[] pics = new String[mDeletedPics.size()];
            for (int i = 0; i < mDeletedPics.size(); i ++) {
                pics[i] = mDeletedPics.get(i);
            }
            Intent intent = new Intent();
            intent.putExtra("deletedPics", pics);
            setResult(Activity.RESULT_OK, intent);
            // The loading frames repost themselves; they stop with the screen.
            mDeletePicsHandler.removeMessages(MSG_SHOW_LOADING);
            finish();
        }
    }

    /**
     * Hides the counter when nothing is selected; otherwise it colours the number apart from the
     * text. For 3 selected the text is 已选中3张照片 and the digit sits at index 3, so the spans cover
     * [0,3) in text colour, [3,4) in number colour and [4,7) in text colour.
     */
    private void handleShowSelectedNums() {
        int selectedNum = mSelectedItems.size();
        if (selectedNum == 0) {
            mSelectedNumsText.setVisibility(View.GONE);
        } else {
            mSelectedNumsText.setVisibility(View.VISIBLE);
            String numS = String.valueOf(selectedNum);
            String text = "已选中" + numS + "张照片";

            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ForegroundColorSpan numberSpan = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_number_color));
            ForegroundColorSpan textSpan = new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color));

            ssb.setSpan(textSpan, 0, text.indexOf(numS), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(numberSpan, text.indexOf(numS), text.indexOf(numS) + numS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pull_in_selected_nums_zone_text_color)),
                    text.indexOf(numS) + numS.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSelectedNumsText.setText(ssb);
        }
    }

    /**
     * Performs every view change the models ask for, since they only send messages here and never
     * touch views themselves.
     */
    @SuppressLint("HandlerLeak")
    class DeletePicsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PREPARE_DATAS_START: handlePrepareDatasStart(); break;
            case MSG_PREPARE_DATAS_FINISH: handlePrepareDatasFinish(); break;
            case MSG_DELETE_START: handleDeleteStart(); break;
            case MSG_DELETE_FINISH: handleDeleteFinish(); break;
            // sent by the adapter when the selection changes
            case 7:
                handleShowSelectedNums();
                break;
            case MSG_TOAST_INFO:
                String info = msg.obj.toString();
                Toast.makeText(DeletePicsActivity.this, info, Toast.LENGTH_SHORT).show();
                break;
            // Each pass shows the next frame and reposts itself after 100 ms, so the frames cycle
            // until MSG_DISMISS_LOADING or handleDeleteFinish removes the pending message. For
            // example, index 13 shows frame 13 % 10 = 3, which is loading_img4.
            case MSG_SHOW_LOADING:
                mLoadingZone.setVisibility(View.VISIBLE);
                mLoadingImageView.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex % mLoadingAnimImages.length]);
                mLoadingImageIndex ++;
                mDeletePicsHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
                break;
            case MSG_DISMISS_LOADING:
                // Removing the pending frames stops the repost chain, and resetting the index
                // starts the next animation at the first frame.
                mDeletePicsHandler.removeMessages(MSG_SHOW_LOADING);
                mLoadingImageIndex = 0;
                mLoadingZone.setVisibility(View.GONE);
                break;
            default: break;
            }
        }

    }

    /**
     * Builds mAllPics with one group per calendar day from every pool item, sending the prepare
     * start and finish messages before and after the work.
     */
    class PrepareDatasModel extends AbstractModel {
        @Override
        public void doProcess() {
            mDeletePicsHandler.sendEmptyMessage(MSG_PREPARE_DATAS_START);
            List <ImagePool.ImageItem> allItems = mImagePool.getImageItemList();
            Log.d(TAG, "PrepareDatasModel allItems.size() == " + allItems.size());
            for (ImagePool.ImageItem imageItem : allItems) {
                String sha1Code = imageItem.getValue("shakey");
                if (sha1Code == null) {
                    Log.d(TAG, "sha1 code wrong!!");
                    continue;
                }

                // Takes the first positive time among changedHandlyTime, exifTime and createTime.
                // Items with none of these are skipped, as are items without a shakey.
                long time = Long.valueOf(imageItem.getValue("changedHandlyTime"));
                if (time <= 0) {
                    time = Long.valueOf(imageItem.getValue("exifTime"));
                }
                if (time <= 0) {
                    time = Long.valueOf(imageItem.getValue("createTime"));
                }
                if (time <= 0) {
                    Log.d("SelfDrivingTour", "time wrong!!");
                    continue;
                }
                int year = TimeUtils.yearFromTimestamp(time);
                int month = TimeUtils.monthFromTimestamp(time);
                int day = TimeUtils.dayOfMonthFromTimestamp(time);

                // Walks the groups in list order and stops either on a group for the same day or
                // at the first group whose latter() is false for this date. At that point i is the
                // matching group or the insertion point, which keeps the list ordered by latter().
                // If every group answers true, i equals the list size and the new group is
                // appended.
                boolean hasSameDay = false;
                int i;
                for (i = 0; i < mAllPics.size(); i ++) {
                    ImagePool.SameDayImageGroup sameDayImageGroup = mAllPics.get(i);
                    if (sameDayImageGroup.sameDay(year, month, day)) {
                        hasSameDay = true;
                        break;
                    }
                    if (!sameDayImageGroup.latter(year, month, day)) {
                        break;
                    }
                }
                if (hasSameDay) {
                    mAllPics.get(i).addItemByPullInTime(imageItem);
                } else {
                    ImagePool.SameDayImageGroup group = new ImagePool.SameDayImageGroup(year, month, day);
                    mAllPics.add(i, group);
                    group.addItemByPullInTime(imageItem);
                }
            }
            mDeletePicsHandler.sendEmptyMessage(MSG_PREPARE_DATAS_FINISH);

        }
    }

    /**
     * Deletes the selected pictures one at a time. Each key is taken from the head of
     * mSelectedItems under its lock, so the adapter's selection shrinks as the work proceeds.
     */
    private class DeletePicsModel extends AbstractModel {

        @Override
        public void doProcess() {
            mDeletePicsHandler.sendEmptyMessage(MSG_DELETE_START);
            String shaKey;
            ImagePool.ImageItem imageItemToDelete = null;
            while (true) {

                synchronized (mSelectedItems) {
                    // Stops when the selection is empty, when a failure cleared the running flag,
                    // or when the user asked to exit. It clears the flag and sends
                    // MSG_DELETE_FINISH so that handleDeleteFinish can close the screen.
                    if (mSelectedItems.isEmpty() || !mDeleteModelRunning || mExitByUser) {
                        mDeleteModelRunning = false;
                        mDeletePicsHandler.sendEmptyMessage(MSG_DELETE_FINISH);
                        return;
                    }
                    shaKey = mSelectedItems.remove(0);
                }

                // A key that is no longer in the pool is dropped without being recorded.
                imageItemToDelete = mImagePool.getItem(shaKey);
                try {
                    if (imageItemToDelete != null) {
                        // Only items with a detailUrl are deleted on the server, by picId; other
                        // items are only removed from the pool. A reply whose status is the string
                        // false is turned into an exception, so it takes the same path as a
                        // network or JSON failure.
                        if (imageItemToDelete.hasValue("detailUrl")) {
                            DeletePicRequest deletePicRequest = new DeletePicRequest(
                                    DeletePicsActivity.this, mDeletePicsHandler);
                            deletePicRequest.setPicId(imageItemToDelete.getValue("picId"));
                            String deletePicReturn = (String)deletePicRequest.doRequest();
                            Log.d(TAG, "deletePicReturn : " + deletePicReturn);
                            JSONObject json = new JSONObject(deletePicReturn);
                            String mMsg = json.getString("msg");
                            String mStatus = json.getString("status");
                            Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
                            Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);

                            if (mStatus.equals("false")) {
                                Log.d(TAG, "删除错误");
                                throw new Exception("删除失败");
                            }
                        }
                        // Reached only after the server step succeeded or was not needed; the key
                        // is then recorded for the result.
                        mImagePool.removeItem(PoolItem.LEVEL_DISK, shaKey);
                        mDeletedPics.add(shaKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = mDeletePicsHandler.obtainMessage();
                    message.what = MSG_TOAST_INFO;
                    message.obj = "删除图片失败, 服务器错误!";
                    mDeletePicsHandler.sendMessage(message);
                    // the next loop pass sees the flag and reports the finish
                    synchronized (mSelectedItems) {
                        mDeleteModelRunning = false;
                    }
                }
            }
        }

    }

    /**
     *  http request
     *  1, 对相册图片中的一张图片进行删除操作
     *
     */

    class DeletePicRequest extends HttpRequest{
        /**
         * Set through setPicId before doRequest and sent as the pid parameter.
         */
        private String mPicId;

        public DeletePicRequest(Context context, Handler handler) {
            super(context, handler);
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
            List<NameValuePair> requestParameters = new LinkedList<NameValuePair>();
            requestParameters.add(new BasicNameValuePair("m","delmypic"));
            requestParameters.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
            requestParameters.add(new BasicNameValuePair("uid", mUserInfo));
            requestParameters.add(new BasicNameValuePair("pid", mPicId));
            return requestParameters;
        }

        public void setPicId(String picId) {
            mPicId = picId;
        }

        @Override
        protected String getRequestURL() {
            // Fixed endpoint used for every delete request.
            return "http://u.auto.example//api/pic.php";
        }

    }

    /**
     * Index of the next loading frame. It keeps growing while the animation runs and is reset to 0
     * on dismiss; the modulo in MSG_SHOW_LOADING maps it onto the frame table.
     */
    private int mLoadingImageIndex = 0;
    /**
     * Ten frames that MSG_SHOW_LOADING shows in turn, one every 100 ms.
     */
    private int[] mLoadingAnimImages = new int[] {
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
}
