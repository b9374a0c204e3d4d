/*
 * Lets the user edit a photo gallery's title, digest and cover picture. The state travels through
 * the private shared-preferences file "browseGallerySpFile": onResume reads the selected picture
 * keys, gallery key, title, digest and cover from it, and onPause writes the cover, title and
 * digest back. A four-column grid shows the selected pictures, and tapping one toggles it as the
 * cover. The confirm button either saves text edits straight into the gallery pool item when no
 * pictures are selected, or moves on to the preview screen.
 */
package com.tortemex.selfdriving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImageCache;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.umeng.analytics.MobclickAgent;

/**
 * Handles clicks for the outer layout, the back button and the confirm button through one onClick
 * switch on view id.
 */
public class EditorGalleryActivity extends FragmentActivity implements View.OnClickListener {

    private ImagePool mImagePool = null;

    // 编辑视图
    private View mMostOutLayout = null;
    private EditText mTitleEditText = null;
    private EditText mDigestEditText = null;
    private TextView mEditTextCount = null;
    private GridView mSelectCoverGridView = null;

    // 编辑内容
    private String mGalleryKey = null;
    private String mGalleryCoverPicShaKey = null;
    private String mGalleryTitle = null;
    private String mGalleryDigest = null;
    /**
     * Never null after the first onResume, because an absent preference becomes an empty array;
     * the adapter and onPause index into it.
     */
    private String[] mSelectedPics = null;
    private SelectCoverGridViewAdapter mSelectCoverGridViewAdapter = null;
    /**
     * Pixel gap between grid cells, used to work out the square cell size once the grid has a
     * width.
     */
    private int mGridViewSpacing = 0;

    private InputMethodManager inputMethodManager = null;

    private GalleryPool mGalleryPool = null;
    /**
     * Looked up only when a gallery key is stored; confirm uses it to save text changes without
     * going to the preview screen.
     */
    private GalleryPool.GalleryItem mGalleryPoolItem = null;

    private final static String TAG = "CreateNewGalleryActivity";

