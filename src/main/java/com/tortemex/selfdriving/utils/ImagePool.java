/*
 * Keeps an in-memory cache of image records loaded from the "image" SQLite table, and writes
 * inserts, updates and removals back to that table. The constructor opens the database and hands
 * the load to InitImagePoolModel, whose doProcess reads every row into a map keyed by shakey and
 * into a list ordered newest first. Until that load clears mImagePoolIniting and calls notifyAll,
 * the public pool methods block on mLock. Each mutator takes a level: it changes memory when the
 * level is at least PoolItem.LEVEL_MEMORY and the table when it is at least PoolItem.LEVEL_DISK.
 * ImageItem converts a record to and from a database row, and the group classes gather items into
 * their own time-ordered lists.
 */
package com.tortemex.selfdriving.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tortemex.selfdriving.database.ImageStorageDBHelper;
import com.tortemex.selfdriving.model.AbstractModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ImagePool {
    private static final String TAG = "ImagePool";

    //当前应用版本号
    private static int curVersion;
    public static ImagePool sInstance = null;
    /**
     * Index from shakey to item; it holds the same items as mItemsList.
     */
    private HashMap<String, ImageItem> mItemsMap = new HashMap<String, ImageItem>();
    /**
     * Kept newest first by insertIntoList, so the list order follows getImageItemTime rather than
     * insertion order.
     */
    private List<ImageItem> mItemsList = new LinkedList<ImageItem>();
    private SQLiteDatabase mDataBase = null;
    /**
     * Guards both collections and the init flag, and is also the monitor that waiters sleep on
     * until the first load ends.
     */
    private Object mLock = new Object();
    /**
     * Starts true and is cleared only at the end of InitImagePoolModel.doProcess; every wait loop
     * below spins on it.
     */
    private boolean mImagePoolIniting = true;

    /**
     * Lazily builds the single pool. Once it exists, the context passed by later callers is
     * ignored.
     */
    public static synchronized ImagePool getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImagePool(context);
        }
        return sInstance;
    }

    private ImagePool(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            curVersion = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageStorageDBHelper dbHelper = new ImageStorageDBHelper(context);
        mDataBase = dbHelper.getWritableDatabase();
        // The load runs through doProcess; callers that reach the pool first simply wait on mLock
        // until it finishes.
        InitImagePoolModel initModel = new InitImagePoolModel();
        initModel.scheduleAsyncTask();
    }

    /**
     * Loads the whole table under mLock, then flips the init flag and wakes every thread blocked
     * in a wait loop.
     */
    class InitImagePoolModel extends AbstractModel {
        @Override
        public void doProcess() {
            synchronized (mLock) {
                Cursor cursor = mDataBase.query("image", null, null, null, null, null, null);
                // An empty table skips the loop, but the flag is still cleared below, so waiters
                // are released with empty collections.
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d("SelfDrivingTour", "SQLite3 images count : " + cursor.getCount());
                    do {
                        ImageItem item = ImageItem.createItem(cursor);
                        mItemsMap.put(item.getValue("shakey"), item);
                        insertIntoList(mItemsList, item);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                Log.d("SelfDrivingTour", "image data item count : " + mItemsMap.keySet().size());
                mImagePoolIniting = false;
                mLock.notifyAll();
            }
        }
    }

    /**
     * Returns a fresh copy of the keys, so callers can iterate it while the map changes.
     */
    public List<String> getKeyList() {
        List<String> keys = new ArrayList<String>();
        synchronized (mLock) {
            Log.d("SelfDrivingTour", "getKeyList begin");
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Set<String> s = mItemsMap.keySet();
            for (String key : s) {
                keys.add(key);
            }
            Log.d("SelfDrivingTour", "getKeyList end");
            return keys;
        }
    }


    /**
     * 过滤用户名
     * @param wfxName
     */
    public void filterUser(String wfxName) {
        if(wfxName==null){
            return;
        }
        // removeItem locks mLock again from inside this block; Java monitors are reentrant, and
        // the flag is already false, so it does not wait.
        synchronized (mLock) {
            Log.d("SelfDrivingTour", "getKeyList begin");
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 遍历副本，removeItem 会修改 mItemsMap
            List<String> s = new ArrayList<String>(mItemsMap.keySet());
            for (String key : s) {
                ImagePool.ImageItem imageItem = mItemsMap.get(key);
                if (imageItem.hasValue("userOwner")) {
                    String[] user = imageItem.getValue("userOwner").split("##");
                    boolean allOwner = false;
                    int i;
                    for (i = 0; i < user.length; i++) {
                        if (user[i].equals("all")) {
                            allOwner = true;
                            break;
                        }
                    }
                    if (allOwner) {
                        continue;
                    }
                    // If no owner matches, the loop runs to the end and i equals user.length,
                    // which is the removal signal checked next.
                    for (i = 0; i < user.length; i++) {
                        if (user[i].equals(wfxName)) {
                            break;
                        }
                    }
                    if (i == user.length) {
                        removeItem(2, key);
                    }
                }
            }
        }
    }

    /**
     * Waits for the load, then returns the shared list itself rather than a copy, so later inserts
     * and removals show up in what the caller holds.
     */
    public List<ImageItem> getImageItemList() {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mItemsList;
    }

    public ImageItem getItem(String key) {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return mItemsMap.get(key);
        }
    }

    /**
     * An item without a shakey is only logged and stored nowhere. Otherwise the memory step puts
     * it into the map and inserts it into the time-ordered list.
     */
    public void insertItem(int level, ImageItem item) {
        synchronized (mLock) {
            Log.d("SelfDrivingTour", "insertItem begin");
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d("SelfDrivingTour", "insertItem begin2");
            String shakey = item.getValue("shakey");
            if (shakey == null) {
                Log.d(TAG, "insertItem shaKey : " + shakey);
            } else {
                if (level >= PoolItem.LEVEL_MEMORY) {
                    mItemsMap.put(item.getValue("shakey"), item);
                    insertIntoList(mItemsList, item);
                }
                if (level >= PoolItem.LEVEL_DISK) {
                    long dbId = mDataBase.insert("image", null, item.createContentValues());
                    // SQLiteDatabase.insert returns -1 on failure, so _id is set only when a real
                    // row id comes back; the updateItem methods later match rows by this _id.
                    if (dbId > 0) {
                        item.update("_id", String.valueOf(dbId));
                    }
                }
                Log.d("SelfDrivingTour", "insertItem end");
            }
        }
    }

    /**
     * Walks from the head and stops either at an entry with the same shakey, in which case nothing
     * is inserted, or at the first entry whose time is not newer, and inserts there. With times
     * [30, 20, 10] and a new item at 25, the walk stops at index 1 and gives [30, 25, 20, 10]. A
     * new item with an equal time goes in front of the existing one. Only entries ahead of the
     * stopping point are checked for the same shakey.
     */
    private static void insertIntoList(List<ImageItem> list, ImageItem item) {
        String shakey = item.getValue("shakey");
        if (shakey != null) {
            long pullTime01 = item.getImageItemTime();
            int i = 0;
            boolean needInsert = true;
            for (; i < list.size(); i++) {
                ImageItem itemTmp = list.get(i);
                if (shakey.equals(itemTmp.getValue("shakey"))) {
                    needInsert = false;
                    break;
                }
                long pullTime02 = itemTmp.getImageItemTime();
                if (pullTime01 >= pullTime02) {
                    break;
                }
            }
            if (needInsert) {
                list.add(i, item);
            }
        }
    }

    /**
     * Mirror of insertIntoList for oldest-first order: it stops at the first entry whose time is
     * not older. With times [10, 20, 30] and a new item at 25, it inserts at index 2.
     */
    private static void insertIntoListForUp(List<ImageItem> list, ImageItem item) {
        String shakey = item.getValue("shakey");
        if (shakey != null) {
            long pullTime01 = item.getImageItemTime();
            int i = 0;
            boolean needInsert = true;
            for (; i < list.size(); i++) {
                ImageItem itemTmp = list.get(i);
                if (shakey.equals(itemTmp.getValue("shakey"))) {
                    needInsert = false;
                    break;
                }
                long pullTime02 = itemTmp.getImageItemTime();
                if (pullTime01 <= pullTime02) {
                    break;
                }
            }
            if (needInsert) {
                list.add(i, item);
            }
        }
    }

    /**
     * At memory level it drops the key from the map, deletes the thumbnail, detail and record
     * files of each list entry with that shakey, and removes those entries. At disk level it
     * deletes the matching rows by shakey.
     */
    public void removeItem(int level, String key) {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (level >= PoolItem.LEVEL_MEMORY) {
                mItemsMap.remove(key);
                for (int i = 0; i < mItemsList.size(); i++) {
                    ImageItem item = mItemsList.get(i);
                    if (key.equals(item.getValue("shakey"))) {
                        item.deleteCacheFile();
                        item.deleteRecordFile();
                        mItemsList.remove(i);
                        // Steps back after removal so the entry that shifted into slot i is
                        // examined too.
                        i--;
                    }
                }
            }
            if (level >= PoolItem.LEVEL_DISK) {
                if (mDataBase != null) {
                    mDataBase.delete("image", "shakey = ?", new String[]{key});
                }
            }
        }
    }

    /**
     * Changes the passed object directly instead of looking it up by key, then writes all of its
     * fields to the row whose _id it carries.
     */
    public void updateItem(int level, ImageItem item, String field, String value) {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (item != null) {
                if (level >= PoolItem.LEVEL_MEMORY) {
                    item.update(field, value);
                }
                if (level >= PoolItem.LEVEL_DISK) {
                    if (mDataBase != null) {
                        mDataBase.update("image", item.createContentValues(), "_id = " + item.getValue("_id"), null);
                    }
                }
            }
        }
    }

    /**
     * Looks the item up by shakey and does nothing when it is absent. At disk level the whole
     * field set is rewritten, not just the updated fields.
     */
    public void updateItem(int level, String key, String[] field, String[] value) {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ImageItem item = mItemsMap.get(key);
            if (item != null) {
                if (level >= PoolItem.LEVEL_MEMORY) {
                    item.update(field, value);
                }
                if (level >= PoolItem.LEVEL_DISK) {
                    if (mDataBase != null) {
                        mDataBase.update("image", item.createContentValues(), "_id = " + item.getValue("_id"), null);
                    }
                }
            }
        }
    }

    public void updateItem(int level, String key, String field, String value) {
        synchronized (mLock) {
            while (mImagePoolIniting) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ImageItem item = mItemsMap.get(key);
            if (item != null) {
                if (level >= PoolItem.LEVEL_MEMORY) {
                    item.update(field, value);
                }
                if (level >= PoolItem.LEVEL_DISK) {
                    if (mDataBase != null) {
                        mDataBase.update("image", item.createContentValues(), "_id = " + item.getValue("_id"), null);
                    }
                }
            }
        }
    }

    /**
     * A record whose fields are stored as strings through PoolItem's update, getValue and
     * hasValue. The default constructor seeds the three time fields with "0" and lastPullIn with
     * "false".
     */
    public static class ImageItem extends PoolItem {
        public static final String IMAGE_ITEM_FIELD_LAST_PULL_IN = "lastPullIn";
        public final static String TRUE = "true";
        public final static String FALSE = "false";
        private HashMap<String, String> datas = new HashMap<String, String>();

        public ImageItem() {
            this.update("exifTime", String.valueOf(0));
            this.update("createTime", String.valueOf(0));
            this.update("changedHandlyTime", String.valueOf(0));
            this.update(IMAGE_ITEM_FIELD_LAST_PULL_IN, FALSE);
        }
        /**
         * Uses the first positive value among changedHandlyTime, exifTime and createTime in that
         * order. With 0, 1500 and 900, the result is 1500; if all three are 0, the result is 0.
         */
        public synchronized long getImageItemTime() {
            long time = Long.valueOf(getValue("changedHandlyTime"));
            if (time <= 0) {
                time = Long.valueOf(getValue("exifTime"));
            }
            if (time <= 0) {
                time = Long.valueOf(getValue("createTime"));
            }
            return time;
        }

        @Override
        public synchronized ContentValues createContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("shakey", getValue("shakey"));
            cv.put("picId", getValue("picId"));
            cv.put("thumbUrl", getValue("thumbUrl"));
            cv.put("detailUrl", getValue("detailUrl"));
            cv.put("originalUrl", getValue("originalUrl"));
            cv.put("shareUrl", getValue("shareUrl"));
            cv.put("thumbPath", getValue("thumbPath"));
            cv.put("detailPath", getValue("detailPath"));
            cv.put("recordUrl", getValue("recordUrl"));
            cv.put("recordPath", getValue("recordPath"));
            cv.put("recordLength", getValue("recordLength"));
            cv.put("exifTime", getValue("exifTime"));
            cv.put("createTime", getValue("createTime"));
            cv.put("changedHandlyTime", getValue("changedHandlyTime"));
            cv.put("pullinTime", getValue("pullinTime"));
            cv.put("longitude", getValue("longitude"));
            cv.put("latitude", getValue("latitude"));
            cv.put("address", getValue("address"));
            cv.put("city", getValue("city"));
            cv.put("comment", getValue("comment"));
            cv.put("userOwner", getValue("userOwner"));
            cv.put("galleryOwner", getValue("galleryOwner"));
            cv.put("changeInfoTime", getValue("changeInfoTime"));
            //按应用版本选择录音修改时间的列名
            if (curVersion < 2015061625) {
                cv.put("changeRrcordTime", getValue("changeRrcordTime"));
            } else {
                if(hasValue("changeRrcordTime")){
                    cv.put("changeRrcordTime", getValue("changeRrcordTime"));
                }else{
                    cv.put("changeRecordTime", getValue("changeRecordTime"));
                }

            }
            return cv;
        }

        /**
         * Reads one row at the cursor's current position into a new item; _id is read as an int
         * and stored as its string form.
         */
        public synchronized static ImageItem createItem(Cursor cursor) {
            ImageItem item = new ImageItem();
            item.update("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            item.update("shakey", cursor.getString(cursor.getColumnIndex("shakey")));
            item.update("picId", cursor.getString(cursor.getColumnIndex("picId")));
            item.update("thumbUrl", cursor.getString(cursor.getColumnIndex("thumbUrl")));
            item.update("detailUrl", cursor.getString(cursor.getColumnIndex("detailUrl")));
            item.update("originalUrl", cursor.getString(cursor.getColumnIndex("originalUrl")));
            item.update("shareUrl", cursor.getString(cursor.getColumnIndex("shareUrl")));
            item.update("thumbPath", cursor.getString(cursor.getColumnIndex("thumbPath")));
            item.update("detailPath", cursor.getString(cursor.getColumnIndex("detailPath")));
            item.update("recordUrl", cursor.getString(cursor.getColumnIndex("recordUrl")));
            item.update("recordPath", cursor.getString(cursor.getColumnIndex("recordPath")));
            item.update("recordLength",cursor.getString(cursor.getColumnIndex("recordLength")));
            item.update("exifTime", cursor.getString(cursor.getColumnIndex("exifTime")));
            item.update("createTime", cursor.getString(cursor.getColumnIndex("createTime")));
            item.update("changedHandlyTime", cursor.getString(cursor.getColumnIndex("changedHandlyTime")));
            item.update("pullinTime", cursor.getString(cursor.getColumnIndex("pullinTime")));
            item.update("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
            item.update("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
            item.update("address", cursor.getString(cursor.getColumnIndex("address")));
            item.update("city", cursor.getString(cursor.getColumnIndex("city")));
            item.update("comment", cursor.getString(cursor.getColumnIndex("comment")));
            item.update("userOwner", cursor.getString(cursor.getColumnIndex("userOwner")));
            item.update("galleryOwner", cursor.getString(cursor.getColumnIndex("galleryOwner")));
            item.update("changeInfoTime", cursor.getString(cursor.getColumnIndex("changeInfoTime")));
            //按应用版本选择录音修改时间的列名
            if (curVersion < 2015061625) {
                item.update("changeRrcordTime", cursor.getString(cursor.getColumnIndex("changeRrcordTime")));
            }else {
                // At or above the threshold version, a NULL changeRrcordTime column means the
                // value comes from changeRecordTime, so exactly one of the two keys gets set.
                if(cursor.isNull(cursor.getColumnIndex("changeRrcordTime"))){
                    item.update("changeRecordTime", cursor.getString(cursor.getColumnIndex("changeRecordTime")));
                }else {
                    item.update("changeRrcordTime", cursor.getString(cursor.getColumnIndex("changeRrcordTime")));
                }
            }
            return item;
        }

        @Override
        public String toString() {
            return datas.toString();
        }



        /**
         * Removes the item's thumbnail and detail files from disk if they exist.
         */
        public synchronized void deleteCacheFile() {
            deleteFile(getValue("thumbPath"));
            deleteFile(getValue("detailPath"));
        }

        public synchronized void deleteRecordFile(){
            String recordFilePath = getValue("recordPath");
            deleteFile(recordFilePath);
        }

        /**
         * Skips both a null path and the literal text "null", since either can come back from
         * stored string fields. The result of delete is not checked.
         */
        private void deleteFile(String filePath) {
            if (filePath != null && !filePath.equals("null")) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * An ImageItem that also owns a separate list of member items. Members can be kept newest
     * first through addItemByPullInTime or oldest first through addItemByPullInTimeForUp; mixing
     * the two on one group leaves no single order.
     */
    public static class ImageGroup extends ImageItem {
        private List<ImageItem> lists = new LinkedList<ImageItem>();
        public List<ImageItem> getImagesList() {
            return lists;
        }
        public int getGroupSize() {
            return lists.size();
        }
        public void addItemByPullInTime(ImageItem item) {
            insertIntoList(lists, item);
        }
        public void addItemByPullInTimeForUp(ImageItem item){
            insertIntoListForUp(lists, item);
        }
        public void clearGroupImage(){
            lists.clear();
        }
    }

    /**
     * Group tied to a calendar day. Each comparison converts both its own date and the given date
     * with TimeUtils.timestampFormData and compares the results.
     */
    public static class SameDayImageGroup extends ImageGroup {
        public int mYear;
        public int mMonth;
        public int mDay;
        public SameDayImageGroup() {
        }
        public SameDayImageGroup(int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
        }
        public boolean sameDay(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) == TimeUtils.timestampFormData(year, month, day);
        }
        /**
         * True when this group's day maps to a larger value than the given day.
         */
        public boolean latter(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) > TimeUtils.timestampFormData(year, month, day);
        }
        public boolean early(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) < TimeUtils.timestampFormData(year, month, day);
        }
    }
    /**
     * Group tied to an hour. The three-argument overloads ignore mHour and compare by day only,
     * while the four-argument ones include the hour.
     */
    public static class SameHourImageGroup extends ImageGroup {
        public int mYear;
        public int mMonth;
        public int mDay;
        public int mHour;
        public SameHourImageGroup() {
        }
        public SameHourImageGroup(int year, int month, int day, int hour) {
            mYear = year;
            mMonth = month;
            mDay = day;
            mHour = hour;
        }

        public boolean sameHour(int year, int month, int day, int hour) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay, mHour) == TimeUtils.timestampFormData(year, month, day, hour);
        }
        public boolean sameDay(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) == TimeUtils.timestampFormData(year, month, day);
        }
        public boolean latter(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) > TimeUtils.timestampFormData(year, month, day);
        }
        public boolean latter(int year, int month, int day, int hour) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay, mHour) > TimeUtils.timestampFormData(year, month, day, hour);
        }
        public boolean early(int year, int month, int day) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay) < TimeUtils.timestampFormData(year, month, day);
        }
        public boolean early(int year, int month, int day, int hour) {
            return TimeUtils.timestampFormData(mYear, mMonth, mDay, mHour) < TimeUtils.timestampFormData(year, month, day, hour);
        }
    }

    /**
     * Adds no members; it differs from SameDayImageGroup only by its type.
     */
    public static class NoInfoImageGroup extends SameDayImageGroup {
    }

    public static class LastPullInImageGroup extends SameDayImageGroup {
    }
}
