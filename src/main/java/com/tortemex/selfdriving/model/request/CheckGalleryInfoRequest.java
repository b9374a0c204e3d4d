/*
 * Builds the photo-endpoint call that looks up a gallery by its key, sending the shared access
 * token and the key given at construction. parseCheckGalleryInfoReturn is not one of the request
 * hooks: the caller passes it the raw reply text. A "false" status yields null, and any other
 * status turns the data object into a GalleryInfoFromServer.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.GalleryInfoFromServer;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckGalleryInfoRequest extends HttpRequest {

	private String mGalleryKey;
	
	public CheckGalleryInfoRequest(Context context, Handler handler, String galleryKey) {
		super(context, handler);
		mGalleryKey = galleryKey;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("m", "getphotobykey"));
		
		// The token is read from BaseApplication.sAccessToken when params are built, so it must be
		// set by then.
		params.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
	
		params.add(new BasicNameValuePair("galleryKey", mGalleryKey));
		
		
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}
	
	public GalleryInfoFromServer parseCheckGalleryInfoReturn(String checkGalleryInfoRequestReturn) throws JSONException {
		JSONObject obj = new JSONObject(checkGalleryInfoRequestReturn);
		
        // msg is fetched only so that a reply without it throws JSONException; its value is
        // discarded.
        obj.getString("msg");
        String status = obj.getString("status");

		GalleryInfoFromServer galleryInfoFromServer = null;
		// Only the exact lowercase "false" counts as not found. Any other status requires a data
		// object, or getJSONObject throws JSONException.
		if ( status.equals("false")) {
			galleryInfoFromServer = null;
		} else {
			JSONObject galleryInfo = obj.getJSONObject("data");
			galleryInfoFromServer = GalleryInfoFromServer.getGalleryInfoFromServer(galleryInfo);
		}

		return galleryInfoFromServer;
	}

}
