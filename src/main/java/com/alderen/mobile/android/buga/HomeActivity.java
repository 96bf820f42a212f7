/*
 * Hosts the Cordova web app and wires it to push messages. onCreate builds the main-thread handler
 * and bottom menu, starts JPushService, then loads the server host stored in the default
 * preferences, with push extras appended as a query. Between onStart and onStop, a receiver for
 * "push_coming" broadcasts passes each push into the page as a JavaScript call. Other code posts
 * messages through getHandler() to reload the page or show and hide a view.
 */
package com.alderen.mobile.android.buga;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.service.JPushService;
import com.alderen.mobile.android.buga.util.CommonHelper;
import com.alderen.mobile.android.buga.view.DefBottomMenuView;
import com.alderen.mobile.android.buga.view.MenuDialog;

import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;

/**
 * PhoneGap 主Activity
 */
@SuppressLint("JavascriptInterface")
public class HomeActivity extends CordovaActivity {
	private Handler handler;
	// 启动地址
	private String homeUrl;

	/**
	 * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
	 * never reach notification.
	 */
	private BroadcastReceiver jpushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			notification(data);
		}
	};

	/**
	 * 处理插件发来的消息：添加应用后刷新页面，显示或隐藏指定视图
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The message data must carry "viewName" and "visibility" for the second case; any
			// other what value is ignored.
			if (msg.what == Constants.HOME_ADDAPP) {
				appView.reload();
			} else if (msg.what == Constants.HOME_VISIBILITY_OF_VIEW) {
				// The id is resolved from the name at run time, so a name with no matching view
				// leaves view null and nothing changes.
				View view = findViewById(getResources().getIdentifier(msg.getData().getString("viewName"), "id", getPackageName()));
				if (view != null) {
					view.setVisibility(msg.getData().getBoolean("visibility") ? View.VISIBLE : View.GONE);
				}
			}
			// Returning true marks every message as handled, including unknown ones.
			return true;
		}
	};

	/**
	 * 底部导航：刷新、首页、菜单、设置
	 */
	private DefBottomMenuView.BottomMenuOnClick bottomMenuOnClick = new DefBottomMenuView.BottomMenuOnClick() {
		@Override
		public void listener(View v, int position) {
			switch (position) {
			case DefBottomMenuView.STAR_BTN:
				appView.reload();
				break;
			case DefBottomMenuView.HOME_BTN:
				// homeUrl is the address built in onCreate, including any push query, so Home
				// reopens that same address.
				loadUrl(homeUrl);
				break;
			case DefBottomMenuView.MENU_BTN:
				new MenuDialog(HomeActivity.this).show();
				break;
			case DefBottomMenuView.OPTIONS_BTN:
				startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
				break;
			}
		}
	};

	/**
	 * 主线程Handler
	 */
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before root and appView are used below.
		super.init();

		// 初始化Handler
		handler = new Handler(getMainLooper(), handlerCallback);

		// 页面下方的导航栏
		DefBottomMenuView bottomMenu = new DefBottomMenuView(this);
		bottomMenu.setId(R.id.include_home_page_bottom);
		bottomMenu.setBottomMenuOnClick(bottomMenuOnClick);
		root.addView(bottomMenu);

		startJpushService();

		super.setIntegerProperty("loadUrlTimeoutValue", 30 * 1000);
		// 设置默认的启动图
		super.setIntegerProperty("splashscreen", R.drawable.splash_screen);
		root.setBackgroundResource(R.drawable.splash_screen);
		appView.setBackgroundResource(R.drawable.bg);

		// 获得本地网络管理器
		ConnectivityManager netWorkManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = netWorkManager.getActiveNetworkInfo();

		// This is the value SettingsActivity writes, and it is read only here in onCreate.
		String host = PreferenceManager.getDefaultSharedPreferences(this).getString(Constants.SERVER_ADDRESS, Constants.DEFAULT_HOST);

		// 拼接网址
		StringBuffer address = new StringBuffer(host);
		// Without an active network nothing is loaded, but homeUrl is still set, so the Home
		// button can load it later.
		if (netInfo != null && netInfo.isAvailable()) {
			if (this.getIntent() != null && this.getIntent().hasExtra(JPushInterface.EXTRA_EXTRA)) {
				try {
					String extras = this.getIntent().getExtras().getString(JPushInterface.EXTRA_EXTRA);
					if (extras != null) {
						// For example, extras {"id":1} yield host?%7B%22id%22%3A1%7D: the whole
						// encoded value becomes the query, with no key.
						address.append("?");
						address.append(URLEncoder.encode(extras, "UTF-8"));
					}
					super.loadUrl(address.toString(), 1000 * 60);
				} catch (Exception ex) {
					// If encoding throws, the "?" may already be appended, and the page is still
					// loaded with that address.
					CommonHelper.log(this.getClass().getName(), "跳转推送页面失败" + ex.toString());
					super.loadUrl(address.toString(), 1000 * 60);
				}
			} else
				super.loadUrl(address.toString(), 1000 * 60);
		}
		homeUrl = address.toString();
	}

	@Override
	public void onStart() {
		super.onStart();

		// 注册推送广播接收器
		IntentFilter pushIntentFilter = new IntentFilter();
		pushIntentFilter.addAction("push_coming");
		// Only senders holding JPUSH_MESSAGE can deliver this broadcast.
		this.registerReceiver(jpushReceiver, pushIntentFilter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// 注销广播接收器
		this.unregisterReceiver(jpushReceiver);
	}

	public void startJpushService() {
		Intent uploadIntent = new Intent();
		uploadIntent.setClass(this.getBaseContext(), JPushService.class);
		this.startService(uploadIntent);
	}

	/**
	 * 处理推动过来的通知
	 */
	private void notification(Bundle data) {

		// A missing PUSH_TYPE makes equals throw, which the catch below absorbs; other type values
		// are ignored.
		String pushType = data.getString("PUSH_TYPE");

		try {
			// 显示了一个通知
			if (pushType.equals("NOTIFICATION_RECEIVED")) {

				int notificationId = data.getInt("NOTIFICATION_ID");

				String notificationTitile = data.getString("PUSH_NOTIFICATION_TITLE");

				String extra = data.getString("extras");

				// Null title or extras become the literal text null inside the quotes.
				super.loadUrl("javascript:Mobile.Common.processNotificationPush('" + notificationId + "','" + escapeJs(notificationTitile) + "','" + escapeJs(extra) + "')");
			}
			// 推送了一个消息
			else if (pushType.equals("PUSH_MESSAGE_RECEIVED")) {
				String title = data.getString("PUSH_MESSAGE_TITLE");
				String extra = data.getString("extras");
				super.loadUrl("javascript:Mobile.Common.processMessagePush('" + escapeJs(title) + "','" + escapeJs(extra) + "')");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 转义后放入单引号包裹的JS字符串
	 */
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added afterwards are not doubled again.
		// For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public Object onMessage(String id, Object data) {
		// The splash screen stays until the page reports it has finished; every other message goes
		// to Cordova.
		if (id.equals("onPageFinished")) {
			removeSplashScreen();
			return null;
		}
		return super.onMessage(id, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		System.out.println("requestCode:" + requestCode + ",intent:" + intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
