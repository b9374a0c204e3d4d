package com.tortemex.selfdriving.database;

import android.provider.BaseColumns;

/**
 * 用来和数据库进行交互的类。用来保存和管理accessToken数据库
 * 
 * 
 */
public final class AccessTokenDBColumns implements BaseColumns {

	/**
	 * The name of the column which contains the creation time of the uuid. Type: INTEGER
	 */
	public static final String COLUMN_NAME_UUID_CREATE_TIME = "uuidCreated";

	/**
	 * The name of the column which contains the uuid.
	 */
	public static final String COLUMN_NAME_UUID = "uuid";
	/**
	 * The name of the column which contains the accessToken.
	 */
	public static final String COLUMN_NAME_ACCESS_TOKEN = "accessToken";
}
