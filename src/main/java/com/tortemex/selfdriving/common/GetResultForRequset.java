/*
 * Starts the app's account, profile, area, phone-code, share and splash server requests, and turns
 * each outcome into one empty Handler message. Each getResultFor* call (and getAreaList) stores
 * the caller's Handler and fills a public static parameter holder where the call has one. It then
 * builds a fresh request object, registers this instance as its listener and schedules it. The
 * request is also kept in a per-type field, and the callbacks compare the finished request against
 * those fields by reference to learn which call it was. A success with a null status sends message
 * 1, status "true" sends 2, any other status sends 3, and a failure sends 4.
 */
package com.tortemex.selfdriving.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.BaseApplication;
import com.tortemex.selfdriving.bean.GetAreaList;
import com.tortemex.selfdriving.bean.UploadUserInfo;
import com.tortemex.selfdriving.model.request.BaseRequest;
import com.tortemex.selfdriving.model.request.BindRequest;
import com.tortemex.selfdriving.model.request.CheckPhoneCodeRequest;
import com.tortemex.selfdriving.model.request.GetAreaListRequest;
import com.tortemex.selfdriving.model.request.GetPhoneCodeRequest;
import com.tortemex.selfdriving.model.request.GetShareTextRequest;
import com.tortemex.selfdriving.model.request.GetUserInfoRequest;
import com.tortemex.selfdriving.model.request.LoginRequest;
import com.tortemex.selfdriving.model.request.RegisterRequest;
import com.tortemex.selfdriving.model.request.ResetPswRequest;
import com.tortemex.selfdriving.model.request.ShareCountRequest;
import com.tortemex.selfdriving.model.request.SplashURLRequest;
import com.tortemex.selfdriving.model.request.UploadAreaRequest;
import com.tortemex.selfdriving.model.request.UploadGenderRequest;
import com.tortemex.selfdriving.model.request.UploadNicknameRequest;
import com.tortemex.selfdriving.model.request.UploadPhoneRequest;
import com.tortemex.selfdriving.model.request.UploadPicAndWifiConfigiRequest;
import com.tortemex.selfdriving.utils.GetUserInfoUtils;
import com.tortemex.selfdriving.utils.LoginUtils;
import com.tortemex.selfdriving.utils.PhoneCodeUtils;
import com.tortemex.selfdriving.utils.RegisterUtils;
import com.tortemex.selfdriving.utils.ShareUtils;

/**
 * Acts as the single listener for every request it starts. An instance tracks at most one request
 * of each type, because starting a second request of the same type overwrites that type's field. A
 * later callback from the earlier request then matches no branch in onRequestSuccess.
 */
public class GetResultForRequset implements BaseRequest.OnRequestListener {
	
	/**
	 * Public static parameter holders, shared by every instance, so a call on one instance
	 * replaces what another instance stored. Each is replaced by its matching call before the
	 * request is built. The login, user-info, register/bind/reset, phone-code and share holders
	 * are set to null when the server answers with a status other than "true".
	 */
	public static LoginUtils loginUtils = null;
	public static GetUserInfoUtils getUserInfoUtils = null;
	public static RegisterUtils registerUtils = null;
	/**
	 * Every upload call builds a new holder with the access token and the user id, then sets only
	 * the field being changed; the other fields are not touched here.
	 */
	public static UploadUserInfo uploadUserInfo = null;
	/**
	 * Filled by getAreaList with nothing but the access token.
	 */
	public static GetAreaList getAreaList = null;
	public static PhoneCodeUtils phoneCodeUtils = null;
	public static ShareUtils shareUtils = null;
	private String TAG = "GetResultForRequset";
	/**
	 * Each instance keeps its own, so results go to the handler of the screen that owns this
	 * instance. Every getResultFor* call overwrites it, so within one instance the handler passed
	 * most recently receives the results still pending. It is assigned before each request is
	 * scheduled, so it is set by the time a callback from this listener arrives.
	 */
	private Handler mCommonHandler;
	/**
	 * One field per request type, holding the request in flight so the callbacks can identify it
	 * by reference. onRequestSuccess calls cancelModel on it and sets the field back to null,
	 * while onRequestFailed leaves it set until the next call of that type replaces it.
	 */
	private LoginRequest mLoginRequest = null;
	private GetUserInfoRequest mGetUserInfoRequest = null;
	private RegisterRequest mRegisterRequest = null;
	private BindRequest mBindRequest = null;
	private ResetPswRequest mResetPswRequest = null;
	private UploadGenderRequest mUploadGenderRequest = null;
	private UploadNicknameRequest mUploadNicknameRequest = null;
	private UploadAreaRequest mUploadAreaRequest = null;
	private UploadPhoneRequest mUploadPhoneRequest = null;
	private UploadPicAndWifiConfigiRequest mUploadPicAndWifiConfigRequest = null;
	private GetAreaListRequest mGetAreaListRequest = null;
	private GetPhoneCodeRequest mGetPhoneCodeRequest = null;
	private CheckPhoneCodeRequest mCheckPhoneCodeRequest = null;
	private ShareCountRequest mShareCountRequest = null;
	private SplashURLRequest mSplashURLRequest = null;
	private GetShareTextRequest mGetShareTextRequest = null;
	private int mResultCode = 0;
	/**
	 * Message codes sent with sendEmptyMessage, so the receiving Handler gets only this what value
	 * and no object. Codes 1 to 3 come from onRequestSuccess and 4 from onRequestFailed. Any data
	 * the request returned is not carried by the message itself.
	 */
	private static final int MSG_REQUEST_STATUS_NULL = 1;
	private static final int MSG_REQUEST_STATUS_TRUE = 2;
	private static final int MSG_REQUEST_STATUS_FALSE = 3;
	private static final int MSG_REQUEST_FAIL = 4;
	private static final int MSG_REQUEST_PROGRESS = 5;
	
	
	public int getmResultCode() {
		return mResultCode;
	}
	