    private ImageFetcher mImageFetcher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_gallery);

        mGridViewSpacing = this.getResources().getDimensionPixelSize(R.dimen.create_gallery_select_cover_gridview_spacing);
        Log.d(TAG, "mGridViewSpacing = " + mGridViewSpacing);

        // 初始化加载时的图片
        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(this, "createNewGallery");
        // Lets the fetcher's memory cache use 40% of app memory; the disk cache is named
        // "createNewGallery".
        cacheParams.setMemCacheSizePercent(0.4f); // Set memory cache to 40% of
                                                    // app memory
        mImageFetcher = new ImageFetcher(this);
        mImageFetcher.setLoadingImage(R.drawable.loading_img);
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        mImagePool = ImagePool.getInstance(getApplication());
        mGalleryPool = GalleryPool.getInstance(this);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Wires the views and listeners; the title field is looked up later, in onResume.
        findAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Turns background loading back on after onPause set it to exit early.
        mImageFetcher.setExitTasksEarly(false);
        SharedPreferences sp = this.getSharedPreferences("browseGallerySpFile", Context.MODE_PRIVATE);
        String selectedPics = sp.getString("galleryPics", null);
        if (selectedPics != null) {
            // Picture keys are stored as one string joined with "##", so "a##b##c" becomes three
            // grid items.
            mSelectedPics = selectedPics.split("##");
        }

        if (mSelectedPics == null) {
            mSelectedPics = new String[0];
        }

        mGalleryKey = sp.getString("galleryKey", null);
        if (mGalleryKey != null) {
            mGalleryPoolItem = mGalleryPool.getItem(mGalleryKey);
        }
        mGalleryTitle = sp.getString("galleryTitle", null);
        mGalleryDigest = sp.getString("galleryDigest", null);
        mGalleryCoverPicShaKey = sp.getString("galleryCover", null);

        mTitleEditText = (EditText) findViewById(R.id.title_edittext);
        // Caps the title at 10 characters. It is looked up here rather than in findAllViews, so it
        // only exists from the first onResume on, which onPause relies on.
        mTitleEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        if (mGalleryTitle != null) {
            mTitleEditText.setText(mGalleryTitle);
        }

        if (mGalleryDigest != null) {
            mDigestEditText.setText(mGalleryDigest);
            // Shows the current digest length against its 120-character cap, for example "37/120".
            mEditTextCount.setText(new StringBuilder().append(mGalleryDigest.length()).append("/120").toString());
        }

        // A new adapter is made on every resume, so its cell height starts at 0 and the next
        // layout pass must set it before any cell is drawn.
        mSelectCoverGridViewAdapter = new SelectCoverGridViewAdapter();
        mSelectCoverGridView.setAdapter(mSelectCoverGridViewAdapter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        SharedPreferences sp = this.getSharedPreferences("browseGallerySpFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        // When pictures exist, the saved cover is the chosen one or else the first picture, so
        // clearing the selection still leaves a cover; with no pictures the cover is stored as
        // null.
        if (mSelectedPics.length != 0) {
            spEditor.putString("galleryCover",
                    mGalleryCoverPicShaKey == null ? mSelectedPics[0] : mGalleryCoverPicShaKey);
        } else {
            spEditor.putString("galleryCover", null);
        }

        spEditor.putString("galleryTitle", mTitleEditText.getText().toString());
        spEditor.putString("galleryDigest", mDigestEditText.getText().toString());
        // commit writes synchronously, so the values are on disk before the next screen reads the
        // file.
        spEditor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches addImageCache in onCreate.
        mImageFetcher.closeCache();
    }

    private void findAllViews() {
        mMostOutLayout = findViewById(R.id.most_out_layout);
        // Tapping the empty area around the fields hides the soft keyboard (see onClick).
        mMostOutLayout.setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.title_top_bar);
        titleTextView.setText("创建相册");

        mEditTextCount = (TextView) findViewById(R.id.comment_textview_count);

        ImageView mReturnButton = (ImageView) findViewById(R.id.left_button_top_bar);
        mReturnButton.setOnClickListener(this);

        ImageView mConfirmButton = (ImageView) findViewById(R.id.right_button_top_bar);
        mConfirmButton.setBackgroundResource(R.drawable.confirm);
        mConfirmButton.setOnClickListener(this);

        mDigestEditText = (EditText) findViewById(R.id.digest_edittext);
        mDigestEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        // Keeps the "n/120" counter in step with every digest edit; typed text is already cut at
        // 120 characters by the length filter.
        mDigestEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditTextCount.setText(
                        new StringBuilder().append(mDigestEditText.getText().toString().length()).append("/120").toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

        });

        mSelectCoverGridView = (GridView) findViewById(R.id.select_cover_gridview);
        mSelectCoverGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass but only sets the size while the adapter has
                        // none. Example: a grid 1080 px wide with 12 px spacing gives (1080 -
                        // 12*3) / 4 = 261 px per square cell, three gaps for four columns.
                        if (mSelectCoverGridViewAdapter.getGridColumnHeight() <= 0) {
                            int gridViewWidth = mSelectCoverGridView.getWidth();
                            int gridViewItemWidth = ((gridViewWidth - mGridViewSpacing * 3) / 4);
                            mSelectCoverGridViewAdapter.setGridColumnHeight(gridViewItemWidth);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.most_out_layout:
                // isActive only gates the call; hiding uses the tapped view's window token.
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
            case R.id.left_button_top_bar:
                finish();
                break;
            case R.id.right_button_top_bar:

                Intent intent;
                // With no pictures, confirm only saves text if an existing gallery item was
                // loaded: title, digest and a change timestamp in milliseconds are stored at disk
                // level, then the browse screen opens and this one closes. If there is no such
                // item, nothing happens.
                if (mSelectedPics.length == 0) {
                    if (mGalleryPoolItem != null) {
                        mGalleryPoolItem.update("galleryTitle", mTitleEditText.getText().toString());
                        mGalleryPoolItem.update("galleryDigest", mDigestEditText.getText().toString());
                        mGalleryPoolItem.update("changeInfoTime", String.valueOf(System.currentTimeMillis()));
                        mGalleryPool.updateItem(PoolItem.LEVEL_DISK, mGalleryPoolItem);
                        intent = new Intent(this, BrowseGalleryActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // With pictures selected, the preview screen opens without finishing this one;
                    // onPause then writes the cover, title and digest to the shared file.
                    intent = new Intent(this, PreShowGalleryActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adapter for the cover-choice grid, backed directly by mSelectedPics; it draws cells only
     * once a cell height is known.
     */
    class SelectCoverGridViewAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private int mGridColumnHeight = 0;

        public SelectCoverGridViewAdapter() {
            mLayoutInflater = LayoutInflater.from(EditorGalleryActivity.this.getApplication());
        }

        public int getGridColumnHeight() {
            return mGridColumnHeight;
        }

        public void setGridColumnHeight(int mGridColumnHeight) {
            // Refreshes only on a real change, so repeated layout passes reporting the same size
            // do not redraw the grid again and again.
            if (this.mGridColumnHeight != mGridColumnHeight) {
                this.mGridColumnHeight = mGridColumnHeight;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mSelectedPics.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are never fetched through the adapter; getView reads mSelectedPics by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflated with no parent, so its size comes from the AbsListView.LayoutParams set
                // below rather than the item layout.
                convertView = mLayoutInflater.inflate(R.layout.select_pics_grid_item, null);
            }
            final String shaKey = mSelectedPics[position];
            // Before the grid has been measured, the cell is returned unsized and without an
            // image; the layout listener then sets the height and the refresh fills it in.
            if (mGridColumnHeight > 0) {
                AbsListView.LayoutParams layoutParams =
                        new AbsListView.LayoutParams(mGridColumnHeight, mGridColumnHeight);
                convertView.setLayoutParams(layoutParams);

                final ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(imageView.getWindowToken(), 0);
                        }
                        // Tapping the current cover clears the choice, and tapping any other
                        // picture makes it the cover. Either way the whole grid redraws so only
                        // one cell shows the highlight.
                        if (mGalleryCoverPicShaKey != null && mGalleryCoverPicShaKey.equals(shaKey)) {
                            mGalleryCoverPicShaKey = null;
                            notifyDataSetChanged();
                        } else {
                            mGalleryCoverPicShaKey = shaKey;
                            notifyDataSetChanged();
                        }
                    }
                });

                // Loads the picture for this key from the image pool at the cell's square size,
                // with the default thumbnail and detail handlers.
                mImageFetcher.loadImage(mImagePool.getItem(shaKey), imageView, mGridColumnHeight, mGridColumnHeight,
                        new DefaultThumbCustomerInterface(EditorGalleryActivity.this),
                        new DefaultDetailCustomerInterface(EditorGalleryActivity.this));

                ImageView blurImg = (ImageView) convertView.findViewById(R.id.blur);
                ImageView selectHint = (ImageView) convertView.findViewById(R.id.select_hint);

                // The chosen cover gets a blur overlay and a "selected" hint. Every other cell
                // hides both, which also clears the highlight on recycled views.
                if (mGalleryCoverPicShaKey != null && shaKey.equals(mGalleryCoverPicShaKey)) {
                    blurImg.setVisibility(View.VISIBLE);
                    selectHint.setVisibility(View.VISIBLE);
                    selectHint.setBackgroundResource(R.drawable.selected);
                } else {
                    blurImg.setVisibility(View.GONE);
                    selectHint.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
