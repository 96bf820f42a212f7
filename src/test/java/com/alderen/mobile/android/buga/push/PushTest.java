/*
 * Follows push SDK broadcasts through to the page. A broadcast carrying the app's package as its
 * category reaches the receiver, which starts JPushService. runService then runs that service, and
 * its result shows up as the javascript: URL that the bridge's web view loaded last. Notification
 * tests post a notification first, so clearing can be seen, with inFront choosing which package
 * tops the task list. An opened notification starts HomeActivity with the extra appended to its
 * start URL.
 */
package com.alderen.mobile.android.buga.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.HomeActivity;
import com.alderen.mobile.android.buga.service.JPushService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The push SDK's broadcasts through NotificationReceiver, JPushService and HomeActivity to the page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Bridge b;
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		b = Bridge.start();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The SDK's broadcast, as the push server sends it. */
	private void broadcast(String action, Bundle extras) {
		// The package name as category lets a receiver filtering on it match, and idle runs the
		// delivery on the main looper.
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtras(extras));
		b.idle();
	}

	/** Runs the next started JPushService as Android would. */
	private Intent runService() {
		// The next started service must be JPushService; it is returned so callers can check its
		// extras.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(JPushService.class.getName(), start.getComponent().getClassName());
		// create then onStartCommand, with flags 0 and startId 1, as the system would.
		Robolectric.buildService(JPushService.class, start).create().startCommand(0, 1);
		b.idle();
		return start;
	}

	private void inFront(String pkg) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(pkg, pkg + ".Main");
		// The task list holds one task whose top activity is in pkg, so the receiver can compare
		// it with its own package.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	private static Bundle notificationExtras(int id) {
		Bundle e = new Bundle();
		e.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, id);
		e.putString(JPushInterface.EXTRA_ALERT, "会议通知");
		e.putString(JPushInterface.EXTRA_EXTRA, "{\"room\":\"3\"}");
		return e;
	}

	@Test
	public void pushedMessageReachesPage() {
		// HomeActivity's own bare start broadcasts nothing
		assertNull(runService().getExtras());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		// 停止后重新启动：推送仍到页面，且只处理一次
		b.controller.pause().stop().restart().resume();
		// After the restart exactly one receiver listens for "push_coming", so each push is
		// handled once.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("push_coming")).size());

		Bundle e = new Bundle();
		// The apostrophe checks escaping: it arrives as \' inside the single-quoted JavaScript
		// string.
		e.putString(JPushInterface.EXTRA_MESSAGE, "王's 消息");
		e.putString(JPushInterface.EXTRA_EXTRA, "{\"id\":7}");
		broadcast(JPushInterface.ACTION_MESSAGE_RECEIVED, e);
		runService();
		assertEquals("javascript:Mobile.Common.processMessagePush('王\\'s 消息','{\"id\":7}')", b.lastUrl());
	}

	@Test
	public void pushedNotificationReachesPageAndIsClearedInFront() {
		// Clears HomeActivity's start, so that runService picks up the service started by the
		// broadcast.
		shadowOf(app).clearStartedServices();
		nm.notify(5, new Notification());
		inFront(app.getPackageName());
		broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED, notificationExtras(5));
		runService();
		// Here the notification id is quoted as '5', unlike the plugin's getNotification call.
		assertEquals("javascript:Mobile.Common.processNotificationPush('5','会议通知','{\"room\":\"3\"}')", b.lastUrl());
		// With this app in front, the shown notification is cleared.
		assertNull(shadowOf(nm).getNotification(5));
	}

	@Test
	public void notificationStaysWhileAnotherAppIsInFront() {
		nm.notify(6, new Notification());
		inFront("com.other.app");
		broadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED, notificationExtras(6));
		// With another app in front, the notification stays.
		assertNotNull(shadowOf(nm).getNotification(6));
	}

	@Test
	public void openedNotificationStartsHomeWithExtras() {
		nm.notify(8, new Notification());
		Bundle e = new Bundle();
		e.putString(JPushInterface.EXTRA_EXTRA, "page=news");
		broadcast(JPushInterface.ACTION_NOTIFICATION_OPENED, e);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), start.getComponent().getClassName());
		// Opening a notification starts HomeActivity and clears every notification.
		assertEquals(0, shadowOf(nm).size());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// The extra is URL-encoded onto the start URL, so "page=news" becomes "?page%3Dnews" after
		// the server address.
		assertEquals("http://server.example:8765/?page%3Dnews", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void registrationBroadcastsAreOnlyLogged() {
		// Cleared so that any service started by these broadcasts would show up below.
		shadowOf(app).clearStartedServices();
		b.call("JPush", "initJpush", "[]"); // the SDK registers and broadcasts the id
		b.idle();
		Bundle e = new Bundle();
		e.putString(JPushInterface.EXTRA_REGISTRATION_ID, "old-id");
		broadcast(JPushInterface.ACTION_UNREGISTER, e);

		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationReceiver")) {
			log += item.msg + "\n";
		}
		// Both ids are logged in order, the registration id being the one the SDK reports.
		assertEquals("接收Registration Id : " + JPushInterface.getUdid(app) + "\n接收UnRegistration Id : old-id\n", log);
		assertNull(shadowOf(app).getNextStartedService());
		// Registration broadcasts start neither a service nor an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
