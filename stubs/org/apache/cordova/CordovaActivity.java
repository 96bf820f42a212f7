/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the page: root holds appView; plugins reach the activity through CordovaInterface.
 */
public class CordovaActivity extends Activity implements CordovaInterface {
	protected LinearLayout root;
	protected CordovaWebView appView;

	private final Map<String, Integer> properties = new HashMap<String, Integer>();
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private final Handler handler = new Handler();
	private CordovaPlugin activityResultCallback;
	private Dialog splashDialog;

	private final Runnable splashTimeout = new Runnable() {
		public void run() {
			removeSplashScreen();
		}
	};

	public void init() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		appView = new CordovaWebView(this);
		root.addView(appView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		setContentView(root);
	}

	public void setIntegerProperty(String name, int value) {
		properties.put(name, value);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** Shows the splash image until removeSplashScreen() or until time ms pass, and loads the url. */
	public void loadUrl(String url, int time) {
		Integer splash = properties.get("splashscreen");
		if (splash != null && splashDialog == null) {
			ImageView image = new ImageView(this);
			image.setImageResource(splash);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			splashDialog.setContentView(image);
			splashDialog.setCancelable(false);
			splashDialog.show();
			handler.postDelayed(splashTimeout, time);
		}
		loadUrl(url);
	}

	public void removeSplashScreen() {
		handler.removeCallbacks(splashTimeout);
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
		}
		splashDialog = null;
	}

	/**
	 * This stub returns null for every message, so the "onPageFinished" message from the web view
	 * does nothing here; the Cordova 2.x activity acts on messages such as "splashscreen" and
	 * "exit".
	 */
	public Object onMessage(String id, Object data) {
		return null;
	}

	public Activity getActivity() {
		return this;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onDestroy() {
		removeSplashScreen();
		if (appView != null) {
			for (CordovaPlugin plugin : appView.plugins.values()) {
				plugin.onDestroy();
			}
		}
		super.onDestroy();
	}
}
