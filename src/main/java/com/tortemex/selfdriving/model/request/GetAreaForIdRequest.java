/*
 * Looks up an area through the system endpoint's getarea method, sending the token, area and area
 * type from the shared GetResultForRequset.uploadUserInfo. The reply's data is read as a single
 * string rather than an array, and only when status parses as true. parseDataByHand keeps msg,
 * status and data in fields and returns an empty GetAreaForIdJSONItem. handleResult then copies
 * those fields into that item.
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

public class GetAreaForIdRequest extends HttpRequest {

	public String mData;
	public String mMsg;
	public String mStatus;
	private UploadUserInfo mUploadUserInfo = null;

	public GetAreaForIdRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// The shared holder is read at param-building time, so it must already hold the token,
		// area and type.
		mUploadUserInfo = GetResultForRequset.uploadUserInfo;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "getarea"));
		params.add(new BasicNameValuePair("token",mUploadUserInfo.getmToken()));
		params.add(new BasicNameValuePair("area",mUploadUserInfo.getmArea()));
		params.add(new BasicNameValuePair("type",mUploadUserInfo.getmAreaType()));

		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/system.php";
	}


	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (data instanceof String) {
			// 需要处理
		} else {
			Log.d(TAG, "data wrong");
		}
		GetAreaForIdJSONItem item = new GetAreaForIdJSONItem();
		JSONObject result;
		try {
			result = new JSONObject((String) data);
			mMsg = result.getString("msg");
			mStatus = result.getString("status");
			// Boolean.parseBoolean accepts only "true", ignoring case. A status of "false" skips
			// data, leaves mData at its previous value and logs nothing.
			if (Boolean.parseBoolean(mStatus)) {
				// getString also returns a non-string data value in its text form, which matches
				// the String field in the item.
				mData = result.getString("data");
				Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
				Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
				Log.d(TAG, "parseDataByHand func, mData : " + mData);
			}

		} catch (JSONException e) {
			// Parse failures are only printed, so the item is returned and later filled with
			// whatever the fields hold.
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (item instanceof GetAreaForIdJSONItem) {
		    ((GetAreaForIdJSONItem) item).msg = mMsg;
			((GetAreaForIdJSONItem) item).status = mStatus;
            ((GetAreaForIdJSONItem) item).data = mData;
		} else {
			// Throws ParseDataException when given any item other than a GetAreaForIdJSONItem.
			throw new ParseDataException("handleResult fail");
		}
	}

	public static class GetAreaForIdJSONItem extends BaseJSONItem {

		private static final long serialVersionUID = 4809671475398973028L;

		/**
		 * Unlike the JSONArray in the other items, data here is a String, matching the getString
		 * read in parseDataByHand.
		 */
		public String data;

		public GetAreaForIdJSONItem() {
			addFieldPath("data", "data");
		}
	}
}
