package com.dradario.babymusic.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tale list from the tale server, whose address is the system property
 * babymusic.server, read on each call.
 */
public class DataHandle {
	/**
	 * Each entry holds a tale's title, url and time (its length); any failure gives an empty list.
	 */
	public static List<HashMap<String, Object>> getTaleListData() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			URL url = new URL(System.getProperty("babymusic.server",
					"http://localhost:8080") + "/tales");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line);
			}
			reader.close();
			JSONArray tales = new JSONArray(body.toString());
			for (int i = 0; i < tales.length(); i++) {
				JSONObject tale = tales.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", tale.getString("title"));
				map.put("url", tale.getString("url"));
				map.put("time", tale.getString("time"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			list.clear();
		}
		return list;
	}
}
