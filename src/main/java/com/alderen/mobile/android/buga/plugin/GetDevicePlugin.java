/*
 * Cordova plugin that answers the getDeviceId action with the device identifier reported by
 * TelephonyManager.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GetDevicePlugin extends CordovaPlugin {

	private Context context;
	private CallbackContext callbackContext;
	
	private String GET_DEVICE_ID = "getDeviceId";
	
	private String SUCCESS = "success";
	private String FAILED = "failed";

	@Override
	public boolean execute(String action, JSONArray arr, CallbackContext callbackContext)
			throws JSONException {
		// flag stays false for any other action. It also stays false when getDeviceId throws,
		// after the error has already been sent.
		boolean flag = false;
		context = this.cordova.getActivity().getApplicationContext();
		this.callbackContext = callbackContext;
		try{
			if(GET_DEVICE_ID.equals(action))
			{
				TelephonyManager tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				// A null or empty identifier reaches JavaScript as an error through echo rather
				// than as a success.
				echo(imei, callbackContext);
				flag = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			callbackContext.error(ex.toString());
		}
		return flag;
	}
	
	private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

}
