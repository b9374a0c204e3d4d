/*
 * Builds the area-list call to the system endpoint and turns its JSON-array reply into a
 * GetAreaListJSONItem. getRequestParams reads the token from the shared
 * GetResultForRequset.getAreaList, so that object must be filled before the request builds its
 * parameters. parseDataByHand parses the reply, keeps the array in mData and caches it to
 * areaList.txt on external storage. handleResult reads what parseDataByHand stored, so the item
 * only carries data once parsing has run.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.bean.GetAreaList;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class GetAreaListRequest extends HttpRequest{
	
	private GetAreaList mGetAreaList = null;
	public String mMsg;
	public String mStatus;
	public JSONArray mData;
	/**
	 * The path is static and final, so it is built once, when the class loads, from the external
	 * storage root, and every instance shares it.
	 */
	private final static File areaListFile = new File(Environment
			.getExternalStorageDirectory()
			+ "/Android/data/" + "com.tortemex.selfdriving" + "/" + "areaList.txt");

	public GetAreaListRequest(Context context, Handler handler) {
		super(context, handler);
	}


	@Override
	protected List<NameValuePair> getRequestParams() {
		// The token is read here rather than in the constructor, so it is whatever the shared
		// holder contains when the parameters are built.
		mGetAreaList = GetResultForRequset.getAreaList;
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "getarealist"));
		params.add(new BasicNameValuePair("token", mGetAreaList.getmToken()));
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
		GetAreaListJSONItem item = new GetAreaListJSONItem();
		JSONArray json;
		try {
			// A JSONException here, for example when the reply is an object rather than an array,
			// is caught below; mData keeps its earlier value and the empty item is still returned.
			json = new JSONArray((String) data);
			// The reply is the bare area array: it carries no msg or status, only the data.
			mData = json;
        	//区域数据文件不存在时写入文件
			if (!areaListFile.exists()) {
				// The file is written only when it is absent, so later replies never refresh an
				// existing cache.
				writeStrToFile(json.toString());
			}
			
			Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
			Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
			Log.d("request", "parseDataByHand func, mData : " + mData);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Overwrites the whole file with the given text, using the platform default charset; any
	 * failure, such as unavailable external storage, is only printed.
	 */
	public void writeStrToFile(String xml){
	    FileOutputStream os;
	    try {
	        // the app's folder on external storage may not exist yet on a new install
	        areaListFile.getParentFile().mkdirs();
	        os = new FileOutputStream(areaListFile);
	        Writer writer = new OutputStreamWriter(os);
	        writer.write(xml);
	        writer.flush();
	        os.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}


	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (!(item instanceof GetAreaListJSONItem)) {
			throw new ParseDataException("handleResult fail");
		}
		// Copies the values stored by parseDataByHand onto the item; any other item type is
		// rejected with ParseDataException above.
		GetAreaListJSONItem tmp = (GetAreaListJSONItem) item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}


	/**
	 * Result item for this request; its constructor maps the JSON field "data" onto the data
	 * member through addFieldPath.
	 */
	public static class GetAreaListJSONItem extends BaseJSONItem {
		public JSONArray data;

		private static final long serialVersionUID = 4809671475398973028L;

		public GetAreaListJSONItem() {
			addFieldPath("data", "data");
		}
	}

}
