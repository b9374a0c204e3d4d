/*
 * Shows the province list for picking an area. The data is JSON cached in a file on external
 * storage. If the file is absent and a network is active, GetResultForRequset is asked for the
 * area list and GetAreaListHandler reads the file whatever the result; if the file exists it is
 * read at once. readTxtFile joins the text, getAreaList fills names, codes and each province's
 * city JSON, and mHandler stops the spinner and refreshes the list. A tap opens
 * ChangeCityActivitySecond, or returns the province name when started with isFromChosePic.
 */
package com.tortemex.selfdriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCityActivity extends Activity {

    /**
     * Posted to mHandler after parsing or when no file is found; it is the only code mHandler acts
     * on.
     */
    private static final int SCAN_OK = 10;
    /**
     * provinceList and codeList are parallel: index i of each belongs to the same province, and
     * list positions index straight into both.
     */
    private List<String> provinceList = new ArrayList<String>();
    private List<String> codeList = new ArrayList<String>();
    /**
     * Province name to its raw city JSON text; a repeated province name keeps the value of the
     * last entry parsed.
     */
    private HashMap<String, String> province_city = new HashMap<String, String>();
    private ListView listView;
    private ListViewAdapter adapter = new ListViewAdapter(this);
    private AnimationDrawable animationLoading;
    private ImageView loadingImage;
    private GetResultForRequset getResultForRequest = new GetResultForRequset();
    private static GetAreaListHandler mGetAreaListHandler;
    /**
     * Result code given to setResult when a province is returned to the caller.
     */
    private static final int REQUEST_CODE_CHANGE_CITY = 20;
    private boolean isFromChosePic;
    private static final File file = new File(Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.tortemex.selfdriving/areaList.txt");
    /**
     * The cached file's lines joined without line breaks; lines that are exactly the text null are
     * left out.
     */
    private String areaData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_city);
        // Network state is read once here; later connectivity changes are not seen by this screen.
        connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        info = connectMgr.getActiveNetworkInfo();
        isFromChosePic = getIntent().getBooleanExtra("isFromChosePic", false);
        loadingImage = (ImageView) findViewById(R.id.loading_img);
        listView = (ListView) findViewById(R.id.changeCityList);
        listView.setAdapter(adapter);
        // 获取省列表
        if (!file.exists()) {
            if (info != null) {
                creatProgress();
                mGetAreaListHandler = new GetAreaListHandler();
                getResultForRequest.getAreaList(this, mGetAreaListHandler);
            } else {
                Toast.makeText(this, "当前无网络！", Toast.LENGTH_SHORT).show();
            }
        } else {
            creatProgress();
            readTxtFile();
        }

        // 监听省列表
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ifNext is the city JSON stored for the tapped province and becomes the next
                // screen's data.
                String ifNext = province_city.get(provinceList.get(position));
                if (!isFromChosePic) {
                    jumpToNext(position, ifNext);
                } else {
                    jumpToChosePic(position);
                }
            }

        });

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
    public void onBackPressed() {
        super.onBackPressed();
        dismissProgress();
    }

    /**
     * Passes the province name, its code and its city JSON under province, codeProvince and next,
     * the keys ChangeCityActivitySecond reads in onCreate.
     */
    private void jumpToNext(int position, String next) {
        Intent intent = new Intent(this, ChangeCityActivitySecond.class);
        // 地址列表数据
        intent.putExtra("province", provinceList.get(position));
        intent.putExtra("codeProvince", codeList.get(position));
        intent.putExtra("next", next);
        startActivity(intent);
    }

    /**
     * Only the province name goes back, under the key city, with result code 20, and this screen
     * closes.
     */
    private void jumpToChosePic(int position) {
        Intent intent = new Intent();
        intent.putExtra("city", provinceList.get(position));
        setResult(REQUEST_CODE_CHANGE_CITY, intent);
        finish();
    }

    /**
     * Reads the cached file line by line on the calling thread, then parses it. When the file is
     * missing it still posts SCAN_OK so the spinner stops.
     */
    private void readTxtFile() {
        try {
            if (file.isFile() && file.exists()) { // 判断文件是否存在
                InputStreamReader read = new InputStreamReader(
                        new FileInputStream(file));
                BufferedReader bufferedReader = new BufferedReader(read);
                String data = null;
                while ((data = bufferedReader.readLine()) != null) {
                    if (!"null".equals(data)) {
                        areaData = areaData + data;
                    }
                }
                read.close();
                getAreaList();
            } else {
                System.out.println("找不到指定的文件");
                // Nothing to list, but the loading spinner still stops.
                mHandler.sendEmptyMessage(SCAN_OK);
            }
        } catch (Exception e) {
            System.out.println("读取文件内容出错");
            e.printStackTrace();
        }
    }

    /**
     * 解析省列表JSON，填充省名、编码及下级城市数据
     */
    private void getAreaList() {
        // A parse error is caught after any entries already added, and SCAN_OK is still sent, so
        // the list shows whatever was parsed before the failure.
        if (areaData != null) {
            try {
                JSONArray jsonArray = new JSONArray(areaData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjProvince = jsonArray.getJSONObject(i);
                    // getString throws when name or code is missing, ending the loop. The city
                    // field uses optString, so a province without it maps to an empty string.
                    String province = jsonObjProvince.getString("name");
                    provinceList.add(province);
                    String code = jsonObjProvince.getString("code");
                    codeList.add(code);
                    String city = jsonObjProvince.optString("city");
                    province_city.put(province, city);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(SCAN_OK);
        }
    }

    /**
     * Created while the activity is being built on the main thread, so it uses the main looper and
     * the adapter refresh runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SCAN_OK:
                dismissProgress();
                adapter.notifyDataSetChanged();
                break;

            default:
                break;
            }

        }

    };

    /**
     * Only the back button id closes the screen; any other view does nothing.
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
     * 省ListView适配器
     */
    class ListViewAdapter extends BaseAdapter {
        private Context mContext;

        private ListViewAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return provinceList.size();
        }

        @Override
        public Object getItem(int position) {
            return provinceList.get(position);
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

            holder.textView.setText(provinceList.get(position));

            return convertView;
        }

        class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Assumes loading_img's drawable is an AnimationDrawable, as does dismissProgress; the cast
     * fails otherwise.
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

    private ConnectivityManager connectMgr;
    /**
     * Null when no network was active during onCreate.
     */
    private NetworkInfo info;

    /**********************************************************************************
     * Handler
     *********************************************************************************/
    class GetAreaListHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Every result code, a failed request (4) included, reads the cached file, so what is
            // shown depends only on what is on disk after the request.
            case 4:
                Log.d(BaseApplication.AppTAG, "请求失败");
                readTxtFile();
                break;
            case 1:
                Log.d(BaseApplication.AppTAG, "服务器出错");
                readTxtFile();
                break;
            case 2:
                Log.d(BaseApplication.AppTAG, "获取城市列表成功！");
                readTxtFile();
                break;
            case 3:
                Log.d(BaseApplication.AppTAG, "获取失败");
                readTxtFile();
                break;
            default:
                break;
            }
        }

    }

}
