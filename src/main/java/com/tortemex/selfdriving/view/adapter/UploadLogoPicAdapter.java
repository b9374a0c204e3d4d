/*
 * Adapts a list of file names in one folder to grid cells, each decoding its file into a thumbnail
 * when the cell is shown. Cells are reused by the grid, and the bitmap is decoded again on every
 * getView call.
 */
package com.tortemex.selfdriving.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.utils.ImageUtils;

import java.io.File;
import java.util.List;

/**
 * One thumbnail cell for each picture file of a folder.
 */
public class UploadLogoPicAdapter extends BaseAdapter {

	/**
	 * Requested width and height, in pixels, passed to the sampled decode.
	 */
	private static final int THUMB_SIZE = 200;

	private final Context mContext;
	private final List<String> mFileNames;
	private final String mDirPath;

	public UploadLogoPicAdapter(Context context, List<String> fileNames, String dirPath) {
		mContext = context;
		mFileNames = fileNames;
		mDirPath = dirPath;
	}

	@Override
	public int getCount() {
		return mFileNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled cell is reused and only its bitmap replaced.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_take_pic_upload_logo, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.takePicUploadLogo);
		// The full path is the folder, a separator and the name; a file that cannot be decoded
		// leaves whatever the decoder returns in the view.
		image.setImageBitmap(ImageUtils.decodeSampledBitmapFromFile(
				mDirPath + File.separator + mFileNames.get(position), THUMB_SIZE, THUMB_SIZE));
		return convertView;
	}
}
