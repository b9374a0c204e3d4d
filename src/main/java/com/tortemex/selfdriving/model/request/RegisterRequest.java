/*
 * Sends the registration call to user.php as a POST form with m=reg, the token, phone, user name,
 * password, the weibo, QQ and weixin name and key pairs, and user type, all from the shared
 * GetResultForRequset.registerUtils. The JSON reply is parsed by hand: parseDataByHand keeps msg,
 * status and data on this request, and handleResult, called next by HttpRequest.parseData, copies
 * them into the RegisterJSONItem. ResetPswRequest reads the same holder.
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

/**
 * 注册http请求
 */
public class RegisterRequest extends HttpRequest {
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
	 * 注册需要的参数类
	 */
	private RegisterUtils registerUtils = null;

	public RegisterRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Reread on every call, and HttpRequest calls this twice per request; a null holder throws
		// NullPointerException before any network call.
		registerUtils = GetResultForRequset.registerUtils;

		final List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("m", "reg"));
		params.add(new BasicNameValuePair("token", registerUtils.getmToken()));
		params.add(new BasicNameValuePair("uphone", registerUtils.getmUphone()));
		params.add(new BasicNameValuePair("uname", registerUtils.getmUname()));
		params.add(new BasicNameValuePair("upass", registerUtils.getmUpass()));
		// The weibo pair is filled from getmSinaname and getmSinakey, so the server sees only the
		// names weiboname and weibokey.
		params.add(new BasicNameValuePair("weiboname", registerUtils.getmSinaname()));
		params.add(new BasicNameValuePair("weibokey", registerUtils.getmSinakey()));
		params.add(new BasicNameValuePair("qqname", registerUtils.getmQQname()));
		params.add(new BasicNameValuePair("qqkey", registerUtils.getmQQkey()));
		params.add(new BasicNameValuePair("weixinname", registerUtils.getmWeixinname()));
		params.add(new BasicNameValuePair("weixinkey", registerUtils.getmWeixinkey()));
		params.add(new BasicNameValuePair("utype", registerUtils.getmUtype()));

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
		final RegisterJSONItem item = new RegisterJSONItem();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject((String) data);
			mMsg = jsonObject.getString("msg");
			mStatus = jsonObject.getString("status");

			// Only a status of "true" in any case reads data; any other value keeps the previous
			// mData of this instance.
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
		// Any other item type, such as one made from a class set with setAutoParseItem, fails here
		// with ParseDataException.
		if( ! (item instanceof RegisterJSONItem) ) {
			throw new ParseDataException("handleResult fail");
		}
		final RegisterJSONItem tmp = (RegisterJSONItem)item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}
	
	public static class RegisterJSONItem extends BaseJSONItem{
		public JSONArray data;
		
		public RegisterJSONItem(){
			addFieldPath("data", "data");
		}
		private static final long serialVersionUID = 4809671475398973028L;
	}
}
