/*
 * Calls the system endpoint's init method with the app's UUID to obtain an access token.
 * parseDataByHand reads msg and status. On a true status it walks the data array and keeps each
 * object's token in mToken. handleResult then copies msg, status and data into the
 * AccessTokenJSONItem that parseDataByHand returned. mToken is never put into the item, so callers
 * read it from the request.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAccessTokenRequest extends HttpRequest {

	public JSONArray mData;
	public String mMsg;
	public String mStatus;
	public String mToken;

	public GenerateAccessTokenRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "init"));
		// BaseApplication.sUUID is read when params are built, so it must be set before the
		// request runs.
		params.add(new BasicNameValuePair("uuid", BaseApplication.sUUID));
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
		AccessTokenJSONItem item = new AccessTokenJSONItem();
		JSONObject result;
		try {
			result = new JSONObject((String) data);
			mMsg = result.getString("msg");
			mStatus = result.getString("status");
			if (Boolean.parseBoolean(mStatus)) {
				mData = result.getJSONArray("data");
				// Each element overwrites mToken, so the last one wins. For example, data
				// [{token:a},{token:b}] leaves mToken as b. An empty array leaves mToken
				// unchanged.
				for (int i = 0; i < mData.length(); i++) {
					JSONObject obj = (JSONObject) mData.get(i);
					mToken = obj.getString("token");

				}
				
			}
				
			Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
			Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
			Log.d(TAG, "parseDataByHand func, mToken : " + mToken);

		} catch (JSONException e) {
			// Parse errors are only printed. Fields set before the failure keep their new values,
			// the rest keep old ones, and the empty item is still returned.
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		// Throws ParseDataException for any item not of the type parseDataByHand creates.
		if (item instanceof AccessTokenJSONItem) {
		    ((AccessTokenJSONItem) item).msg = mMsg;
			((AccessTokenJSONItem) item).status = mStatus;
            ((AccessTokenJSONItem) item).data = mData;
		} else {
			throw new ParseDataException("handleResult fail");
		}
	}

	public static class AccessTokenJSONItem extends BaseJSONItem {

		private static final long serialVersionUID = 4809671475398973028L;

		public JSONArray data;

		public AccessTokenJSONItem() {
			addFieldPath("data", "data");
		}
	}
}
