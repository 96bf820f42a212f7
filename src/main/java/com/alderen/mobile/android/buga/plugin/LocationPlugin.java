/*
 * Cordova plugin that answers the location action with [latitude, longitude] read from the
 * BugaApplication instance.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;

import com.alderen.mobile.android.buga.BugaApplication;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationPlugin extends CordovaPlugin {

	private Context context;
	/**
	 * Both fields start at the same marker value, which getLocation treats as no position
	 * available.
	 */
	private double lat = 589824;
	private double lng = 589824;
	private JSONArray jsonArray;
	
	@Override
	public boolean execute(String action,JSONArray arr,CallbackContext callbackContext)
			throws JSONException {
			context = this.cordova.getActivity().getApplicationContext();
			boolean result = false;
			// Returns false for any other action. For location, a result of 0 sends the array
			// built by getLocation, and anything else sends the error.
			if("location".equals(action)){
				int num = getLocation();
				if(num==0){
					callbackContext.success(jsonArray);
				}else{
					callbackContext.error("Geographic Location Not Acquired !");
				}
				result = true;
			}
			return result;
	}
	
	/**
	 * Returns 1 when both coordinates still equal the marker or the array text cannot be parsed.
	 * Otherwise it builds, for example, "[31.2,121.5]" into jsonArray and returns 0.
	 */
	private int getLocation(){
		lat = ((BugaApplication)context.getApplicationContext()).getLatitude();
		lng = ((BugaApplication)context.getApplicationContext()).getLongitude();
		if (lat == 589824 && lng == 589824) {
			return 1;
		}else{
			int resultInt = 0;
			try {
				jsonArray = new JSONArray("["+lat+","+lng+"]");
			} catch (JSONException e) {
				e.printStackTrace();
				resultInt = 1;
			}
			return resultInt;
		}
	}

}
