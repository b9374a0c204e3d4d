package com.tortemex.selfdriving.database;

import android.provider.BaseColumns;

/**
 * 用来和数据库进行交互的类。用来保存和处理Gallery表中的相关内容。
 * 
 */
public class GalleryDBColumns implements BaseColumns {

	/**
	 * The name of the column which contains the galleryId.
	 */
	public static final String COLUMN_NAME_GALLERY_ID = "galleryId";

	/**
	 * The name of the column which contains the galleryKey.
	 */
	public static final String COLUMN_NAME_GALLERY_KEY = "galleryKey";

	/**
	 * The name of the column which contains the galleryShareUrl.
	 */
	public static final String COLUMN_NAME_GALLERY_SHARE_URL = "shareUrl";

	/**
	 * The name of the column which contains the galleryTitle.
	 */
	public static final String COLUMN_NAME_GALLERY_TITLE = "galleryTitle";

	/**
	 * The name of the column which contains the galleryCoverKey.
	 */
	public static final String COLUMN_NAME_GALLERY_COVER_KEY = "galleryCoverKey";

	/**
	 * The name of the column which contains the galleryCoverPath.
	 */
	public static final String COLUMN_NAME_GALLERY_COVER_PATH = "galleryCoverPath";

	/**
	 * The name of the column which contains the galleryCoverUrl.
	 */
	public static final String COLUMN_NAME_GALLERY_COVER_URL = "galleryCoverUrl";

	/**
	 * The name of the column which contains the galleryDigest.
	 */
	public static final String COLUMN_NAME_GALLERY_DIGEST = "galleryDigest";

	/**
	 * The name of the column which contains the galleryCreatedtime.
	 */
	public static final String COLUMN_NAME_GALLERY_CREATED_TIME = "galleryCreatedtime";

	/**
	 * The name of the column which contains the galleryPics.
	 */
	public static final String COLUMN_NAME_GALLERY_PICS = "galleryPics";

	/**
	 * The name of the column which contains the galleryPicsNum.
	 */
	public static final String COLUMN_NAME_GALLERY_PICS_NUM = "galleryPicsNum";
	/**
	 * The name of the column which defines the gallery state.
	 */
	public static final String COLUMN_NAME_GALLERY_STATE = "state";
	/**
	 * The name of the column which contains the pic lastChangeInfoTime in
	 * gallery.
	 */
	public static final String COLUMN_NAME_GALLERY_CHANGE_INFO_TIME = "changeInfoTime";

}
