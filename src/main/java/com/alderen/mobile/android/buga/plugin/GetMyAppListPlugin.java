/*
 * Cordova plugin that returns every app stored through AppsDAO as a JSON array with one object per
 * AppEntity, whose string fields are keyed by names from Constants.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;

import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.dao.AppsDAO;
import com.alderen.mobile.android.buga.entity.AppEntity;
import com.alderen.mobile.android.buga.util.JSONUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GetMyAppListPlugin extends CordovaPlugin {

	
	private Context context;

	
	/**
	 * The action string is never checked, so any action on this plugin returns the list. A null
	 * list from the DAO still produces a success carrying an empty array. A DAO exception is
	 * reported with its text, and the call returns false.
	 */
	@Override
	public boolean execute(String action, JSONArray arr, CallbackContext callbackContext)
			throws JSONException {
		boolean flag = false;
		context = this.cordova.getActivity().getApplicationContext();
		try{
			AppsDAO appdao = new AppsDAO(context);
			List<AppEntity> appList = appdao.getAllApps();
			JSONArray json = new JSONArray();
			if(appList != null){
				for(AppEntity app : appList){
					Map<String,String> param = new HashMap<String,String>();
					// The id is turned into a string by concatenation, so every value in the map
					// is a String. The entity URL is stored under the SERVERURL key.
					param.put(Constants.ID, app.getId()+"");				
					param.put(Constants.APPNAME, app.getAppName());
					param.put(Constants.APPLOGO, app.getAppLogo());
					param.put(Constants.APPTOKEN, app.getAppToken());
					param.put(Constants.SERVERURL, app.getAppUrl());
                    param.put(Constants.DESCRIPTION, app.getAppDescription());

                    json.put(JSONUtil.getJSONObject(param));
				}
			}
			echo(json, callbackContext);
			flag = true;
		}catch(Exception ex){
			ex.printStackTrace();
			callbackContext.error(ex.toString());
		}
		return flag;
	}
	
	private void echo(JSONArray message, CallbackContext callbackContext) {
        callbackContext.success(message);
    }

}
