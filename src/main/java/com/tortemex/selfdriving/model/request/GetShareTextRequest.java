/*
 * Fetches the sharing texts from the system endpoint, sending no token, and stores them in the
 * private "config" preferences. parseDataByHand always records the reply's flag as shareFlag. When
 * status parses as true and flag is exactly "true", it also saves the default title, content and
 * summary texts for pictures and for groups. handleResult then copies msg, status and the data
 * array onto the GetShareTextJSONItem.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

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

public class GetShareTextRequest extends HttpRequest {
	public String mMsg;
	public String mStatus;
	public String mFlag;
	public JSONArray mData;

	public GetShareTextRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "getShareRule"));
		return params;
	}


	@Override
	protected String getRequestURL() {
		return "http://api.example//api/system.php";
	}

	@Override
	protected AbstractRequestItem parseDataByHand(Object data)
			throws ParseDataException {
		if (!(data instanceof String)) {
			Log.d("request", "data wrong");
		}
		GetShareTextJSONItem item = new GetShareTextJSONItem();
		JSONObject temp;
		try {
			JSONObject json = new JSONObject((String) data);
			mMsg = json.getString("msg");
			mStatus = json.getString("status");
			// getString throws when flag is missing, so such a reply commits nothing, not even
			// shareFlag.
			mFlag = json.getString("flag");
			
			//创建sp文件
			SharedPreferences sharedPreferences = mContext.getSharedPreferences(
					"config", Context.MODE_PRIVATE);
	        SharedPreferences.Editor config = sharedPreferences.edit();//获取编辑器
	        // shareFlag is staged before the status check, so it is saved even when the reply
	        // carries no texts.
	        config.putString("shareFlag", mFlag);
			// The flag must equal the lowercase string "true" exactly, while status is matched
			// ignoring case.
			if ((Boolean.parseBoolean(mStatus)) == true && mFlag.equals("true")) {
				//如果状态为true，说明有内容
				mData = json.getJSONArray("data");
	        	
				// Every entry writes the same six keys, so the last entry's texts are kept. A
				// missing default key throws, which skips the commit and drops every staged edit.
				for (int i = 0; i < mData.length(); i++) {
					temp = (JSONObject) mData.get(i);
					String titlePic = temp.getString("defaultTitlePic");
					String contentPic = temp.getString("defaultContentPic");
					String titleGroup = temp.getString("defaultTitleGroup");
					String contentGroup = temp.getString("defaultContentGroup");
					String summaryPic = temp.getString("defaultSummaryPic");
					String summaryGroup = temp.getString("defaultSummaryGroup");
					
					config.putString("titlePic", titlePic);
					config.putString("contentPic", contentPic);
					config.putString("titleGroup", titleGroup);
					config.putString("contentGroup", contentGroup);
					config.putString("summaryPic", summaryPic);
					config.putString("summaryGroup", summaryGroup);
				}
			}
			// commit writes all staged edits synchronously in one step. Texts from an earlier
			// reply stay stored when this reply carries none.
			config.commit();
			
			Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
			Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
			Log.d("request", "parseDataByHand func, mData : " + mData);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}


	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (!(item instanceof GetShareTextJSONItem)) {
			throw new ParseDataException("handleResult fail");
		}
		GetShareTextJSONItem tmp = (GetShareTextJSONItem) item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}


	public static class GetShareTextJSONItem extends BaseJSONItem {
		public JSONArray data;

		private static final long serialVersionUID = 4809671475398973028L;

		public GetShareTextJSONItem() {
			addFieldPath("data", "data");
		}
	}

}
