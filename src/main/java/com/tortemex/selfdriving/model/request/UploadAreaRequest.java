/*
 * Uploads the user's province, city and county with method "upinfo". These values, along with the
 * token and uid, are read from the shared GetResultForRequset.uploadUserInfo at the moment the
 * parameters are built. parseDataByHand stores msg, status and, on success, data in the public
 * fields and returns an empty UploadAreaJSONItem. handleResult then fills that item from those
 * fields.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.bean.UploadUserInfo;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadAreaRequest extends HttpRequest {

	// 接口返回的字段
	public String mMsg;
	public String mStatus;
	/**
	 * Keeps its previous value, or null, whenever a reply's status is not true.
	 */
	public String mData;
	private UploadUserInfo mUploadUserInfo = null;

	public UploadAreaRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Read when the parameters are built rather than in the constructor, so changes made to
		// the shared object after construction are sent. It must be set beforehand, or the getters
		// below fail with NullPointerException.
		mUploadUserInfo = GetResultForRequset.uploadUserInfo;

		List<NameValuePair> params = new LinkedList<>();
		params.add(new BasicNameValuePair("m", "upinfo"));
		params.add(new BasicNameValuePair("token", mUploadUserInfo
				.getmToken()));
		params.add(new BasicNameValuePair("uid", mUploadUserInfo.getmUid()));
		params.add(new BasicNameValuePair("utype", "1"));
		params.add(new BasicNameValuePair("province", mUploadUserInfo
				.getmProvince()));
		params.add(new BasicNameValuePair("city", mUploadUserInfo.getmCity()));
		params.add(new BasicNameValuePair("county",
				mUploadUserInfo.getmCounty()));
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/user.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (!(data instanceof String)) {
			Log.d("request", "data wrong");
		}
		UploadAreaJSONItem item = new UploadAreaJSONItem();
		try {
			JSONObject jsonObject = new JSONObject((String) data);
			mMsg = jsonObject.getString("msg");
			mStatus = jsonObject.getString("status");
			// "data" is read as a string; a reply whose status is true but has no "data" throws,
			// while mMsg and mStatus stay set from the lines above.
			if (Boolean.parseBoolean(mStatus)) {
				mData = jsonObject.getString("data");
				Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
				Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
				Log.d("request", "parseDataByHand func, mData : " + mData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (!(item instanceof UploadAreaJSONItem)) {
			throw new ParseDataException("handleResult fail");
		} else {
			UploadAreaJSONItem tmp = (UploadAreaJSONItem) item;
			// Copies whatever the last parseDataByHand call left; before any parse, all three are
			// null.
			tmp.msg = mMsg;
			tmp.status = mStatus;
			tmp.data = mData;
		}
	}

	public static class UploadAreaJSONItem extends BaseJSONItem {

		public UploadAreaJSONItem() {
			addFieldPath("data", "data");
		}

		private static final long serialVersionUID = 4809671475398973028L;

		public String data;
	}

}
