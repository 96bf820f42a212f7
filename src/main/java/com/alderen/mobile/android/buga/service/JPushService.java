/*
 * Turns the extras of each start intent into a PUSH_COMING broadcast that only receivers holding
 * the JPUSH_MESSAGE permission get. onBind returns null, so the service cannot be bound.
 */
package com.alderen.mobile.android.buga.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alderen.mobile.android.buga.Manifest;
import com.alderen.mobile.android.buga.common.Constants;

/**
 * 推送服务：把NotificationReceiver交来的推送内容广播给HomeActivity
 */
public class JPushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one with no extras, broadcasts nothing.
		if (intent != null && intent.getExtras() != null) {
			Intent pushIntent = new Intent(Constants.PUSH_COMING);
			pushIntent.putExtras(intent.getExtras());
			sendBroadcast(pushIntent, Manifest.permission.JPUSH_MESSAGE);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
