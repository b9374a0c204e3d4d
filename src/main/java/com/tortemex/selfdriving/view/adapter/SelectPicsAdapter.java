/*
 * Backs a list where each row is one day's photos: a date header, a select-all or clear toggle,
 * and a grid of image cells built by hand in rows of mGridColumnNums. The selection lives in
 * mSelectedItems as key strings, each read from an item under mSelectedKeyField. Both click
 * listeners edit that list, send MSG_SHOW_SELECTD_NUM to the main handler and call
 * notifyDataSetChanged, so every row redraws from it. Cells taken out of a recycled row go into
 * mCacheViews and are reused before new ones are inflated. The column count, spacing, cell size,
 * key field and fetcher setters must run before the first getView, which divides by the column
 * count and loads through the fetcher.
 */
package com.tortemex.selfdriving.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.utils.DefaultDetailCustomerInterface;
import com.tortemex.selfdriving.utils.DefaultThumbCustomerInterface;
import com.tortemex.selfdriving.utils.ImageFetcher;
import com.tortemex.selfdriving.utils.ImagePool.ImageGroup;
import com.tortemex.selfdriving.utils.ImagePool.ImageItem;
import com.tortemex.selfdriving.utils.ImagePool.SameDayImageGroup;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface;

import java.util.LinkedList;
import java.util.List;

public class SelectPicsAdapter extends BaseAdapter {

    private static final String TAG = "SelectPicsAdapter";
    /**
     * Sent as an empty message to the main handler after every selection change.
     */
    public static final int MSG_SHOW_SELECTD_NUM = 7;
    protected List<SameDayImageGroup> mAllPics = null;
    private ImageFetcher mImageFetcher;
    protected Context mContext;
    private Handler mMainHandler;
    /**
     * The caller's list itself, not a copy, so click changes show up in the list passed to the
     * constructor.
     */
    private List<String> mSelectedItems = null;
    private String mSelectedKeyField = null;
    /**
     * Used as both the width and the height of every cell, so cells are square.
     */
    private int mViewContainerWidth = 0;
    private int mGridColumnNums = 0;
    private int mImageThumbSpacing = 0;

    ImageWorkCustomerInterface mThumbCustomerInterface = null;
    ImageWorkCustomerInterface mDetailCustomerInterface = null;

    /** Per adapter, so that no cell outlives the screen whose context it holds. */
    private final LinkedList<View> mCacheViews = new LinkedList<View>();

    private static final int MAX_CACHE_VIEWS_NUM = 25;

    public SelectPicsAdapter(Context context, Handler mainHandler, List<SameDayImageGroup> datas, List<String> selectdImages) {
        mContext = context;
        mMainHandler = mainHandler;
        mAllPics = datas;
        mSelectedItems = selectdImages;
        mLayoutInflater = LayoutInflater.from(context);

        mThumbCustomerInterface = new DefaultThumbCustomerInterface(mContext);
        mDetailCustomerInterface = new DefaultDetailCustomerInterface(mContext);
    }

    public void setGridColumnNums(int gridColumnNums){
        mGridColumnNums = gridColumnNums;
    }

    public void setImageThumbSpacing(int imageThumbSpacing){
        mImageThumbSpacing = imageThumbSpacing;
    }

    public void setViewSize(int size){
        mViewContainerWidth = size;
    }

    public void setSelectedKeyField(String keyField){
        mSelectedKeyField = keyField;
    }

    public void setImageFetcher(ImageFetcher imageFetcher){
        mImageFetcher = imageFetcher;
    }
    
    // Keeps detached grid cells for reuse by later rows
    private void doCacheView(View view) {
        synchronized (mCacheViews) {
            // Because the test is <=, the pool can hold MAX_CACHE_VIEWS_NUM + 1 = 26 views. Any
            // further cells are dropped.
            if (mCacheViews.size() <= MAX_CACHE_VIEWS_NUM) {
                mCacheViews.add(view);
            }
        }
    }

    private LayoutInflater mLayoutInflater;
    
    public int getCount() {
        // One list row per day group, not per image.
        return mAllPics.size();
    }

    @Override
    public Object getItem(int position) {
        return mAllPics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "position == " + position + " converView == " + convertView);
        if(convertView == null) {
            convertView =  LayoutInflater.from(mContext).inflate(R.layout.select_pics_list_item, null);
        }
        final SameDayImageGroup picGroup = mAllPics.get(position);
        List<ImageItem> imageItemList = picGroup.getImagesList();
        TextView showTimeView = (TextView) convertView.findViewById(R.id.time);
        String showTimeText = new StringBuilder(
                String.valueOf(picGroup.mYear)).append("-")
                .append(picGroup.mMonth).append("-")
                .append(picGroup.mDay).toString();
        showTimeView.setText(showTimeText);

        TextView selectButton = (TextView) convertView.findViewById(R.id.select_button);
        // The label becomes the clear action only when every image of the day is already selected.
        // An empty group counts as all selected.
        boolean allSelected = true;
        for (ImageItem item : imageItemList){
            if(!mSelectedItems.contains(item.getValue(mSelectedKeyField))){
                allSelected = false;
                break;
            }
        }

        if(allSelected){
            selectButton.setText("取消选择");
        }else{
            selectButton.setText("全部选择");
        }

        // The listener keeps the label shown at bind time and acts on it. notifyDataSetChanged
        // then rebinds the row with the opposite label.
        selectButton.setOnClickListener(new SelectedOnClickListener(selectButton.getText().toString(), position));

        LinearLayout tableLayout = (LinearLayout) convertView
                .findViewById(R.id.grid);
        