	/**
	 * BaseApplication.sAccessToken is read at call time, so the token must already be in place
	 * before login is started. Phone, password and type are copied into a brand-new static
	 * loginUtils, replacing any earlier attempt's holder before the request is built.
	 */
	public void getResultForLogin(Context mContext,Handler handler,String uphone,String upass,String utype)
	{
		mCommonHandler = handler;
		loginUtils = new LoginUtils();
		loginUtils.setmToken(BaseApplication.sAccessToken);
		loginUtils.setmUphone(uphone);
		loginUtils.setmUpass(upass);
		loginUtils.setmUtype(utype);
		mLoginRequest = new LoginRequest(mContext,handler);
		// The listener is set before scheduling, so this instance is registered whenever the
		// request reports back.
		mLoginRequest.setOnRequestListener(this);
		mLoginRequest.scheduleAsyncTask();
	}
	
	/**
	 * ukey and utype go into the static getUserInfoUtils together with the current token, while
	 * needInfo is handed straight to the GetUserInfoRequest constructor rather than stored in the
	 * holder.
	 */
	public void getResultForUserInfo(Context mContext,Handler handler,String ukey,String utype,Boolean needInfo)
	{
		mCommonHandler = handler;
		getUserInfoUtils = new GetUserInfoUtils();
		getUserInfoUtils.setmToken(BaseApplication.sAccessToken);
		getUserInfoUtils.setmUtype(utype);
		getUserInfoUtils.setmUkey(ukey);
		mGetUserInfoRequest = new GetUserInfoRequest(mContext,handler,needInfo);
		mGetUserInfoRequest.setOnRequestListener(this);
		mGetUserInfoRequest.scheduleAsyncTask();
	}
	
	/**
	 * Register, bind and reset-password all store the caller's RegisterUtils object as-is in the
	 * one shared registerUtils field. Starting any of the three replaces what the other two
	 * stored, and a non-"true" answer from any of them clears it for all.
	 */
	public void getResultForRegister(Context mContext,Handler handler,RegisterUtils regUtils)
	{
		mCommonHandler = handler;
		registerUtils = regUtils;
		mRegisterRequest = new RegisterRequest(mContext,handler);
		mRegisterRequest.setOnRequestListener(this);
		mRegisterRequest.scheduleAsyncTask();
	}
	
	public void getResultForBind(Context mContext,Handler handler,RegisterUtils regUtils)
	{
		mCommonHandler = handler;
		registerUtils = regUtils;
		mBindRequest = new BindRequest(mContext,handler);
		mBindRequest.setOnRequestListener(this);
		mBindRequest.scheduleAsyncTask();
	}
	
