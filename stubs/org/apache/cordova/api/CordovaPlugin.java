/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova.api), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the app's plugins: the web view creates one per service on first use.
 */
public class CordovaPlugin {
	public CordovaInterface cordova;
	public CordovaWebView webView;

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/** Returns false when the action is not handled. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onDestroy() {
	}
}
