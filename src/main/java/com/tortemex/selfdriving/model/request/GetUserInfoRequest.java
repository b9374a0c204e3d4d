/*
 * Loads the signed-in user's profile from the user endpoint, stores it locally and refreshes the
 * cached avatar. The token, ukey and utype come from the shared
 * GetResultForRequset.getUserInfoUtils when the parameters are built. parseDataByHand reads msg
 * and status. It walks the data array only when status parses as true and the constructor's
 * needInfo is true. The phone number goes to ActivityVarsUtils and every profile field goes to the
 * private "personDetail" preferences. The avatar is then downloaded on a new thread, or the cached
 * copy is deleted. handleResult copies msg, status and data onto the GetUserInfoJSONItem.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.model.item.BaseJSONItem;
import com.tortemex.selfdriving.utils.ActivityVarsUtils;
import com.tortemex.selfdriving.utils.GetUserInfoUtils;
import com.tortemex.selfdriving.utils.ImageFileCache;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoRequest extends HttpRequest {
	private ByteArrayOutputStream bos;
	public String mMsg;
	public String mStatus;
	public JSONArray mData;
	private GetUserInfoUtils getUserInfoUtils = null;
	/**
	 * Hides the inherited mContext of the same name, holds the same constructor argument, and is
	 * the context used for the preferences below.
	 */
	private Context mContext;
	/**
	 * This is a boxed Boolean, so passing null makes the needInfo == true test throw
	 * NullPointerException once status is true.
	 */
	private Boolean needInfo;

	public GetUserInfoRequest(Context context, Handler handler, Boolean needInfo) {
		super(context, handler);
		mContext = context;
		this.needInfo =needInfo;		
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		getUserInfoUtils = GetResultForRequset.getUserInfoUtils;

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("m", "getinfo"));
		params.add(new BasicNameValuePair("token", getUserInfoUtils.getmToken()));
		params.add(new BasicNameValuePair("ukey", getUserInfoUtils.getmUkey()));
		params.add(new BasicNameValuePair("utype", getUserInfoUtils.getmUtype()));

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
		GetUserInfoJSONItem item = new GetUserInfoJSONItem();
		JSONObject temp;
		String phone ,nickname ,avatar ,gender ,userInfo ,county ,province ,city ,wifiConfig,picConfig,notificationStatus;
		try {
			JSONObject json = new JSONObject((String) data);

			mMsg = json.getString("msg");
			mStatus = json.getString("status");
			Log.d("request", "parseDataByHand func, mMsg : " + mMsg);
			Log.d("request", "parseDataByHand func, mStatus : " + mStatus);
			// With needInfo false, the reply's status is read but nothing is stored and mData is
			// not updated, so the caller learns only msg and status.
			if ((Boolean.parseBoolean(mStatus)) == true && needInfo == true) {
				mData = json.getJSONArray("data");
				for (int i = 0; i < mData.length(); i++) {
					temp = (JSONObject) mData.get(i);

					// phone is required: getString throws when it is missing, which skips the
					// preference save for this entry and for every later one.
					phone = temp.getString("phone");
					//保存手机号到单例模式
					ActivityVarsUtils.getInstance().put("uphone", phone);
					// Absent optional fields become null. A JSON null that is present is read by
					// getString as the text "null", which the avatar test below also treats as
					// empty.
					if(temp.has("nickname")){
						nickname = temp.getString("nickname");
					}else {
						nickname = null;
					}
					if(temp.has("notificationStatus")){
						notificationStatus = temp.getString("notificationStatus");
					}else {
						notificationStatus = null;
					}
					if(temp.has("avatar")){
						avatar = temp.getString("avatar");
					}
					else {
						avatar = null;
					}
					if(temp.has("gender")){
						gender = temp.getString("gender");
					}
					else {
						gender = null;
					}
					if(temp.has("userInfo")){
						userInfo = temp.getString("userInfo");
					}
					else {
						userInfo = null;
					}
					
					if(temp.has("county")){
						county = temp.getString("county");
					}
					else {
						county = null;
					}
					if(temp.has("province")){
						province = temp.getString("province");
					}
					else {
						province = null;
					}
					if(temp.has("city")){
						city = temp.getString("city");
					}
					else {
						city = null;
					}
					if(temp.has("wifiConfig")){
						wifiConfig = temp.getString("wifiConfig");
					}
					else {
						wifiConfig = null;
					}
					if(temp.has("picConfig")){
						picConfig = temp.getString("picConfig");
					}
					else {
						picConfig = null;
					}
					if(avatar != null && !avatar.equals("") && !avatar.equals("null")){//如果头像链接不为空
						//获取头像信息
						Log.d("request","获取用户头像");
						// The avatar is copied into a final local so the anonymous thread can use
						// it. The download runs off the calling thread because getUserLogo blocks
						// on the network, so this method returns before the image is saved.
						final String s = avatar;
						new Thread(){
							@Override
							public void run(){
								getUserLogo(s);
							}
						}.start();
					}else if(avatar == null || avatar.equals("") || avatar.equals("null")){//如果用户头像为空，把之前保存的头像删掉
						Log.d("request","用户头像为空");
						new ImageFileCache().deleteBitmap();
					}
					//保存个人信息
					SharedPreferences sharedPreferences = mContext.getSharedPreferences(
							"personDetail", Context.MODE_PRIVATE);
			        SharedPreferences.Editor personInfo = sharedPreferences.edit();//获取编辑器
					// putString with a null value removes the key, so fields missing from the
					// reply clear any value stored before.
					personInfo.putString("phone", phone);
					personInfo.putString("nickname", nickname);
					personInfo.putString("avatar", avatar);
					
					personInfo.putString("gender", gender);
					personInfo.putString("userInfo", userInfo);
					personInfo.putString("county", county);
					
					personInfo.putString("province", province);
					personInfo.putString("city", city);
					personInfo.putString("wifiConfig", wifiConfig);
					personInfo.putString("picConfig", picConfig);
					personInfo.putString("notificationStatus", notificationStatus);
					// The commit runs once per entry, so when there are several entries the last
					// entry's values remain.
					personInfo.commit();
				}
				Log.d("request", "parseDataByHand func, mData : " + mData);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}


	@Override
	protected void handleResult(AbstractRequestItem item)
			throws ParseDataException {
		if (!(item instanceof GetUserInfoJSONItem)) {
			throw new ParseDataException("handleResult fail");
		}
		GetUserInfoJSONItem tmp = (GetUserInfoJSONItem) item;
		tmp.msg = mMsg;
		tmp.status = mStatus;
		tmp.data = mData;
	}

	public static class GetUserInfoJSONItem extends BaseJSONItem {
		public JSONArray data;

		private static final long serialVersionUID = 4809671475398973028L;

		public GetUserInfoJSONItem() {

			addFieldPath("data", "data");
		}
	}
	//根据url获取用户的头像
	private void getUserLogo(String url){
		url = url+"?test=1234";
		// The method uses its own client, which is shut down in finally so its connections are
		// released whether or not the download succeeds.
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			int responseCode = response.getStatusLine().getStatusCode();
			// Only a 200 reply touches the cache; other status codes and any exception leave the
			// previous avatar file in place.
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				byte[] data = EntityUtils.toByteArray(entity);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				ImageFileCache image =  new ImageFileCache();
				// The old file is deleted only after the full body has been read and decoded, just
				// before the new bitmap is saved.
				image.deleteBitmap();
				image.saveBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
}