	public void getResultForResetPsw(Context mContext,Handler handler,RegisterUtils regUtils)
	{
		mCommonHandler = handler;
		registerUtils = regUtils;
		mResetPswRequest = new ResetPswRequest(mContext,handler);
		mResetPswRequest.setOnRequestListener(this);
		mResetPswRequest.scheduleAsyncTask();
	}
	
	/**
	 * Stores the caller-built ShareUtils in the shared shareUtils field before scheduling the
	 * share-count request.
	 */
	public void getResultForShare(Context mContext,Handler handler,ShareUtils shUtils)
	{
		mCommonHandler = handler;
		shareUtils = shUtils;
		mShareCountRequest = new ShareCountRequest(mContext,handler);
		mShareCountRequest.setOnRequestListener(this);
		mShareCountRequest.scheduleAsyncTask();
	}
	
	/**
	 * Takes no request parameters: only the context and handler are passed on, and no static
	 * holder is touched.
	 */
	public void getResultForShareRule(Context mContext,Handler handler)
	{
		mCommonHandler = handler;
		mGetShareTextRequest = new GetShareTextRequest(mContext,handler);
		mGetShareTextRequest.setOnRequestListener(this);
		mGetShareTextRequest.scheduleAsyncTask();
	}
	
	/**
	 * Same flow as the share-rule call: no holder, and a non-"true" answer clears nothing.
	 */
	public void getResultForSplashURL(Context mContext,Handler handler)
	{
		mCommonHandler = handler;
		mSplashURLRequest = new SplashURLRequest(mContext,handler);
		mSplashURLRequest.setOnRequestListener(this);
		mSplashURLRequest.scheduleAsyncTask();
	}
	
	/**
	 * Follows the same flow as the getResultFor* methods despite its name. It builds a new
	 * GetAreaList holder carrying only the token, which is never cleared in onRequestSuccess.
	 */
	public void getAreaList(Context mContext,Handler handler)
	{
		mCommonHandler = handler;
		getAreaList = new GetAreaList();
		getAreaList.setmToken(BaseApplication.sAccessToken);
		mGetAreaListRequest = new GetAreaListRequest(mContext,handler);
		mGetAreaListRequest.setOnRequestListener(this);
		mGetAreaListRequest.scheduleAsyncTask();
	}
	
	/**
	 * Requesting a code and checking a code share the single phoneCodeUtils field. Starting one
	 * replaces the other's holder, and a non-"true" answer from either sets it to null.
	 */
	public void getResultForPhoneCode(Context mContext,Handler handler,PhoneCodeUtils codeUtils)
	{
		mCommonHandler = handler;
		phoneCodeUtils = codeUtils;
		mGetPhoneCodeRequest = new GetPhoneCodeRequest(mContext,handler);
		mGetPhoneCodeRequest.setOnRequestListener(this);
		mGetPhoneCodeRequest.scheduleAsyncTask();
	}
	
	public void getResultForCheckCode(Context mContext,Handler handler,PhoneCodeUtils codeUtils)
	{
		mCommonHandler = handler;
		phoneCodeUtils = codeUtils;
		mCheckPhoneCodeRequest = new CheckPhoneCodeRequest(mContext,handler);
		mCheckPhoneCodeRequest.setOnRequestListener(this);
		mCheckPhoneCodeRequest.scheduleAsyncTask();
	}
	
	/**
	 * The userInfo argument is stored as the holder's uid, and uname is the only profile field
	 * set.
	 */
	public void getResultForUploadNickname(Context mContext,Handler handler,String userInfo,String uname)
	{
		mCommonHandler = handler;
		uploadUserInfo = new UploadUserInfo();
		uploadUserInfo.setmToken(BaseApplication.sAccessToken);
		uploadUserInfo.setmUid(userInfo);
		uploadUserInfo.setmUname(uname);
		mUploadNicknameRequest = new UploadNicknameRequest(mContext,handler);
		mUploadNicknameRequest.setOnRequestListener(this);
		mUploadNicknameRequest.scheduleAsyncTask();
	}
	
	/**
	 * Same holder pattern as the nickname upload, with phone as the only field set besides token
	 * and uid.
	 */
	public void getResultForUploadPhone(Context mContext,Handler handler,String userInfo,String phone)
	{
		mCommonHandler = handler;
		uploadUserInfo = new UploadUserInfo();
		uploadUserInfo.setmToken(BaseApplication.sAccessToken);
		uploadUserInfo.setmUid(userInfo);
		uploadUserInfo.setmPhone(phone);
		mUploadPhoneRequest = new UploadPhoneRequest(mContext,handler);
		mUploadPhoneRequest.setOnRequestListener(this);
		mUploadPhoneRequest.scheduleAsyncTask();
	}
	
