/*
 * Carries one picture's fields as the server sends them and writes them into an item of the local
 * image pool. getPicInfoFromServer fills an instance from a JSON object, and copyToLocal then
 * pushes its values into a given ImageItem at disk level. Every key but "uploadTime" is required,
 * so a missing one throws JSONException. Server time strings become timestamps through TimeUtils
 * before storage.
 */
package com.tortemex.selfdriving.bean;

import android.util.Log;

import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PicInfoFromServer {
	/**
	 * Tag for the debug log line written while parsing.
	 */
	private static final String TAG = "PicInfoFromServer" ;
	public int picid;
	public int uid;
	public String detailUrl;
	public String originalUrl;
	public String thumbUrl;
	public String shareUrl;
	public String voiceUrl;
	public String shootTime;
	public String essay;
	public String latitude;
	public String longitude;
	public String position;
	public String uploadTime;
	public String appModifyTime;
	public String shaKey;
	public int playtime;
	public String voiceModifyTime;
	/**
	 * The fields are read in a fixed order, and the first missing or unreadable key throws
	 * JSONException. In that case the partly filled object is discarded and never returned.
	 */
	public static PicInfoFromServer getPicInfoFromServer(JSONObject jobj) throws JSONException{
		PicInfoFromServer pifs = new PicInfoFromServer();
		
		pifs.picid 			= jobj.getInt("id");
		pifs.uid 			= jobj.getInt("userInfo");
		pifs.detailUrl 		= jobj.getString("uri") ;
		pifs.originalUrl 	= jobj.getString("originalUri");
		pifs.thumbUrl 		= jobj.getString("thumbUri") ;
		pifs.shareUrl 		= jobj.getString("shareUri");
		pifs.voiceUrl 		= jobj.getString("voiceUri");
		pifs.shootTime 		= jobj.getString("shootTime");
		pifs.essay 			= jobj.getString("essay");
		pifs.latitude 		= jobj.getString("latitude");
		pifs.longitude 		= jobj.getString("longitude");
		pifs.position 		= jobj.getString("position");
		// "uploadTime" is the one optional key; when it is absent the field stays null.
		// copyToLocal never reads it, so its value does not reach the pool.
		pifs.uploadTime 	= jobj.has("uploadTime")? jobj.getString("uploadTime") : null ;
		pifs.appModifyTime 	= jobj.getString("appModifyTime");
		pifs.shaKey 		= jobj.getString("pickey");
		// playtime must parse as an int, and copyToLocal stores it as the record length.
		pifs.playtime 		= jobj.getInt("playtime"); 
		
		Log.d(TAG, "getPicInfoFromServer : picInfoFromServer.playtime == " + pifs.playtime) ;
		
		pifs.voiceModifyTime = jobj.getString("voiceModifyTime") ;
		
		return pifs;
	}
	/** 
	 * @description 
	 *   获取到来自服务器的照片信息后，把更改的信息写入本地的照片池
	 */
	public void copyToLocal(ImagePool pool, ImagePool.ImageItem imgItem){
		// Every write targets PoolItem.LEVEL_DISK on the same imgItem, one key at a time. Pool key
		// names differ from JSON names; for example, "pickey" lands under "shakey" and "position"
		// under "address".
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "shakey", shaKey) ;
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "picId", String.valueOf(picid));
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "detailUrl",  detailUrl) ;
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "originalUrl", originalUrl);
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "shareUrl", shareUrl) ;
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "thumbUrl", thumbUrl);
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "address", position);
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "comment", essay) ;
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "latitude", latitude);
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "longitude", longitude);
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "recordUrl", voiceUrl);
		// Numbers are stored as text; a playtime of 12 becomes "12".
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "recordLength", String.valueOf(playtime));
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "changeRecordTime", String.valueOf(TimeUtils.timestampFromReadableTime(voiceModifyTime)));
		// The shoot time is converted to a timestamp and stored under "changedHandlyTime".
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "changedHandlyTime", String.valueOf(TimeUtils.timestampFromReadableTime(String.valueOf(shootTime))));
		// The server's modify time becomes the local change time, as for a picture that comes
		// down new, so the next sync compares against the copy just made.
		pool.updateItem(PoolItem.LEVEL_DISK, imgItem, "changeInfoTime", String.valueOf(TimeUtils.timestampFromReadableTime(appModifyTime)));
	}
}
