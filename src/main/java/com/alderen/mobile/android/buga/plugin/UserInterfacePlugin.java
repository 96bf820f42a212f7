/*
 * Forwards view-visibility requests from the web layer to HomeActivity. initialize takes the
 * Handler from the hosting activity, and each execute call posts it a message holding a view name
 * and a visibility flag. initialize must run before execute, which uses that handler.
 */
package com.alderen.mobile.android.buga.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alderen.mobile.android.buga.HomeActivity;
import com.alderen.mobile.android.buga.common.Constants;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户UI处理插件
 * 
 * <p>
 * 将JS传递的视图名称及其可见性通过Handler发送给HomeActivity处理
 * </p>
 *
 */
public class UserInterfacePlugin extends CordovaPlugin {
	
	public static final int ACTION_HIDDEN_BOTTOM_BAR = 1;
	public static final int ACTION_HIDDEN_TOP_BAR = 2;
	
	private Handler handler;
	
	/**
	 * 通过cordova接口对java类实例创建后获得Handler通信接口，接受JS发送的消息并进行处理
	 * 
	 * @param cordova CordovaInterface对象
	 * @param webView CordovaWebView对象
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The cast requires the plugin to be hosted by HomeActivity.
		HomeActivity activity = (HomeActivity) cordova.getActivity();
		handler = activity.getHandler();
	}

	/**
	 * 获取JS传递的参数，并发送视图可见性消息
	 * 
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Bundle data = new Bundle();
		data.putString("viewName", args.getString(0));
		data.putBoolean("visibility", args.getBoolean(1));
		
		Message msg = new Message();
		// 视图可见性消息
		msg.what = Constants.HOME_VISIBILITY_OF_VIEW;
		msg.setData(data);
		
		// The action name is ignored, so every call sends the same message type and returns true.
		handler.sendMessage(msg);
		return true;
	}
}
