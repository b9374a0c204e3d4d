/*
 * Edits the metadata of one photo held in ImagePool, which is looked up by the "shakey" intent
 * extra. onCreate copies the item's comment, record path and length, time and address into fields,
 * and onResume writes those fields into the views. onClick sends each tap to one of these: the
 * time dialog, the record or location child activities, playback, or the bottom save bar. Child
 * results reach onActivityResult, which only sets fields and update flags, and the onResume that
 * follows redraws them. commitEdit writes the changed comment, location and time to the pool at
 * disk level. While a recording plays, the proximity sensor switches the audio mode and a
 * screen-off wake lock.
 */
package com.tortemex.selfdriving;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The activity is itself the click, date, time and sensor listener, so one instance serves every
 * view, both pickers and the proximity sensor.
 */
public class EditorPicsActivity extends FragmentActivity implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener,SensorEventListener  {

	private static final String TAG = "EditorPicsActivity";
	
	/**
	 * onActivityResult matches these two codes to choose which handler reads the returned intent.
	 */
	public static final int REQUEST_CODE_SAVE_RECORD = 22;//编辑录音的requestCode
	public static final int REQUEST_CODE_CHANGE_LOCATION = 33;//修改地点的requestCode
	
	/**
	 * Both pickers are rebuilt each time initChangeTimeDialog runs, and onDateChanged reads them
	 * directly, so they are only usable once that dialog has been built.
	 */
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	
	
	private String mCommentString = null;//用户的评论
	/**
	 * Milliseconds, as passed to Calendar.setTimeInMillis. Any value of 0 or less counts as
	 * unknown: freshPicTime shows the unknown text, and the dialog starts at the current time.
	 */
	private long mTimestamp = 0;//时间
	/**
	 * Rebuilt whenever the time dialog opens and on every picker change, then used as the dialog's
	 * title.
	 */
	private String mChangeTimeDialogTitleString = null;
	
	private String mLocationString = null;//位置
	/**
	 * Playback and the length label are only used when this is above 0 and a path is set.
	 */
	private long mRecordLength = 0;//录音(时长)
	
	private String mRecordPath = null;//录音(路径)
	/**
	 * Key into ImagePool, read from the intent extra and passed on to SaveRecordActivity so the
	 * child works on the same item.
	 */
	private String shakey = null;//图片索引
	private ImagePool mImagePool = null;
	private ImagePool.ImageItem mImageItem = null;
	
	private ImageFetcher mImageFetcher;//加载图片
	/**
	 * Stays 0 until the image view first lays out with a real size; the layout listener uses these
	 * values to decide whether to load.
	 */
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	private PowerManager mPowerManager=null;  
	/**
	 * Created in onCreate as a proximity screen-off lock, acquired only by onSensorChanged during
	 * playback, and released there or in onPause.
	 */
	private PowerManager.WakeLock mWakeLock=null;  
	
	
	private SensorManager mSensorManager = null;//距离传感器管理类
	private Sensor mSensor = null;//距离传感器
	
	private Animation mBottomDismissAnimation = null;
	private Animation mBottomShowAnimation = null;
	
	private AudioManager audioManager;//声音管理类
	/**
	 * One player for the whole activity life: playRecord resets it before each use, and onDestroy
	 * releases it.
	 */
	private MediaPlayer mMediaPlayer;//播放录音
	
	private View mPlayrecordZone;
	private TextView mPlayHintTextView;
	private TextView mRecordLengthTextView;//录音(时长)
	private ImageView mRecordImageView;//录音(声音图片)
	private View mEditorRecordButton;//编辑录音按钮
	private TextView mLocationTextView;//位置
	private ImageView mChangeLocationButton;//更改位置按钮
	private TextView mTimeTextView;//时间
	private ImageView mChangeDateButton;//更改时间按钮
	private EditText mCommentEditText;//评论
	private TextView mEditTextCount;//评论计数

	private ImageView mReturnButton;//返回键
	private ImageView mCommitButton;//提交键
	private ImageView mImage;//图片
	
