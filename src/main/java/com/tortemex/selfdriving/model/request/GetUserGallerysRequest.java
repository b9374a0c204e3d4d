/*
 * Asks the photo endpoint for the galleries one user has uploaded and turns the reply into
 * GalleryInfoFromServer objects. The uid parameter is the string passed to the constructor, and
 * the token is read from BaseApplication.sAccessToken when the parameters are built.
 * parseReturnGetGalleryList receives the raw reply and returns the list.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.GalleryInfoFromServer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserGallerysRequest extends HttpRequest {
	private static final String TAG = "GetUserGallerysRequest";
	private String mUserInfo;

	public GetUserGallerysRequest(Context context, Handler handler, String userInfo) {
		super(context, handler);
		mUserInfo = userInfo;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		 params.add(new BasicNameValuePair("m", "getmyphoto"));
		 params.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
		 params.add(new BasicNameValuePair("uid", mUserInfo));

		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.example//api/photo.php";
	}

	/**
	 * Returns an empty list when status is "false". A missing msg, status or data key, or
	 * malformed JSON, throws JSONException instead. A two-entry data array yields two objects in
	 * reply order.
	 */
	public ArrayList<GalleryInfoFromServer> parseReturnGetGalleryList(String getGalleryListReturn) throws JSONException {
		ArrayList<GalleryInfoFromServer> result = new ArrayList<GalleryInfoFromServer>();
		JSONObject json = new JSONObject(getGalleryListReturn);
		json.getString("msg");
		String status = json.getString("status");
		if (status.equals("false")) {
			System.out.println(TAG + ":" + "该用户没有上传过相册");
		} else {
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray != null) {
				System.out.println(TAG + ":" + "已经上传了" + jsonArray.length() + "个相册");
				for (int i=0; i<jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					GalleryInfoFromServer galleryInfoFromServer = GalleryInfoFromServer.getGalleryInfoFromServer(jsonObject);
					
					result.add(galleryInfoFromServer);
				}
			}
		}
		return result;
	};
}
