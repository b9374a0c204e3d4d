/*
 * Requests an access token over the network and, on a reply whose status is "true", stores it in
 * BaseApplication.sAccessToken and adds a row with the device UUID to the local database.
 * generateToken starts the asynchronous request with this object as listener. onRequestSuccess
 * handles the reply and then messages TokenHandler, which cancels and drops the finished request.
 * The database write uses the context stored by generateToken, so that call must come before a
 * success callback.
 */
package com.tortemex.selfdriving.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.database.UserInfoDBHelper;
import com.tortemex.selfdriving.model.request.BaseRequest;
import com.tortemex.selfdriving.model.request.GenerateAccessTokenRequest;
import com.tortemex.selfdriving.net.ConnectManager;

public class GenerateToken implements BaseRequest.OnRequestListener {
	private GenerateAccessTokenRequest mGenerateAccessTokenRequest = null;
	private TokenHandler mTokenHandler;
	private Context mContext;

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void onRequestSuccess(BaseRequest request, boolean fromCache) {
		// The identity check ignores other requests, and this one once TokenHandler has cleared
		// the field.
		if (request == this.mGenerateAccessTokenRequest) {
			Log.d("SelfDrivingTour", "GenerateAccessTokenRequest onRequestSuccess");
			GenerateAccessTokenRequest req = (GenerateAccessTokenRequest) request;
			// Only the exact text "true" counts as success; any other status just logs the
			// message.
			if (req.mStatus.equals("true")) {
				Log.d("SelfDrivingTour", req.mMsg);
				BaseApplication.sAccessToken = req.mToken;
				ContentValues cv = new ContentValues();
				cv.put("uuid", BaseApplication.sUUID);
				cv.put("accessToken", BaseApplication.sAccessToken);
				cv.put("uuidCreated", System.currentTimeMillis());
				UserInfoDBHelper dbHelper = new UserInfoDBHelper(mContext);
				dbHelper.getWritableDatabase().insert("accesstoken", null, cv);
			} else {
				Log.d("SelfDrivingTour", req.mMsg);
			}
			// Sent on both branches, so the request is released whether or not a token arrived.
			mTokenHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onRequestFailed(BaseRequest request, int errorCode, boolean fromCache) {
		// Failure only logs; nothing is sent to TokenHandler, so the request field stays set.
		if (request == this.mGenerateAccessTokenRequest) {
			Log.d("SelfDrivingTour", "GenerateAccessTokenRequest request failed");
		}
	}

	@Override
	public void onRequestProgress(BaseRequest request, long progress, boolean fromCache) {
	}

	public void generateToken(Context context) {
		mTokenHandler = new TokenHandler();
		System.out.println(UUIDUtils.getUUID(context) + "-----uuid");
		BaseApplication.sUUID = UUIDUtils.getUUID(context);
		// Without a connection no request is made, though the UUID and context are still stored.
		if (ConnectManager.isNetworkConnected(context)) {
			mGenerateAccessTokenRequest = new GenerateAccessTokenRequest(context, mTokenHandler);
			mGenerateAccessTokenRequest.setOnRequestListener(this);
			mGenerateAccessTokenRequest.scheduleAsyncTask();
		}
		setmContext(context);
	}

	@SuppressLint("HandlerLeak")
	class TokenHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mGenerateAccessTokenRequest != null) {
					mGenerateAccessTokenRequest.cancelModel();
					mGenerateAccessTokenRequest = null;
				}
				// Drops any other queued what=1 messages.
				mTokenHandler.removeMessages(1);
				break;
			}
		}
	}

}
