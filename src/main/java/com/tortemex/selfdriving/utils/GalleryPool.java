/*
 * Keeps an in-memory cache of gallery rows, keyed by galleryKey and mirrored on the SQLite
 * "gallery" table opened through ImageStorageDBHelper. getInstance builds the single pool, whose
 * constructor schedules InitImagePoolModel to load every row into the map and into a time-ordered
 * list. Until that load clears mImagePoolIniting, every get, insert, remove and update method
 * blocks on mLock, and the loader's notifyAll releases them. After that, these methods change the
 * map when level reaches PoolItem.LEVEL_MEMORY and the table when it reaches LEVEL_DISK, always
 * under mLock.
 */
package com.tortemex.selfdriving.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortemex.selfdriving.database.ImageStorageDBHelper;
import com.tortemex.selfdriving.model.AbstractModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//should be single instance

public class GalleryPool {
	
	private static final String TAG = "ImagePool";
	
	public static GalleryPool sInstance = null;
	
	/**
	 * Maps galleryKey to its item. Every lookup, removal and update here uses this key.
	 */
	private HashMap<String, GalleryItem> mItemsMap = null;
	
	/**
	 * Items ordered by newest galleryCreatedtime first. The initial load fills it through
	 * insertIntoList, and no other method here changes it.
	 */
	private List<GalleryItem> mItemsList = null;
	
	private SQLiteDatabase mDataBase = null;
	
	/**
	 * Monitor that guards the map, the list and mImagePoolIniting. It is also the object waited on
	 * and notified during loading.
	 */
	private Object mLock = null;
	
	/**
	 * Starts true, and only InitImagePoolModel.doProcess clears it. The accessors wait on mLock
	 * until then.
	 */
	private boolean mImagePoolIniting = true;
	
	public static class GalleryItem extends PoolItem {
		
		public static final String IMAGE_ITEM_FIELD_SELECTED = "selected";
		public static final String IMAGE_ITEM_FIELD_LOAD_PATH = "loadPath";
		public static final String IMAGE_ITEM_FIELD_LAST_PULL_IN = "lastPullIn";
		
		public static final String FALSE = "false";
		public static final String TRUE = "true";
		
		private HashMap<String, String> datas = new HashMap<String, String>();
		
		/**
		 * Parses galleryCreatedtime as a long, so a missing or non-numeric value throws
		 * NumberFormatException.
		 */
		public synchronized long getGalleryItemTime() {
        	return Long.valueOf(getValue("galleryCreatedtime"));
        }
		
        @Override
        public ContentValues createContentValues() {   
        	
        	ContentValues cv = new ContentValues();
        	
        	cv.put("galleryId", getValue("galleryId"));
        	cv.put("galleryKey", getValue("galleryKey"));
        	cv.put("galleryTitle", getValue("galleryTitle"));
        	cv.put("shareUrl", getValue("shareUrl"));
        	cv.put("galleryCoverKey", getValue("galleryCoverKey"));
        	cv.put("galleryCoverPath", getValue("galleryCoverPath"));
        	cv.put("galleryCoverUrl", getValue("galleryCoverUrl"));
        	cv.put("galleryDigest", getValue("galleryDigest"));
        	cv.put("galleryCreatedtime", getValue("galleryCreatedtime"));
        	cv.put("galleryPics", getValue("galleryPics"));
        	cv.put("galleryPicsNum", getValue("galleryPicsNum"));
        	cv.put("state", getValue("state"));
        	cv.put("changeInfoTime", getValue("changeInfoTime"));
        	
            return cv;
        }
        
        /**
         * Builds an item from the cursor's current row and stores the integer _id as a string, so
         * later updates can match the row by it. The cursor is neither moved nor closed here.
         */
        public static GalleryItem createItem(Cursor cursor) {   
        	
        	GalleryItem item = new GalleryItem();
        	
            item.update("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));

            item.update("galleryId", cursor.getString(cursor.getColumnIndex("galleryId")));
            
            item.update("galleryKey", cursor.getString(cursor.getColumnIndex("galleryKey")));
            item.update("galleryTitle", cursor.getString(cursor.getColumnIndex("galleryTitle")));
            item.update("shareUrl", cursor.getString(cursor.getColumnIndex("shareUrl")));
            
            item.update("galleryCoverKey", cursor.getString(cursor.getColumnIndex("galleryCoverKey")));
            item.update("galleryCoverPath", cursor.getString(cursor.getColumnIndex("galleryCoverPath")));
            item.update("galleryCoverUrl", cursor.getString(cursor.getColumnIndex("galleryCoverUrl")));
            
            item.update("galleryDigest", cursor.getString(cursor.getColumnIndex("galleryDigest")));
            item.update("galleryCreatedtime", cursor.getString(cursor.getColumnIndex("galleryCreatedtime")));

            item.update("galleryPics", cursor.getString(cursor.getColumnIndex("galleryPics")));
            item.update("galleryPicsNum", cursor.getString(cursor.getColumnIndex("galleryPicsNum")));
            
            item.update("state", cursor.getString(cursor.getColumnIndex("state")));
            item.update("changeInfoTime", cursor.getString(cursor.getColumnIndex("changeInfoTime")));
            
            return item;
        }
	}
	