        // Every cell from this recycled row's previous binding is detached and pooled before the
        // grid is rebuilt. A view can have only one parent, so adding one that is still attached
        // elsewhere would throw.
        for(int i = 0; i < tableLayout.getChildCount(); i++){
            LinearLayout linearLayout = (LinearLayout) tableLayout.getChildAt(i);
            for(int j = 0; j < linearLayout.getChildCount(); j++){
                View view = linearLayout.getChildAt(j);
                doCacheView(view);
            }
            linearLayout.removeAllViews();
        }
        tableLayout.removeAllViews();

        LinearLayout linearLayout = null;
        for (int i = 0; i < picGroup.getGroupSize(); i++) {
            final ImageItem imageItem = imageItemList.get(i);

            // A new row container starts every mGridColumnNums images. For example, with 4 columns
            // and 10 images, rows start at i = 0, 4 and 8, and the last row holds two cells. Rows
            // after the first get mImageThumbSpacing above them.
            if (i % mGridColumnNums == 0) {
                linearLayout = new LinearLayout(mContext);
                LayoutParams linearParams = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                if (i == 0) {
                    linearParams.setMargins(0, 0, 0, 0);
                } else {
                    linearParams.setMargins(0, mImageThumbSpacing, 0, 0);
                }
                linearLayout.setLayoutParams(linearParams);
                tableLayout.addView(linearLayout);
            }

            View view = null;
            // t is the cell's column within its row. Only column 0 has no left margin, so n
            // columns span n * mViewContainerWidth + (n - 1) * mImageThumbSpacing.
            int t = i % mGridColumnNums;

            if (!mCacheViews.isEmpty()){
                // Reuses the oldest pooled cell, and inflates a fresh one only when the pool is
                // empty.
                view = mCacheViews.remove(0);
            }else{
                view = mLayoutInflater.inflate(R.layout.select_pics_grid_item, null);
            }

            RelativeLayout relativeLayout = (RelativeLayout) view;
            LayoutParams lParams = new LayoutParams(mViewContainerWidth, mViewContainerWidth);
            if (t == 0) {
                lParams.setMargins(0, 0, 0, 0);
            } else {
                lParams.setMargins(mImageThumbSpacing, 0, 0, 0);
            }
            relativeLayout.setLayoutParams(lParams);
            ImageView image = (ImageView) relativeLayout.findViewById(R.id.img);
            // Items with neither a thumbPath nor a thumbUrl value load through the detail path
            // instead, at the same square size.
            if(!imageItem.hasValue("thumbPath") && !imageItem.hasValue("thumbUrl")){
                mImageFetcher.loadDetailImage(imageItem, image, mViewContainerWidth, mViewContainerWidth, mDetailCustomerInterface);
            }else{
                mImageFetcher.loadThumbImage(imageItem, image, mViewContainerWidth, mViewContainerWidth, mThumbCustomerInterface);
            }
            image.setOnClickListener(new GridItemOnClickListener(imageItem));

            ImageView select = (ImageView) relativeLayout.findViewById(R.id.blur);
            ImageView select_mark = (ImageView) relativeLayout.findViewById(R.id.select_hint);
            // The overlay and the mark are set visible or GONE on every bind, which also clears
            // state left on a reused cell.
            if(mSelectedItems.contains(imageItem.getValue(mSelectedKeyField))){
                Log.d(TAG, "mSelectedItems.size() == " + mSelectedItems.size());
                select.setVisibility(View.VISIBLE);
                select_mark.setVisibility(View.VISIBLE);
                select_mark.setImageResource(R.drawable.selected);
            }else{
                select.setVisibility(View.GONE);
                select_mark.setVisibility(View.GONE);
            }

            linearLayout.addView(view);
        }

        return convertView;
    }
    
    private class SelectedOnClickListener implements OnClickListener{

        private String mCommand = null;
        private int mGroupPosition = 0;
        
        public SelectedOnClickListener(String command, int groupPosition){
            mCommand = command;
            mGroupPosition = groupPosition;
            
        }
        
        @Override
        public void onClick(View v) {
            // Looks the group up again by the position captured at bind time, so it sees the
            // current contents of mAllPics.
            final ImageGroup picGroup = mAllPics.get(mGroupPosition);
            List<ImageItem> imageItemList = picGroup.getImagesList();
            if(mCommand.equals("取消选择")){
                for (ImageItem item : imageItemList){
                    // Clearing removes one occurrence of each of the day's keys.
                    mSelectedItems.remove(item.getValue(mSelectedKeyField));
                }
            }else{
                for (ImageItem item : imageItemList){
                    // The contains check keeps select-all from adding a key that is already in the
                    // list.
                    if(!mSelectedItems.contains(item.getValue(mSelectedKeyField))){
                        mSelectedItems.add(item.getValue(mSelectedKeyField));
                    }
                }
            }
            mMainHandler.sendEmptyMessage(MSG_SHOW_SELECTD_NUM);
            SelectPicsAdapter.this.notifyDataSetChanged();
        }
    }

    private class GridItemOnClickListener implements OnClickListener{

        private ImageItem mImageItem = null;

        public GridItemOnClickListener(ImageItem imageItem){
            mImageItem = imageItem;
        }
        @Override
        public void onClick(View v) {
            // A tap toggles just this image's key: it is removed if present, otherwise appended.
            if(mSelectedItems.contains(mImageItem.getValue(mSelectedKeyField))){
                mSelectedItems.remove(mImageItem.getValue(mSelectedKeyField));
            }else{
                mSelectedItems.add(mImageItem.getValue(mSelectedKeyField));
            }
            // The same message and redraw as the day toggle, so the count and every row stay
            // consistent with mSelectedItems.
            mMainHandler.sendEmptyMessage(MSG_SHOW_SELECTD_NUM);
            SelectPicsAdapter.this.notifyDataSetChanged();
        }

    }

}
