/*
 * Reports a share to user.php, posting m=share with token, uid, pid, user type, the getmWabUrl
 * value as wap, target, device type and ip from GetResultForRequset.shareUtils. The JSON reply is
 * parsed by hand into msg, status and data on this request, and handleResult, called after
 * parseDataByHand by HttpRequest.parseData, copies them into the ShareCountJSONItem.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.ShareUtils;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享接口请求
 */
public class ShareCountRequest extends HttpRequest {
	/**
	 * 接口访问标示
	 */
	public String mMsg;

	/**
	 * 接口状态
	 */
	public String mStatus;

	/**
	 * 接口返回数据
	 */
	public JSONArray mData;

	/**
	 * 分享需要的参数类
	 */
	private ShareUtils shareUtils = null;

	public ShareCountRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Reread on each of the two calls HttpRequest makes per request; a null holder throws
		// NullPointerException before any network call.
		shareUtils = GetResultForRequset.shareUtils;

		final List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("m", "share"));
		params.add(new BasicNameValuePair("token", shareUtils.getmToken()));
		params.add(new BasicNameValuePair("uid", shareUtils.getmUid()));
		params.add(new BasicNameValuePair("pid", shareUtils.getmPid()));
		// utype, target, deviceType and ip go through toString, so a null in any of them throws
		// NullPointerException while the URL is adjusted, outside the RequestException wrapping.
		params.add(new BasicNameValuePair("utype", shareUtils.getmUtype().toString()));
		params.add(new BasicNameValuePair("wap", shareUtils.getmWabUrl()));
		params.add(new BasicNameValuePair("target", shareUtils.getmTarget().toString()));
		params.add(new BasicNameValuePair("deviceType", shareUtils.getmDeviceType().toString()));
		params.add(new BasicNameValuePair("ip",shareUtils.getmIp().toString()));

		return params;
	}

	@Override
	protected String getRequestURL() {
		return "http://api.example//api/user.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data) throws ParseDataException {
		if (data == null || !(data instanceof String)) {
			Log.d("request", "data wrong");
		}
		final ShareCountJSONItem item = new ShareCountJSONItem();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject((String) data);
			mMsg = jsonObject.getString("msg");
			mStatus = jsonObject.getString("status");

			// Data is read only for a status of "true" in any case; "1" or "false" keep the
			// previous mData of this instance.
			if (Boolean.parseBoolean(mStatus)){
				mData = jsonObject.getJSONArray("data");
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
		// Rejects any item not built by this class, e.g. one from setAutoParseItem.
		if( ! (item instanceof ShareCountJSONItem) ) {
			throw new ParseDataException("handleResult fail");
		}
		final ShareCountJSONItem tmp = (ShareCountJSONItem)item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}
	
	public static class ShareCountJSONItem extends BaseJSONItem{
		public JSONArray data;
		
		public ShareCountJSONItem(){
			addFieldPath("data", "data");
		}
		private static final long serialVersionUID = 4809671475398973028L;
	}
}
