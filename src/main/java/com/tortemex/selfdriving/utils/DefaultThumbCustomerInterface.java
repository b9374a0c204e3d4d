/*
 * Receives image-work callbacks and ignores start, progress, finish and failure. When storage
 * completes, it records the stored file path for shaKey in the image pool.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;

public class DefaultThumbCustomerInterface implements ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface {
	
	private Context mContext = null;
	
	public DefaultThumbCustomerInterface(Context context) {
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
		ImagePool pool = ImagePool.getInstance(mContext);
		// Writes the path into the item's thumbPath field at disk level, looked up by shaKey.
		pool.updateItem(PoolItem.LEVEL_DISK, shaKey, "thumbPath", filePath);
	}
}
