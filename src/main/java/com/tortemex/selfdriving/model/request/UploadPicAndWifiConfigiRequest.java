/*
 * Uploads the current user's picture, Wi‑Fi and notification settings with an "upinfo" request and
 * reads the JSON reply. The values come from the shared GetResultForRequset.uploadUserInfo at the
 * moment the parameters are built. parseDataByHand keeps msg, status and, on success, data in
 * public fields and hands back an empty UploadPicAndWifiConfigJSONItem. handleResult copies those
 * fields into it afterwards, so the two calls share state through this instance and must run in
 * that order.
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

public class UploadPicAndWifiConfigiRequest extends HttpRequest {
	
	/**
	 * Refilled from the shared static on each getRequestParams call rather than being supplied to
	 * the constructor.
	 */
	private UploadUserInfo mUploadUserInfo = null;
	public String mMsg;
	public String mStatus;
	public String mData;

	public UploadPicAndWifiConfigiRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		
		// Whatever was last stored in the shared static is sent. It has to be non-null here, since
		// its getters are called below.
		mUploadUserInfo = GetResultForRequset.uploadUserInfo;
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		String method = "upinfo";
		params.add(new BasicNameValuePair("m", method));
		params.add(new BasicNameValuePair("token", mUploadUserInfo.getmToken()));
		params.add(new BasicNameValuePair("uid", mUploadUserInfo.getmUid()));
		// Fixed at "2" here, while the phone-bind request sends "1".
		params.add(new BasicNameValuePair("utype", "2"));
		params.add(new BasicNameValuePair("picConfig", mUploadUserInfo.getmPicConfig()));
		params.add(new BasicNameValuePair("wifiConfig", mUploadUserInfo.getmWifiConfig()));
		params.add(new BasicNameValuePair("notificationStatus", mUploadUserInfo.getmNotificationStatus()));
		
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://u.auto.example//api/user.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		
		if (!(data instanceof String)) {
			Log.d("request", "data wrong");
		}

		UploadPicAndWifiConfigJSONItem item = new UploadPicAndWifiConfigJSONItem();

		try {
			// Non-string input was only logged above, so the cast still runs here. JSON errors,
			// including a missing "msg" or "status", are caught below, and the item is returned
			// unfilled.
			JSONObject jsonObject = new JSONObject((String)data);
			mMsg = jsonObject.getString("msg");
			mStatus = jsonObject.getString("status");

			// Only a case-insensitive "true" counts as success. Any other status, such as "ok",
			// leaves mData at its previous value.
			boolean status = Boolean.parseBoolean(mStatus);
			if (status) {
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
		// Rejects any item that parseDataByHand did not create, as a parse failure.
		if (!(item instanceof UploadPicAndWifiConfigJSONItem)) {
			throw new ParseDataException("handleResult fail");
		}

		// Copies the values kept during parsing into the item. The item's own fields are left null
		// until this runs.
		UploadPicAndWifiConfigJSONItem tmp = (UploadPicAndWifiConfigJSONItem) item;
		tmp.msg = this.mMsg;
		tmp.status = this.mStatus;
		tmp.data = this.mData;
	}

	static public class UploadPicAndWifiConfigJSONItem extends BaseJSONItem {

		private static final long serialVersionUID = 4809671475398973028L;
		public String data;

		public UploadPicAndWifiConfigJSONItem() {
			super();
			addFieldPath("data", "data");
		}
	}
}
