/*
 * Handles JPush broadcasts by choosing a branch from the intent's action. Registration and
 * unregistration only log the id. Custom messages and received notifications are repackaged and
 * handed to JPushService, and a received notification is removed again when this app's task is on
 * top. Opening a notification starts HomeActivity with the push data and clears all notifications,
 * and any other action is only logged.
 */
package com.alderen.mobile.android.buga.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.buga.HomeActivity;
import com.alderen.mobile.android.buga.service.JPushService;

/**
 * 用户自定义广播接收者，处理消息推送功能
 *
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String TAG = "NotificationReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			/**
			 * 推送消息处理
			 */
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// The message text itself is what messageService receives as the title.
			String title = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			messageService(context, bundle, title);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			/**
			 * 弹出通知处理，应用在前台时清除该通知
			 */
			Log.d(TAG, "接收到推送下来的通知");
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			
			String notificationTitle = bundle.getString(JPushInterface.EXTRA_ALERT);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);
			// The service is started before the foreground check, so JPushService gets the
			// notification even when it is cleared right afterwards.
			notificationService(context, bundle, notificationId, notificationTitle);
			
			if (isRunningForeground(context)) { // 在前台
				JPushInterface.clearNotificationById(context, notificationId);
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			/**
			 * 用户点击推送通知后打开HomeActivity。
			 */
			Log.d(TAG, "用户点击打开了通知");
			openNotification(context, bundle);
			
		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * 处理弹出的push通知，将通知内容交给JPushService处理。
	 * 
	 * @param context 上下文应用的Context
	 * @param bundle 推送信息的内容
	 * @param notificationId 通知ID
	 * @param title 通知标题
	 */
	private void notificationService(Context context, Bundle bundle, int notificationId,
			String title) {
		// The intent for JPushService carries the push's extra data, the notification id and the
		// alert text. PUSH_TYPE NOTIFICATION_RECEIVED lets the service tell this case apart from a
		// custom message.
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

		Intent mIntent = new Intent();
		mIntent.setClass(context, JPushService.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("extras", extras);
		mBundle.putInt("NOTIFICATION_ID", notificationId);
		mBundle.putString("PUSH_NOTIFICATION_TITLE", title);
		mBundle.putString("PUSH_TYPE", "NOTIFICATION_RECEIVED");
		mIntent.putExtras(mBundle);
		context.startService(mIntent);
	}

	/**
	 * 处理弹出的push消息，将消息内容交给JPushService处理。
	 * 
	 * @param context 上下文应用的Context
	 * @param bundle 推送信息的内容
	 * @param title 消息标题
	 */
	private void messageService(Context context, Bundle bundle, String title) {
		// Works like notificationService but sends no id, puts the title under PUSH_MESSAGE_TITLE
		// and sets PUSH_TYPE to PUSH_MESSAGE_RECEIVED.
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

		Intent mIntent = new Intent();
		mIntent.setClass(context, JPushService.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("extras", extras);
		mBundle.putString("PUSH_MESSAGE_TITLE", title);
		mBundle.putString("PUSH_TYPE", "PUSH_MESSAGE_RECEIVED");
		mIntent.putExtras(mBundle);
		context.startService(mIntent);
	}

	/**
	 * 打开自定义的Activity
	 * 
	 * @param context 上下文应用的Context
	 * @param bundle 点击消息栏的消息后打开应用的内容
	 */
	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			Intent mIntent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver's
			// Context rather than from an activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mIntent.setClass(context, HomeActivity.class);
			mIntent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
			// The whole push bundle is copied in as well, so HomeActivity sees every JPush extra,
			// not only EXTRA_EXTRA.
			mIntent.putExtras(bundle);
			context.startActivity(mIntent);
			JPushInterface.clearAllNotifications(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断应用是否处于前台
	 * 
	 * @param context 上下文应用的Context
	 * @return 应用程序是否在前台, 使用getRunningTasks(1)只返回最顶层的任务
	 */
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the first running task and compares its package with the app's
		// package name. An empty or different package name means the app is not in the foreground.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (TextUtils.isEmpty(currentPackageName)
				|| !currentPackageName.equals("com.alderen.mobile.android.buga")) {
			return false;
		}
		return true;
	}
}
