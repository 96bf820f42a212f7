/*
 * Small helpers over org.json that return null or a default instead of throwing.
 */
package com.alderen.mobile.android.buga.util;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

	public static JSONObject getJSONObjectByIndex(JSONArray array, int index) {
		// optJSONObject returns null when the index is out of range or that element is not an
		// object.
		return array.optJSONObject(index);
	}

	public static JSONObject getJSONObject(Map<String, String> map) {
		return new JSONObject(map);
	}

	// 无法解析时返回null
	public static JSONObject getJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	// 没有该键时返回""，调用方可直接toString()
	public static Object getJSONObjectValue(JSONObject object, String key) {
		Object value = object.opt(key);
		return value != null ? value : "";
	}

	/**
	 * As with the string overload of getJSONObject, malformed text gives null.
	 */
	public static JSONArray getJSONArray(String json) {
		try {
			return new JSONArray(json);
		} catch (Exception e) {
			return null;
		}
	}
}
