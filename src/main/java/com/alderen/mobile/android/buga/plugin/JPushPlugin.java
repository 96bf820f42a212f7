/*
 * Cordova plugin that forwards push-registration actions to JPushUtil and the JPush library, and
 * feeds received notifications and messages back into the page by running JavaScript in the web
 * view. execute stores the latest CallbackContext and application Context in fields before
 * branching. The three register actions return without replying; their result arrives later
 * through onTagAliasCallback, which uses the stored callback.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alderen.mobile.android.buga.util.JPushUtil;

import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushPlugin extends CordovaPlugin {
	
	/**
	 * Overwritten by each execute call, so an asynchronous tag or alias result goes to whichever
	 * call ran last.
	 */
	private CallbackContext callbackContext;
	
	public Context context;
	
	private final String INIT_JPUSH = "initJpush";
	private final String REGISTER_TAG_JPUSH = "registerTagJpush";
	private final String REGISTER_GROUP_JPUSH = "registerGroupJpush";
	private final String REGISTER_SINGLE_DEVICE_JPUSH = "registerSingleDeviceJpush";
	private final String CANCEL_TAG_JPUSH = "cancelTagJpush";
	private final String STOP_JPUSH = "stopJpush";
	private final String GETNOTIFICATION_JPUSH = "getNotification";
	private final String GETMESSAGE_JPUSH = "getMessage";
	
	private String SUCCESS = "success";
	private String FAILED ="failed";
	
    /**
     * Replies with an object holding the response code, the alias, and the tag set's toString
     * form, or an empty string when the set is null. Nothing is sent if no execute has stored a
     * callback yet.
     */
    private TagAliasCallback onTagAliasCallback = new TagAliasCallback() {  
        public void gotResult(int responseCode, String alias, Set<String> tag) {  
        	if(callbackContext != null){
        		JSONObject msg = new JSONObject();
        		try {  
    				msg.put("responseCode", responseCode);  
    				msg.put("alias", alias);  
    				msg.put("tag", null != tag ? tag.toString() : "");  
    			} catch (Exception e) {  
    				callbackContext.error(e.toString());
    			}  
    			callbackContext.success(msg); 
        	}
        }  
    }; 
	
	@Override
	public boolean execute(String action, JSONArray arr, CallbackContext callbackContext)
			throws JSONException {
			
	        try{
	        	this.callbackContext = callbackContext;
				context = this.cordova.getActivity().getApplicationContext();
	        
	        	// initJpush sends no reply at all.
	        	if(INIT_JPUSH.equals(action)){
	        		JPushUtil.initJPush(context);
	        		return true;
	        	}
	        	else if(REGISTER_TAG_JPUSH.equals(action)){
	        		String url = arr.getString(0);
	        		JPushUtil.registerApp(context,url,this.onTagAliasCallback); 
	        		return true;
	        	}
	        	else if(REGISTER_GROUP_JPUSH.equals(action)){
	        		String tag = arr.getString(0);
	        		JPushUtil.registerGroup(context, tag,this.onTagAliasCallback);
	        		return true;
	        	}
	        	else if(REGISTER_SINGLE_DEVICE_JPUSH.equals(action)){
	        		String alias = arr.getString(0);
	        		JPushUtil.registerSingleDevice(context, alias,this.onTagAliasCallback);
	        		return true;
	        	}
	        	else if(CANCEL_TAG_JPUSH.equals(action)){
	        		String url = arr.getString(0);
	        		boolean flag = JPushUtil.cancelApp(context, url);
	        		// The cancel outcome is sent as the success text "success" or "failed". The
	        		// same "failed" text is used after any exception below.
	        		echo(flag ? SUCCESS : FAILED, callbackContext);
	        		return true;
	        	}else if(STOP_JPUSH.equals(action)){
	        		JPushInterface.stopPush(context);
	        		echo(SUCCESS, callbackContext);
	        		return true;
	        	}else if(GETNOTIFICATION_JPUSH.equals(action)){
	        		
	        		String notificationId = arr.getString(0);
	        		String notificationTitile = arr.getString(1);
	        		String extra = arr.getString(2);
	        		// Arguments are inserted verbatim into the script, so each must already be a
	        		// valid JavaScript expression, for example a quoted string such as 'hello'
	        		// rather than bare text.
	        		webView.loadUrl(String.format("javascript:Mobile.Common.processNotificationPush(%s,%s,%s)",notificationId,notificationTitile,extra));
	        		return true;
	        	}else if(GETMESSAGE_JPUSH.equals(action)){
	        		String titile = arr.getString(0);
	        		String extra = arr.getString(1);
	        		webView.loadUrl(String.format("javascript:Mobile.Common.processMessagePush(%s,%s)",titile,extra));
	        		return true;
	        	}
	        }catch(Exception ex){
	        	ex.printStackTrace();
	        	echo(FAILED, callbackContext);
	        }
	        
				
		// Reached for unknown actions and after an exception.
		return false;
	}
	

	private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


}
