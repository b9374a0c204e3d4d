/*
 * Verifies an SMS code with the user endpoint, sending token, phone, code and SMS session id from
 * the shared GetResultForRequset.phoneCodeUtils. parseDataByHand stores msg, status and the data
 * array in the request's fields and returns an empty CheckPhoneCodeJSONItem. handleResult then
 * copies those fields into the item, so the same request must parse before it handles the result.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckPhoneCodeRequest extends HttpRequest {

	public JSONArray mData;
	public String mMsg;
	public String mStatus;
	private PhoneCodeUtils phoneCodeUtils = null;

	public CheckPhoneCodeRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// The holder is read each time params are built, so the code and sid must be in place
		// before the request runs.
		phoneCodeUtils = GetResultForRequset.phoneCodeUtils;
		params.add(new BasicNameValuePair("m", "checkcode"));
		params.add(new BasicNameValuePair("token",phoneCodeUtils.getmToken()));
		params.add(new BasicNameValuePair("uphone",phoneCodeUtils.getmUphone()));
		params.add(new BasicNameValuePair("code",phoneCodeUtils.getmUcode()));
		params.add(new BasicNameValuePair("smssid",phoneCodeUtils.getmSid()));
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/user.php";
	}


	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (data instanceof String) {
			// 需要处理
		} else {
			Log.d(TAG, "data wrong");
		}
		CheckPhoneCodeJSONItem item = new CheckPhoneCodeJSONItem();
		JSONObject result;
		try {
			result = new JSONObject((String) data);
			mMsg = result.getString("msg");
			mStatus = result.getString("status");
			// Data is read whatever the status is. A reply without a data array throws here after
			// msg and status are already updated, leaving mData at its earlier value.
			mData = result.getJSONArray("data");
			Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
			Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
			Log.d(TAG, "parseDataByHand func, mData : " + mData);

		} catch (JSONException e) {
			// The exception is only printed. The item is still returned and no ParseDataException
			// is raised from this method.
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		// Any item other than a CheckPhoneCodeJSONItem makes this throw ParseDataException.
		if (item instanceof CheckPhoneCodeJSONItem) {
		    ((CheckPhoneCodeJSONItem) item).msg = mMsg;
			((CheckPhoneCodeJSONItem) item).status = mStatus;
            ((CheckPhoneCodeJSONItem) item).data = mData;
		} else {
			throw new ParseDataException("handleResult fail");
		}
	}

	public static class CheckPhoneCodeJSONItem extends BaseJSONItem {

		private static final long serialVersionUID = 4809671475398973028L;

		public JSONArray data;

		public CheckPhoneCodeJSONItem() {
			addFieldPath("data", "data");
		}
	}
}
