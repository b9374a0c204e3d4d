/*
 * Every screen opened from here is started for a result under its own request code, and
 * onActivityResult uses that code alone to decide which fragment reloads what. The bottom bar is
 * repainted by showPage from three places: start intents, taps and swipes. The take-photo flow is
 * two screens long. The camera writes to the Uri held in mTakePhotoUri, and on success that file's
 * path goes to SaveRecordActivity, whose own result ends at the pictures fragment. An intent with
 * exit set is acted on before any view is touched, both at creation and when the running screen
 * receives it.
 */
package com.tortemex.selfdriving;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.selfdriving.fragment.MyGallerysFragment;
import com.tortemex.selfdriving.fragment.MyPicturesFragment;
import com.tortemex.selfdriving.utils.ImageUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: My Pictures (page 0) and My Galleries (page 1), switched by the bottom bar,
 * whose middle button takes a photo. The pages open the other screens through the jump methods
 * and hear of their results here.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Page indices shared by the adapter, the bottom bar and the whichPage start extra.
	 */
	private static final int PAGE_PICTURES = 0;
	private static final int PAGE_GALLERYS = 1;

	/**
	 * Each code must differ from the others, since onActivityResult tells the callers apart by
	 * this number alone.
	 */
	private static final int REQUEST_CODE_PULL_IN = 1;
	private static final int REQUEST_CODE_DELETE_PICS = 2;
	private static final int REQUEST_CODE_USER_INFO = 3;
	private static final int REQUEST_CODE_BROWSE_PICS = 4;
	private static final int REQUEST_CODE_LOGIN = 5;
	private static final int REQUEST_CODE_DELETE_GALLERY = 6;
	private static final int REQUEST_CODE_TAKE_PHOTO = 7;
	private static final int REQUEST_CODE_SAVE_RECORD = 8;

	private MyPicturesFragment mMyPicturesFragment;
	private MyGallerysFragment mMyGallerysFragment;
	private ViewPager mViewPager;
	private ImageView mMyPicturesButton, mMyGallerysButton;
	private TextView mMyPicturesText, mMyGallerysText;
	/** Where the camera writes the photo being taken. */
	private Uri mTakePhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MLoginActivity closes the app by starting this screen with "exit".
		if (getIntent().getBooleanExtra("exit", false)) {
			finish();
			// Returning before setContentView leaves every view field null, so nothing below may
			// run on this path.
			return;
		}
		setContentView(R.layout.activity_main);

		// Created once and kept in fields so results can be passed straight to them; the adapter
		// returns these same instances.
		mMyPicturesFragment = new MyPicturesFragment();
		mMyGallerysFragment = new MyGallerysFragment();
		mMyPicturesButton = (ImageView) findViewById(R.id.my_pictures_button);
		mMyGallerysButton = (ImageView) findViewById(R.id.my_gallerys_button);
		mMyPicturesText = (TextView) findViewById(R.id.my_pictures_text);
		mMyGallerysText = (TextView) findViewById(R.id.my_gallerys_text);
		findViewById(R.id.pic_zone).setOnClickListener(this);
		findViewById(R.id.gallery_zone).setOnClickListener(this);
		findViewById(R.id.take_photo_button).setOnClickListener(this);

		mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than PAGE_GALLERYS gets the pictures page.
				return position == PAGE_GALLERYS ? mMyGallerysFragment : mMyPicturesFragment;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes and setCurrentItem calls both land here, so the bar follows the page
				// however it changed.
				showPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		handleStartExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent() calls see this intent rather than the one the screen
		// started with.
		setIntent(intent);
		if (intent.getBooleanExtra("exit", false)) {
			finish();
			return;
		}
		handleStartExtras(intent);
	}

	private void handleStartExtras(Intent intent) {
		Log.d(BaseApplication.AppTAG, "MainActivity started, isFromSplash == "
				+ intent.getBooleanExtra("isFromSplash", false) + " isFromLogin == "
				+ intent.getBooleanExtra("isFromLogin", false));
		// With no whichPage extra the pictures page is shown; whichPage 1 opens the galleries
		// page.
		int page = intent.getIntExtra("whichPage", PAGE_PICTURES);
		// Moving to a new page also calls showPage through onPageSelected, so the bar is painted
		// twice, which is harmless. The direct call below covers the page that is already current,
		// where no change is reported.
		if (mViewPager.getCurrentItem() != page) {
			mViewPager.setCurrentItem(page);
		}
		showPage(page);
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

	/** Marks the page's button in the bottom bar; the galleries page is read again from the pool. */
	private void showPage(int page) {
		// Any page other than PAGE_PICTURES is drawn as the galleries page.
		boolean pictures = page == PAGE_PICTURES;
		mMyPicturesButton.setImageResource(pictures ? R.drawable.my_pictures_clicked : R.drawable.my_pictures_unclick);
		mMyGallerysButton.setImageResource(pictures ? R.drawable.my_gallerys_unclick : R.drawable.my_gallerys_clicked);
		mMyPicturesText.setTextColor(getResources().getColor(pictures ? R.color.bottom_bar_color_blue : R.color.color_gray));
		mMyGallerysText.setTextColor(getResources().getColor(pictures ? R.color.color_gray : R.color.bottom_bar_color_blue));
		// During onCreate the pager may not have attached the galleries fragment yet, so its
		// refresh waits until it has an activity.
		if (!pictures && mMyGallerysFragment.getActivity() != null) {
			mMyGallerysFragment.freshMyGallerysFromLocal();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_zone:
			mViewPager.setCurrentItem(PAGE_PICTURES);
			break;
		case R.id.gallery_zone:
			mViewPager.setCurrentItem(PAGE_GALLERYS);
			break;
		case R.id.take_photo_button:
			// A fresh Uri is made for every shot and kept in a field, because the result handler
			// reads the path from here and not from the camera's reply.
			mTakePhotoUri = ImageUtils.getOutputMediaFileUri("image");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT set, the camera writes the full image to that file instead of
			// returning a thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakePhotoUri);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			break;
		default:
			break;
		}
	}

	public void jumpPullInPics() {
		startActivityForResult(new Intent(this, PullInPicsActivity.class), REQUEST_CODE_PULL_IN);
	}

	public void jumpDeletePics() {
		startActivityForResult(new Intent(this, DeletePicsActivity.class), REQUEST_CODE_DELETE_PICS);
	}

	public void jumpUserInfo() {
		startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_CODE_USER_INFO);
	}

	public void jumpBrowsePics(String shakey) {
		Intent intent = new Intent(this, BrowsePicsActivity.class);
		// The key is passed on unchanged under the extra name shakey.
		intent.putExtra("shakey", shakey);
		startActivityForResult(intent, REQUEST_CODE_BROWSE_PICS);
	}

	public void jumpLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// A RESULT_OK from this login reloads the galleries from the server.
		intent.putExtra("isFromMain", true);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	public void jumpDeleteGallery() {
		startActivityForResult(new Intent(this, DeleteGalleryActivity.class), REQUEST_CODE_DELETE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_PULL_IN:
			// The count is read whatever the result code, as long as data came back; a missing
			// pullInNums counts as 0.
			if (data != null) {
				mMyPicturesFragment.handleRequestCodePullIn(data.getIntExtra("pullInNums", 0));
			}
			break;
		case REQUEST_CODE_DELETE_PICS:
		// Both results reload the pictures list, and only on RESULT_OK; a cancel leaves the list
		// as it is.
		case REQUEST_CODE_BROWSE_PICS:
			if (resultCode == RESULT_OK) {
				mMyPicturesFragment.startFreshMyPictures();
			}
			break;
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				// After a login the galleries are fetched anew. Deleting a gallery only rereads
				// the local copy.
				mMyGallerysFragment.freshMyGallerys();
			}
			break;
		case REQUEST_CODE_DELETE_GALLERY:
			if (resultCode == RESULT_OK) {
				mMyGallerysFragment.freshMyGallerysFromLocal();
			}
			break;
		case REQUEST_CODE_TAKE_PHOTO:
			// A null Uri means no shot was started here, so the result is dropped.
			if (resultCode == RESULT_OK && mTakePhotoUri != null) {
				Intent intent = new Intent(this, SaveRecordActivity.class);
				// The file path, not the Uri, is what SaveRecordActivity receives.
				intent.putExtra("filePath", mTakePhotoUri.getPath());
				startActivityForResult(intent, REQUEST_CODE_SAVE_RECORD);
			}
			break;
		case REQUEST_CODE_SAVE_RECORD:
			if (resultCode == RESULT_OK) {
				mMyPicturesFragment.handleRequestCodeSaveRecord();
			}
			break;
		default:
			break;
		}
	}
}
