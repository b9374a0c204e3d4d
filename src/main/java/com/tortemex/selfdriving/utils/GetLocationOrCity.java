/*
 * Wraps three lookups against a map web service. getLocation turns a place name into longitude and
 * latitude, getSuggestionPlace lists place-name completions within a city, and getCityFromLocation
 * turns coordinates into nearby points of interest. Each sends one blocking HTTP GET on a fresh
 * client, cuts the reply at its first '{' and reads the JSON object from there.
 */
package com.tortemex.selfdriving.utils;

import com.tortemex.selfdriving.bean.Location;
import com.tortemex.selfdriving.bean.SuggestionPlace;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each lookup returns null on a non-200 reply, on a status other than "0", or on any exception.
 * Names go into the query URL-encoded, and each lookup's client is shut down once it is done.
 */
public class GetLocationOrCity {

	public static Location getLocation(String place) {
		HttpClient client = new DefaultHttpClient();
		try {
			// The callback parameter wraps the JSON in a function call, which the cut at the first
			// '{' removes.
			String url = "http://api.map.baidu.com/geocoder/v2/?address=" + URLEncoder.encode(place, "UTF-8") + "&output=json&ak=" + "YOUR_BAIDU_AK" + "&callback=showLocation";
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				int index = json.indexOf('{');// 将{之前的全部去除为正常的json形式
				// A reply with no '{' makes indexOf return -1, so substring throws and the catch
				// turns it into null.
				String newJson = json.substring(index);
				JSONObject jsonObject = new JSONObject(newJson);
				String status = jsonObject.getString("status");
				// Any other status falls through to the final return null.
				if ("0".equals(status)) {
					JSONObject obj1 = jsonObject.getJSONObject("result").getJSONObject("location");
					Location location = new Location();
					// getString keeps the coordinates as text, so a numeric lng becomes its
					// decimal string form.
					location.setLongitude(obj1.getString("lng"));
					location.setLatitude(obj1.getString("lat"));
					return location;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static List<SuggestionPlace> getSuggestionPlace(String place, String city) {
		HttpClient client = new DefaultHttpClient();
		try {
			String url = "http://api.map.baidu.com/place/v2/suggestion?query=" + URLEncoder.encode(place, "UTF-8") + "&region=" + URLEncoder.encode(city, "UTF-8") + "&output=json&ak=" + "YOUR_BAIDU_AK";
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				int index = json.indexOf('{');
				String newJson = json.substring(index);
				JSONObject jsonObject = new JSONObject(newJson);
				String status = jsonObject.getString("status");
				// Created before the status check; a "0" status with an empty result array returns
				// this empty list, not null.
				List<SuggestionPlace> list = new ArrayList<SuggestionPlace>();
				if ("0".equals(status)) {
					JSONArray obj = jsonObject.getJSONArray("result");
					for (int i = 0; i < obj.length(); i++) {
						SuggestionPlace suggestion = new SuggestionPlace();
						JSONObject jObject = obj.getJSONObject(i);
						// An entry missing name, city or district throws JSONException, which
						// discards the whole list and returns null.
						suggestion.setName(jObject.getString("name"));
						suggestion.setCity(jObject.getString("city"));
						suggestion.setDistrict(jObject.getString("district"));
						list.add(suggestion);
					}
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static List<SuggestionPlace> getCityFromLocation(String latitude, String longitude) {
		// Unlike the other lookups, the coordinates go into the query unencoded, latitude first,
		// then longitude.
		String url = "http://api.map.baidu.com/geocoder/v2/?ak=" + "YOUR_BAIDU_AK" + "&callback=renderReverse&location=" + latitude + ","
				+ longitude + "&output=json&pois=1";
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet(url);
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(response.getEntity());
				int index = json.indexOf('{');
				String newJson = json.substring(index);
				JSONObject jsonObject = new JSONObject(newJson);
				String status = jsonObject.getString("status");
				if ("0".equals(status)) {
					JSONObject obj = jsonObject.getJSONObject("result");
					JSONArray jsonArray = obj.getJSONArray("pois");
					List<SuggestionPlace> list = new ArrayList<SuggestionPlace>();
					// One addressComponent per reply, so every entry below gets the same province
					// value.
					JSONObject jObj = obj.getJSONObject("addressComponent");
					for (int i = 0; i < jsonArray.length(); i++) {
						SuggestionPlace suggestion = new SuggestionPlace();
						JSONObject jObject = jsonArray.getJSONObject(i);
						// Fields are reused: the entry's addr goes into city, and the
						// addressComponent city goes into province.
						suggestion.setCity(jObject.getString("addr"));
						suggestion.setName(jObject.getString("name"));
						// District is set to an empty string instead of being left unset.
						suggestion.setDistrict("");
						suggestion.setProvince(jObj.getString("city"));
						list.add(suggestion);

					}
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}
}
