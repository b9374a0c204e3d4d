package com.tortemex.selfdriving.database;

import android.provider.BaseColumns;

/**
 * 用来和数据库进行交互的类。用来保存和处理照片数据库的相关内容。
 * 
 * 
 */
public class ImageStorageDBColumns implements BaseColumns {
	/**
	 * The name of the column which contains the pic shakey.
	 */
	public static final String COLUMN_NAME_SHA_KEY = "shakey";
	/**
	 * The name of the column which contains the picId.
	 */
	public static final String COLUMN_NAME_PIC_ID = "picId";

	/**
	 * The name of the column which contains the pic thumbUrl.
	 */
	public static final String COLUMN_NAME_THUMB_URL = "thumbUrl";
	/**
	 * The name of the column which contains the pic detailUrl.
	 */
	public static final String COLUMN_NAME_DETAIL_URL = "detailUrl";
	/**
	 * The name of the column which contains the pic originalUrl.
	 */
	public static final String COLUMN_NAME_ORIGINAL_URL = "originalUrl";
	/**
	 * The name of the column which contains the pic shareUrl.
	 */
	public static final String COLUMN_NAME_SHARE_URL = "shareUrl";
	/**
	 * The name of the column which contains the pic thumbPath.
	 */
	public static final String COLUMN_NAME_THUMB_PATH = "thumbPath";
	/**
	 * The name of the column which contains the pic detailPath.
	 */
	public static final String COLUMN_NAME_DETAIL_PATH = "detailPath";
	/**
	 * The name of the column which contains the pic recordUrl.
	 */
	public static final String COLUMN_NAME_RECORD_URL = "recordUrl";
	/**
	 * The name of the column which contains the pic recordPath.
	 */
	public static final String COLUMN_NAME_RECORD_PATH = "recordPath";
	/**
	 * The name of the column which contains the pic recordLength.
	 */
	public static final String COLUMN_NAME_RECORD_LENGTH = "recordLength";
	/**
	 * The name of the column which contains the pic exifTime.
	 */
	public static final String COLUMN_NAME_EXIF_TIME = "exifTime";
	/**
	 * The name of the column which contains the pic createTime.
	 */
	public static final String COLUMN_NAME_CREATED_TIME = "createTime";
	/**
	 * The name of the column which contains the pic changedHandlyTime.
	 */
	public static final String COLUMN_NAME_CHANGED_HANDLY_TIME = "changedHandlyTime";
	/**
	 * The name of the column which contains the pic pullinTime.
	 */
	public static final String COLUMN_NAME_PULL_IN_TIME = "pullinTime";
	/**
	 * The name of the column which contains the pic longitude.
	 */
	public static final String COLUMN_NAME_LONGITUDE = "longitude";
	/**
	 * The name of the column which contains the pic latitude.
	 */
	public static final String COLUMN_NAME_LATITUDE = "latitude";
	/**
	 * The name of the column which contains the pic address.
	 */
	public static final String COLUMN_NAME_ADDRESS = "address";
	/**
	 * The name of the column which contains the pic city.
	 */
	public static final String COLUMN_NAME_CITY = "city";
	/**
	 * The name of the column which contains the pic comment.
	 */
	public static final String COLUMN_NAME_COMMENT = "comment";
	/**
	 * The name of the column which contains the user which the pic owners to.
	 */
	public static final String COLUMN_NAME_USER_OWNER = "userOwner";
	/**
	 * The name of the column which contains the gallery which the pic owners
	 * to.
	 */
	public static final String COLUMN_NAME_GALLERY_OWNER = "galleryOwner";
	/**
	 * The name of the column which contains the pic lastChangeInfoTime.
	 */
	public static final String COLUMN_NAME_CHANGE_INFO_TIME = "changeInfoTime";
	/**
	 * The name of the column which contains the pic lastChangeRecordTime.
	 */
	public static final String COLUMN_NAME_CHANGE_RECORD_TIME = "changeRecordTime";
	/**
	 * The error name of the column which contains the pic
	 * lastChangeRecordTime.
	 */
	public static final String COLUMN_NAME_CHANGE_RECORD_TIME_COPY = "changeRrcordTime";
}