	/**
	 * Same holder pattern, with gender as the only profile field set.
	 */
	public void getResultForUploadGender(Context mContext,Handler handler,String userInfo,String gender)
	{
		mCommonHandler = handler;
		uploadUserInfo = new UploadUserInfo();
		uploadUserInfo.setmToken(BaseApplication.sAccessToken);
		uploadUserInfo.setmUid(userInfo);
		uploadUserInfo.setmGender(gender);
		mUploadGenderRequest = new UploadGenderRequest(mContext,handler);
		mUploadGenderRequest.setOnRequestListener(this);
		mUploadGenderRequest.scheduleAsyncTask();
	}
	
	/**
	 * Province, city and county are set together on one fresh holder, so all three travel in a
	 * single upload.
	 */
	public void getResultForUploadArea(Context mContext,Handler handler,String userInfo,String province,String city,String county)
	{
		mCommonHandler = handler;
		uploadUserInfo = new UploadUserInfo();
		uploadUserInfo.setmToken(BaseApplication.sAccessToken);
		uploadUserInfo.setmUid(userInfo);
		uploadUserInfo.setmProvince(province);
		uploadUserInfo.setmCity(city);
		uploadUserInfo.setmCounty(county);
		mUploadAreaRequest = new UploadAreaRequest(mContext,handler);
		mUploadAreaRequest.setOnRequestListener(this);
		mUploadAreaRequest.scheduleAsyncTask();
	}
	
	/**
	 * Three settings (picture, wifi and notification status) go in one holder and one request, so
	 * they succeed or fail together.
	 */
	public void getResultForUploadPicConfigAndWifiConfig(Context mContext,Handler handler,String userInfo,String picConfig,String wifiConfig,String notificationStatus)
	{
		mCommonHandler = handler;
		uploadUserInfo = new UploadUserInfo();
		uploadUserInfo.setmToken(BaseApplication.sAccessToken);
		uploadUserInfo.setmUid(userInfo);
		uploadUserInfo.setmPicConfig(picConfig);
		uploadUserInfo.setmWifiConfig(wifiConfig);
		uploadUserInfo.setmNotificationStatus(notificationStatus);
		mUploadPicAndWifiConfigRequest = new UploadPicAndWifiConfigiRequest(mContext,handler);
		mUploadPicAndWifiConfigRequest.setOnRequestListener(this);
		mUploadPicAndWifiConfigRequest.scheduleAsyncTask();

	}

