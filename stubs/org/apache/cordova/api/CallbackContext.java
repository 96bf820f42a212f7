/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova.api), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova.api;

import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers one result of one page call as
 * javascript:cordova.callbackFromNative("callbackId",success,message-as-JSON); a result after the last one (one
 * not sent with keepCallback) is dropped.
 */
public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;
	private boolean finished;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public void success() {
		send(true, "null");
	}

	public void success(String message) {
		send(true, message == null ? "null" : JSONObject.quote(message));
	}

	public void success(JSONObject message) {
		send(true, String.valueOf(message));
	}

	public void success(JSONArray message) {
		send(true, String.valueOf(message));
	}

	public void success(int message) {
		send(true, String.valueOf(message));
	}

	public void error(String message) {
		send(false, message == null ? "null" : JSONObject.quote(message));
	}

	public void error(int message) {
		send(false, String.valueOf(message));
	}

	public void sendPluginResult(PluginResult result) {
		send(result.status == PluginResult.Status.OK, result.json, result.keepCallback);
	}

	private void send(boolean success, String json) {
		send(success, json, false);
	}

	private void send(boolean success, String json, boolean keepCallback) {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = !keepCallback;
		}
		final String url = "javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + success + "," + json + ")";
		if (Looper.myLooper() == Looper.getMainLooper()) {
			webView.loadUrl(url);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					webView.loadUrl(url);
				}
			});
		}
	}
}
