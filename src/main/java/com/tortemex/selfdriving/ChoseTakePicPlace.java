/*
 * Lets the user pick a place from a list of suggestions and returns it to the calling screen. When
 * stored coordinates and a network are present, a background thread turns them into a list of
 * places and a province name, then posts both to the main-thread handler, which fills the list and
 * the position label. Otherwise the label shows a dash placeholder. Typing valid text starts a
 * background suggestion search limited to the label's area, and each result replaces the list. On
 * leaving, the selected place's name, the stored coordinates and the label text are returned, or a
 * bare OK result if no row is selected.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortemex.selfdriving.bean.SuggestionPlace;
import com.tortemex.selfdriving.utils.GetLocationOrCity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChoseTakePicPlace extends Activity {
	private ListView listView;
	/**
	 * The adapter reads the activity's list and mSelectedPosition fields directly, so assigning a
	 * new list and calling notifyDataSetChanged is all a refresh needs.
	 */
	private ListViewAdapter adapter = new ListViewAdapter(this);
	private EditText editText;
	private List<SuggestionPlace> list = new ArrayList<SuggestionPlace>();
	/**
	 * -1 means no row is selected; both the adapter and finishSelf test for it.
	 */
	private int mSelectedPosition = -1;
	private TextView position;
	private String city;
	/**
	 * Captured once in onCreate; every later network check uses this snapshot.
	 */
	private NetworkInfo info;
	private ConnectivityManager connectMgr;
		private static final int REQUEST_CODE_CHANGE_CITY = 20;
	
		private static final int EDITTEXT = 10;
		/** Counts the searches started by typing; a location lookup answers with 0. */
		private int mSearches = 0;
		/**
		 * Sent by a lookup thread right after its EDITTEXT message, so the handler fills the list
		 * before it updates the label.
		 */
		private static final int POSITION = 20;
		
		private Handler mHandler = new Handler(){
			
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case EDITTEXT:
						// The lookup threads hand their list over here, so the adapter's data
						// changes on the main thread together with its notification. A search
						// answered after a newer one was started (arg1 below mSearches) is dropped.
						if (msg.arg1 != 0 && msg.arg1 != mSearches) {
							// Example: typing "ab" starts search 1 and "abc" starts search 2; if
							// search 1 answers last, its arg1 of 1 is not 2, so its list is
							// ignored.
							break;
						}
						list = (List<SuggestionPlace>) msg.obj;
						adapter.notifyDataSetChanged();
						break;
					case POSITION:
						// Shows the city field, which the lookup thread wrote before sending this
						// message.
						position.setText(city);
					}
				};
		};

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_chose_take_pic_place);

			listView = (ListView) findViewById(R.id.choseTakePicListView);
			editText = (EditText) findViewById(R.id.choseTakePicEditText);
			position = (TextView) findViewById(R.id.positionTextView);

