/*
 * Attaches a voice note, a place and a taking time to a picture. The picture is either one already
 * held in the image pool, found through the "shakey" extra, or a new file given by the "filePath"
 * extra. Pressing and holding the record button makes StartAudio write a raw file and an mp3 file,
 * and finger moves switch between save and cancel states. MainHandler drives the animated hint,
 * the 60-second countdown and the loading spinner on the UI thread. Committing either updates the
 * pooled item in place, or runs a background task that hashes, copies and inserts the new picture,
 * and then the activity finishes with a result.
 */
package com.tortemex.selfdriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.tortemex.selfdriving.bean.SuggestionPlace;
import com.tortemex.selfdriving.net.ConnectManager;
import com.tortemex.selfdriving.utils.AppUtils;
import com.tortemex.selfdriving.utils.AppUtils.MEDIA_TYPE;
import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.GetLocationOrCity;
import com.tortemex.selfdriving.utils.ImageCache.ImageCacheParams;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImageUtils;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.StartAudio;
import com.tortemex.selfdriving.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SaveRecordActivity extends FragmentActivity implements OnClickListener, OnDateChangedListener, OnTimeChangedListener, SensorEventListener {
    private static final String TAG = "SaveRecordActivity";

    /**
     * Picture that is shown and saved. It starts as the pooled item's detail path and is replaced
     * by the "filePath" extra when that extra is present.
     */
    private String mPicPath = null;
    /**
     * Key passed in by the caller. When it matches a pool entry, mBundleImageItem holds that entry
     * and the screen edits it instead of importing a new picture.
     */
    private String mBundleShakey = null;
    private ImageItem mBundleImageItem = null;
    /**
     * Taking time in milliseconds. It is shown as year-month-day, changed through the date dialog,
     * and stored as createTime for new pictures.
     */
    private long mPicTimestamp;
    private TextView mTitle;
    private ImageView mReturnButton;
    private ImageView mCommitButton;
    private ImageView mImageView;
    private Button mCancelButtonBottom;
    private Button mSaveRecordButtonBottom;
    private TimePicker mTimePicker;
    private DatePicker mDatePicker;

    private View mZoneRecordZone;
    private View mLocationZone;
    private View mDateZone;
    private View mImageZone;
    private View mLoadingZone;
    private TextView mImageLocation;
    private TextView mImageDate;
    private View mSaveRecordButton;
    private View mPlayRecordButton;
    private ImageView mRecordImageView;
    private View mBottomBar;
    private View mRecordingStateContainer;
    private View mBottomBarContent;
    private TextView mRecordLengthTextView;

    /**
     * RECORD_RECORDING lasts from startRecord until saveRecord or cancelRecord returns the state
     * to RECORD_READY.
     */
    private static final int RECORD_READY = 1;
    private static final int RECORD_RECORDING = 2;
    /**
     * Touch states during a take. UP_TO_SAVE holds while the finger stays over the record zone and
     * UP_TO_CANCEL once it leaves. TIME_COUNT_DOWN is set when fewer than 30 seconds are left and
     * stays until the take ends.
     */
    private static final int TOUCH_READY = 3;
    private static final int TOUCH_UP_TO_SAVE = 4;
    private static final int TOUCH_UP_TO_CANCEL = 5;
    private static final int TOUCH_TIME_COUNT_DOWN = 6;

    /**
     * Takes shorter than one second are dropped by saveRecord. At sixty seconds,
     * handleTimeCountDown saves the take without waiting for the finger.
     */
    private static final long MIN_RECORDING_TIME_LENGTH = 1 * 1000L;
    private static final long MAX_RECORDING_TIME_LENGTH = 60 * 1000L;
    /**
     * Microphone frames cycled by the recording hint, one every 300 ms, so a full cycle of six
     * frames takes 1.8 s.
     */
    private static final int[] RECORDING_ANIMATION_IMG = {
        R.drawable.mic_1,
        R.drawable.mic_2,
        R.drawable.mic_3,
        R.drawable.mic_4,
        R.drawable.mic_5,
        R.drawable.mic_6
    };

    /**
     * Message codes handled by MainHandler. The countdown, recording-hint and loading codes repost
     * themselves until their messages are removed.
     */
    private static final int MSG_TIME_EXHAUST = 20;
    private static final int MSG_TIME_COUNT_DOWN = 21;
    private static final int MSG_SHOW_RECORDING_HINT = 25;
    private static final int MSG_DISMISS_RECORDING_HINT = 26;
    private static final int MSG_SHOW_LOADING = 33;
    private static final int MSG_DISMISS_LOADING = 34;

    private ImagePool mImagePool;

    private int mRecordState = RECORD_READY;

    private int mTouchState = TOUCH_READY;

    private MainHandler mMainHandler = null;

    /**
     * Paths of the take now being recorded. They are cleared on save or cancel, while
     * mLastRecordFilePath keeps the newest saved mp3 until commit or a later save.
     */
    private String mRAWRecordFileName = null;
    private String mRecordFileName = null;
    private String mRAWRecordFilePath = null;
    private String mRecordFilePath = null;
    private String mLastRecordFilePath = null;
    /**
     * Voice note the pooled item already had. playRecord prefers it over a new take until
     * saveRecord forgets it.
     */
    private String mBundleRecordFilePath = null;
    private long mBundleRecordLength = 0;

    /**
     * The start time names the files and drives the countdown. The finish time minus the start
     * time gives the length in whole seconds.
     */
    private long mRecordStartTimeStamp = 0;
    private long mRecordFinishTimeStamp = 0;
    private long mRecordLength = 0;

    private MediaPlayer mMediaPlayer;
    private StartAudio mStartAudio;
    private AudioManager audioManager;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private PowerManager mPowerManager = null;
    private WakeLock mWakeLock = null;
    /**
     * Frame counter for the microphone hint, and the seconds left that the countdown text shows.
     */
    private int mRecordingAnimationImgIndex = 0;
    private int mRecordingLeftSeconds = 0;

    /**
     * Place text shown in the location field. It comes from the pooled item, from the place
     * chooser, or from the location lookup task.
     */
    private String address;
    /**
     * Digest key of a newly imported picture. It is set in the background and returned to the
     * caller as "fileSavedShaKey".
     */
    private String newShakey = null;

    private ImageFetcher mImageFetcher;

    public static final int REQUEST_CODE_CHANGE_LOCATION = 33;

    /**
     * Slides the bottom bar out; its listener hides the bar only once the animation has ended.
     */
    private Animation mBottomDismissAnimation = null;

    /**
     * Width the image zone last had. The layout listener reloads the picture only when the width
     * differs from this value.
     */
    private int mImageWidth = 0;

    private int mLoadingImageIndex = 0;

    /**
     * Ten spinner frames, shown 100 ms apart while a new picture is being imported.
     */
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
        R.drawable.loading_img10
    };

    private RelativeLayout loadingRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_record);
        mImagePool = ImagePool.getInstance(this);

        // The caller must pass extras. A "filePath" extra wins over the pooled item's detail path,
        // so a pooled item can be shown from another file.
        Bundle bundle = getIntent().getExtras();
        mBundleShakey = bundle.getString("shakey");
        mBundleImageItem = mBundleShakey == null ?
                null : mImagePool.getItem(mBundleShakey);

        mPicPath = (mBundleImageItem != null) ? mBundleImageItem.getValue("detailPath") : null;
        if(bundle.getString("filePath")!=null){
            mPicPath = bundle.getString("filePath");
        }
        
        File file = ( mPicPath != null ) ?
                new File(mPicPath) :
                    null;

        // For a pooled item, the time, any saved voice note and the place come from its stored
        // values. Long.valueOf throws if recordLength is not numeric.
        if (mBundleImageItem != null) {
            mPicTimestamp = mBundleImageItem.getImageItemTime();
            if (mBundleImageItem.hasValue("recordPath")) {
                mBundleRecordFilePath = mBundleImageItem.getValue("recordPath");
            }
            if (mBundleImageItem.hasValue("recordLength")) {
                mBundleRecordLength = Long.valueOf(mBundleImageItem.getValue("recordLength"));
            }
            address = mBundleImageItem.getValue("address");
            
        } else {
            // For a new picture, the file's modification time is used as the taking time, or the
            // current time when there is no file. The place is looked up in the background only
            // when a network is connected.
            mPicTimestamp = (file != null && file.exists()) ?
                    file.lastModified() : (new Date()).getTime();
            if (ConnectManager.isNetworkConnected(this)) {
                new GetCurrentLocationAsynceTask().execute();
            }
        }
        //为图片设置缓存参数
        ImageCacheParams albumCacheParams = new ImageCacheParams(this, "saveRecord");
        albumCacheParams.setMemCacheSizePercent(0.4f);// 设置使用手机内存的40%作为缓存
        // The fetcher only starts loading once the layout listener in findAllViews knows the zone
        // width.
        mImageFetcher = new ImageFetcher(this);
        mImageFetcher.setLoadingImage(R.drawable.loading_img);
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.addImageCache(getSupportFragmentManager(), albumCacheParams);

        findAllViews();

        mMainHandler = new MainHandler();

        // The proximity sensor and the screen-off wake lock let playback move to the earpiece when
        // the phone is near the face. The sensor listener itself is registered in onResume.
        mMediaPlayer = new MediaPlayer();
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");

        mBottomDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
        mBottomDismissAnimation.setAnimationListener(new AnimationListener(){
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
        
        // Last saved coordinates are kept as strings in the "Location" preferences. They are
        // written into the picture's EXIF only when both are non-empty and a picture path exists,
        // and Double.parseDouble throws on a malformed value.
        SharedPreferences sp = getSharedPreferences("Location", MODE_PRIVATE);
        String lat = sp.getString("latitude", "");
        String lon = sp.getString("longitude", "");
        System.out.println("修改"+lat+"--"+lon);
        if(lat!=null&&!lat.equals("")&&lon!=null&&!lon.equals("")&&mPicPath!=null&&!mPicPath.equals("")){
            ImageUtils.modifyImageExifLocation(mPicPath, Double.parseDouble(lat), Double.parseDouble(lon));
        }
    }

    /**
     * Binds the views and fills in the place, the date and any existing voice note. onCreate calls
     * this after the bundle values are read, because these texts depend on them.
     */
    private void findAllViews() {
        mTitle = (TextView) findViewById(R.id.title_top_bar);
        mTitle.setText("添加录音");
        mReturnButton = (ImageView) findViewById(R.id.left_button_top_bar);
        mReturnButton.setOnClickListener(this);
        mCommitButton = (ImageView) findViewById(R.id.right_button_top_bar);
        mCommitButton.setBackgroundResource(R.drawable.confirm);
        mCommitButton.setOnClickListener(this);

        mImageView = (ImageView) findViewById(R.id.image);
        mImageZone = findViewById(R.id.image_zone);
        // Runs on every layout pass, and acts when the zone's width has changed: it makes the
        // image zone square, with height equal to width, and loads the picture at that size. A
        // pooled item loads through its detail image, otherwise the local file is loaded.
        mImageZone.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mImageZone.getWidth() == mImageWidth) {
                    return;
                }
                mImageWidth = mImageZone.getWidth();
                mImageZone.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mImageWidth));
                
                // 通过底层缓存加载大图
                if(mBundleImageItem!=null){
                    mImageFetcher.loadDetailImage(mBundleImageItem, mImageView, mImageWidth, mImageWidth,
                            new DefaultDetailCustomerInterface(SaveRecordActivity.this));
                }else{
                    mImageFetcher.loadImageLocal(mPicPath, mImageView, mImageWidth, mImageWidth);
                }
            }
        });

        // 获取图片拍摄到地点
        mLocationZone = findViewById(R.id.location_zone);
        mLocationZone.setOnClickListener(this);
        mImageLocation = (TextView) findViewById(R.id.location);
        // For a new picture the location text is left as laid out, until
        // GetCurrentLocationAsynceTask or the place chooser fills it in.
        if (mBundleImageItem != null) {
            if (address != null) {
				mImageLocation.setText(address);
			}else {
				mImageLocation.setText("无法获得照片拍摄地点");
			}
        }

        // 获取图片拍摄时间
        mDateZone = findViewById(R.id.date_zone);
        mDateZone.setOnClickListener(this);
        mImageDate = (TextView) findViewById(R.id.date);
        // The timestamp comes from the item, a file or the clock, so the unknown-time branch is
        // reached only for a negative value.
        if (mPicTimestamp >= 0) {
            int year = TimeUtils.yearFromTimestamp(mPicTimestamp);
            int month = TimeUtils.monthFromTimestamp(mPicTimestamp);
            int day = TimeUtils.dayOfMonthFromTimestamp(mPicTimestamp);
            mImageDate.setText(year + "-" + month + "-" + day);
        } else {
            mImageDate.setText("时间未知");
        }
        loadingRelativeLayout  = (RelativeLayout) findViewById(R.id.loading_img_container);
        // 存储录音的区域
        mSaveRecordButton = findViewById(R.id.save_record_button);
        mZoneRecordZone = findViewById(R.id.save_record_zone);

        mPlayRecordButton = findViewById(R.id.save_record_play_record_zone);
        mPlayRecordButton.setOnClickListener(this);
        mRecordingStateContainer = findViewById(R.id.recording_state_container);
        // An alpha of 191 out of 255 makes the hint background about 75 percent opaque.
        mRecordingStateContainer.getBackground().setAlpha(191);
        mRecordingStateImg = (ImageView) findViewById(R.id.recording_state_img);
        mRecordingStateText = (TextView) findViewById(R.id.recording_state_text);

        // 录音长度
        mRecordLengthTextView = (TextView) findViewById(R.id.save_record_record_length_hint);
        // An existing voice note shows the play button with its length in seconds followed by two
        // quote marks, for example 12''.
        if (mBundleRecordFilePath != null && mBundleRecordLength > 0) {
            mPlayRecordButton.setVisibility(View.VISIBLE);
            mRecordLengthTextView.setText(mBundleRecordLength + "''");
        }
        // 播放录音区域
        mRecordImageView = (ImageView) findViewById(R.id.save_record_play_record_button);

        // 底部 底栏
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
        mBottomBarContent = findViewById(R.id.bottom_bar_conent);
        mBottomBarContent.setOnClickListener(this);

        mCancelButtonBottom = (Button) findViewById(R.id.cancel_button);
        mCancelButtonBottom.setOnClickListener(this);
        mSaveRecordButtonBottom = (Button) findViewById(R.id.save_record_bottom_button);
        mSaveRecordButtonBottom.setOnClickListener(this);
        
        mLoadingZone = findViewById(R.id.loading_zone);
        mLoadingZone.setOnClickListener(this);

        mLoadingImageView = (ImageView) findViewById(R.id.loading_img);
        loadingRelativeLayout.getBackground().setAlpha(191);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Lets image loads run again after onPause told them to exit early.
        mImageFetcher.setExitTasksEarly(false);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Matches the play or stop icon to the player's state, since playback can end while the
        // screen is away.
        if (mMediaPlayer.isPlaying()) {
            mRecordImageView.setBackgroundResource(R.drawable.stop_record_blue);
        } else {
            mRecordImageView.setBackgroundResource(R.drawable.play_record_blue);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Clears any paused state and tells pending loads to exit early, then writes the cache out
        // before the screen is left.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The image cache is closed once the screen is gone, after onPause has flushed it.
        mImageFetcher.closeCache();
        // A take still being recorded is dropped as a cancel drops it, and the player is freed.
        if (mRecordState == RECORD_RECORDING) {
            cancelRecord();
        }
        mMediaPlayer.release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // These three only start the dismiss animation. The bar becomes GONE from the
            // animation listener when the animation ends.
            case R.id.bottom_bar:
            case R.id.bottom_bar_conent:
            case R.id.cancel_button:
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    mBottomBarContent.startAnimation(mBottomDismissAnimation);
                }
                break;
            // Toggles playback. Stopping leaves the player stopped, which is why playRecord resets
            // it before the next start.
            case R.id.save_record_play_record_zone:
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                    mRecordImageView.setBackgroundResource(R.drawable.play_record_blue);
                } else {
                    playRecord();
                    mRecordImageView.setBackgroundResource(R.drawable.stop_record_blue);
                }
                break;
            // The chosen place comes back through onActivityResult under
            // REQUEST_CODE_CHANGE_LOCATION.
            case R.id.location_zone:
            	Intent intentChangeLocation = new Intent(this, ChoseTakePicPlace.class);
                startActivityForResult(intentChangeLocation, REQUEST_CODE_CHANGE_LOCATION);
            	break;
            case R.id.date_zone:
                initChangeTimeDialog();
                break;
            // Hides the bar at once, without the animation, before committing.
            case R.id.save_record_bottom_button:
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    mBottomBar.setVisibility(View.GONE);
                }
                commitByUser();
                break;
            case R.id.left_button_top_bar:
                cancelByUser();
                break;
            case R.id.right_button_top_bar:
                commitByUser();
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_CHANGE_LOCATION:
            handleRequestCodeChangeLocation(resultCode, data);
            break;
        default:
            break;
        }
    }
    
    /**
     * An OK result with data replaces the address even when the "address" extra is missing. In
     * that case the fallback text is shown and a null address is carried into the commit.
     */
    private void handleRequestCodeChangeLocation(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                address = data.getStringExtra("address");
                if(address != null){
                	mImageLocation.setText(address);
				}else{
					  mImageLocation.setText("无法获得照片拍摄地点");
                }
                Log.d(TAG, "address == " + address);
            }
        } else if (resultCode == RESULT_CANCELED) {
            Log.d(TAG, "取消编辑地址");
        } else {
            Log.d(TAG, "编辑地址错误");
        }
    }
    
    /**
     * Dialog title and pickers are kept in fields, because the picker listeners and the set button
     * read them after initChangeTimeDialog returns.
     */
    private String mChangeTimeDialogTitleString = null;
    private AlertDialog mAD = null;
    private ImageView mLoadingImageView;
    private TextView mRecordingStateText;
    private ImageView mRecordingStateImg;
    /**
     * Builds a new dialog every time it is opened. It starts from mPicTimestamp, or from now when
     * that value is zero or less.
     */
    private void initChangeTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        if (mPicTimestamp > 0) {
            calendar.setTimeInMillis(mPicTimestamp);
        }
        // Calendar months count from 0, so 1 is added: MONTH 0 is shown as 1.
        mChangeTimeDialogTitleString = calendar.get(Calendar.YEAR) + "年" +
                (calendar.get(Calendar.MONTH) + 1) + "月" +
                +calendar.get(Calendar.DAY_OF_MONTH) + "日 " + 
                +calendar.get(Calendar.HOUR_OF_DAY) + ":" + 
                +calendar.get(Calendar.MINUTE);

        View dialogChangeTimeLayout = LayoutInflater.from(this).inflate(R.layout.dialog_change_time, null);
        mDatePicker = (DatePicker) dialogChangeTimeLayout.findViewById(R.id.datepicker);
        mTimePicker = (TimePicker) dialogChangeTimeLayout.findViewById(R.id.timepicker);
        // Passing this as the listener makes every date or time change rebuild the title through
        // onDateChanged.
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);
        mAD = new AlertDialog.Builder(this).setTitle(mChangeTimeDialogTitleString).setView(dialogChangeTimeLayout).setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only the set button writes mPicTimestamp. The picker month is moved to the 1 to
                // 12 range before TimeUtils gets it, and the date text uses the same
                // year-month-day form as findAllViews.
                int year = mDatePicker.getYear();
                int month = mDatePicker.getMonth() + 1;
                int day = mDatePicker.getDayOfMonth();
                int hour = mTimePicker.getCurrentHour();
                int minute = mTimePicker.getCurrentMinute();
                mPicTimestamp = TimeUtils.timestampFromDate(year, month, day, hour, minute);
                mImageDate.setText(year + "-" + month + "-" + day);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mAD.dismiss();
            }
        }).show();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // onDateChanged reads both pickers directly and ignores its arguments, so dummy values are
        // enough.
        onDateChanged(null, 0, 0, 0);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The title is rebuilt from the pickers with a zero-padded month, day and minute and a
        // 24-hour clock, unlike the first title, which has no padding.
        Calendar calendar = Calendar.getInstance();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), 
        mDatePicker.getDayOfMonth(), 
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        mChangeTimeDialogTitleString = sdf.format(calendar.getTime());
        mAD.setTitle(mChangeTimeDialogTitleString);
    }

    @SuppressLint("HandlerLeak")
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_SHOW_RECORDING_HINT:
                handleShowRecordingHint();
                break;
            case MSG_DISMISS_RECORDING_HINT:
                handleDismissRecordingHint();
                break;
            // Posted when the countdown reaches zero. It saves the take just as lifting the finger
            // would.
            case MSG_TIME_EXHAUST:
                saveRecord();
                break;
            case MSG_TIME_COUNT_DOWN:
                handleTimeCountDown();
                break;
            // Shows the next spinner frame and reposts itself every 100 ms. For example, index 13
            // shows frame 13 % 10 = 3, the fourth image.
            case MSG_SHOW_LOADING:
                mLoadingZone.setVisibility(View.VISIBLE);
                mLoadingImageView.setBackgroundResource(mLoadingAnimImages[mLoadingImageIndex%mLoadingAnimImages.length]);
                mLoadingImageIndex++;
                sendEmptyMessageDelayed(MSG_SHOW_LOADING, 100);
                break;
            // Removing the pending show messages ends the loop, and resetting the index makes the
            // next spinner start at its first frame.
            case MSG_DISMISS_LOADING:
                mLoadingImageIndex = 0;
                removeMessages(MSG_SHOW_LOADING);
                mLoadingZone.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Deletes only a take made on this screen and leaves the pooled item's existing note alone.
     * Because finish is called without a result code, the caller receives RESULT_CANCELED.
     */
    private void cancelByUser() {
        if (mLastRecordFilePath != null) {
            File file = new File(mLastRecordFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        finish();
    }

    /**
     * Plays the pooled item's note while it is still known, otherwise the newest take. Nothing
     * happens when neither exists or the file is missing.
     */
    private void playRecord() {
        String recordFilePath = mLastRecordFilePath;
        if (mBundleRecordFilePath != null) {
            recordFilePath = mBundleRecordFilePath;
        }
        if (recordFilePath == null) {
            return;
        }
        File file = new File(recordFilePath);
        if (file.exists()){
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // reset, setDataSource and a blocking prepare are needed here because the player
                // may already have played or been stopped.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(recordFilePath);  
                mMediaPlayer.prepare();
                mMediaPlayer.start();  
                // On completion the player is stopped and the play icon restored, so onResume and
                // the next tap see it as not playing.
                mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mMediaPlayer.stop();
                        mRecordImageView.setBackgroundResource(R.drawable.play_record_blue);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a pooled item only a new take changes anything: the old voice file is deleted, and the
     * path, length and record time are written to the pool's disk level. Without a new take the
     * result is CANCELED, even if the date or place was edited. New pictures go through
     * PullInPicAfterTakePhotoAsyncTask, which sets the result itself.
     */
    private void commitByUser() {
        if (mBundleImageItem != null) {
            Intent intent = new Intent();
            intent.putExtra("recordFilePath", mLastRecordFilePath);
            intent.putExtra("recordLength", mRecordLength);
            if (mLastRecordFilePath != null) {
                mBundleImageItem.deleteRecordFile();
                mImagePool.updateItem(PoolItem.LEVEL_DISK,
                        mBundleImageItem,
                        "recordPath",
                        mLastRecordFilePath);
                mImagePool.updateItem(PoolItem.LEVEL_DISK,
                        mBundleImageItem,
                        "recordLength",
                        String.valueOf(mRecordLength));
                mImagePool.updateItem(PoolItem.LEVEL_DISK,
                        mBundleImageItem,
                        "changeRecordTime",
                        String.valueOf(mRecordFinishTimeStamp));
                Log.d(TAG, "commitByUser ImageStorageDBColumns.COLUMN_NAME_CHANGE_RECORD_TIME : " +
                        TimeUtils.readableTimeFromTimestamp(Long.valueOf(mBundleImageItem.getValue("changeRecordTime"))));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            new PullInPicAfterTakePhotoAsyncTask().execute();// 所有的耗时操作都在这里完成
        }
    }

    /**
     * Drives recording from raw touches. A press inside the record button starts a take, moves
     * choose save or cancel by whether the finger is over the record zone, and a lift or a
     * cancelled gesture ends the take.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;

        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A take starts only when both the touch state and the record state are idle. A failed
            // start is cancelled so that partial files are deleted and the state is reset.
            if (mTouchState == TOUCH_READY && mRecordState == RECORD_READY
                    && currentAboveView(event.getX(), event.getY(), mSaveRecordButton)) {
                try {
                    startRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "录音发生错误", Toast.LENGTH_SHORT).show();
                    cancelRecord();
                }
                return consumed;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Checking the record state means that a take already saved by the countdown ignores
            // the later lift.
            if (mRecordState == RECORD_RECORDING) {
                if (mTouchState == TOUCH_UP_TO_SAVE) {
                    saveRecord();
                } else if (mTouchState == TOUCH_UP_TO_CANCEL) {
                    Toast.makeText(this, "录音取消", Toast.LENGTH_SHORT).show();
                    cancelRecord();
                } else if (mTouchState == TOUCH_TIME_COUNT_DOWN) {
                    if (currentAboveView(event.getX(), event.getY(), mSaveRecordButton)) {
                        saveRecord();
                    } else {
                        Toast.makeText(this, "录音取消", Toast.LENGTH_SHORT).show();
                        cancelRecord();
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // The zone is tested on every move, so sliding back over it turns a pending cancel
            // into a save again.
            if (mRecordState == RECORD_RECORDING) {
                if (currentAboveView(event.getX(), event.getY(), mZoneRecordZone)) {
                    if (mTouchState != TOUCH_TIME_COUNT_DOWN) {
                        mTouchState = TOUCH_UP_TO_SAVE;
                    }
                } else {
                    if (mTouchState != TOUCH_TIME_COUNT_DOWN) {
                        mTouchState = TOUCH_UP_TO_CANCEL;
                    }
                }
            }
            break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Both files are named after the start time in milliseconds, as <millis>.raw and <millis>.mp3,
     * inside the voice cache folder. The state is set before StartAudio starts, so the hint and
     * countdown loops posted at the end see RECORDING and UP_TO_SAVE.
     */
    private void startRecord() throws IllegalStateException, IOException {
        if (mRecordState == RECORD_RECORDING) {
            return;
        }

        mRecordStartTimeStamp = System.currentTimeMillis();

        mRAWRecordFileName = mRecordStartTimeStamp + ".raw";// 原始文件名
        mRecordFileName = mRecordStartTimeStamp + ".mp3";   // mp3文件名
        mRAWRecordFilePath = AppUtils.getExternalCacheFilePath(this, MEDIA_TYPE.MEDIA_VOICE, mRAWRecordFileName);  // raw文件路径
        mRecordFilePath = AppUtils.getExternalCacheFilePath(this, MEDIA_TYPE.MEDIA_VOICE, mRecordFileName);// mp3文件路径
        // 修改状态
        mRecordState = RECORD_RECORDING;
        mRecordingAnimationImgIndex = 0;
        mTouchState = TOUCH_UP_TO_SAVE;

        mStartAudio = new StartAudio(this);
        mStartAudio.setAudioName(mRAWRecordFilePath);
        mStartAudio.setMp3Name(mRecordFilePath);
        mStartAudio.startRecorde();
        mMainHandler.sendEmptyMessage(MSG_SHOW_RECORDING_HINT);
        mMainHandler.sendEmptyMessage(MSG_TIME_COUNT_DOWN);
    }

    /**
     * Also runs when nothing is recording; it then only deletes leftover files and resets the
     * state.
     */
    private void cancelRecord() {
        if (mRecordState == RECORD_RECORDING) {
            mStartAudio.stopRecorde();
        }
        // Deletes both files of the current take. mLastRecordFilePath is left alone, so an earlier
        // saved take survives the cancel.
        if (mRecordFilePath != null) {
            File file = new File(mRecordFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if(mRAWRecordFilePath != null){
            File file = new File(mRAWRecordFilePath);
            if (file.exists()) {
                file.delete();
            }
        }

        mRecordFileName = null;
        mRecordFilePath = null;
        mRecordState = RECORD_READY;
        mRecordingAnimationImgIndex = 0;
        // Pending hint and countdown messages are removed before the dismiss is posted, so no
        // later loop step redraws the hint.
        mMainHandler.removeMessages(MSG_SHOW_RECORDING_HINT);
        mMainHandler.removeMessages(MSG_TIME_COUNT_DOWN);
        mMainHandler.sendEmptyMessage(MSG_DISMISS_RECORDING_HINT);
        mTouchState = TOUCH_READY;
    }

    /**
     * Reached from a finger lift or from the countdown. For example, 800 ms elapsed is below the
     * 1000 ms minimum, so the take is dropped as a cancel.
     */
    private void saveRecord() {
        mRecordFinishTimeStamp = System.currentTimeMillis();
        if (mRecordFinishTimeStamp - mRecordStartTimeStamp < MIN_RECORDING_TIME_LENGTH) {
            Toast.makeText(this, "时间太短，录音失败(录音必须大于1秒)", Toast.LENGTH_SHORT).show();
            cancelRecord();
        } else {
            // A new take replaces the item's earlier note, so the bundle path and length are
            // forgotten. playRecord and commitByUser then use the new take.
            if (mBundleRecordFilePath != null) {
                mBundleRecordFilePath = null;
            }
            if (mBundleRecordLength > 0) {
                mBundleRecordLength = 0;
            }
            if (mRecordState == RECORD_RECORDING) {
                mStartAudio.stopRecorde();// 录音停止调用处
            }
            
            // Only one saved take is kept: the previous mp3 is deleted before the new one takes
            // its place.
            if (mLastRecordFilePath != null) {
            	//删除与上次录的mp3文件
                File file = new File(mLastRecordFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            Toast.makeText(this, "录音成功", Toast.LENGTH_SHORT).show();
            // The long division truncates before Math.round sees the value, so 2700 ms gives 2
            // seconds.
            mRecordLength = Math.round((mRecordFinishTimeStamp - mRecordStartTimeStamp) / 1000);
            mRecordFileName = null;
            mLastRecordFilePath = mRecordFilePath;// 把本次录制的mp3文件保存到mLastRecordFilePath
            mPlayRecordButton.setVisibility(View.VISIBLE);
            mRecordLengthTextView.setText(mRecordLength + "''");

            mRecordFilePath = null;
            mRecordState = RECORD_READY;
            mMainHandler.removeMessages(MSG_SHOW_RECORDING_HINT);
            mMainHandler.removeMessages(MSG_TIME_COUNT_DOWN);
            mMainHandler.sendEmptyMessage(MSG_DISMISS_RECORDING_HINT);
            mTouchState = TOUCH_READY;
        }
    }

    /**
     * Compares the touch point with the view's position in the window. The bounds are exclusive,
     * so a touch exactly on an edge pixel counts as outside, and a view that is not VISIBLE never
     * matches.
     */
    private boolean currentAboveView(float x, float y, View view) {
        boolean result = false;
        int[] location = new int[2];
        // int [0]返回当前组件的X轴坐标，int [1]返回当前组件的Y轴坐标
        view.getLocationInWindow(location);
        int vx = location[0];
        int vy = location[1];
        if (view != null && view.getVisibility() == View.VISIBLE) {
            result = (x > vx && x < (vx + view.getWidth())) &&
                    (y > vy && y < (vy + view.getHeight()));
        }

        return result;
    }

    /**
     * Runs once a second from startRecord until the take ends. For example, after 31.5 s, 28500 ms
     * are left, which gives 28 s, under 30, so the count-down state begins. After 59.2 s the 800
     * ms left truncates to 0 and the take is saved.
     */
    private void handleTimeCountDown() {
        long currentTime = System.currentTimeMillis();
        long leftTime = MAX_RECORDING_TIME_LENGTH - (currentTime - mRecordStartTimeStamp);
        mRecordingLeftSeconds = (int)(leftTime / 1000);
        if (mRecordingLeftSeconds <= 0) {
            mMainHandler.sendEmptyMessage(MSG_TIME_EXHAUST);
        } else {
            if (mRecordingLeftSeconds < 30) {
                // Restarts the microphone frames when the countdown hint takes over.
                mRecordingAnimationImgIndex = 0;
                mTouchState = TOUCH_TIME_COUNT_DOWN;
            }
            mMainHandler.sendEmptyMessageDelayed(MSG_TIME_COUNT_DOWN, 1000);
        }
    }

    /**
     * Redraws the hint every 300 ms for the current touch state. In TOUCH_READY it neither draws
     * nor reposts, which also ends the loop.
     */
    private void handleShowRecordingHint() {
        mSaveRecordButton.setBackgroundResource(R.drawable.save_record_focus);
        if (mTouchState == TOUCH_UP_TO_SAVE) {
            mRecordingStateContainer.setVisibility(View.VISIBLE);
            mRecordingStateText.setText("上拉取消录音, 松开手保存");
            mRecordingStateImg.setBackgroundResource(RECORDING_ANIMATION_IMG[mRecordingAnimationImgIndex%RECORDING_ANIMATION_IMG.length]);
            mRecordingAnimationImgIndex++;

            mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_RECORDING_HINT, 300);
        } else if (mTouchState == TOUCH_UP_TO_CANCEL) {
            mRecordingStateContainer.setVisibility(View.VISIBLE);
            mRecordingStateText.setText("松手取消录音");
            mRecordingAnimationImgIndex = 0;
            mRecordingStateImg.setBackgroundResource(R.drawable.recording_cancel);
            mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_RECORDING_HINT, 300);
        } else if(mTouchState == TOUCH_TIME_COUNT_DOWN) {
            mRecordingStateContainer.setVisibility(View.VISIBLE);
            mRecordingStateText.setText("录音时间剩余" + mRecordingLeftSeconds + "秒");
            mRecordingStateImg.setBackgroundResource(RECORDING_ANIMATION_IMG[mRecordingAnimationImgIndex%RECORDING_ANIMATION_IMG.length]);
            mRecordingAnimationImgIndex++;

            mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_RECORDING_HINT, 300);
        }
    }

    /**
     * Posted after both loops are removed. It restores the button background and hides the hint.
     */
    private void handleDismissRecordingHint() {
        mSaveRecordButton.setBackgroundResource(R.drawable.save_record_shape);
        mRecordingStateContainer.setVisibility(View.GONE);
        mRecordingAnimationImgIndex = 0;
    }

    /**
     * Imports a new picture off the UI thread, between showing the spinner and finishing with a
     * result. success is written in doInBackground and read in onPostExecute.
     */
    class PullInPicAfterTakePhotoAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            mMainHandler.sendEmptyMessage(MSG_SHOW_LOADING);
        }

        @Override
        protected void onPostExecute(Void result) {
            mMainHandler.sendEmptyMessage(MSG_DISMISS_LOADING);
            if (success) {
                Intent date = new Intent();
                date.putExtra("fileSavedShaKey", newShakey);
                setResult(RESULT_OK, date);
                finish();
                overridePendingTransition(-1,R.anim.scale_out);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A missing file is only logged; the digest, EXIF and size steps still run on the
            // path.
            if (mPicPath != null) {
                File file = new File(mPicPath);
                if (!file.exists()) {
                    Log.d(TAG, "root pic not exists!");
                }

                // The SHA-1 digest of the picture becomes the pool key and is returned to the
                // caller.
                newShakey = ImageUtils.getImageDigest("SHA-1", mPicPath);

                ImageItem imageItem = new ImageItem();
                imageItem.update("shakey", newShakey);
                if (mLastRecordFilePath != null) {
                    imageItem.update("recordPath", mLastRecordFilePath);
                }
                imageItem.update("createTime", String.valueOf(mPicTimestamp));
                imageItem.update("pullinTime", String.valueOf(System.currentTimeMillis()));
                imageItem.update("recordLength", String.valueOf(mRecordLength));
                if (address != null) {
                    imageItem.update("address", address);
                }
                imageItem.update("changeInfoTime",
                        String.valueOf(TimeUtils.timestampFromReadableTime("0000-00-00 00:00:00")));
                imageItem.update("changeRecordTime",
                        String.valueOf(TimeUtils.timestampFromReadableTime("0000-00-00 00:00:00")));
                imageItem.update("lastPullIn", "true");
                ImageUtils.storeExif(imageItem, mPicPath);
                int width = ImageUtils.getImageRawWidth(mPicPath);
                int height = ImageUtils.getImageRawHeight(mPicPath);
                // A width or height of zero skips the detail copy and the insert, so success stays
                // false and the caller gets CANCELED.
                if(width!=0&&height!=0){
                    // The larger scale factor is used, so the copy is at least 1024 wide and 768
                    // high, and the cap at 1 prevents enlarging. For example, 4000x3000 gives
                    // 0.256 and 1024x768, 3000x4000 gives about 0.341 and 1024x1365, and 800x600
                    // gives 1.28, which is capped to keep 800x600.
                    float scalw = 1024f/(float)width;
                    float scalh = 768f/(float)height;
                    float sc = 0f;
                    if(scalw>scalh){
                        sc = scalw;
                    }else{
                        sc = scalh;
                    }
                    if(1<sc){
                        sc = 1f;
                    }
                    int reqCutWidth = (int)(width*sc);
                    int reqCutHeight = (int)(height*sc);
                    // The detail copy's path is stored on the item before insertion, so a later
                    // edit screen can load it through the "shakey" route.
                    String detailPatn = ImageUtils.cacheDetailPic(SaveRecordActivity.this, imageItem, mPicPath, reqCutWidth, reqCutHeight);
                    imageItem.update("detailPath", detailPatn);
                    mImagePool.insertItem(PoolItem.LEVEL_DISK, imageItem);
                    success = true;
                }
            }
            return null;
        }
    }

    /**
     * Started only from onCreate, for new pictures when a network is connected. The lookup runs in
     * the background and the text is set on the UI thread.
     */
    class GetCurrentLocationAsynceTask extends AsyncTask<Void, Void, SuggestionPlace> {

        @Override
        protected void onPostExecute(SuggestionPlace result) {
            if (result != null) {
                // The place name and province are joined with a bullet, and the result is shown
                // and later saved as the address.
                address = result.getName() + " • " + result.getProvince();
                mImageLocation.setText(address);
            }
        }

        @Override
        protected SuggestionPlace doInBackground(Void... params) {
            SharedPreferences sp = getSharedPreferences("Location", Activity.MODE_PRIVATE);
            String latitude = sp.getString("latitude", null);
            String longtude = sp.getString("longitude", null);
            Log.d(TAG, "save record : latitude == " + latitude);
            Log.d(TAG, "save record : longtude == " + longtude);

            if (latitude != null && longtude != null && !latitude.equals("") && !longtude.equals("")) {
                // Only the first suggested place is used. Coordinates that are absent or empty
                // give no result, and the location text then stays unchanged.
                return GetLocationOrCity.getCityFromLocation(latitude, longtude).get(0);
            }
            return null;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * While playing, a reading at the sensor's maximum range switches to normal speaker mode and
     * releases the wake lock. Any nearer reading switches to in-call mode and acquires the lock
     * only if it is not already held. Once playback has ended, the normal mode comes back.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 每隔200毫秒 调用据里传感器
        float range = event.values[0];
        if(mMediaPlayer.isPlaying()){
            // A reading equal to the sensor's maximum range is taken to mean that nothing is near.
            if (range == mSensor.getMaximumRange()){
                // 免提模式
                audioManager.setMode(AudioManager.MODE_NORMAL);
                if(mWakeLock.isHeld()){
                    // With reference counting off, a single release frees the lock however many
                    // times it was acquired.
                    mWakeLock.setReferenceCounted(false);
                    mWakeLock.release();
                }
            } else {
                // 听筒模式
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (mWakeLock.isHeld())
                    return;
                else{
                    mWakeLock.acquire();
                }
            }
        } else {
            // Runs for every reading while nothing plays, so the normal mode returns and the lock
            // is released soon after playback ends.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            mWakeLock.setReferenceCounted(false);
            mWakeLock.release();
        }
    }
}
