/*
 * Shows the cities of the province chosen on the first screen, parsed from the JSON in the next
 * extra. A city with county data opens ChangeCityActivityThird with the province and city names
 * and codes. A city with empty county data uploads the province and city codes with the stored
 * userInfo. On success, UploadAreaHandler saves province and city to personDetail preferences and
 * returns to PersonDetailActivity. cityList and codeList are parallel by position, and
 * cityPosition carries the tapped position from the click to the handler.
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCityActivitySecond extends Activity {

    /**
     * Used only by mHandler; UploadAreaHandler gives its own code 1 a different meaning, a failed
     * upload.
     */
    private static final int SCAN_OK = 1;
    private List<String> cityList = new ArrayList<String>();
    private List<String> codeList = new ArrayList<String>();
    /**
     * City name to its county JSON text; an empty string marks a city with no lower level.
     */
    private HashMap<String, String> city_country = new HashMap<String, String>();
    private ListView listView;
    private ListViewAdapter adapter = new ListViewAdapter(this);
    private String province, codeProvince;
    private String data;
    private AnimationDrawable animationLoading;
    private ImageView loadingImage;
    private ConnectivityManager connectMgr;
    private NetworkInfo info;
    private GetResultForRequset getResultForRequest = new GetResultForRequset();
    private UploadAreaHandler mUploadAreaHandler;
    /**
     * Set on each tap and read by UploadAreaHandler when the upload reply arrives.
     */
    private int cityPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_city_second);
        Intent intent = getIntent();
        province = intent.getStringExtra("province");
        codeProvince = intent.getStringExtra("codeProvince");
        data = intent.getStringExtra("next");
        loadingImage = (ImageView) findViewById(R.id.loading_img);
        listView = (ListView) findViewById(R.id.changeCityList);
        listView.setAdapter(adapter);
        getAreaList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityPosition = position;
                String ifNext = city_country.get(cityList.get(position));
                // An empty county value with a network uploads; an empty value without a network
                // only shows a toast; any other value opens the third screen.
                if (info != null && "".equals(ifNext)) {
                    upload(position);
                } else if (info == null && "".equals(ifNext)) {
                    Toast.makeText(ChangeCityActivitySecond.this, "当前无网络！", Toast.LENGTH_SHORT).show();
                } else {
                    jumpToNext(position, ifNext);
                }
            }
        });

        // Assigned after the click listener is registered but before any click can arrive, so the
        // listener sees it; it is not refreshed later.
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
     * Handler
     */
    class UploadAreaHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Codes come from getResultForUploadArea: 1 shows a failure toast, 2 saves the choice
            // and leaves, 3 only logs; each stops the spinner.
            case 1:
                dismissProgress();
                Toast.makeText(ChangeCityActivitySecond.this, "修改失败！", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(ChangeCityActivitySecond.this, "修改成功！", Toast.LENGTH_SHORT).show();
                dismissProgress();
                // Saves the city at the position recorded in onItemClick.
                jump(cityPosition);
                break;
            case 3:
                dismissProgress();
                Log.d(BaseApplication.AppTAG, "修改失败！");
                break;
            default:
                break;
            }
        }

    }

    /**
     * 上传地址信息
     * 
     * @param position
     */
    private void upload(int position) {

        creatProgress();
        SharedPreferences pre = getSharedPreferences("personDetail", MODE_PRIVATE);
        // userInfo falls back to an empty string when none was saved.
        String userInfo = pre.getString("userInfo", "");
        mUploadAreaHandler = new UploadAreaHandler();
        // Sends the province code from the intent and the tapped city's code from codeList; the
        // reply arrives on mUploadAreaHandler.
        getResultForRequest.getResultForUploadArea(this, mUploadAreaHandler, userInfo, codeProvince, codeList
                .get(position), "0");

    }

    private void jumpToNext(int position, String next) {
        Intent intent = new Intent(this, ChangeCityActivityThird.class);
        // 地址列表数据
        intent.putExtra("province", province);
        intent.putExtra("city", cityList.get(position));
        intent.putExtra("codeCity", codeList.get(position));
        intent.putExtra("codeProvince", codeProvince);
        intent.putExtra("next", next);
        startActivity(intent);
    }

    /**
     * 跳转
     * 
     * @param position
     */
    private void jump(int position) {

        // 保存地址
        SharedPreferences pre = getSharedPreferences("personDetail", MODE_PRIVATE);
        // county is stored empty because the chosen city has no lower level; commit writes
        // synchronously, before PersonDetailActivity starts.
        SharedPreferences.Editor editor = pre.edit();
        editor.putString("province", province);
        editor.putString("city", cityList.get(position));
        editor.putString("county", "");
        editor.commit();

        Intent intent = new Intent(this, PersonDetailActivity.class);
        // CLEAR_TOP brings an existing PersonDetailActivity forward and finishes the screens above
        // it in its task; finish also closes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    /**
     * 解析城市列表JSON，填充城市名、编码及下级区县数据
     */
    private void getAreaList() {

        try {
            // Any parse error is caught and SCAN_OK is still sent, so the list shows the cities
            // added before the error.
            JSONArray jsonArrayCity = new JSONArray(data);
            if (jsonArrayCity != null) {
                for (int i = 0; i < jsonArrayCity.length(); i++) {
                    JSONObject jsonObjCity = jsonArrayCity.getJSONObject(i);
                    String city = jsonObjCity.getString("name");
                    // optString gives an empty string for a city without county data, which the
                    // click handler treats as the last level.
                    String county = jsonObjCity.optString("county");
                    String code = jsonObjCity.getString("code");
                    codeList.add(code);
                    cityList.add(city);
                    city_country.put(city, county);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(SCAN_OK);
    }

    /**
     * This parse is local and starts no spinner, so the handler only refreshes the list.
     */
    private Handler mHandler = new Handler() {
        @Override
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

    /**
     * Only the back button id closes the screen; other views do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.changeCityBack:
            this.finish();
            break;

        default:
            break;
        }
    }

    /**
     * 城市适配器
     */
    class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        private ListViewAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return cityList.size();
        }

        @Override
        public Object getItem(int position) {
            return cityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row stores its holder in the view tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_change_city, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.listViewChangeCity);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.textView.setText("");
            }

            holder.textView.setText(cityList.get(position));

            return convertView;
        }

        class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Assumes loading_img's drawable is an AnimationDrawable, as dismissProgress also does; the
     * cast fails otherwise.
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
