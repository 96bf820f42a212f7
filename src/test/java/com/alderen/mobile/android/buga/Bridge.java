package com.alderen.mobile.android.buga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts HomeActivity as Robolectric does and calls plugins as the page's JavaScript would, through the
 * web view's exec; reads each answer back from the javascript: URL the bridge loads.
 */
public class Bridge {
	private static final String CALLBACK = "javascript:cordova.callbackFromNative(";
	private static int calls;

	public final ActivityController<HomeActivity> controller;
	public final HomeActivity activity;
	public final CordovaWebView webView;
	public String lastId;

	private Bridge(ActivityController<HomeActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		this.webView = (CordovaWebView) root.getChildAt(0);
	}

	public static Bridge start() {
		return new Bridge(Robolectric.buildActivity(HomeActivity.class).setup());
	}

	/** Calls service.action with the JSON args; returns the answer once the main looper is idle, or null. */
	public Result call(String service, String action, String argsJson) {
		lastId = service + (++calls);
		webView.exec(service, action, lastId, argsJson);
		idle();
		return result(lastId);
	}

	/** Waits up to ms for the last call's answer (for plugins that answer from another thread). */
	public Result await(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		Result result;
		while ((result = result(lastId)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		return result;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The answer to the call with this id, if it is the last URL loaded. */
	public Result result(String callbackId) {
		String url = lastUrl();
		if (url == null || !url.startsWith(CALLBACK)) {
			return null;
		}
		try {
			JSONArray args = new JSONArray("[" + url.substring(CALLBACK.length(), url.length() - 1) + "]");
			return callbackId.equals(args.getString(0)) ? new Result(args.getBoolean(1), args.get(2)) : null;
		} catch (Exception e) {
			throw new AssertionError("not a callback: " + url, e);
		}
	}

	public static class Result {
		public final boolean ok;
		/** A String, JSONObject, JSONArray, Integer or JSONObject.NULL, as the plugin sent it. */
		public final Object message;

		Result(boolean ok, Object message) {
			this.ok = ok;
			this.message = message;
		}

		public String text() {
			return String.valueOf(message);
		}

		@Override
		public String toString() {
			return (ok ? "success " : "error ") + message;
		}
	}
}
