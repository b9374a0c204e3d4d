/*
 * Sends the bind call to the user endpoint with token, phone, password, social-account names and
 * keys, and user type, all read from the shared GetResultForRequset.registerUtils. The JSON reply
 * is parsed into msg, status and, on a true status, a data array. parseDataByHand keeps these
 * values in the request's own fields and returns an empty BindJSONItem, and handleResult copies
 * the fields into that item. Both must therefore run on the same request, parse first.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.RegisterUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindRequest extends HttpRequest {

	public JSONArray mData;
	public String mMsg;
	public String mStatus;
	private RegisterUtils registerUtils = null;

	public BindRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// The static holder is read when params are built, not at construction, so it must be
		// filled before the request runs; if it is null, the first getter call throws.
		registerUtils = GetResultForRequset.registerUtils;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		
		params.add(new BasicNameValuePair("m", "bind"));
		params.add(new BasicNameValuePair("token",registerUtils.getmToken()));
		params.add(new BasicNameValuePair("uphone",registerUtils.getmUphone()));
		params.add(new BasicNameValuePair("upass",registerUtils.getmUpass()));
		
		params.add(new BasicNameValuePair("weiboname",registerUtils.getmSinaname()));
        params.add(new BasicNameValuePair("weibokey",registerUtils.getmSinakey()));
        params.add(new BasicNameValuePair("qqname",registerUtils.getmQQname()));
        params.add(new BasicNameValuePair("qqkey",registerUtils.getmQQkey()));
        params.add(new BasicNameValuePair("weixinname",registerUtils.getmWeixinname()));
        params.add(new BasicNameValuePair("weixinkey",registerUtils.getmWeixinkey()));
        
		params.add(new BasicNameValuePair("utype",registerUtils.getmUtype()));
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
		BindJSONItem item = new BindJSONItem();
		JSONObject result;
		try {
			result = new JSONObject((String) data);
			mMsg = result.getString("msg");
			mStatus = result.getString("status");
			
			// Boolean.parseBoolean accepts only "true", ignoring case. For example, a status of
			// "false" or "1" skips data and leaves mData at its earlier value.
			if (Boolean.parseBoolean(mStatus)) {
				mData = result.getJSONArray("data");
			}
				
			Log.d(TAG, "parseDataByHand func, mMsg : " + mMsg);
			Log.d(TAG, "parseDataByHand func, mStatus : " + mStatus);
			Log.d(TAG, "parseDataByHand func, mData : " + mData);

		} catch (JSONException e) {
			// A missing key or malformed reply is only printed and no ParseDataException comes
			// from here. Fields assigned before the failure keep their new values, the rest keep
			// old ones, and the item is still returned.
			e.printStackTrace();
		}
		return item;
	}

	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		// Throws ParseDataException for any item type other than the one parseDataByHand creates.
		if (item instanceof BindJSONItem) {
			((BindJSONItem) item).msg = mMsg;
			((BindJSONItem) item).status = mStatus;
            ((BindJSONItem) item).data = mData;
		} else {
			throw new ParseDataException("handleResult fail");
		}
	}

	public static class BindJSONItem extends BaseJSONItem {

		private static final long serialVersionUID = 4809671475398973028L;

		public JSONArray data;

		public BindJSONItem() {
			addFieldPath("data", "data");
		}
	}
}