//	      第一次进入的时候做一个定位显示
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping the marked row again clears the mark; tapping any other row moves it
					// there, so at most one row is marked.
					if (mSelectedPosition == position) {
						mSelectedPosition = -1;
					adapter.notifyDataSetChanged();
					} else {
						mSelectedPosition = position;
					adapter.notifyDataSetChanged();
					}
				}
			});
			
			
			connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectMgr.getActiveNetworkInfo();
			
			// An empty default means no fix has been stored in the "Location" preferences.
			SharedPreferences pre = getSharedPreferences("Location", Activity.MODE_PRIVATE);
			final String latitude = pre.getString("latitude", "");
			final String longitude = pre.getString("longitude", "");
			// The "----------" placeholder set here is later checked by the text watcher, which
			// refuses to search while it is shown.
			if (latitude == null || latitude.equals("") || longitude == null
					|| longitude.equals("") || info == null) {
				if (info == null) {
					position.setText("----------");
					Toast.makeText(ChoseTakePicPlace.this, "当前无网络！",
							Toast.LENGTH_SHORT).show();
				} else {
					position.setText("----------");
				}
			} else {
				// obtainMessage(what, obj) leaves arg1 at 0, so the handler accepts this list
				// whatever the search counter is.
				new Thread() {
					public void run() {
						List<SuggestionPlace> found = GetLocationOrCity.getCityFromLocation(latitude, longitude);
						city = found.get(0).getProvince();
						mHandler.obtainMessage(EDITTEXT, found).sendToTarget();
						mHandler.sendEmptyMessage(POSITION);
					};
				}.start();
			}
			
			
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
//					判断是否是字母或者是汉字或者是数字，如果不是就不查询并且提示不是的字符
					if ((editText.getText().toString() != null && !editText
							.getText().toString().equals(""))
							&& ifChar(editText.getText().toString())
							&& info != null
							&& !position.getText().toString().equals("----------")) {
						mSelectedPosition = -1;
						adapter.notifyDataSetChanged();
						// The counter is raised on the main thread, and each thread keeps its own
						// number, so the handler can tell which answer is newest.
						final int search = ++mSearches;
						new Thread(){
							public void run() {
								// The label text is passed as the area the suggestions are
								// searched in.
								mHandler.obtainMessage(EDITTEXT, search, 0, GetLocationOrCity.getSuggestionPlace(
										editText.getText().toString(), position.getText().toString())).sendToTarget();
							};
						}.start();
					} else if(!ifChar(editText.getText().toString()) && !position.getText().toString().equals("----------")
							&& !editText.getText().toString().equals("")){
					// Clearing the text fires onTextChanged again with empty text, and every
					// branch needs non-empty text, so that second call does nothing.
					editText.setText("");
					Toast.makeText(ChoseTakePicPlace.this, "含有非法字符!",Toast.LENGTH_SHORT).show();
						} else if (!editText.getText().toString().equals("")) {
							if (position.getText().toString().equals("海外")) {
								Toast.makeText(ChoseTakePicPlace.this,
										"暂时不支持国外！", Toast.LENGTH_SHORT).show();
							} else if (info == null) {
								Toast.makeText(ChoseTakePicPlace.this,
										"当前无网络！", Toast.LENGTH_SHORT).show();
							} else {
								editText.setText("");
								Toast.makeText(ChoseTakePicPlace.this,
										"无法获取定位信息，请开启定位权限!", Toast.LENGTH_SHORT)
										.show();
							}
						}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}


		// method used判断是否是英文或者汉字或者数字
		private boolean ifChar(String s) {
			// The anchors and + require the whole string to be one or more ASCII letters, digits
			// or characters from U+4E00 to U+9FA5. So "ab1" matches, while "a b" and the empty
			// string do not.
			String regex = "^[a-zA-Z0-9\u4E00-\u9FA5]+$";
			Pattern pattern = Pattern.compile(regex);
			Matcher match = pattern.matcher(s);
			return match.matches();
		}

		/**
		 * Shows the current list; each row gets a check image when its position equals
		 * mSelectedPosition.
		 */
		class ListViewAdapter extends BaseAdapter {
			private Context mContext;

			public class ViewHolder {
				public TextView city;
		public TextView name;
				public TextView district;
				public ImageView right;
			}

			private ListViewAdapter(Context context) {
				mContext = context;

			}

			@Override
			public int getCount() {
				return list.size();
			}

	    @Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a
				// row is first inflated.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_chose_take_pic, null);
					holder = new ViewHolder();
					holder.city = (TextView) convertView.findViewById(R.id.city);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.district = (TextView) convertView
							.findViewById(R.id.district);
					holder.right = (ImageView) convertView.findViewById(R.id.right);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.city.setText(list.get(position).getCity());
				holder.name.setText(list.get(position).getName());
				holder.district.setText(list.get(position).getDistrict());
				// The check must also be hidden explicitly, or a recycled row could keep the mark
				// from the row it showed before.
				if (mSelectedPosition == position) {
					holder.right.setVisibility(View.VISIBLE);
				} else {
					holder.right.setVisibility(View.GONE);
				}

				return convertView;
			}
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CHANGE_CITY:
			if (data != null) {
				// Spaces are removed from the chosen city before it becomes the search area.
				String city = data.getStringExtra("city").toString().replaceAll(" ", "");
				position.setText(city);
			}
			break;
		}
	}

		/**
		 * Dispatches by view id to the back button, the relocate button and the position label.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.choseTakePicBack:
				finishSelf();
				break;
			case R.id.choseTakePicPosition:
				// The selection is cleared first because the lookup below replaces the list, so
				// the old index would point at another place.
				mSelectedPosition = -1;
				adapter.notifyDataSetChanged();
				SharedPreferences pre = getSharedPreferences("Location",
						Activity.MODE_PRIVATE);
				final String latitude = pre.getString("latitude", "");
				final String longitude = pre.getString("longitude", "");
        // Same checks as in onCreate, but on failure only a toast is shown and the label is left
        // as it is.
        if (latitude == null || latitude.equals("") || longitude == null
						|| longitude.equals("") || info == null) {
							if (info == null) {
								Toast.makeText(ChoseTakePicPlace.this, "当前无网络！",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ChoseTakePicPlace.this, "无法获取定位信息，请开启定位权限！",
										Toast.LENGTH_SHORT).show();
							}
				} else {
					new Thread() {
						public void run() {
							List<SuggestionPlace> found = GetLocationOrCity.getCityFromLocation(latitude, longitude);
							city = found.get(0).getProvince();
							mHandler.obtainMessage(EDITTEXT, found).sendToTarget();
							mHandler.sendEmptyMessage(POSITION);
						};
					}.start();
				}
				break;
			case R.id.positionTextView:
				// The picked city comes back through onActivityResult under
				// REQUEST_CODE_CHANGE_CITY.
				Intent intent = new Intent(ChoseTakePicPlace.this, ChangeCityActivity.class);
				intent.putExtra("isFromChosePic", true);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_CITY);
				break;
			}
		}

		@Override
		public void onBackPressed() {
			finishSelf();
		}

		/**
		 * Builds the result for the calling screen and closes this one; both the back button and
		 * the system back key end here.
		 */
		private void finishSelf() {
			Intent intent = new Intent();
			if (mSelectedPosition < 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				SuggestionPlace suggestion = list.get(mSelectedPosition);
				String pro = suggestion.getProvince();
				// The province is left out when it is null, empty or the text "null". Example:
				// name "West Lake" with province "Zhejiang" gives "West Lake • Zhejiang".
				if (pro == null || pro.equals("") || pro.equals("null")) {
					intent.putExtra("address", suggestion.getName());
				} else {
					intent.putExtra("address", suggestion.getName() + " • " + suggestion.getProvince());
				}
				SharedPreferences pre = getSharedPreferences("Location",Activity.MODE_PRIVATE);
    		String latitude = pre.getString("latitude", "");
				String longitude = pre.getString("longitude", "");
				// These are the stored device coordinates from the preferences, not coordinates
				// taken from the chosen suggestion.
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				// The city (or province) the places were looked up in.
				intent.putExtra("city", position.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
