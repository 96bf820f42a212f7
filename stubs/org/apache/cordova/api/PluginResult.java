/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova.api), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

/**
 * One result of a page call, sent through CallbackContext.sendPluginResult; with keepCallback set the call
 * stays open and later results reach the page too.
 */
public class PluginResult {
	public enum Status { OK, ERROR }

	final Status status;
	final String json;
	boolean keepCallback;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.json = message == null ? "null" : JSONObject.quote(message);
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}
}
