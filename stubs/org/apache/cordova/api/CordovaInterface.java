/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova.api), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * What a plugin sees of the activity that hosts it.
 */
public interface CordovaInterface {

	Activity getActivity();

	/** Starts the activity and hands its result to the plugin's onActivityResult. */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	ExecutorService getThreadPool();

	Object onMessage(String id, Object data);
}
