/*
 * Opens userinfo.db, which holds an accesstoken table (uuid, its creation time and the token) and
 * a userinfo table (token, user id, phone, nickname, email, password, and create and modify
 * times). Column names come from AccessTokenDBColumns and UserInfoDBColumns; onCreate builds both
 * tables, while onUpgrade rebuilds only the token table.
 */
package com.tortemex.selfdriving.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 用户信息数据库的助手类。用来保存和管理accessToken 和userinfo
 *
 */
public class UserInfoDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "userinfo.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_NAME_ACCESS_TOKEN = "accesstoken";
	public static final String TABLE_NAME_USER_INFO = "userinfo";

	/**
	 * Plain CREATE TABLE without IF NOT EXISTS, so running it while the table exists throws
	 * SQLException; onUpgrade drops the table before running it again.
	 */
	private static final String CREATE_TABLE_ACCESS_TOKEN_SQL = "CREATE TABLE "
			+ TABLE_NAME_ACCESS_TOKEN + " (" + AccessTokenDBColumns._ID
			+ " INTEGER PRIMARY KEY," + AccessTokenDBColumns.COLUMN_NAME_UUID
			+ " TEXT," + AccessTokenDBColumns.COLUMN_NAME_UUID_CREATE_TIME
			+ " INTEGER," + AccessTokenDBColumns.COLUMN_NAME_ACCESS_TOKEN
			+ " TEXT" + ");";
	/**
	 * SQLite accepts VARCHAR2 as a declared type and gives those columns text affinity, while
	 * userid and the two times get integer affinity.
	 */
	private static final String CREATE_TABLE_USER_INFO_SQL = "CREATE TABLE "
			+ TABLE_NAME_USER_INFO + " (" + UserInfoDBColumns._ID
			+ " INTEGER PRIMARY KEY," + UserInfoDBColumns.COLUMN_NAME_ACCESS_TOKEN+" TEXT,"
			+ UserInfoDBColumns.COLUMN_NAME_USERID + " INTEGER,"
			+ UserInfoDBColumns.COLUMN_NAME_PHONE + " VARCHAR2,"
			+ UserInfoDBColumns.COLUMN_NAME_NICKNAME + " VARCHAR2,"
			+ UserInfoDBColumns.COLUMN_NAME_EMAIL + " VARCHAR2,"
			+ UserInfoDBColumns.COLUMN_NAME_PASSWORD + " VARCHAR2,"
			+ UserInfoDBColumns.COLUMN_NAME_CREATE_TIME + " INTEGER,"
			+ UserInfoDBColumns.COLUMN_NAME_MODIFY_TIME + " INTEGER);";

	public UserInfoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// Both tables are created in one transaction; an SQLException is logged with its
			// message and the transaction ends without being marked successful, so neither table
			// is kept.
			db.beginTransaction();
			db.execSQL(CREATE_TABLE_ACCESS_TOKEN_SQL);
			db.execSQL(CREATE_TABLE_USER_INFO_SQL);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.d("SelfDrivingTour", "sql exception in onCreate. db : "
					+ DATABASE_NAME + " : " + e);
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			Log.d("SelfDrivingTour", DATABASE_NAME + "update form version "
					+ oldVersion + " to " + newVersion);
			try {
				// Only the token table is rebuilt and loses its rows; the userinfo table and its
				// rows stay as they were, so a version change here cannot alter userinfo's
				// columns.
				db.beginTransaction();
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACCESS_TOKEN);
				// Runs after the drop has succeeded, so the plain CREATE TABLE does not meet an
				// existing table.
				db.execSQL(CREATE_TABLE_ACCESS_TOKEN_SQL);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.d("SelfDrivingTour", "sql exception in onUpgrade. db : "
						+ DATABASE_NAME);
			} finally {
				// Closes the transaction whether the rebuild succeeded or threw.
				db.endTransaction();
			}
		} else {
			Log.d("SelfDrivingTour", DATABASE_NAME + "refuse update database "
					+ DATABASE_NAME + " down from " + oldVersion + " to "
					+ newVersion);
		}
	}
}
