// Plain stand-in for the JPush Android client SDK (JPushInterface) and its push server, not the real
// library: only the members this app calls. The stopped flag, alias and tags live in the device's
// SharedPreferences; callbacks answer code 0 with the alias and tags now held; clearing cancels
// through NotificationManager.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.api.UNREGISTER";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.api.extra.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.api.extra.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.api.extra.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.api.extra.NOTIFICATION_ID";
	public static final String EXTRA_ALERT = "cn.jpush.android.api.extra.ALERT";

	private static boolean debug;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("cn.jpush.android.api", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean enable) {
		debug = enable;
	}

	/** Registers the device and broadcasts its registration id to the app. */
	public static void init(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION_ID).addCategory(context.getPackageName());
		context.sendBroadcast(intent.putExtra(EXTRA_REGISTRATION_ID, getUdid(context)));
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	/** A null alias or null tags leave what is held. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (alias != null) editor.putString("alias", alias);
		if (tags != null) editor.putStringSet("tags", new HashSet<String>(tags));
		editor.commit();
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		setAliasAndTags(context, null, tags);
		answer(context, callback);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		setAliasAndTags(context, alias, null);
		answer(context, callback);
	}

	private static void answer(Context context, TagAliasCallback callback) {
		SharedPreferences sp = prefs(context);
		String alias = sp.getString("alias", null);
		Set<String> tags = new TreeSet<String>(sp.getStringSet("tags", new HashSet<String>()));
		if (debug) Log.d("JPush", "alias=" + alias + " tags=" + tags);
		if (callback != null) callback.gotResult(0, alias, tags);
	}

	/** An id made once per device and kept. */
	public static String getUdid(Context context) {
		SharedPreferences sp = prefs(context);
		String udid = sp.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			sp.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	public static void clearNotificationById(Context context, int notificationId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