	/**
	 * The if-chain compares by reference against the tracked fields, so each finished request
	 * matches at most one branch. If none matches, nothing is sent: this happens when a newer call
	 * of the same type has replaced the field, or when this request already reported and was
	 * cleared. fromCache is ignored.
	 */
	@Override
	public void onRequestSuccess(BaseRequest request, boolean fromCache) {
		// Trace: user info answers with mStatus "false". This branch cancels the request and
		// clears mGetUserInfoRequest, finds a non-null status not equal to "true", sends 3 and
		// sets getUserInfoUtils to null.
		if (request == mGetUserInfoRequest) {
			Log.d("SelfDrivingTour", "GetUserInfoRequest onRequestSuccess");
			// Clearing the field before the message is sent means a repeated success callback from
			// this same object matches no branch afterwards and sends nothing more.
			if (null != mGetUserInfoRequest) {
				mGetUserInfoRequest.cancelModel();
				mGetUserInfoRequest = null;
			}
			GetUserInfoRequest r = (GetUserInfoRequest) request;
			// A null status gets its own code 1, separate from a negative answer. The later
			// equals("true") test is exact and case-sensitive, so "True" or "1" fall through to
			// code 3.
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					// Only the negative-answer path clears the static holder; a null status leaves
					// getUserInfoUtils as it was.
					getUserInfoUtils = null;
				}
			}
		} else if (request == mLoginRequest) {
			Log.d("SelfDrivingTour", "LoginRequest onRequestSuccess");
			if (null != mLoginRequest) {
				mLoginRequest.cancelModel();
				mLoginRequest = null;
			}
			LoginRequest r = (LoginRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					// The login holder is dropped only after message 3 has been queued. A handler
					// that reads loginUtils when that message arrives will therefore find it null.
					loginUtils = null;
				}
			}
		} else if (request == mRegisterRequest) {
			Log.d("SelfDrivingTour", "RegisterRequest onRequestSuccess");
			if (null != mRegisterRequest) {
				mRegisterRequest.cancelModel();
				mRegisterRequest = null;
			}
			RegisterRequest r = (RegisterRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					// Register, bind and reset each null the shared registerUtils on a negative
					// answer, whichever of the three set it.
					registerUtils = null;
				}
			}
		} else if (request == mBindRequest) {
			Log.d("SelfDrivingTour", "BindRequest onRequestSuccess");
			if (null != mBindRequest) {
				mBindRequest.cancelModel();
				mBindRequest = null;
			}
			BindRequest r = (BindRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					registerUtils = null;
				}
			}
		} else if (request == mResetPswRequest) {
			Log.d("SelfDrivingTour", "ResetPswRequest onRequestSuccess");
			if (null != mResetPswRequest) {
				mResetPswRequest.cancelModel();
				mResetPswRequest = null;
			}
			ResetPswRequest r = (ResetPswRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					registerUtils = null;
				}
			}
		} else if (request == mSplashURLRequest) {
			// The splash, share-text, area-list and upload branches send the same three codes but
			// clear no static holder on a negative answer.
			Log.d("SelfDrivingTour", "SplashURLRequest onRequestSuccess");
			if (null != mSplashURLRequest) {
				mSplashURLRequest.cancelModel();
				mSplashURLRequest = null;
			}
			SplashURLRequest r = (SplashURLRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mShareCountRequest) {
			Log.d("SelfDrivingTour", "ShareCountRequest onRequestSuccess");
			if (null != mShareCountRequest) {
				mShareCountRequest.cancelModel();
				mShareCountRequest = null;
			}
			ShareCountRequest r = (ShareCountRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					// A negative share-count answer nulls the shared shareUtils, so the next share
					// call must supply a new one.
					shareUtils = null;
				}
			}
		} else if (request == mGetShareTextRequest) {
			Log.d("SelfDrivingTour", "GetShareTextRequest onRequestSuccess");
			if (null != mGetShareTextRequest) {
				mGetShareTextRequest.cancelModel();
				mGetShareTextRequest = null;
			}
			GetShareTextRequest r = (GetShareTextRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mGetAreaListRequest) {
			Log.d("SelfDrivingTour", "GetAreaListRequest onRequestSuccess");
			if (null != mGetAreaListRequest) {
				mGetAreaListRequest.cancelModel();
				mGetAreaListRequest = null;
			}
			GetAreaListRequest r = (GetAreaListRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mGetPhoneCodeRequest) {
			Log.d("SelfDrivingTour", "GetPhoneCodeRequest onRequestSuccess");
			if (null != mGetPhoneCodeRequest) {
				mGetPhoneCodeRequest.cancelModel();
				mGetPhoneCodeRequest = null;
			}
			GetPhoneCodeRequest r = (GetPhoneCodeRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					// Either phone-code request answering negatively nulls phoneCodeUtils. For
					// example, a failed check also discards the holder the earlier send request
					// used.
					phoneCodeUtils = null;
				}
			}
		} else if (request == mCheckPhoneCodeRequest) {
			Log.d("SelfDrivingTour", "CheckPhoneCodeRequest onRequestSuccess");
			if (null != mCheckPhoneCodeRequest) {
				mCheckPhoneCodeRequest.cancelModel();
				mCheckPhoneCodeRequest = null;
			}
			CheckPhoneCodeRequest r = (CheckPhoneCodeRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
					phoneCodeUtils = null;
				}
			}
		} else if (request == mUploadNicknameRequest) {
			// Upload branches never clear uploadUserInfo; it stays until the next upload call
			// replaces it.
			Log.d("SelfDrivingTour", "UploadNicknameRequest onRequestSuccess");
			if (null != mUploadNicknameRequest) {
				mUploadNicknameRequest.cancelModel();
				mUploadNicknameRequest = null;
			}
			UploadNicknameRequest r = (UploadNicknameRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mUploadGenderRequest) {
			Log.d("SelfDrivingTour", "UploadGenderRequest onRequestSuccess");
			if (null != mUploadGenderRequest) {
				mUploadGenderRequest.cancelModel();
				mUploadGenderRequest = null;
			}
			UploadGenderRequest r = (UploadGenderRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mUploadAreaRequest) {
			Log.d("SelfDrivingTour", "UploadAreaRequest onRequestSuccess");
			if (null != mUploadAreaRequest) {
				mUploadAreaRequest.cancelModel();
				mUploadAreaRequest = null;
			}
			UploadAreaRequest r = (UploadAreaRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mUploadPicAndWifiConfigRequest) {
			Log.d("SelfDrivingTour", "UploadPicAndWifiConfigRequest onRequestSuccess");
			if (null != mUploadPicAndWifiConfigRequest) {
				mUploadPicAndWifiConfigRequest.cancelModel();
				mUploadPicAndWifiConfigRequest = null;
			}
			UploadPicAndWifiConfigiRequest r = (UploadPicAndWifiConfigiRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} else if (request == mUploadPhoneRequest) {
			Log.d("SelfDrivingTour", "UploadPhoneRequest onRequestSuccess");
			if (null != mUploadPhoneRequest) {
				mUploadPhoneRequest.cancelModel();
				mUploadPhoneRequest = null;
			}
			UploadPhoneRequest r = (UploadPhoneRequest) request;
			if (null == r.mStatus) {
				Log.d("SelfDrivingTour", "mStatus为null");
				mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_NULL);
			} else {
				if (r.mStatus.equals("true")) {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_TRUE);
				} else {
					Log.d("SelfDrivingTour", r.mMsg);
					mCommonHandler.sendEmptyMessage(MSG_REQUEST_STATUS_FALSE);
				}
			}
		} 
	}

	/**
	 * The branches only choose which line to log. The error code and fromCache are not passed on,
	 * so the handler cannot tell which request failed or why. The tracking field is neither
	 * cancelled nor cleared here, so a later success callback from the same object would still
	 * match its branch.
	 */
	@Override
	public void onRequestFailed(BaseRequest request, int code, boolean fromCache) {
		if (request == mGetUserInfoRequest) {
			Log.d("SelfDrivingTour", "GetUserInfoRequest request failed");
		} else if (request == mLoginRequest) {
			Log.d("SelfDrivingTour", "LoginRequest request failed");
		}else if (request == mRegisterRequest) {
			Log.d("SelfDrivingTour", "RegisterRequest request failed");
		}else if (request == mBindRequest) {
			Log.d("SelfDrivingTour", "BindRequest request failed");
		}else if (request == mResetPswRequest) {
			Log.d("SelfDrivingTour", "ResetPswRequest request failed");
		}else if (request == mSplashURLRequest) {
			Log.d("SelfDrivingTour", "SplashURLRequest request failed");
		}else if (request == mShareCountRequest) {
			Log.d("SelfDrivingTour", "ShareCountRequest request failed");
		}else if(request==mGetShareTextRequest){
			Log.d("SelfDrivingTour", "GetShareTextRequest request failed");
		}else if (request == mGetAreaListRequest) {
			Log.d("SelfDrivingTour", "GetAreaRequest request failed");
		}else if (request == mGetPhoneCodeRequest) {
			Log.d("SelfDrivingTour", "GetPhoneCodeRequest request failed");
		} else if (request == mCheckPhoneCodeRequest) {
			Log.d("SelfDrivingTour", "CheckPhoneCodeRequest request failed");
		} else if (request == mUploadNicknameRequest) {
			Log.d("SelfDrivingTour", "UploadNicknameRequest request failed");
		} else if (request == mUploadGenderRequest) {
			Log.d("SelfDrivingTour", "UploadGenderRequest request failed");
		} else if (request == mUploadAreaRequest) {
			Log.d("SelfDrivingTour", "UploadAreaRequest request failed");
		} else if (request == mUploadPicAndWifiConfigRequest) {
			Log.d("SelfDrivingTour", "UploadPicAndWifiConfigRequest request failed");
		} else if (request == mUploadPhoneRequest) {
			Log.d("SelfDrivingTour", "UploadPhoneRequest request failed");
		}
		// Sent after the chain and outside every branch, so code 4 goes out even when the failed
		// request matches no tracked field.
		mCommonHandler.sendEmptyMessage(MSG_REQUEST_FAIL);
	}

	/**
	 * Progress reports are ignored: nothing is logged and no message reaches the handler.
	 */
	@Override
	public void onRequestProgress(BaseRequest request, long count,
			boolean fromCache) {
		
	}

}
