/*
 * Fetches the welcome-screen entries with method "getWelcome" and stores each entry's "content"
 * string in ActivityVarsUtils under "splashURL". parseDataByHand parses the reply into the public
 * mMsg, mStatus and mData fields and returns an empty SplashURLJSONItem. handleResult then copies
 * those fields into that item, so it sees values only after parseDataByHand has run on the same
 * instance.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashURLRequest extends HttpRequest {

	// 接口返回的字段
	public String mMsg;
	public String mStatus;
	/**
	 * Set only when the status parses as true; otherwise it keeps whatever an earlier parse on
	 * this instance left, or null.
	 */
	public JSONArray mData;

	public SplashURLRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<>();
		params.add(new BasicNameValuePair("m", "getWelcome"));
		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.selfdriving.example//api/system.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (!(data instanceof String)) {
			Log.d("request", "data wrong");
		}
		SplashURLJSONItem item = new SplashURLJSONItem();
		try {
			JSONObject jsonObject = new JSONObject((String) data);
			mMsg = jsonObject.getString("msg");
			mStatus = jsonObject.getString("status");
			// Boolean.parseBoolean is true only for "true" in any case, so a status of "1" skips
			// the data; getString turns a JSON boolean true into "true", so both forms pass.
			if (Boolean.parseBoolean(mStatus)) {
				mData = jsonObject.getJSONArray("data");
				for(int i = 0; i < mData.length(); i++){
					JSONObject splashURLObj = (JSONObject)mData.get(i);
					String splashURL = splashURLObj.getString("content");
					// Every entry is put under the same key, one after another in array order.
					// Each element must be a JSON object with a "content" string, or a
					// JSONException ends the loop and is only printed.
					ActivityVarsUtils.getInstance().put("splashURL", splashURL);
				}
			}
			Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
			Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
			Log.d("request", "parseDataByHand func, mData : " + mData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item) throws ParseDataException {
		// Only an item of this request's own item type is accepted; any other type fails with
		// ParseDataException.
		if (!(item instanceof SplashURLJSONItem)) {
			throw new ParseDataException("handleResult fail");
		} else {
			SplashURLJSONItem tmp = (SplashURLJSONItem) item;
			tmp.msg = mMsg;
			tmp.status = mStatus;
			tmp.data = mData;
		}
	}

	public static class SplashURLJSONItem extends BaseJSONItem {

		public SplashURLJSONItem() {
			addFieldPath("data", "data");
		}

		private static final long serialVersionUID = 4809671475398973028L;

		public JSONArray data;
	}

}
