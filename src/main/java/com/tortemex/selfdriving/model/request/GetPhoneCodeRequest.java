/*
 * Requests a phone verification code from the user endpoint and saves what comes back. The token
 * and phone number come from the shared GetResultForRequset.phoneCodeUtils, which is read when the
 * parameters are built. parseDataByHand parses the reply. When status parses as true, it copies
 * each entry's code and smssid into the ActivityVarsUtils singleton. handleResult then copies msg,
 * status and the data array onto the GetPhoneCodeJSONItem.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhoneCodeRequest extends HttpRequest {
	public String mMsg;
	public String mStatus;
	public JSONArray mData;
	private PhoneCodeUtils phoneCodeUtils = null;

	public GetPhoneCodeRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		// The caller must set this holder before the request builds its parameters; nothing from
		// the constructor supplies it.
		phoneCodeUtils = GetResultForRequset.phoneCodeUtils;
		params.add(new BasicNameValuePair("m", "getcode"));
		params.add(new BasicNameValuePair("token", phoneCodeUtils.getmToken()));
		params.add(new BasicNameValuePair("uphone", phoneCodeUtils.getmUphone()));

		return params;
	}


	@Override
	protected String getRequestURL() {
		return "http://api.example//api/user.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (!(data instanceof String)) {
			Log.d("request", "data wrong");
		}
		GetPhoneCodeJSONItem item = new GetPhoneCodeJSONItem();
		String code ,smssid;
		JSONObject temp;
		try {
			JSONObject json = new JSONObject((String) data);
			mMsg = json.getString("msg");
			mStatus = json.getString("status");
			// Boolean.parseBoolean ignores case, so "TRUE" also passes. Any other text skips the
			// data array and leaves mData as it was.
			if ((Boolean.parseBoolean(mStatus)) == true) {
				mData = json.getJSONArray("data");
				// Each entry overwrites the same two keys, so with several entries only the last
				// code and smssid remain.
				for (int i = 0; i < mData.length(); i++) {
					temp = (JSONObject) mData.get(i);
					code = temp.getString("code");
					smssid = temp.getString("smssid");
					//保存验证码和回调ID到单例模式
					ActivityVarsUtils.getInstance().put("code", code);
					ActivityVarsUtils.getInstance().put("smssid", smssid);
				}
			}
			
			Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
			Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
			Log.d("request", "parseDataByHand func, mData : " + mData);
		} 
		catch (JSONException e) {
			// A parse failure is only printed. The item is still returned, and fields set before
			// the failure keep their new values.
			e.printStackTrace();
		}
		return item;
	}


	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (!(item instanceof GetPhoneCodeJSONItem)) {
			throw new ParseDataException("handleResult fail");
		}
		GetPhoneCodeJSONItem tmp = (GetPhoneCodeJSONItem) item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}


	public static class GetPhoneCodeJSONItem extends BaseJSONItem {
		public JSONArray data;

		private static final long serialVersionUID = 4809671475398973028L;

		public GetPhoneCodeJSONItem() {

			addFieldPath("data", "data");
		}
	}

}
