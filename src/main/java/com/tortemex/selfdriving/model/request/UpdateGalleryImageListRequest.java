/*
 * Uploads a gallery's new image list with method "upphotolist", sending the token, user and
 * gallery id. The photo ids of the given image keys are looked up in ImagePool and go out as one
 * comma-separated "picid" value. updateSuccess reads the server reply separately.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.utils.ImagePool;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用接口，向服务器上传相册图片列表更新信息
 *
 */
public class UpdateGalleryImageListRequest extends HttpRequest {
	private String mUserInfo;
	private String mGalleryId;
	private String[] mImageList;

	public UpdateGalleryImageListRequest(Context context, Handler handler,
			String userInfo, String galleryId, String[] imageList) {
		super(context, handler);
		mGalleryId = galleryId;
		mUserInfo = userInfo;
		mImageList = imageList;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "upphotolist"));
		params.add(new BasicNameValuePair("token",
				BaseApplication.sAccessToken));
		params.add(new BasicNameValuePair("uid", mUserInfo));
		params.add(new BasicNameValuePair("pid", mGalleryId));
		ImagePool pool = ImagePool.getInstance(mContext);
		String imageIds = "";
		// mImageList must not be null. Keys missing from the pool or lacking "picId" are skipped;
		// for ids "7" and "9" the string grows to "7,9," and the trailing comma is cut to "7,9".
		for (String imageKey : mImageList) {
			ImagePool.ImageItem item = pool.getItem(imageKey);
			if (item != null && item.hasValue("picId"))
				imageIds = imageIds + item.getValue("picId") + ",";
		}
		// When no image had an id, no "picid" parameter is sent at all.
		if (!imageIds.equals(""))
			params.add(new BasicNameValuePair("picid", imageIds.substring(0,
					imageIds.length() - 1)));
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}

	/**
	 * 解析从网络得到的更新相册图片信息返回值
	 * 
	 * @param updateGalleryImageListRequestReturn
	 * @return updateSuccess : 更新成功时返回为true；更新失败是返回为false
	 * @throws JSONException
	 */
	public boolean updateSuccess(String updateGalleryImageListRequestReturn)
			throws JSONException {
		JSONObject jsonObject = new JSONObject(
				updateGalleryImageListRequestReturn);
		// The value is unused, but a reply with no "msg" still throws JSONException here.
		jsonObject.getString("msg");
		String mStatus = jsonObject.getString("status");

		// Only the exact lowercase "true" counts as success.
		return mStatus.equals("true");
	}

}
