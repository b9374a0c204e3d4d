/*
 * Creates a gallery on the server with method "addmyphoto" from a local GalleryItem, then writes
 * the server's answer back into that item. getRequestParams sends only the values the item has,
 * adding the cover image's "detailUrl" taken from ImagePool. parseReturnUploadGallery must later
 * be given the reply and the GalleryPool that holds the item. It stores the new id, share link and
 * cover URL in that item.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;
import com.tortemex.selfdriving.utils.TimeUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用接口, 向服务器上传本地生成的相册信息.
 *
 */
public class UploadGalleryRequest extends HttpRequest {

	private GalleryPool.GalleryItem mGalleryItem;
	private String mUserInfo;

	/**
	 * 将本地相册信息上传到服务器
	 * 
	 * @param context
	 * @param handler
	 * @param userInfo
	 *            :用户信息
	 * @param item
	 *            ：需上传的相册内容
	 */
	public UploadGalleryRequest(Context context, Handler handler,
			String userInfo, GalleryPool.GalleryItem item) {
		super(context, handler);
		mGalleryItem = item;
		mUserInfo = userInfo;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "addmyphoto"));
		params.add(new BasicNameValuePair("token",
				BaseApplication.sAccessToken));
		params.add(new BasicNameValuePair("uid", mUserInfo));
		if (mGalleryItem.hasValue("galleryTitle")) {
			params.add(new BasicNameValuePair("title", mGalleryItem
					.getValue("galleryTitle")));
		}
		if (mGalleryItem.hasValue("galleryDigest")) {
			params.add(new BasicNameValuePair("essay", mGalleryItem
					.getValue("galleryDigest")));
		}
		if (mGalleryItem.hasValue("galleryKey")) {
			params.add(new BasicNameValuePair("galleryKey",
					mGalleryItem.getValue("galleryKey")));
		}
		// The cover key must name an image present in ImagePool; if getItem finds none, the
		// detailUrl lookup fails with a NullPointerException.
		if (mGalleryItem.hasValue("galleryCoverKey")) {
			params.add(new BasicNameValuePair("coverPicKey", mGalleryItem
					.getValue("galleryCoverKey")));
			ImagePool pool = ImagePool.getInstance(mContext);
			ImagePool.ImageItem item = pool.getItem(mGalleryItem
					.getValue("galleryCoverKey"));
			params.add(new BasicNameValuePair("coverImage", item
					.getValue("detailUrl")));
		}
		if (mGalleryItem.hasValue("galleryCreatedtime")) {
			params.add(new BasicNameValuePair("createTime", TimeUtils
					.readableTimeFromTimestamp(Long.valueOf(mGalleryItem
							.getValue("galleryCreatedtime")))));
		}
		if (mGalleryItem.hasValue("changeInfoTime")) {
			params.add(new BasicNameValuePair("appModifyTime", TimeUtils
					.readableTimeFromTimestamp(Long.valueOf(mGalleryItem
							.getValue("changeInfoTime")))));
		}
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}

	/**
	 * 解析上传相册信息函数的返回值
	 * 
	 * @param pool
	 * @param uploadGalleryReturn
	 * @throws JSONException
	 */
	public void parseReturnUploadGallery(GalleryPool pool,
			String uploadGalleryReturn) throws JSONException {
		JSONObject jsonObject = new JSONObject(uploadGalleryReturn);
		String mMsg = jsonObject.getString("msg");
		String mStatus = jsonObject.getString("status");
		Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
		Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
		// Status "false" means nothing was created, so the item is left unchanged and no exception
		// is raised.
		if (mStatus.equals("false")) {
			Log.d("request", "该用户没有上传过相册");
		} else {
			JSONArray arrayJSON = jsonObject.getJSONArray("data");
			// Exactly one created gallery is expected; an empty array or two entries both throw
			// JSONException before any update.
			if (arrayJSON.length() != 1) {
				throw new JSONException("return more than one info");
			}
			JSONObject arryObject = arrayJSON.getJSONObject(0);
			// 更新相册属性
			pool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem,
					"galleryId",
					String.valueOf(arryObject.getInt("id")));
			pool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem,
					"shareUrl",
					arryObject.getString("shareUri"));
			pool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem,
					"galleryCoverUrl",
					arryObject.getString("coverImage"));
		}
	}

}
