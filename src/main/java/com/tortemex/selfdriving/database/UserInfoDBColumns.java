package com.tortemex.selfdriving.database;

import android.provider.BaseColumns;

/**
 * 用户信息数据库的类，用来保存用户信息的数据库
 *
 */
public final class UserInfoDBColumns implements BaseColumns {

	/**
	 * The name of the column which contains the userinfoCreateTime. Type:
	 * INTEGER
	 */
	public static final String COLUMN_NAME_CREATE_TIME = "create_time";

	/**
	 * The name of the column which contains the userinfoModifiedTime. Type:
	 * INTEGER
	 */
	public static final String COLUMN_NAME_MODIFY_TIME = "modify_time";

	/**
	 * The name of the column which contains the userid.
	 */
	public static final String COLUMN_NAME_USERID = "userid";

	/**
	 * The name of the column which contains the phone.
	 */
	public static final String COLUMN_NAME_PHONE = "phone";

	/**
	 * The name of the column which contains the password.
	 */
	public static final String COLUMN_NAME_PASSWORD = "password";

	/**
	 * The name of the column which contains the email.
	 */
	public static final String COLUMN_NAME_EMAIL = "email";

	/**
	 * The name of the column which contains the nickname.
	 */
	public static final String COLUMN_NAME_NICKNAME = "nickname";
	/**
	 * The name of the column which contains the accessToken.
	 */
	public static final String COLUMN_NAME_ACCESS_TOKEN = "accessToken";

}
