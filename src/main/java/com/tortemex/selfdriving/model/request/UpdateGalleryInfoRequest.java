/*
 * Sends the edited fields of a local gallery with method "upmyphoto", keyed by its server gallery
 * id "pid". Only the GalleryItem values that are present become parameters, with local key names
 * mapped to server names. The two stored timestamps are turned into readable time strings.
 * parseUpdateGalleryInfoReturn turns the reply into either true or an exception.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.TimeUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用接口，向服务器上传更新相册信息
 *
 */
public class UpdateGalleryInfoRequest extends HttpRequest {
	private static final String TAG = "UpdateGalleryInfoRequest";

	private String mUserInfo;
	private GalleryPool.GalleryItem mGalleryItem;

	public UpdateGalleryInfoRequest(Context context, Handler handler,
			String userInfo, GalleryPool.GalleryItem item) {
		super(context, handler);
		mUserInfo = userInfo;
		mGalleryItem = item;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "upmyphoto"));
		params.add(new BasicNameValuePair("token",
				BaseApplication.sAccessToken));
		params.add(new BasicNameValuePair("uid", mUserInfo));
		// "pid" is always added, unlike the optional fields below, so the item is expected to
		// carry a "galleryId".
		params.add(new BasicNameValuePair("pid", mGalleryItem
				.getValue("galleryId")));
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
		if (mGalleryItem.hasValue("galleryCoverKey")) {
			params.add(new BasicNameValuePair("coverPicKey", mGalleryItem
					.getValue("galleryCoverKey")));
		}
		if (mGalleryItem.hasValue("galleryCreatedtime")) {
			// The stored value must be a decimal number string; anything else makes Long.valueOf
			// throw NumberFormatException while the parameters are built.
			params.add(new BasicNameValuePair("createTime", TimeUtils
					.readableTimeFromTimestamp(Long.valueOf(mGalleryItem
							.getValue("galleryCreatedtime")))));
		}
		if (mGalleryItem.hasValue("changeInfoTime")) {
			params.add(new BasicNameValuePair("appModifyTime", TimeUtils
					.readableTimeFromTimestamp(Long.valueOf(mGalleryItem
							.getValue("changeInfoTime")))));
		}
		if (mGalleryItem.hasValue("galleryCoverUrl")) {
			params.add(new BasicNameValuePair("coverImage",
					mGalleryItem.getValue("galleryCoverUrl")));
		}
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}

	/**
	 * 解析从网络得到的更新相册返回值
	 * 
	 * @param updateGalleryInfoRetuen
	 * @return updateSuccess : 更新成功时返回为true
	 * @throws JSONException
	 *             ：更新失败时抛出异常
	 */
	public boolean parseUpdateGalleryInfoReturn(String updateGalleryInfoRetuen)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(updateGalleryInfoRetuen);
		jsonObject.getString("msg");
		String mStatus = jsonObject.getString("status");

		// Only the exact string "false" counts as failure; any other status, such as "0", returns
		// true. A reply missing "msg" or "status" throws JSONException before this test.
		if (mStatus.equals("false")) {
			Log.d(TAG, "更新失败");
			throw new JSONException("update gallery info exception");
		} else {
			return true;
		}
	}
}
