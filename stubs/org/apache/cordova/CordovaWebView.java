/*
 * Stand-in for the Cordova 2.x host (org.apache.cordova), which no registry serves at this API.
 * A small host written from this app's calls; it is not Apache Cordova.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page's web view. res/xml/config.xml names each plugin class under its service name; the page calls
 * window.cordovaNative.exec(service, action, callbackId, argsJson).
 */
public class CordovaWebView extends WebView {
	private final CordovaInterface cordova;
	private final Map<String, String> pluginClasses = new HashMap<String, String>();
	final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

	public CordovaWebView(Context context) {
		super(context);
		cordova = (CordovaInterface) context;
		readConfig();
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				cordova.onMessage("onPageFinished", url);
			}
		});
		addJavascriptInterface(this, "cordovaNative");
	}

	private void readConfig() {
		int id = getResources().getIdentifier("config", "xml", getContext().getPackageName());
		if (id == 0) {
			return;
		}
		XmlResourceParser parser = getResources().getXml(id);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
					pluginClasses.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	@JavascriptInterface
	public void exec(final String service, final String action, final String callbackId, final String argsJson) {
		Runnable call = new Runnable() {
			public void run() {
				CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
				try {
					CordovaPlugin plugin = plugin(service);
					if (plugin == null) {
						callbackContext.error("Class not found: " + service);
					} else if (!plugin.execute(action, new JSONArray(argsJson), callbackContext) && !callbackContext.isFinished()) {
						callbackContext.error("Invalid action: " + action);
					}
				} catch (Exception e) {
					callbackContext.error(e.toString());
				}
			}
		};
		// This stub runs every plugin call on the main thread, while Cordova 2.x runs execute on
		// the web view's JavaScript bridge thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			call.run();
		} else {
			new Handler(Looper.getMainLooper()).post(call);
		}
	}

	private CordovaPlugin plugin(String service) throws Exception {
		CordovaPlugin plugin = plugins.get(service);
		String className = pluginClasses.get(service);
		if (plugin == null && className != null) {
			plugin = (CordovaPlugin) Class.forName(className).newInstance();
			plugins.put(service, plugin);
			plugin.initialize(cordova, this);
		}
		return plugin;
	}
}
