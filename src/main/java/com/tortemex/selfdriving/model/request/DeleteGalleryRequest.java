/*
 * Asks the photo endpoint to delete one of a user's photos, sending the shared token plus the user
 * and photo ids given at construction. isDeleteServerSuccess takes the raw reply text and reports
 * success for every status except the exact string "false".
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGalleryRequest extends HttpRequest {

	private String mGalleryId;
    private String mUserInfo;
	
	/**
	 * The arguments come in the order user info, then gallery id. The id is sent as pid and the
	 * user info as uid.
	 */
	public DeleteGalleryRequest(Context context, Handler handler, 
			               String userInfo, String galleryId) {
		super(context, handler);
		mGalleryId = galleryId;
		mUserInfo = userInfo;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("m", "delmyphoto"));
		
		// The token is read from BaseApplication.sAccessToken at param-building time, not at
		// construction.
		params.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
	
		params.add(new BasicNameValuePair("uid", mUserInfo));
        
		params.add(new BasicNameValuePair("pid", mGalleryId));
		
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}

	public boolean isDeleteServerSuccess(String deleteGalleryReturn) throws JSONException {
		JSONObject obj = new JSONObject(deleteGalleryReturn);
		
        // msg is fetched only so that a reply lacking it throws JSONException; its value is
        // unused.
        obj.getString("msg");
        String status = obj.getString("status");

		if ( status.equals("false")) {
			return false;
		} else {
			return true;
		}
	}
	
}
