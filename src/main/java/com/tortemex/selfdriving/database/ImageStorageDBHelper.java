/*
 * Opens the local SQLite file imagestorage.db, which keeps photo rows in the image table and album
 * rows in the gallery table, with column names taken from ImageStorageDBColumns and
 * GalleryDBColumns. SQLiteOpenHelper calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is lower than DATABASE_VERSION. Both methods run the same two
 * CREATE statements inside one transaction, and onUpgrade drops both tables first.
 */
package com.tortemex.selfdriving.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 用来保存和管理本地拍摄的照片数据库，存储用户拍摄的照片和相册。
 * 
 * 
 */
public class ImageStorageDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "imagestorage.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which discards every photo and album
	 * row before rebuilding both tables.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_NAME_IMAGE = "image";
	public static final String TABLE_NAME_GALLERY = "gallery";

	/**
	 * 照片表中照片内容的字段
	 */
	private static final String CREATE_TABLE_IMAGE_SQL = "CREATE TABLE IF NOT EXISTS image ("
			+ ImageStorageDBColumns._ID
			+ " INTEGER PRIMARY KEY,"
			+ ImageStorageDBColumns.COLUMN_NAME_SHA_KEY
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_PIC_ID
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_THUMB_URL
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_DETAIL_URL
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_ORIGINAL_URL
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_SHARE_URL
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_THUMB_PATH
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_DETAIL_PATH
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_RECORD_URL
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_RECORD_PATH
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_RECORD_LENGTH
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_EXIF_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CREATED_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CHANGED_HANDLY_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_PULL_IN_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_LONGITUDE
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_LATITUDE
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_ADDRESS
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CITY
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_COMMENT
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_USER_OWNER
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_GALLERY_OWNER
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CHANGE_INFO_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CHANGE_RECORD_TIME
			+ " TEXT,"
			+ ImageStorageDBColumns.COLUMN_NAME_CHANGE_RECORD_TIME_COPY
			+ " TEXT" + ");";
	/**
	 * 相册表中相册字段
	 */
	private static final String CREATE_TABLE_ALBUM_SQL = "CREATE TABLE IF NOT EXISTS gallery ("
			+ GalleryDBColumns._ID
			+ " INTEGER PRIMARY KEY,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_ID
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_KEY
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_SHARE_URL
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_TITLE
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_COVER_KEY
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_COVER_PATH
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_COVER_URL
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_DIGEST
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_CREATED_TIME
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_PICS
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_PICS_NUM
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_STATE
			+ " TEXT,"
			+ GalleryDBColumns.COLUMN_NAME_GALLERY_CHANGE_INFO_TIME
			+ " TEXT" + ");";

	/**
	 * Uses the fixed file name and the current schema version with the default cursor factory.
	 */
	public ImageStorageDBHelper(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Lets a caller open the same schema under another file name or version number.
	 */
	public ImageStorageDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SelfDrivingTour", "create db : " + DATABASE_NAME);
		try {
			// Both tables are created in one transaction; if either statement throws SQLException
			// the error is only logged, setTransactionSuccessful is skipped, and endTransaction
			// rolls back, so neither table is kept.
			db.beginTransaction();
			db.execSQL(CREATE_TABLE_IMAGE_SQL);
			db.execSQL(CREATE_TABLE_ALBUM_SQL);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.d("SelfDrivingTour", "sql exception in onCreate. db : " + DATABASE_NAME);
		} finally {
			// Runs whether or not creation failed, because each beginTransaction must be matched
			// by endTransaction.
			db.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			Log.d("SelfDrivingTour", DATABASE_NAME + "update form version " + oldVersion
					+ " to " + newVersion);
			try {
				db.beginTransaction();
				// Rows are dropped rather than migrated; dropping first also means the IF NOT
				// EXISTS statements below build tables with the current column lists instead of
				// keeping the old ones.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_IMAGE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GALLERY);
				db.execSQL(CREATE_TABLE_IMAGE_SQL);
				db.execSQL(CREATE_TABLE_ALBUM_SQL);
				// If any drop or create throws, the error is only logged and this transaction ends
				// without being marked successful.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.d("SelfDrivingTour", "sql exception in onUpgrade. db : "
						+ DATABASE_NAME);
			} finally {
				db.endTransaction();
			}
		} else {
			Log.d("SelfDrivingTour", DATABASE_NAME + "refuse update database "
					+ DATABASE_NAME + " down from " + oldVersion + " to "
					+ newVersion);
		}
	}

}
