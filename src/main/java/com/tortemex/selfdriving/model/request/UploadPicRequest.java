/*
 * Uploads one ImagePool image as a multipart POST through UploadPic.postFile. Text fields are
 * mapped from the item's stored values, and the picture and voice recording are sent as file
 * parts. parseData does nothing, so the caller passes the server's reply text to
 * parseReturnAddPic. That method writes the returned URLs and picture id back to the pool's disk
 * level and merges the uploading user into the item's "##"-separated "userOwner" list.
 */
package com.tortemex.selfdriving.model.request;

import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.PicInfoFromServer;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.RequestException;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.tortemex.selfdriving.utils.UploadPic;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPicRequest extends BaseRequest {

	private String mUserInfo;

	/**
	 * The source of every upload field, and also the entry that parseReturnAddPic updates in the
	 * pool.
	 */
	private ImagePool.ImageItem mImageItem;

	public UploadPicRequest(Handler handler, String userInfo, ImagePool.ImageItem item) {
		super(handler);
		mUserInfo = userInfo;
		mImageItem = item;
	}
	
	public UploadPicRequest(String userInfo, ImagePool.ImageItem item) {
		mUserInfo = userInfo;
		mImageItem = item;
	}

	public String getRequestUrl() {
		return "http://u.auto.example//api/pic.php";
	}

	@Override
	public void parseData(Object data) throws ParseDataException {
	}

	@Override
	public Object doRequest() throws RequestException {
		String url = getRequestUrl();

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("m", "addpic");
		// The token comes from the application-wide static, not from mUserInfo or the image item.
		postParams.put("token", BaseApplication.sAccessToken);
		postParams.put("uid", mUserInfo);
		postParams.put("pid", "0");

		// Optional fields are posted only when the item holds them, under server-side names. For
		// example, "comment" becomes "essay" and "shakey" becomes "pickey".
		if (mImageItem.hasValue("comment")) {
			postParams.put("essay", mImageItem.getValue("comment"));
		}
		if (mImageItem.hasValue("address")) {
			postParams.put("position", mImageItem.getValue("address"));
		}
		if (mImageItem.hasValue("latitude")) {
			postParams.put("latitude", mImageItem.getValue("latitude"));
		}
		if (mImageItem.hasValue("longitude")) {
			postParams.put("longitude", mImageItem.getValue("longitude"));
		}
		if (mImageItem.hasValue("shakey")) {
			postParams.put("pickey", mImageItem.getValue("shakey"));
		}

		// shootTime is always sent, formatted from the item's own timestamp.
		postParams.put(
				"shootTime",
				TimeUtils.readableTimeFromTimestamp(mImageItem
						.getImageItemTime()));

		// The stored value must parse as a long, otherwise Long.valueOf throws
		// NumberFormatException out of doRequest.
		if (mImageItem.hasValue("changeInfoTime")) {
			postParams.put(
					"appModifyTime",
					TimeUtils.readableTimeFromTimestamp(Long
							.valueOf(mImageItem.getValue("changeInfoTime"))));
		}

		Map<String, File> fileParams = new HashMap<String, File>();
		if (mImageItem.hasValue("detailPath")) {
			fileParams.put("pic",
					new File(mImageItem.getValue("detailPath")));
		}

		// Once a reply has stored "recordUrl" through parseReturnAddPic, later uploads of this
		// item skip the recording and its playtime and time fields.
		if (!mImageItem.hasValue("recordUrl")) {
			if (mImageItem.hasValue("recordPath")) {
				fileParams.put("video",
						new File(mImageItem.getValue("recordPath")));

				// This assumes "recordLength" and "changeRecordTime" are present whenever
				// "recordPath" is.
				postParams.put("playtime",
						mImageItem.getValue("recordLength"));

				postParams
						.put("voiceModityTime",
								TimeUtils.readableTimeFromTimestamp(Long
										.valueOf(mImageItem
												.getValue("changeRecordTime"))));
			}
		}

		// keep the access token out of the log
		Map<String, String> loggedParams = new HashMap<String, String>(postParams);
		// Working on a copy means the token stays in postParams for the real POST.
		loggedParams.remove("token");
		Log.d("request", "postParams : " + loggedParams);
		Log.d("request", "fileParams : " + fileParams);

		return UploadPic.postFile(url, postParams, fileParams);
	}

	public void parseReturnAddPic(ImagePool imagePool, String result) throws JSONException {
		
		JSONObject jsonObject = new JSONObject(result);
		String msg = jsonObject.getString("msg");
		String status = jsonObject.getString("status");

		Log.d("request", "parseDataByHand func, mMsg : " + msg);
		Log.d("request", "parseDataByHand func, mStatus : " + status);

		// Only the exact string "false" counts as failure. Any other status goes on to read
		// "data", and a missing array throws JSONException to the caller.
		if (status.equals("false")) {
			Log.d("request", "上传图片status == false");
		} else {

			JSONArray jsonArray = jsonObject.getJSONArray("data");
			// The reply must describe exactly one picture. Any other count is logged and nothing
			// is written back.
			if (jsonArray == null || jsonArray.length() != 1) {
				Log.d("request", "上传图片 返回 的数据个数不对");
			} else {
				JSONObject jo = jsonArray.getJSONObject(0);
				PicInfoFromServer picInfoFromServer = PicInfoFromServer
						.getPicInfoFromServer(jo);
				// Only detailUrl is checked. The share, thumb and voice URLs are stored as they
				// come.
				if (picInfoFromServer.detailUrl == null) {
					Log.d("request", "上传了图片，没返回云端图片地址");
				} else {
					
					// 记录到本地
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							mImageItem, "detailUrl",
							picInfoFromServer.detailUrl);
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							mImageItem, "shareUrl",
							picInfoFromServer.shareUrl);
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							mImageItem, "thumbUrl",
							picInfoFromServer.thumbUrl);
					imagePool.updateItem(PoolItem.LEVEL_DISK,
							mImageItem, "recordUrl",
							picInfoFromServer.voiceUrl);

					imagePool.updateItem(PoolItem.LEVEL_DISK,
							mImageItem, "picId",
							String.valueOf(picInfoFromServer.picid));

					// 也要在缓存中更新mImageItem
					if (mImageItem.hasValue("userOwner")) {
						String userOwner = mImageItem
								.getValue("userOwner");
						// Splitting, then adding to a HashSet, drops duplicates. For example,
						// "a##b##a" with mUserInfo "c" gives the set {a, b, c}. It is rejoined as
						// "a##b##c##" and trimmed to "a##b##c", in whatever order the set
						// iterates.
						String[] user = userOwner.split("##");
						
						// 使用hashset去重
						HashSet<String> users = new HashSet<String>();
						for (int i = 0; i < user.length; i++) {
							users.add(user[i]);
						}
						if (mUserInfo != null) {
							users.add(mUserInfo);
						}
						
						String us = "";
						for (String u : users) {
							us = us + u + "##";
						}

						// Removes the final "##". The set always holds at least one entry, because
						// split returns at least one element, so the string is never shorter than
						// two characters.
						us = us.substring(0, us.length() - 2);
						Log.d("request", "parseReturnAddPic users : " + us);

						// Without a current user, the merged list is computed but never stored.
						if (mUserInfo != null) {
							imagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem,
									"userOwner", us);
						}
					} else {
						if (mUserInfo != null) {
							imagePool.updateItem(PoolItem.LEVEL_DISK, mImageItem,
									"userOwner", mUserInfo);
						}
					}
				}
			}
		}
	}

}