	/**
	 * Creates the pool on the first call only, and later calls ignore their context argument.
	 */
	public static synchronized GalleryPool getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GalleryPool(context);
		}
		return sInstance;
	}
	
	private GalleryPool(Context context) {
		mItemsMap = new HashMap<String, GalleryItem>();
		mItemsList = new LinkedList<GalleryItem>();
		
		mLock = new Object();
		
		ImageStorageDBHelper dBHelper = new ImageStorageDBHelper(context);
		mDataBase = dBHelper.getWritableDatabase();
		
		//add to async queue for synchronizing db and cache
		InitImagePoolModel initModel = new InitImagePoolModel();
		// Only this task clears mImagePoolIniting, so without it every accessor would wait
		// forever.
		initModel.scheduleAsyncTask();
	}
	
	/**
	 * Returns a new list of the map's keys in HashMap order, so callers can change the list
	 * without touching the pool.
	 */
	public List<String> getKeyList() {
		List<String> keys = new ArrayList<String>();
		synchronized(mLock) {
			
			Log.d("SelfDrivingTour", "getKeyList begin");
			
			// An interrupt is printed and the wait resumes, so the method returns only after the
			// load finishes.
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Set<String> keySet = mItemsMap.keySet();
			for (String key : keySet) {
				keys.add(key);
			}
			
			Log.d("SelfDrivingTour", "getKeyList end");
			
			return keys;
		}
	}
	
	/**
	 * Takes a snapshot of the keys and then looks each one up separately, so each getItem call
	 * takes the lock again.
	 */
	public List<GalleryItem> getItemsList() {
		List<GalleryItem> lists = new ArrayList<GalleryItem>();
		List<String> keysList = getKeyList();
		for (String key : keysList) {
			lists.add(getItem(key));
		}
		return lists;
	}
	
	public GalleryItem getItem(String key) {
		
		synchronized(mLock) {
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return mItemsMap.get(key);
		}
	}
	
	public void insertItem(int level, GalleryItem item) {
		
		synchronized(mLock) {
			Log.d("SelfDrivingTour", "insertItem begin");
			
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			String shakey = item.getValue("galleryKey");
			// An item with no galleryKey is skipped at every level.
			if (shakey != null) {
				if (level >= PoolItem.LEVEL_MEMORY) {
					mItemsMap.put(item.getValue("galleryKey"), item);
				}
				if (level >= PoolItem.LEVEL_DISK) {
					// SQLiteDatabase.insert returns -1 on failure, and then _id keeps its old
					// value. On success the new row id is stored, so the _id-based updates below
					// can find the row.
					long dbId = mDataBase.insert("gallery", null, item.createContentValues());
					if (dbId > 0) {
						item.update("_id", String.valueOf(dbId));//save insert db id
					}
				}	
				
				Log.d("SelfDrivingTour", "insertItem end");
			}
		}
	}
	
	public void removeItem(int level, GalleryItem item) {
		removeItem(level, item.getValue("galleryKey"));
	}
	
	/**
	 * Deletes by galleryKey, so every table row with that key is removed, not just one.
	 */
	public void removeItem(int level, String key) {
		
		synchronized(mLock) {
			
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (level >= PoolItem.LEVEL_MEMORY) {
				mItemsMap.remove(key);
			}
			if ((level >= PoolItem.LEVEL_DISK) && (mDataBase != null)) {
				mDataBase.delete("gallery", "galleryKey = ?", new String[] { key });
			}
		}
		
	}
	
	/**
	 * Replaces the entry by removing and then reinserting it. Java monitors are reentrant, so the
	 * nested calls take mLock again without blocking. At disk level the row is recreated and
	 * receives a new _id.
	 */
	public void updateItem(int level, GalleryItem item) {
		
		synchronized(mLock) {
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			removeItem(level, item.getValue("galleryKey"));
			insertItem(level, item);
		}
		
	}
	
	/**
	 * Changes the item passed in, not whatever the map holds for its key, and then rewrites the
	 * table row whose _id matches that item's _id.
	 */
	public void updateItem(int level, GalleryItem item, String key, String value) {
		
		synchronized(mLock) {
			while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (level >= PoolItem.LEVEL_MEMORY) {
				item.update(key, value);
			}
			if (level >= PoolItem.LEVEL_DISK) {
				if (mDataBase != null) {
					mDataBase.update("gallery", 
							item.createContentValues(), 
							"_id = " + item.getValue("_id"), null);
				}
			}
		}
		
	}
	
    /**
     * Applies the paired key and value arrays through the item's update. A shakey absent from the
     * map changes nothing at either level.
     */
    public void updateItem(int level, String shakey, String[] keys, String[] values) {
    	
    	synchronized(mLock) {
    		while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    		
    		GalleryItem item = mItemsMap.get(shakey);
    		if (item != null) {
    			if (level >= PoolItem.LEVEL_MEMORY) {
    				item.update(keys, values);
            	}
            	if (level >= PoolItem.LEVEL_DISK) {
            		if (mDataBase != null) {
            			mDataBase.update("gallery", 
            					item.createContentValues(), 
            					"_id = " + item.getValue("_id"), null);
            		}
            	}
    		}
		}
        
    }

    /**
     * Same as the array form, but for one field. An unknown shakey leaves both the map and the
     * table untouched.
     */
    public void updateItem(int level, String shakey, String key, String value) {
    	
    	synchronized(mLock) {
    		
    		while(mImagePoolIniting) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    		
    		GalleryItem item = mItemsMap.get(shakey);
    		if (item != null) {
    			if (level >= PoolItem.LEVEL_MEMORY) {
    				item.update(key, value);
            	}
            	if (level >= PoolItem.LEVEL_DISK) {
            		if (mDataBase != null) {
            			mDataBase.update("gallery", 
            					item.createContentValues(), 
            					"_id = " + item.getValue("_id"), null);
            		}
            	}
    		}
		}
        
    }
    
	/**
	 * Loader run through AbstractModel's scheduleAsyncTask. Holding mLock for the whole load keeps
	 * accessors from seeing a half-filled map.
	 */
	class InitImagePoolModel extends AbstractModel {
		
		@Override
		public void doProcess() {
			
			synchronized(GalleryPool.this.mLock) {
				
				//fill cache while pool initializing
				Cursor cursor = GalleryPool.this.mDataBase.query("gallery", null, null, null, null, null, null);
				if (cursor != null && ((cursor.moveToFirst()) == true)) {
					
					Log.d("SelfDrivingTour", "SQLite3 images count : " + cursor.getCount());
					
					do {
						GalleryItem item = GalleryItem.createItem(cursor);
						// Rows that share a galleryKey overwrite each other here, so the last one
						// read stays in the map.
						GalleryPool.this.mItemsMap.put(item.getValue("galleryKey"), item);
						
						GalleryPool.this.insertIntoList(GalleryPool.this.mItemsList, item);
						
					} while (cursor.moveToNext());
				}
				
				if (cursor != null) {
					cursor.close();
				}
				
				Log.d("SelfDrivingTour", "image data item count : " + GalleryPool.this.mItemsMap.keySet().size());
				
				// Clearing the flag and calling notifyAll inside the same lock wakes the waiting
				// accessors only after the map and list are complete.
				GalleryPool.this.mImagePoolIniting = false;
				GalleryPool.this.mLock.notifyAll();
			}
		}
	}
	
	/**
	 * Inserts before the first item whose time is not later than the new one, which keeps the list
	 * newest first; on a tie, the new item goes in front. For example, with times 30, 20, 10 and a
	 * new item at 25, the scan stops at index 1 and gives 30, 25, 20, 10. A same-key item met
	 * before that point stops the insert, but one further along the list is not checked.
	 */
	public void insertIntoList(List<GalleryItem> list, GalleryItem item) {
		
		String shakey = item.getValue("galleryKey");
		if (shakey != null) {
			long pullTime01 = item.getGalleryItemTime();
			int i = 0;
			boolean needInsert = true;
			
			for (; i < list.size(); i++) {
				GalleryItem itemTmp = list.get(i);
				if (shakey.equals(itemTmp.getValue("galleryKey"))) {
					needInsert = false;
					break;
				}
				long pullTime02 = itemTmp.getGalleryItemTime();
				if (pullTime01 >= pullTime02) {
					break;
				}
			}
			
			if (needInsert) {
				list.add(i, item);
			}
		}
	}
}
