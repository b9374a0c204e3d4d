/*
 * Shows a share sheet with four targets (WeChat Moments, WeChat friend, QQ and Sina Weibo) and
 * sends a titled link with an image through ShareSDK. initData reads the item from the intent,
 * loads title and text templates cached in the "config" preferences, starts a refresh of them at
 * most once a day, and initializes ShareSDK before any click can ask it for a platform. Each share
 * method builds the title and text into shared fields, then setTimeAndAddress fills in
 * placeholders. ShareSDK callbacks are passed through UIHandler to handleMessage, which shows a
 * toast and, on success, closes the sheet and reports the share to the server.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tortemex.selfdriving.common.GetNetStatus;
import com.tortemex.selfdriving.common.GetResultForRequset;
import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.tortemex.selfdriving.utils.ShareUtils;
import com.tortemex.selfdriving.utils.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

public class SharedActivity extends Activity implements View.OnClickListener,
		PlatformActionListener, Handler.Callback {
	/**
	 * Sent as the device type in every share-count report built by doShareCount.
	 */
	private static final int SHARE_DEVICE_TYPE = 1;
	private Context mContext;
	private LinearLayout share_wxFriend, share_qqFriend, share_sinaWeibo,
			share_circleFriend;
	private Button share_cancel;
	private Drawable drawable = null;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();
	/**
	 * The qqName, wxName and sinaName fields replace {nickname} for their own platform when they
	 * are non-empty; otherwise nickName from the "personDetail" preferences is used.
	 */
	private String nickName, qqName, wxName, sinaName, time, gps;
	private String share_image, share_text, share_title, share_url;
	private ShareUtils shareUtils;
	private Integer shareType;// 类型，私家车（1 ） 活动(2)
	/**
	 * Pic templates apply when shareType is 1 and Group templates apply otherwise; WeChat, Moments
	 * and Weibo read the Content text, while QQ reads the Summary text.
	 */
	private String defaultTitlePic, defaultContentPic, defaultTitleGroup,
			defaultContentGroup, defaultSummaryPic, defaultSummaryGroup;
	/**
	 * Only the exact string "true" selects the server templates; any other cached value makes
	 * every share use the title and text from the intent.
	 */
	private String shareFlag = "true";
	private String picId;
	/**
	 * Written by whichever share method runs and then edited in place by setTimeAndAddress, so
	 * each share method must assign both fields before it calls that method.
	 */
	private String defautTittle, defautComment;
	private GetShareRuleHandler mGetShareRuleHandler;
	private ShareHandler mShareHandler;
	/**
	 * Set by each share method (QQ 1, WeChat 2, Moments 3, Weibo 4) and sent as the share target
	 * by doShareCount; it stays 0 until a share starts.
	 */
	private Integer platformType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mContext = this;
		initData();
		initView();
		initAddOnClickListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// type，私家车（1 ）活动(2)
			shareType = intent.getIntExtra("shareType", 1);
			// 缩略图地址
			share_image = intent.getStringExtra("detailUrl");
			// 分享的内容
			share_text = intent.getStringExtra("shareText");
			// 分享的标题
			share_title = intent.getStringExtra("title");
			// 分享的url地址
			share_url = intent.getStringExtra("shareUrl");
			// pid
			picId = intent.getStringExtra("pid");

			time = intent.getStringExtra("time");
			gps = intent.getStringExtra("gps");

			qqName = PreferenceUtil.getInstance(mContext).getString("username",
					"");
			sinaName = PreferenceUtil.getInstance(mContext).getString(
					"SINA_USER_NAME", "");
			wxName = "";
			nickName = getSharedPreferences("personDetail", MODE_PRIVATE).getString(
					"nickname", "");

			// A stored date of 0 means the rules have never been fetched; otherwise the cached
			// rules are used now and refetched only when they are stale.
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			Date curDate = new Date(System.currentTimeMillis());
			if (sp.getLong("getShareRuleDate", 0) == 0) {
				// The time is saved before the request is made, so it records when the fetch was
				// attempted rather than when it succeeded. Until the reply arrives the templates
				// stay null, and a share made in that window gets "  " for the title and text.
				editor.putLong("getShareRuleDate", curDate.getTime());
				editor.commit();
				mGetShareRuleHandler = new GetShareRuleHandler();
				getResultForRequest.getResultForShareRule(SharedActivity.this,
						mGetShareRuleHandler);
			} else {
				shareFlag = sp.getString("shareFlag", "true");
				defaultTitlePic = sp.getString("titlePic", "");
				defaultContentPic = sp.getString("contentPic", "");
				defaultTitleGroup = sp.getString("titleGroup", "");
				defaultContentGroup = sp.getString("contentGroup", "");
				defaultSummaryPic = sp.getString("summaryPic", "");
				defaultSummaryGroup = sp.getString("summaryGroup", "");
				Long lastDate = sp.getLong("getShareRuleDate", 0);
				// 86,400,000 ms is 24 hours, so the cached rules are used as they are for a full
				// day after the stored time.
				if ((curDate.getTime() - lastDate) > 86400000) {
					mGetShareRuleHandler = new GetShareRuleHandler();
					getResultForRequest.getResultForShareRule(
							SharedActivity.this, mGetShareRuleHandler);
				}
			}
		}

		// Must run before any share method calls ShareSDK.getPlatform; onDestroy stops the SDK
		// again.
		ShareSDK.initSDK(this);
	}

	// 控件id
	private void initView() {
		share_cancel = (Button) findViewById(R.id.share_cancel);
		share_cancel = (Button) findViewById(R.id.share_cancel);
		share_circleFriend = (LinearLayout) findViewById(R.id.ima_circle);
		share_wxFriend = (LinearLayout) findViewById(R.id.ima_wchat);
		share_sinaWeibo = (LinearLayout) findViewById(R.id.ima_sina);
		share_qqFriend = (LinearLayout) findViewById(R.id.ima_qqfriend);
	}

	// 初始化点击事件监听
	private void initAddOnClickListener() {
		share_cancel.setOnClickListener(this);
		share_circleFriend.setOnClickListener(this);
		share_qqFriend.setOnClickListener(this);
		share_sinaWeibo.setOnClickListener(this);
		share_wxFriend.setOnClickListener(this);
	}

	/**
	 * Maps a ShareSDK action code to a readable name; unlisted codes such as 3 or 4 give
	 * "UNKNOWN".
	 */
	public static String actionToString(int action) {
		switch (action) {
		case 1:
			return "ACTION_AUTHORIZING";
		case 2:
			return "ACTION_GETTING_FRIEND_LIST";
		case 6:
			return "ACTION_FOLLOWING_USER";
		case 5:
			return "ACTION_SENDING_DIRECT_MESSAGE";
		case 7:
			return "ACTION_TIMELINE";
		case 8:
			return "ACTION_USER_INFOR";
		case 9:
			return "ACTION_SHARE";
		default: {
			return "UNKNOWN";
		}
		}
	}

	// 分享回调
	public boolean handleMessage(Message msg) {
		// The action name stays as the toast text only when arg1 is not 1, 2 or 3.
		String text = actionToString(msg.arg2);
		switch (msg.arg1) {
		case 1: { // 成功
			text = "分享成功";
			Toast.makeText(SharedActivity.this, "分享成功", Toast.LENGTH_SHORT)
					.show();
			// finish() only schedules the close, so doShareCount still runs afterwards with this
			// activity's fields.
			finish();
			doShareCount();
		}
			break;
		case 2: { // 失败
			text = "分享失败";
		}
			break;
		case 3: { // 取消
			text = "分享已取消";
		}
			break;
		}
		Toast.makeText(SharedActivity.this, text, Toast.LENGTH_SHORT).show();
		return false;
	}

	// 分享成功激活退出当前分享页面
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// The result is handed to handleMessage through ShareSDK's UIHandler with this activity as
		// the callback, so the toast and finish run there rather than inside the SDK callback.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();

		// No obj is attached here; handleMessage reads only arg1 and arg2, so the outcome is the
		// same.
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		UIHandler.sendMessage(msg, this);
	}

	public void onCancel(Platform plat, int action) {
		// 取消操作执行
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Only what == 2 reloads the defaults and shareFlag from the "config" preferences.
	 */
	class GetShareRuleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// The fields are read again on the next click, so a share started before this
				// reply arrives uses the previous values.
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				shareFlag = sp.getString("shareFlag", "true");
				defaultTitlePic = sp.getString("titlePic", "");
				defaultContentPic = sp.getString("contentPic", "");
				defaultTitleGroup = sp.getString("titleGroup", "");
				defaultContentGroup = sp.getString("contentGroup", "");
				defaultSummaryPic = sp.getString("summaryPic", "");
				defaultSummaryGroup = sp.getString("summaryGroup", "");
				break;
			default:
				break;
			}
		}
	}

	// 分享成功页面退出后返回统计接口
	class ShareHandler extends Handler {
		/**
		 * The result is only logged (what 2 means counted, 3 a false status, 1 no server
		 * connection); nothing on screen changes because the sheet has already closed.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				System.out.println("分享信息统计成功");
				break;
			case 3:
				System.out.println("分享信息统计失败<<<<mStatus状态为false");
				break;
			case 1:
				System.out.println("分享信息统计失败<<<<连接服务器失败");
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		ShareSDK.logDemoEvent(2, null);
		// Pairs with ShareSDK.initSDK in initData.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	// 执行分享点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ima_circle:
			share_CircleFriend();
			break;
		case R.id.ima_wchat:
			share_WxFriend();
			break;
		case R.id.ima_sina:
			share_SinaWeibo();
			break;
		case R.id.ima_qqfriend:
			share_QQFriend();
			break;
		case R.id.share_cancel:
			// Cancel closes the sheet without sharing, so no callback runs and no share count is
			// sent.
			finish();
			break;
		default:
			break;
		}
	}

	private void share_CircleFriend() {
		platformType = 3;
		Platform circle = ShareSDK.getPlatform(this, WechatMoments.NAME);
		Platform.ShareParams sp = new WechatMoments.ShareParams();
		String authorName;

		if (wxName != null && !wxName.equals(""))
			authorName = wxName;
		else
			authorName = nickName;
		// Example: with the flag "true", shareType 1, title template "{nickname} at {address}",
		// nickName "abc" and gps "Lhasa", the title becomes "abc at {address}" here and then "abc
		// at Lhasa" after setTimeAndAddress. A null or empty template gives "  ".
		if (shareFlag.equals("true")) {
			if (shareType == 1) {
				// The template keeps its {nickname}, so each share puts in its own author.
				defautTittle = (defaultTitlePic != null && !defaultTitlePic
						.equals("")) ? defaultTitlePic.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentPic != null && !defaultContentPic
						.equals("")) ? defaultContentPic : "  ";

			} else {
				defautTittle = (defaultTitleGroup != null && !defaultTitleGroup
						.equals("")) ? defaultTitleGroup.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentGroup != null && !defaultContentGroup
						.equals("")) ? defaultContentGroup : "  ";
			}
		} else {
			// With the templates turned off, the intent's title and text are used, and each is
			// replaced by "  " when it is null or empty.
			defautTittle = (share_title != null && !share_title.equals("")) ? share_title
					: "  ";
			defautComment = (share_text != null && !share_text.equals("")) ? share_text
					: "  ";
		}

		// Runs after the title is chosen because it rewrites the {time} and {address} placeholders
		// in defautTittle.
		setTimeAndAddress();
		sp.setShareType(4);
		sp.setTitle(defautTittle);
		sp.setText(defautComment);
		// The URL and image address come from the intent and are passed on without checks, so
		// either may be null.
		sp.setUrl(share_url);
		sp.setImageUrl(share_image);
		circle.setPlatformActionListener(this);
		circle.share(sp);
	}

	private void share_WxFriend() {
		platformType = 2;
		Platform circle = ShareSDK.getPlatform(this, Wechat.NAME);
		// Builds the same title, text, share type, URL and image as the Moments path, but sends
		// them to the WeChat friend platform using the generic ShareParams.
		Platform.ShareParams sp = new Platform.ShareParams();
		String authorName;
		if (wxName != null && !wxName.equals(""))
			authorName = wxName;
		else
			authorName = nickName;
		if (shareFlag.equals("true")) {
			if (shareType == 1) {
				defautTittle = (defaultTitlePic != null && !defaultTitlePic
						.equals("")) ? defaultTitlePic.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentPic != null && !defaultContentPic
						.equals("")) ? defaultContentPic : "  ";
			} else {
				defautTittle = (defaultTitleGroup != null && !defaultTitleGroup
						.equals("")) ? defaultTitleGroup.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentGroup != null && !defaultContentGroup
						.equals("")) ? defaultContentGroup : "  ";
			}
		} else {
			defautTittle = (share_title != null && !share_title.equals("")) ? share_title
					: "  ";
			defautComment = (share_text != null && !share_text.equals("")) ? share_text
					: "  ";
		}
		setTimeAndAddress();
		sp.setShareType(4);
		sp.setTitle(defautTittle);
		sp.setText(defautComment);
		sp.setUrl(share_url);
		sp.setImageUrl(share_image);
		circle.setPlatformActionListener(this);
		circle.share(sp);
	}

	private void share_QQFriend() {
		platformType = 1;
		Platform circle = ShareSDK.getPlatform(this, QQ.NAME);
		circle.SSOSetting(false);
		Platform.ShareParams sp = new QQ.ShareParams();
		String authorName;
		if (qqName != null && !qqName.equals(""))
			authorName = qqName;
		else
			authorName = nickName;
		if (shareFlag.equals("true")) {
			if (shareType == 1) {
				defautTittle = (defaultTitlePic != null && !defaultTitlePic
						.equals("")) ? defaultTitlePic.replace("{nickname}",
						authorName) : "  ";
				// QQ takes its body from the Summary templates rather than the Content templates
				// used by the other platforms.
				defautComment = (defaultSummaryPic != null && !defaultSummaryPic
						.equals("")) ? defaultSummaryPic : "  ";
			} else {
				defautTittle = (defaultTitleGroup != null && !defaultTitleGroup
						.equals("")) ? defaultTitleGroup.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultSummaryGroup != null && !defaultSummaryGroup
						.equals("")) ? defaultSummaryGroup : "  ";
			}
		} else {
			defautTittle = (share_title != null && !share_title.equals("")) ? share_title
					: "  ";
			defautComment = (share_text != null && !share_text.equals("")) ? share_text
					: "  ";
		}
		setTimeAndAddress();

		sp.setTitle(defautTittle);
		// QQ receives the link through the title URL, not through setUrl.
		sp.setTitleUrl(share_url);
		sp.setText(defautComment);
		sp.setImageUrl(share_image);
		circle.setPlatformActionListener(this);
		circle.share(sp);
	}

	private void share_SinaWeibo() {
		platformType = 4;
		Platform.ShareParams sp = new SinaWeibo.ShareParams();
		String authorName;
		if (sinaName != null && !sinaName.equals(""))
			authorName = sinaName;
		else
			authorName = nickName;
		if (shareFlag.equals("true")) {
			if (shareType == 1) {
				defautTittle = (defaultTitlePic != null && !defaultTitlePic
						.equals("")) ? defaultTitlePic.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentPic != null && !defaultContentPic
						.equals("")) ? defaultContentPic : "  ";
			} else {
				defautTittle = (defaultTitleGroup != null && !defaultTitleGroup
						.equals("")) ? defaultTitleGroup.replace("{nickname}",
						authorName) : "  ";
				defautComment = (defaultContentGroup != null && !defaultContentGroup
						.equals("")) ? defaultContentGroup : "  ";
			}
		} else {
			defautTittle = (share_title != null && !share_title.equals("")) ? share_title
					: "  ";
			defautComment = (share_text != null && !share_text.equals("")) ? share_text
					: "  ";
		}
		setTimeAndAddress();

		// Weibo gets a single text field, so the title, comment and link are joined with newlines:
		// title "A", comment "B" and url "U" become "A\nB\nU".
		sp.setText(defautTittle + "\n" + defautComment + "\n" + share_url);
		sp.setImageUrl(share_image);
		Platform weibo = ShareSDK.getPlatform(SharedActivity.this,
				SinaWeibo.NAME);

		weibo.setPlatformActionListener(this);
		weibo.share(sp);
	}

	// 替换标题中的 {time} 与 {address} 占位符
	private void setTimeAndAddress() {
		// The time extra is parsed with Long.parseLong and formatted by TimeUtils; a non-numeric
		// value makes parseLong throw NumberFormatException. A missing or empty value inserts "  "
		// instead.
		String _strTime = "  ";
		if (time != null && !time.equals(""))
			_strTime = TimeUtils.readableTimeFromTimestamp(Long.parseLong(time));

		defautTittle = defautTittle.replace("{time}", _strTime);
		String _strGps = "  ";
		if (gps != null && !gps.equals(""))
			_strGps = gps;
		// The gps extra goes in as the address text exactly as received.
		defautTittle = defautTittle.replace("{address}", _strGps);
	}

	private void doShareCount() {
		String userInfo = getSharedPreferences("personDetail", MODE_PRIVATE).getString(
				"userInfo", "");
		try {
			// Overwrites the share_url field with its UTF-8 URL-encoded form, so "a b/c" becomes
			// "a+b%2Fc". A null URL makes encode throw; the exception is caught and printed, and
			// the field stays null.
			share_url = URLEncoder.encode(share_url, "utf-8");

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		GetNetStatus mGetNetStatus = new GetNetStatus(SharedActivity.this);
		String mIp = mGetNetStatus.getIpAddress();
		// A null IP is sent as an empty string.
		if (mIp == null) {
			mIp = "";
		}

		// Fills a fresh report with the token, item id, user info, encoded URL, item type and
		// platform; getResultForShare sends it and replies to ShareHandler.
		shareUtils = new ShareUtils();
		shareUtils.setmToken(BaseApplication.sAccessToken);
		shareUtils.setmPid(picId);
		shareUtils.setmUid(userInfo);
		shareUtils.setmWabUrl(share_url);
		shareUtils.setmUtype(shareType);
		shareUtils.setmTarget(platformType);
		shareUtils.setmDeviceType(SHARE_DEVICE_TYPE);
		shareUtils.setmIp(mIp);
		mShareHandler = new ShareHandler();
		getResultForRequest.getResultForShare(mContext, mShareHandler,shareUtils);
	}
	
	/**
	 * Called only for touches that no child view consumes, such as taps outside the buttons, so
	 * these close the sheet without sharing.
	 */
	@Override
	    public boolean onTouchEvent(final MotionEvent event) {
	        //Screen was touched
	        finish();
	        return true;
	    }
}
