/*
 * Keeps a record's fields as strings in the shared datas map. Every accessor synchronizes on the
 * item, so one item can be filled on one thread and read on another. hasValue is stricter than
 * getValue: a missing key, null, the text "null" and the empty string all count as absent.
 * createContentValues always returns an empty set.
 */
package com.tortemex.selfdriving.utils;

import android.content.ContentValues;
import android.util.Log;

import java.util.HashMap;

public class PoolItem {

    public final static String ITEM_STATE_DELETED = "stateDeleted";
    public final static String ITEM_STATE_LOCAL = "stateLocal";
    public final static String ITEM_STATE_NET = "stateNet";
    public final static String ITEM_STATE_UPDATE = "stateUpdate";

    public final static int LEVEL_MEMORY = 1;
    public final static int LEVEL_DISK = 2;
    protected HashMap<String, String> datas = new HashMap<String, String>();

    public synchronized String getValue(String field) {
        return datas.get(field);
    }

    public synchronized boolean hasValue(String field) {
        // Example: a field stored as "null" makes this false, while getValue still returns the
        // string "null".
        return datas.containsKey(field) && datas.get(field) != null && !datas.get(field).equals("null") && !datas.get(field).equals("");
    }

    public synchronized void update(String field, String value) {
        datas.put(field, value);
    }

    public synchronized void update(String[] field, String[] value) {
        // Null arrays or mismatched lengths write nothing at all, not even the pairs that do
        // match.
        if (field == null || value == null || field.length != value.length) {
            Log.d("SelfDrivingTour", "update wrong argements");
            return;
        }
        for (int i = 0; i < field.length; i++) {
            // Calling the synchronized single-pair update while holding the lock is fine, because
            // Java monitors are reentrant.
            update(field[i], value[i]);
        }
    }

    public synchronized String toString() {
        return datas.toString();
    }

    public ContentValues createContentValues(){
        return new ContentValues();
    }
}