	private View mBottomBar;
	private View mBottomBarContent;
	private Button mCancelButtonBottom;
	private Button mSavePicButtonBottom;
	/**
	 * The time dialog. onDateChanged retitles it, so picker callbacks depend on it having been
	 * assigned by initChangeTimeDialog.
	 */
	private AlertDialog mAD = null;
	/**
	 * Display size in pixels, read once in onCreate; the full-screen preview uses the width for
	 * both its width and height.
	 */
	private int mWindowWidth = 0;
	private int mWindowHeight = 0;
	
	//是否更新如下字段
	private boolean mCommentUpdated = false;
	/**
	 * Set by the time dialog and by the child-activity handlers; commitEdit reads them to choose
	 * which keys to write and whether to stamp changeInfoTime.
	 */
	private boolean mRecordUpdated = false;
	private boolean mTimeUpdated = false;
	private boolean mLocationUpdated = false;
	
	/**
	 * Filled only from the location result. commitEdit writes these along with the address when
	 * mLocationUpdated is set, even if some of them are null.
	 */
	String mCity = null;
	String mLatitude = null;
	String mLongtude = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_pics);
        
        mImagePool = ImagePool.getInstance(EditorPicsActivity.this);
        
        
        shakey = getIntent().getStringExtra("shakey");
        // Every initial field below comes from this item; keys that are missing leave the field at
        // its default.
        mImageItem = mImagePool.getItem(shakey);
      
        
        if(mImageItem.hasValue("comment")){
        	mCommentString = mImageItem.getValue("comment");
        }
        
        if(mImageItem.hasValue("recordPath")){
        	mRecordPath = mImageItem.getValue("recordPath");
        }
        if(mImageItem.hasValue("recordLength")){
        	// The length is stored as text and parsed here; a non-numeric value would throw
        	// NumberFormatException.
        	mRecordLength = Long.valueOf(mImageItem.getValue("recordLength"));
        }
        
        // A negative item time leaves mTimestamp at 0. A time of exactly 0 is copied, but
        // freshPicTime shows it the same way, as unknown.
        if(mImageItem.getImageItemTime() >= 0){
        	mTimestamp = mImageItem.getImageItemTime();
        }
        
        if(mImageItem.hasValue("address")){
        	mLocationString = mImageItem.getValue("address");
        }
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "editorPics");
		// The cache is named "editorPics" and its memory share is set to 0.4; onPause flushes it
		// and onDestroy closes it.
		cacheParams.setMemCacheSizePercent(0.4f);
		
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setLoadingImage(R.drawable.loading_img);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mMediaPlayer = new MediaPlayer();
		
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); // 获取传感器管理服务   
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); // 获取距离传感器　  
        
        //AudioManager对象   
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
        mPowerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
        // This lock type turns the screen off while the proximity sensor reports near;
        // onSensorChanged decides when it is held.
        mWakeLock= mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
        //获取控件
		findAllViews();
		
		mBottomDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_dismiss);
		// The slide-out runs on the bar's content, and the whole bar is hidden only when the
		// animation ends, so the motion stays visible before the bar goes GONE.
		mBottomDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomBar.setVisibility(View.GONE);
			}
		});
		// Started from onClick right after the bar is made VISIBLE, so the content animates in on
		// a visible bar.
		mBottomShowAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_show);
		
		DisplayMetrics metrics = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay() .getMetrics(metrics);   
        mWindowWidth = metrics.widthPixels;   
        mWindowHeight = metrics.heightPixels;
    }
    
    private void findAllViews(){
    	
    	//顶部栏
    	TextView title = (TextView) findViewById(R.id.title_top_bar);
        title.setText("编辑图片");
        
    	mEditTextCount = (TextView)findViewById(R.id.comment_textview_count);
    	mRecordImageView = (ImageView)findViewById(R.id.play_record_button);
    	
        mCommentEditText = (EditText)findViewById(R.id.comment_edittext);
        // The 120-character cap matches the "/120" counter, so the counter can never pass 120.
        mCommentEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120)});  
        mCommentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter uses the whole text length, not the count argument. For example,
				// typing one letter after "abc" shows 4/120.
				mEditTextCount.setText(mCommentEditText.getText().toString().length() + "/120");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        mReturnButton = (ImageView)findViewById(R.id.left_button_top_bar);
        mReturnButton.setOnClickListener(this);
        mCommitButton = (ImageView)findViewById(R.id.right_button_top_bar);
        mCommitButton.setBackgroundResource(R.drawable.confirm);
        mCommitButton.setOnClickListener(this);
        mImage = (ImageView)findViewById(R.id.image);
        
        // Global layout fires many times, and the listener is never removed. Until both stored
        // sizes are positive, each pass re-reads the view size and requests a load; after that,
        // later passes do nothing.
        mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Log.d(TAG, "getViewTreeObserver OnGlobalLayoutListener");
				if((mImageWidth <= 0) || (mImageHeight <= 0)){
					mImageWidth = mImage.getWidth();
					mImageHeight = mImage.getHeight();
					mImageFetcher.loadDetailImage(mImageItem, mImage, mImageWidth, mImageHeight,
							new DefaultDetailCustomerInterface(EditorPicsActivity.this));
				}
			}
		});
        
        mTimeTextView = (TextView)findViewById(R.id.time);
        mLocationTextView = (TextView)findViewById(R.id.location);
        mChangeLocationButton = (ImageView)findViewById(R.id.change_location_button);
        mChangeLocationButton.setOnClickListener(this);
        mChangeDateButton = (ImageView)findViewById(R.id.change_time_button);
        mChangeDateButton.setOnClickListener(this);
        
        mPlayrecordZone = findViewById(R.id.play_record_button_zone);
        mPlayrecordZone.setOnClickListener(this);
        mRecordLengthTextView = (TextView)findViewById(R.id.record_length_hint);
        mPlayHintTextView = (TextView)findViewById(R.id.play_record_hint);
        mEditorRecordButton = findViewById(R.id.editor_record_button_zone);
        mEditorRecordButton.setOnClickListener(this);

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setOnClickListener(this);
        mBottomBarContent = findViewById(R.id.bottom_bar_conent);
        mBottomBarContent.setOnClickListener(this);
        mCancelButtonBottom = (Button)findViewById(R.id.cancel_button);
        mCancelButtonBottom.setOnClickListener(this);
        mSavePicButtonBottom = (Button)findViewById(R.id.save_pic_button);
        mSavePicButtonBottom.setOnClickListener(this);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d(TAG, "onResume");
		// Pairs with setExitTasksEarly(true) in onPause, so loads may run again once the screen is
		// back.
		mImageFetcher.setExitTasksEarly(false);
		
		// onResume also runs after onActivityResult, so a record or location returned from a child
		// activity is shown here. The comment is what the box held when the screen was left.
		if(mCommentString != null){
			mCommentEditText.setText(mCommentString);
			mEditTextCount.setText(mCommentString.length() + "/120");
		}
		
		//设置时间
		freshPicTime();
		
		//设置录音时间
		if(mRecordPath != null && mRecordLength > 0){
			
			// The player can still be running when this screen returns from a child activity, so
			// the hint and icon follow its real state.
			if(mMediaPlayer.isPlaying()){
				
				mPlayHintTextView.setText("点击停止播放");
				mRecordImageView.setBackgroundResource(R.drawable.stop_record_small);
			}else{
				mPlayHintTextView.setText("点击播放录音");
				mRecordImageView.setBackgroundResource(R.drawable.play_record_small);
			}
			// The length is shown with two apostrophes, so 12 shows as 12''.
			mRecordLengthTextView.setText(mRecordLength + "''");
		
		}else{
			mPlayHintTextView.setText("当前没有录音,点击右边按钮添加 ");
		}
		
		//设置位置
		if(mLocationString != null){
			mLocationTextView.setText(mLocationString);
			// The address is also pushed into the item with update, separately from the disk-level
			// writes in commitEdit.
			mImageItem.update("address", mLocationString);
		}else{
			mLocationTextView.setText("拍摄地点未知");
		}
		
		//设置距离传感器
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);  
		   
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    	// Keeps the words typed so far, which onResume puts back into the box.
    	mCommentString = mCommentEditText.getText().toString();
    	// Pairs with onResume: pending fetches exit early and the cache is flushed before the
    	// screen goes to the background.
    	mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		
		if (mSensorManager != null)
		{   
			// The lock is dropped and the audio mode reset before the sensor stops reporting, so
			// leaving during playback does not keep in-call mode or a dark screen.
			if(mWakeLock.isHeld()){
				mWakeLock.release();
			}
		    mSensorManager.unregisterListener(this);
		    audioManager.setMode(AudioManager.MODE_NORMAL);
		}  
		

    }
    
    @Override
    public void onDestroy() {
	    super.onDestroy();
	    mImageFetcher.closeCache();
	    // After this, the player must not be used again; onDestroy is its last step.
	    mMediaPlayer.release();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
    	// The first back press only slides the bar closed when it is open; back otherwise finishes
    	// without saving anything.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
    		handled = true;
    		if(mBottomBar.getVisibility() == View.VISIBLE){
    			mBottomBarContent.startAnimation(mBottomDismissAnimation);
    		}else{
    			finish();
    		}
    	}else{
    		handled = super.onKeyDown(keyCode, event);
    	}
    	
    	return handled;
    }
    
	@Override
	public void onClick(View v) {
		// Cases that share a body fall through, so several view ids lead to the same action.
		switch (v.getId()) {
		case R.id.bottom_bar://隐藏底部bar
		case R.id.cancel_button:
			if(mBottomBar.getVisibility() == View.VISIBLE){
				mBottomBarContent.startAnimation(mBottomDismissAnimation);
			}
			break;
		case R.id.image:
			View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
			 
	        final ImageView image = (ImageView)view.findViewById(R.id.img_dialog);
	        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        // Loads with the window width for both dimensions and no callback, and the dialog's
	        // image fits it to the centre.
	        mImageFetcher.loadDetailImage(mImageItem, image, mWindowWidth, mWindowWidth, null);
	        
	        final Dialog dialog = new Dialog(EditorPicsActivity.this,R.style.Dialog_Fullscreen);
	        dialog.setContentView(view);
	        dialog.show();
	        Window window = dialog.getWindow();
	        WindowManager.LayoutParams lp = window.getAttributes();
	        // The content view is set again on the window after show, and the enter/exit animation
	        // style is then applied through the window attributes.
	        window.setContentView(view);
	        lp.windowAnimations = R.style.Customstyle;
	        window.setAttributes(lp);
	        
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
			
		case R.id.editor_record_button_zone:
			
			// The result comes back through onActivityResult into handleRequestCodeSaveRecord, and
			// onResume then shows the new length.
			Intent intent = new Intent(EditorPicsActivity.this,SaveRecordActivity.class);
			intent.putExtra("shakey", shakey);
			startActivityForResult(intent, REQUEST_CODE_SAVE_RECORD);
			break;
			
		case R.id.play_record_button_zone:
			// Works as a toggle: tapping while playing stops playback, otherwise playRecord starts
			// it. With no record, taps do nothing.
			if(mRecordPath != null && mRecordLength > 0){
				if(mMediaPlayer.isPlaying()){
					mMediaPlayer.stop();
					mPlayHintTextView.setText("点击播放录音");
					mRecordImageView.setBackgroundResource(R.drawable.play_record_small);
				}else{
					playRecord();
					mPlayHintTextView.setText("点击停止播放");
					mRecordImageView.setBackgroundResource(R.drawable.stop_record_small);
				}
				
			}

			break;
		case R.id.change_time_zone:
		case R.id.change_time_button:
			initChangeTimeDialog();
			break;
		case R.id.change_location_zone:
		case R.id.change_location_button:
			Intent intentChangeLocation = new Intent(EditorPicsActivity.this,ChoseTakePicPlace.class);
			startActivityForResult(intentChangeLocation, REQUEST_CODE_CHANGE_LOCATION);
			break;
		case R.id.save_pic_button://保存
			// The bar is hidden at once, without the animation, since commitEdit finishes the
			// activity straight away.
			if(mBottomBar.getVisibility() == View.VISIBLE){
				mBottomBar.setVisibility(View.GONE);
			}
			commitEdit();//提交编辑
			break;
		case R.id.left_button_top_bar:
			finish();
			break;
		case R.id.right_button_top_bar:
			// The confirm button only opens the bottom bar; the actual save needs the
			// save_pic_button tap.
			if(mBottomBar.getVisibility() == View.GONE){
				mBottomBar.setVisibility(View.VISIBLE);
				mBottomBarContent.startAnimation(mBottomShowAnimation);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 *弹出修改时间对话框，可处理确认与取消的情况 
	 */
	private void initChangeTimeDialog(){
		
		Calendar calendar = Calendar.getInstance();
		// With no known time, the calendar keeps the current time, so both the title and the
		// pickers start at now.
		if(mTimestamp > 0){
			calendar.setTimeInMillis(mTimestamp);
		}
		// Month is 0-based in Calendar, hence the +1. Minutes are not zero-padded here, so hour 9
		// and minute 5 show as 9:5, unlike the HH:mm format onDateChanged uses.
		mChangeTimeDialogTitleString = new StringBuilder(
				String.valueOf(calendar.get(Calendar.YEAR))).append("年").
				append(calendar.get(Calendar.MONTH) + 1).append("月").
				append(calendar.get(Calendar.DAY_OF_MONTH)).append("日").
				append(" ").
				append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").
				append(calendar.get(Calendar.MINUTE)).
				toString();
		
		//内容
		View dialogChangeTimeLayout = LayoutInflater.from(this).inflate(R.layout.dialog_change_time, null);
		mDatePicker = (DatePicker)dialogChangeTimeLayout.findViewById(R.id.datepicker);
		mTimePicker = (TimePicker)dialogChangeTimeLayout.findViewById(R.id.timepicker);
		
        // Passing this as the listener makes every date change retitle the dialog through
        // onDateChanged.
        mDatePicker.init(calendar.get(Calendar.YEAR),
        		calendar.get(Calendar.MONTH),
        		calendar.get(Calendar.DAY_OF_MONTH),
        		this);
        mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        mTimePicker.setIs24HourView(true);

        // Time changes also lead to onDateChanged, so the title follows both pickers.
        mTimePicker.setOnTimeChangedListener(this);
		
		mAD = new AlertDialog.Builder(this)
				.setTitle(mChangeTimeDialogTitleString)
				.setView(dialogChangeTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	int year = mDatePicker.getYear();
	            	// DatePicker's month is 0-based; timestampFromDate takes 1 to 12.
	            	int monthOfYear = mDatePicker.getMonth() + 1;
	            	int day = mDatePicker.getDayOfMonth();
	            	int currentHour = mTimePicker.getCurrentHour();
	            	int currentMinute = mTimePicker.getCurrentMinute();
	            	
	            	// mTimestamp is overwritten even when the new time equals the stored one.
	            	mTimestamp = TimeUtils.timestampFromDate(
	            			year,
	            			monthOfYear, 
	            			day, 
	            			currentHour, 
	            			currentMinute);
	            	
	            	
	            	// The check is against the item's stored time, not the previous mTimestamp. So
	            	// picking the stored time again neither redraws the label nor clears a flag
	            	// set by an earlier pick.
	            	if(mTimestamp != mImageItem.getImageItemTime()){
	            		//更新时间
	            		freshPicTime();
	            		mTimeUpdated = true;
	            	}
	            }
	        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	mAD.dismiss();
	            }
	        }).show();
	}
	
	/**
	 * 设置显示时间
	 */
	private void freshPicTime(){
		// Only the date part of the timestamp is shown, split by the TimeUtils helpers, so hour
		// and minute changes do not appear in the label.
		if(mTimestamp > 0){
			int year  = TimeUtils.yearFromTimestamp(mTimestamp);
			int month = TimeUtils.monthFromTimestamp(mTimestamp);
			int day = TimeUtils.dayOfMonthFromTimestamp(mTimestamp);
			mTimeTextView.setText(new StringBuilder(
					String.valueOf(year)).
					append("年").
					append(String.valueOf(month)).
					append("月").
					append(String.valueOf(day)).
					append("日").
					toString());
		}else{
			mTimeTextView.setText("拍摄时间未知");
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored.
		switch (requestCode) {
		case REQUEST_CODE_SAVE_RECORD:
			handleRequestCodeSaveRecord(resultCode, data);
			break;
			
		case REQUEST_CODE_CHANGE_LOCATION:
			handleRequestCodeChangeLocation(resultCode, data);
			break;
		default:
			break;
		}
		
	}

	/**
	 * 编辑录音
	 * @param resultCode
	 * @param data
	 */
	private void handleRequestCodeSaveRecord(int resultCode, Intent data) {
		if(resultCode == RESULT_OK){// OK：编辑完录音回来了
			String recordFilePath = data.getStringExtra("recordFilePath");
			// A missing length defaults to -1, so a result without a path or a positive length is
			// dropped and the previous record stays.
			long recordLength = data.getLongExtra("recordLength", -1);
			
			if(recordFilePath != null && recordLength > 0){
				mRecordPath = recordFilePath;
				mRecordLength = recordLength;
				mRecordUpdated = true;
			}
		}else if(resultCode == RESULT_CANCELED){//取消编辑录音
			Log.d(TAG, "取消编辑录音!");
		}else{//其他code表示编辑录音出错
			// Any result code other than OK or CANCELED counts as a failure and shows a toast.
			Toast.makeText(EditorPicsActivity.this, "编辑录音失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 编辑地址
	 * @param resultCode
	 * @param data
	 */
	private void handleRequestCodeChangeLocation(int resultCode, Intent data) {
		if(resultCode == RESULT_OK){// OK：编辑地址回来了
			
			// An OK result with no intent is ignored. Extras missing from the intent come back as
			// null, and a null address makes onResume show the unknown-location text.
			if(data != null){
				String address = data.getStringExtra("address");
				mLocationString = address;
				mLatitude = data.getStringExtra("latitude");
				mLongtude = data.getStringExtra("longitude");
				mCity = data.getStringExtra("city");
				Log.d(TAG, "city == " + mCity);
				Log.d(TAG, "address == " + mLocationString );
				Log.d(TAG, "Latitude == " + mLatitude);
				Log.d(TAG, "Longtude == " + mLongtude);
				// Once set, commitEdit writes all four location keys, including any that are null.
				mLocationUpdated = true;
				
				
			}
		}else if(resultCode == RESULT_CANCELED){//取消编辑地址
			Log.d(TAG, "取消编辑地址");
		}else{//其他code表示编辑地址出错
			Log.d(TAG, "编辑地址错误");
			
		}
		
	}
	
	private void playRecord(){
    	// Returns without touching the player when there is no path or the file does not exist.
    	if(mRecordPath != null){
    		File file = new File(mRecordPath);
    		if(file.exists()){
    			//continue
    		}else{
    			return ;//出错退出
    		}
    	}else{
			return ;//出错退出
		}
    	try{
    		
	    	if (mMediaPlayer.isPlaying()) {
	    		mMediaPlayer.stop();
			}
	    	// Stopping and then resetting puts the player back to idle, which MediaPlayer requires
	    	// before setDataSource can be called again.
	    	mMediaPlayer.reset();
	    	mMediaPlayer.setDataSource(mRecordPath);
	    	mMediaPlayer.prepare();
	    	mMediaPlayer.start();
	    	// Set after start. When playback ends, it stops the player and restores the play hint
	    	// and icon that onClick changed.
	    	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mMediaPlayer.stop();
					
					mPlayHintTextView.setText("点击播放录音");
					mRecordImageView.setBackgroundResource(R.drawable.play_record_small);
					
					return;
				}
			});

    	}catch (Exception e) {
    		// Failures in setDataSource, prepare or start are printed and swallowed, so the caller
    		// gets no signal.
    		e.printStackTrace();
    	}
	}
	
	/**
	 * 提交对ImagePool的修改
	 */
	private void commitEdit(){
		// The comment counts as changed unless it equals the stored value or both are null. For
		// example, empty text against a stored null counts as a change, because toString gives ""
		// and not null.
		boolean commentUpdated = true;
		String newComment = mCommentEditText.getText().toString();
		
		String oldComment = mImageItem.getValue("comment");
		if(newComment != null && oldComment != null && newComment.equals(oldComment)){
			commentUpdated = false;
		}else if(newComment == null && oldComment == null){//都为null
			commentUpdated = false;
		}
		if (commentUpdated) {
			
			mImagePool.updateItem(PoolItem.LEVEL_DISK,mImageItem,"comment",newComment);
		}
		
		// Location is stored as four separate keys, all written together.
		if(mLocationUpdated){
			mImagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem, "city", mCity);
			mImagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem, "address", mLocationString);
			mImagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem, "latitude", mLatitude);
			mImagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem, "longitude", mLongtude);
		}
		
		if(mTimeUpdated){
			// The hand-set time is stored as its millisecond value in text form.
			mImagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem, "changedHandlyTime", String.valueOf(mTimestamp));
		}
		
		// Any change, including a new record, stamps changeInfoTime with the current time. This
		// write goes through shakey rather than the item.
		if(mRecordUpdated || mTimeUpdated || mLocationUpdated || commentUpdated){
			mImagePool.updateItem(PoolItem.LEVEL_DISK, shakey, "changeInfoTime", String.valueOf(System.currentTimeMillis()));
		}
		
		// RESULT_OK is returned on every save, even when nothing changed.
		setResult(RESULT_OK);
		finish();
	}


	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Reuses onDateChanged, whose arguments are ignored because it reads both pickers
		// directly.
		onDateChanged(null, 0, 0, 0);
	}


	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.set takes the picker's 0-based month as is, so no +1 is needed here. The format
		// then zero-pads, so hour 9 and minute 5 show as 09:05.
		calendar.set(mDatePicker.getYear(),
        		mDatePicker.getMonth(),
        		mDatePicker.getDayOfMonth(),
        		mTimePicker.getCurrentHour(),
        		mTimePicker.getCurrentMinute());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		mChangeTimeDialogTitleString = sdf.format(calendar.getTime());
		
		mAD.setTitle(mChangeTimeDialogTitleString);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// The first value is the proximity distance reported by the sensor.
		float range   =   event.values[0];   
		
		if(mMediaPlayer.isPlaying()){//播放录音的时候
			// Only a reading equal to the sensor's maximum range counts as far; any other value is
			// treated as near.
			if(range == mSensor.getMaximumRange()){
				audioManager.setMode(AudioManager.MODE_NORMAL);   
				if(mWakeLock.isHeld())
		        {
					// With reference counting off, one release frees the lock however many times
					// it was acquired.
					mWakeLock.setReferenceCounted(false);    
					mWakeLock.release();//释放设备电源锁
		        }
				
			}else{
				// Near during playback: in-call mode is set, and the screen-off lock is taken
				// once, guarded by isHeld, so repeated events do not acquire it again.
				audioManager.setMode(AudioManager.MODE_IN_CALL);   
				if(!mWakeLock.isHeld())
		        {
					mWakeLock.acquire();//申请设备电源锁
		        }
			}
		}else{//不播放录音的时候
			// With reference counting off, release drops the lock in a single call whenever
			// playback is not running, and the sound goes back to the normal mode.
			audioManager.setMode(AudioManager.MODE_NORMAL);
			mWakeLock.setReferenceCounted(false);
			mWakeLock.release();//释放设备电源锁
		}
		
	}
}
