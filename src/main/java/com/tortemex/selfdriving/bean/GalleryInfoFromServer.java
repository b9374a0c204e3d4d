/*
 * Carries one gallery's fields as the server sends them during sync and writes them into the local
 * gallery pool. getGalleryInfoFromServer builds an instance from a JSON object. copyFromServer
 * then copies its values into one pool entry, so parsing has to happen first. All eleven keys are
 * read with getInt or getString, so one missing key throws JSONException and no object is
 * returned.
 */
package com.tortemex.selfdriving.bean;

import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @description 
 *   与服务器同步时，获取来自服务器的专辑信息
 */
public class GalleryInfoFromServer {

	public int galleryId;
	public String shareUrl;
	public String galleryKey;
	public int userId;
	public String title;
	public String essay;
	public String coverKey;
	public String coverUrl;
	public int picCount;
	public String createTime;
	public String appModifyTime;
	
	/**
	 * A missing key, for example "appModifyTime", ends the parse with JSONException, so the caller
	 * gets either a fully filled object or an exception.
	 */
	public static GalleryInfoFromServer getGalleryInfoFromServer(JSONObject jobj) throws JSONException{
		GalleryInfoFromServer gifs = new GalleryInfoFromServer();
		
		gifs.galleryId 		= jobj.getInt("id");
		gifs.shareUrl 		= jobj.getString("shareUri");
		gifs.galleryKey 	= jobj.getString("galleryKey");
		// The user id is read from the key "userInfo", which must hold a value getInt can read as
		// an int.
		gifs.userId 		= jobj.getInt("userInfo");
		gifs.title 			= jobj.getString("title");
		gifs.essay 			= jobj.getString("essay");
		gifs.coverKey 		= jobj.getString("coverPicKey");
		gifs.coverUrl 		= jobj.getString("coverImage");
		gifs.picCount 		= jobj.getInt("picCount");
		gifs.createTime 	= jobj.getString("createTime");
		gifs.appModifyTime 	= jobj.getString("appModifyTime");
		
		return gifs;
	}
	
	/** 
	 * @description 
	 *   获取到来自服务器的专辑信息后，把更改的信息写入本地的专辑池
	 */
	public static void copyFromServer(GalleryPool pool, int poolIndex, String galleryKey, GalleryInfoFromServer gifs){
		// Each write goes to the entry chosen by poolIndex and the galleryKey argument, with the
		// value stored as a string; userId is not copied.
		pool.updateItem(poolIndex, galleryKey, "galleryId", String.valueOf(gifs.galleryId));
		pool.updateItem(poolIndex, galleryKey, "shareUrl", gifs.shareUrl);
		pool.updateItem(poolIndex, galleryKey, "galleryKey",  gifs.galleryKey) ;
		pool.updateItem(poolIndex, galleryKey, "galleryTitle", gifs.title);
		pool.updateItem(poolIndex, galleryKey, "galleryDigest", gifs.essay);
		pool.updateItem(poolIndex, galleryKey, "galleryCoverKey", gifs.coverKey) ;
		pool.updateItem(poolIndex, galleryKey, "galleryCoverUrl", gifs.coverUrl);
		pool.updateItem(poolIndex, galleryKey, "galleryPicsNum", String.valueOf(gifs.picCount));
		// Both times arrive as readable strings and are turned into timestamps by TimeUtils before
		// being stored as text.
		pool.updateItem(poolIndex, galleryKey, "galleryCreatedtime", String.valueOf(TimeUtils.timestampFromReadableTime(gifs.createTime)));
		pool.updateItem(poolIndex, galleryKey, "changeInfoTime", String.valueOf(TimeUtils.timestampFromReadableTime(gifs.appModifyTime)));
	}
	
}
