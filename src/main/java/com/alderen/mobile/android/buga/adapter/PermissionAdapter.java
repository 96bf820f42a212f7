/*
 * Turns a JSON array of objects into list rows, each row showing an icon and a line of text read
 * from one object. The list asks getCount for the size, then getView for each visible position,
 * and getView fetches its object through getItem. A null array gives an empty list.
 */
package com.alderen.mobile.android.buga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionAdapter extends BaseAdapter {

	private JSONArray permissions = null;
	
	private Context context = null;
	
	public PermissionAdapter(JSONArray permissions, Context context) {
		this.permissions = permissions;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// With a null array the count is zero, so the list never calls getView and the cast there
		// is never reached.
		return permissions != null ? permissions.length() : 0;
	}

	@Override
	public Object getItem(int position) {
		return permissions != null ? JSONUtil.getJSONObjectByIndex(permissions, position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			// A new row is inflated only when the list offers no recycled view, so rows are reused
			// while scrolling.
			convertView = LayoutInflater.from(context).inflate(R.layout.starlight_common_permission_listview_item_layout, null);
		}
		
		ImageView ivIcon = (ImageView)convertView.findViewById(R.id.starlight_common_permission_listview_item_iv_icon);
		
		TextView tvContent = (TextView)convertView.findViewById(R.id.starlight_common_permission_listview_item_tv_content);
		
		JSONObject item = (JSONObject)getItem(position);
		// The "icon" key holds a drawable resource id; optInt and optString return defaults rather
		// than throwing when a key is absent.
		ivIcon.setImageResource(item.optInt("icon"));
		tvContent.setText(item.optString("content"));
		
		return convertView;
	}

}
