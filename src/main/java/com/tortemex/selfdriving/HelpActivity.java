/*
 * Collects user feedback through the Umeng FeedbackAgent. When loginStatus is true, the name and
 * contact fields are prefilled from the personDetail preferences. Each edit in any of the three
 * fields rebuilds the contact map, sets it on the agent, starts a background updateUserInfo and
 * calls sync. Submitting adds the typed text as a user reply to the default conversation and syncs
 * it, then thanks the user and closes. Submitting works only if a network was active when the
 * screen was created.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tortemex.selfdriving.utils.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends Activity
{

	private ConnectivityManager connectMgr;
	private NetworkInfo info;
	private Conversation mComversation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read only once, here; the submit check uses this value, not the connection state at tap
		// time.
		info = connectMgr.getActiveNetworkInfo();
		pre = getSharedPreferences("personDetail", MODE_PRIVATE);
		nickname = pre.getString("nickname", "");
		phone = pre.getString("phone", "");
		// umengToken defaults to an empty string, which setInfo skips.
		umengToken = pre.getString("umengToken", "");
		isLogin = PreferenceUtil.getInstance(HelpActivity.this).getBoolean("loginStatus", false);
		initView();
		mAgent = new FeedbackAgent(this);
		mComversation = mAgent.getDefaultConversation();
		userInfo = mAgent.getUserInfo();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 初始化用户界面
	 */
	private void initView()
	{
		inputEdit = (EditText) findViewById(R.id.help);
		contactEditText = (EditText) findViewById(R.id.contact);
		nameEditText = (EditText) findViewById(R.id.name);
		if (isLogin)
		{
			nameEditText.setText(nickname);
			contactEditText.setText(phone);
		}
		// Name input is capped at 12 characters and contact input at 20.
		nameEditText.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(12) });
		contactEditText.setFilters(new InputFilter[]
		{ new InputFilter.LengthFilter(20) });
		// Watchers are attached after the prefill, so those setText calls do not run setInfo
		// before onCreate creates mAgent.
		inputEdit.addTextChangedListener(watcher);
		contactEditText.addTextChangedListener(watcher);
		nameEditText.addTextChangedListener(watcher);
	}
	private TextWatcher watcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			setInfo();
		}
	};
	private SharedPreferences pre;
	private String nickname, phone, umengToken, contact_info, contact_name;
	private boolean isLogin;
	private EditText inputEdit, contactEditText, nameEditText;
	private FeedbackAgent mAgent;
	private UserInfo userInfo;

	private void setInfo()
	{
		if (userInfo == null)
		{
			userInfo = new UserInfo();
		}
		Map<String, String> contact = userInfo.getContact();
		if (contact == null)
			contact = new HashMap<String, String>();
		contact_info = contactEditText.getText().toString();
		contact_name = nameEditText.getText().toString();
		// Only non-empty values are put, so clearing a field leaves any earlier entry under that
		// key in the map; the contact field is stored under the key email.
		if (!contact_info.equals(""))
			contact.put("email", contact_info);
		if (!contact_name.equals(""))
			contact.put("name", contact_name);
		if (!umengToken.equals(""))
			contact.put("umengToken", umengToken);
		userInfo.setContact(contact);
		mAgent.setUserInfo(userInfo);
		// A new thread runs updateUserInfo on each setInfo call, which means once per text change,
		// while sync runs on the calling thread.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{

				mAgent.updateUserInfo();
			}
		}).start();

		mAgent.sync();
	}
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.helpBack:
			finish();

			break;
		case R.id.helpRight:
			if (info != null)
			{
				String content_cont = inputEdit.getText().toString();
				if (!TextUtils.isEmpty(content_cont))
				{
					setInfo();
					mComversation.addUserReply(content_cont);
					sync();
				}
				// The thanks toast and finish happen even when the feedback text is empty, in
				// which case nothing is sent.
				Toast.makeText(this, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	private void sync()
	{
		// Both listener callbacks are empty, so the sync result is not acted on here.
		mComversation.sync(new SyncListener()
		{

			@Override
			public void onReceiveDevReply(List<Reply> replyList)
			{
			}

			@Override
			public void onSendUserReply(List<Reply> replyList)
			{
			}
		});
	}

}
