/*
 * Shows the counties of one city, parsed from a JSON array passed in the launching intent, and
 * lets the user pick one. A tap sends the province, city and chosen county codes to the server
 * through GetResultForRequset, with a looping animation shown meanwhile. UploadAreaHandler
 * receives the outcome; on success jump stores the province, city and county names in the
 * "personDetail" preferences and returns to PersonDetailActivity. countyList and codeList are
 * filled in parallel, so one index selects both a name and its code.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.common.GetResultForRequset;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCityActivityThird extends Activity {

	private static final int SCAN_OK = 1;

	/**
	 * Display names; entry i belongs to codeList entry i, and the adapter reads only this list.
	 */
	private List<String> countyList = new ArrayList<String>();
	private List<String> codeList = new ArrayList<String>();
	private ListView listView;

	private ConnectivityManager connectMgr;
	/**
	 * Set once at the end of onCreate and null when no network was active at that moment; the item
	 * click checks it before uploading.
	 */
	private NetworkInfo info;

	private ImageView loadingImage;

	private String city;

	private String province;

	private String data;

	/**
	 * Built during construction with the activity as its context; it holds no data of its own and
	 * reads countyList directly.
	 */
	private ListViewAdapter adapter = new ListViewAdapter(this);

	private String codeProvince;
	private String codeCity;

	private UploadAreaHandler mUploadAreaHandler;
	private GetResultForRequset getResultForRequest = new GetResultForRequset();

	private AnimationDrawable animationLoading;
	
	/**
	 * Index of the row being uploaded, kept so the success message can look up the county name in
	 * jump.
	 */
	private int countyPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_city_third);
		Intent intent = getIntent();
		city = intent.getStringExtra("city");
		province = intent.getStringExtra("province");
		codeProvince = intent.getStringExtra("codeProvince");
		codeCity = intent.getStringExtra("codeCity");
		// Holds a JSON array of objects with "name" and "code" fields, which getAreaList parses.
		data = intent.getStringExtra("next");

		loadingImage = (ImageView) findViewById(R.id.loading_img);

		listView = (ListView) findViewById(R.id.changeCityList);
		listView.setAdapter(adapter);

		// Runs before the network is sampled below; it only parses the intent data, so it does not
		// need a network.
		getAreaList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (info != null) {
					upload(position);
				} else {
					Toast.makeText(ChangeCityActivityThird.this, "当前无网络！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = connectMgr.getActiveNetworkInfo();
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
	
	/**
	 * position comes from a row of the adapter, which is backed by countyList, and that list has
	 * the same length as codeList, so the index is valid in both.
	 */
	private void upload(int position) {
		
		creatProgress();
		countyPosition = position;
		SharedPreferences pre = getSharedPreferences("personDetail", Context.MODE_PRIVATE);
		String userInfo = pre.getString("userInfo", "");
		
		mUploadAreaHandler = new UploadAreaHandler();
		getResultForRequest.getResultForUploadArea(this, mUploadAreaHandler, userInfo, codeProvince, codeCity, codeList.get(position));
	}


	/**
	 * Called only from the success branch of UploadAreaHandler, which does not hide the animation
	 * itself, so it is hidden here first; commit writes synchronously before the next screen is
	 * started.
	 */
	public void jump(int position) {
		
		dismissProgress();
		SharedPreferences pre = getSharedPreferences("personDetail", MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString("province", province);
		editor.putString("city", city);
		editor.putString("county",countyList.get(position));
		editor.commit();
		
		Intent intent = new Intent(this, PersonDetailActivity.class);
		// CLEAR_TOP finishes any activities stacked above an existing PersonDetailActivity in the
		// task, and this screen also finishes itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// 加载列表地区
	public void getAreaList() {
		// Each object must have both "name" and "code"; both are read before either list grows, so
		// an entry missing a key stops the loop with the two lists still the same length. Any
		// failure, including data that is not a JSON array, is only printed, and the entries added
		// before it are kept.
		try {
			JSONArray jsonArrayCountry = new JSONArray(data);
			String country;
			String code;
			for (int i = 0; i < jsonArrayCountry.length(); i++) {
				JSONObject jsonObjCountry = jsonArrayCountry.getJSONObject(i);
				country = jsonObjCountry.getString("name");
				code = jsonObjCountry.getString("code");
				codeList.add(code);
				countyList.add(country);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent whether or not parsing failed; because it is queued, notifyDataSetChanged runs only
		// after onCreate has returned.
		mHandler.sendEmptyMessage(SCAN_OK);
	}

	/**
	 * Created while the activity is constructed on the main thread, so it binds to that thread's
	 * looper and can update the adapter.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.changeCityBack:
			finish();
			break;
		}
	}

	class ListViewAdapter extends BaseAdapter {

		private Context mContext;

		private ListViewAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return countyList.size();
		}

		@Override
		public Object getItem(int position) {
			return countyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when none is offered, and its TextView
			// is cached in a ViewHolder tag so that reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listview_change_city, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.listViewChangeCity);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.textView.setText("");
			}

			holder.textView.setText(countyList.get(position));

			return convertView;
		}

		class ViewHolder {
			public TextView textView;

		}
	}
	
	// 上传地区的handler
	class UploadAreaHandler extends Handler {
		public UploadAreaHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			// Code 2 is success and calls jump with the remembered row; codes 1 and 3 stop the
			// animation and leave the list open for another tap, and only code 1 tells the user.
			switch (msg.what) {
			case 1: // 上传失败
				Toast.makeText(ChangeCityActivityThird.this, "修改失败！",
						Toast.LENGTH_SHORT).show();
				dismissProgress();
				break;
			case 2: // 上传成功
				Toast.makeText(ChangeCityActivityThird.this, "修改成功！",
						Toast.LENGTH_SHORT).show();
				jump(countyPosition);
				break;
			case 3:
				Log.d("SelfDrivingTour", "修改失败！");
				dismissProgress();
				break;
			}
		}
	}
	
	/**
	 * Needs the loading_img drawable to be an AnimationDrawable; any other drawable makes the cast
	 * throw.
	 */
	private void creatProgress() {
		loadingImage.setVisibility(View.VISIBLE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.start();
	}
	
	private void dismissProgress() {
		loadingImage.setVisibility(View.GONE);
		animationLoading = (AnimationDrawable) loadingImage.getDrawable();
		animationLoading.stop();
	}
}
