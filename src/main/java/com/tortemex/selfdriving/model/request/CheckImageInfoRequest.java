/*
 * Asks the photo endpoint whether an image with a given key exists, sending the shared token and
 * that key. Two helpers take the raw reply text. checkImageExistInServer turns the status into a
 * boolean. copyToLocalIfExistInServer converts the data object into a PicInfoFromServer and copies
 * it into the given local ImagePool item. The copy helper never looks at status.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.PicInfoFromServer;
import com.tortemex.selfdriving.utils.ImagePool;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckImageInfoRequest extends HttpRequest {

	private String mImageShakey;
	
	public CheckImageInfoRequest(Context context, Handler handler, String picKey) {
		super(context, handler);
		mImageShakey = picKey;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("m", "getpic"));
		
		params.add(new BasicNameValuePair("token", BaseApplication.sAccessToken));
	
		params.add(new BasicNameValuePair("pickey", mImageShakey));
		
		
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/photo.php";
	}
	
	public boolean checkImageExistInServer(String checkImageInfoRequestReturn) throws JSONException {
		JSONObject obj = new JSONObject(checkImageInfoRequestReturn);
		
        obj.getString("msg");
        String status = obj.getString("status");

		boolean checkImageExistInServer = false;
		// Any status other than the exact string "false" counts as the image existing, with no
		// check of data.
		if ( status.equals("false")) {
			checkImageExistInServer = false;
		} else {
			checkImageExistInServer = true;
		}
		return checkImageExistInServer;
	}
	
	
	public void copyToLocalIfExistInServer(ImagePool mImagePool, ImagePool.ImageItem mImageItemLocal, String checkImageInfoRequestReturn) throws JSONException {
		JSONObject obj = new JSONObject(checkImageInfoRequestReturn);
		// getJSONObject throws JSONException when data is missing or is not an object, so a failed
		// lookup reaches the caller as that exception.
		JSONObject picInfo = obj.getJSONObject("data");
		
		if ( picInfo != null ) {
			PicInfoFromServer picInfoFromServer = PicInfoFromServer.getPicInfoFromServer(picInfo);
			picInfoFromServer.copyToLocal(mImagePool, mImageItemLocal);
		}
	}

}
