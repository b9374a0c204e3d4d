/*
 * Receives image-work callbacks and ignores start, progress, finish and failure. When storage
 * completes, it records the stored cover file path in the gallery pool.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;

public class DefaultGalleryCoverCustomerInterface implements ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface {
	
	private Context mContext = null;
	
	public DefaultGalleryCoverCustomerInterface(Context context) {
		mContext = context;
	}
	
	@Override
    public void onProcessStart(String shaKey) {
    	
    }

    @Override
    public void onProcessProgress(String shaKey, int progress) {
    	
    }

    @Override
    public void onProcessFinish(String shaKey) {
    	
    }
    
    @Override
    public void onProcessFailed(String shaKey) {
    	
    }

	@Override
	public void onStorageFinish(String shaKey, String filePath) {
		// add file path to db
		GalleryPool pool = GalleryPool.getInstance(mContext);
		// GalleryPool.updateItem finds the item by shaKey, so a key absent from the pool is
		// ignored and neither the map nor the table changes.
		pool.updateItem(PoolItem.LEVEL_DISK, shaKey, "galleryCoverPath", filePath);
	}
}
