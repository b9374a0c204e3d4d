/*
 * Asks the photo endpoint for the pictures of one gallery and merges the reply into the local
 * image and gallery pools. The request names the gallery by the galleryId held in the GalleryItem
 * passed to the constructor, and takes its token from BaseApplication.sAccessToken.
 * parseGetGalleryImagesListReturn receives the raw reply. It registers each picture that ImagePool
 * does not yet know at disk level. It then writes the gallery's picture keys and their count into
 * GalleryPool under the item's galleryKey.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.PicInfoFromServer;
import com.tortemex.selfdriving.utils.GalleryPool;
import com.tortemex.selfdriving.utils.ImagePool;
import com.tortemex.selfdriving.utils.PoolItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGalleryImagesListRequest extends HttpRequest {
	private GalleryPool.GalleryItem mGalleryItem;

	public GetGalleryImagesListRequest(Context context, Handler handler, GalleryPool.GalleryItem galleryItem) {
		super(context, handler);
		mGalleryItem = galleryItem;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		 params.add(new BasicNameValuePair("m", "getlist"));
		 params.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
		 params.add(new BasicNameValuePair("pid", mGalleryItem.getValue("galleryId")));
		
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.example//api/photo.php";
	}

	/**
	 * Throws JSONException when status is the string "false" or when msg, status or data is
	 * absent; in these cases neither pool has been changed yet.
	 */
	public void parseGetGalleryImagesListReturn(GalleryPool galleryPool, int dataType, String geyGalleryImagesListRequestReturn) throws JSONException {
		ArrayList<String> imageShakeys = new ArrayList<String>();
		JSONObject json = new JSONObject(geyGalleryImagesListRequestReturn);
		json.getString("msg");
		String status = json.getString("status");
		if (status.equals("false")) {
			throw new JSONException("parseGetGalleryImagesListReturn exception");
		}
		JSONArray jsonArray = json.getJSONArray("data");
		
		ImagePool imagePool = ImagePool.getInstance(mContext);
		for (int i=0; i < jsonArray.length(); i++) {
			JSONObject picInfo = jsonArray.getJSONObject(i);
			PicInfoFromServer picInfoFromServer = PicInfoFromServer.getPicInfoFromServer(picInfo);
			String shaKey = picInfoFromServer.shaKey;
			ImagePool.ImageItem imageItemLocal = imagePool.getItem(shaKey);
			// Only pictures with no ImagePool entry are created and copied. Known pictures keep
			// their stored data, but both kinds are listed, so the gallery keeps every picture in
			// server order.
			if (imageItemLocal == null) {
				ImagePool.ImageItem imageItem = new ImagePool.ImageItem();
				imageItem.update("shakey", picInfoFromServer.shaKey);
				imagePool.insertItem(PoolItem.LEVEL_DISK, imageItem);
				
				picInfoFromServer.copyToLocal(imagePool, imageItem);
				
				imageShakeys.add(picInfoFromServer.shaKey);
			} else {
				imageShakeys.add(picInfoFromServer.shaKey);
			}
		}
		
		// Each key is followed by "##": for keys a and b this builds a##b##, and the substring
		// below drops the last two characters to leave a##b.
		String allItemsShakeyStr = "";
		
		for (String shakey : imageShakeys) {
			allItemsShakeyStr += shakey + "##";
		}
		
		// An empty data array only sets the count to 0 and leaves any earlier galleryPics value in
		// place.
		if (allItemsShakeyStr.equals("")) {
			galleryPool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem.getValue("galleryKey"),
					"galleryPicsNum", String.valueOf(0));
		} else {
			galleryPool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem.getValue("galleryKey"), 
					"galleryPics", allItemsShakeyStr.substring(0, allItemsShakeyStr.length() - 2));
			galleryPool.updateItem(PoolItem.LEVEL_DISK, mGalleryItem.getValue("galleryKey"),
					"galleryPicsNum", String.valueOf(imageShakeys.size()));
		}
	}
}
