package com.alderen.mobile.android.buga.device;

import static com.alderen.mobile.android.buga.device.DeviceJobsTest.adapter;
import static com.alderen.mobile.android.buga.device.DeviceJobsTest.deviceId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.util.GPSUtil;
import com.alderen.mobile.android.buga.zxing.MipcaActivityCapture;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

	@Test
	public void scanListsOnlyDevicesAdvertisingTheHeartRateService() throws Exception {
		Bridge b = Bridge.start();
		BluetoothAdapter adapter = adapter(b);
		shadowOf(adapter).setEnabled(true);
		b.call("Device", "bt_scan_start", "[]");
		String scan = b.lastId;
		BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
		// 只有电池服务；长度越界的广播（含心率UUID）
		callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:01"), -70, new byte[] {3, 3, 0x0f, 0x18, 0});
		callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:02"), -70, new byte[] {2, 1, 6, 5, 3, 0x0d, 0x18});
		// 长度字节0x80以上
		callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:04"), -70, new byte[] {(byte) 0x80, 3, 0x0d, 0x18});
		b.idle();
		assertNull(b.result(scan));
		// 多个16位UUID中含心率服务
		callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:03"), -50, new byte[] {5, 3, 0x0f, 0x18, 0x0d, 0x18, 0});
		b.idle();
		JSONArray found = new JSONArray(b.result(scan).text());
		assertEquals(1, found.length());
		assertEquals("00:00:00:00:00:03", found.getJSONObject(0).getString("address"));
		// 之后扫描到的设备仍推送
		callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:05"), -60, new byte[] {3, 3, 0x0d, 0x18});
		b.idle();
		assertEquals(2, new JSONArray(b.result(scan).text()).length());
	}

	/** 没有网络定位的设备：查不到network，注册它会抛出异常 */
	@Implements(LocationManager.class)
	public static class NoNetworkLocation extends ShadowLocationManager {
		@Implementation
		protected LocationProvider getProvider(String name) {
			return LocationManager.NETWORK_PROVIDER.equals(name) ? null : super.getProvider(name);
		}

		@Implementation
		protected void requestLocationUpdates(String name, long time, float distance, LocationListener listener) {
			if (getProvider(name) == null) {
				throw new IllegalArgumentException(name);
			}
			super.requestLocationUpdates(name, time, distance, listener);
		}
	}

	@Test
	@Config(shadows = NoNetworkLocation.class)
	public void locationComesFromGpsWithoutANetworkProvider() {
		Bridge b = Bridge.start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) b.activity.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		b.idle();
		assertEquals("[31.25,121.5]", b.call("Location", "location", "[]").text());
	}

	@Test
	public void mapUrlsKeepDotsInACommaLocale() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			GPSUtil.openNativeGoogleMap(a, 31.25, 121.5, 31.2, 121.4);
			GPSUtil.openWebMap(a, 31.25, 121.5, 31.2, 121.4);
		} finally {
			Locale.setDefault(locale);
		}
		for (int i = 0; i < 2; i++) {
			assertEquals("http://ditu.google.cn/maps?f=d&source=sd&saddr=31.250000,121.500000&daddr=31.200000,121.400000&hl=US",
					shadowOf(a).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void scanStartAsksToEnableBluetoothAndAnswers1002OnRefusal() {
		Bridge b = Bridge.start();
		b.call("Device", "bt_scan_start", "[]");
		String accepted = b.lastId;
		ShadowActivity.IntentForResult ask = shadowOf(b.activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		assertEquals(1, ask.requestCode);
		shadowOf(b.activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertNull(b.result(accepted));

		b.call("Device", "bt_scan_start", "[]");
		ask = shadowOf(b.activity).getNextStartedActivityForResult();
		shadowOf(b.activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		Bridge.Result r = b.result(b.lastId);
		assertFalse(r.ok);
		assertEquals("1002", r.text());
	}

	@Test
	public void connectWithUnparseableArgsAnswersNothingAndBindsNothing() {
		Bridge b = Bridge.start();
		assertNull(b.call("Device", "bt_connect", "[\"name=HR-1\"]"));
		assertTrue(shadowOf(b.activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void destroyAfterScanStopUnregistersOnceAndDoesNotThrow() {
		Bridge b = Bridge.start();
		shadowOf(adapter(b)).setEnabled(true);
		b.call("Device", "bt_scan_start", "[]");
		ShadowApplication app = shadowOf(b.activity.getApplication());
		int registered = app.getRegisteredReceivers().size();
		b.call("Device", "bt_scan_stop", "[]");
		assertEquals(registered - 1, app.getRegisteredReceivers().size());
		b.controller.pause().stop().destroy();
	}

	@Test
	public void cameraScanSendsNothingWhenCancelledAndFailWithoutResultData() {
		Bridge b = Bridge.start();
		b.call("Device", "camera_scan", "[]");
		String cancelled = b.lastId;
		Intent request = shadowOf(b.activity).getNextStartedActivityForResult().intent;
		MipcaActivityCapture capture = DeviceJobsTest.capture(request);
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		shadowOf(b.activity).receiveResult(request, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());
		assertNull(b.result(cancelled));

		b.call("Device", "camera_scan", "[]");
		request = shadowOf(b.activity).getNextStartedActivityForResult().intent;
		shadowOf(b.activity).receiveResult(request, Activity.RESULT_OK, null);
		Bridge.Result r = b.result(b.lastId);
		assertFalse(r.ok);
		assertEquals("fail", r.text());
	}

	@Test
	public void getDeviceErrsWithoutAnIdAndAppRegisterSkipsThePackageWithoutVersionName() {
		Bridge b = Bridge.start();
		assertEquals("Expected one non-empty string argument.", b.call("GetDevice", "getDeviceId", "[]").text());

		deviceId(b.activity, "860000000000042");
		PackageInfo app = new PackageInfo();
		app.packageName = "com.alderen.mobile.android.starlight";
		shadowOf(b.activity.getPackageManager()).installPackage(app);
		assertEquals("[\"860000000000042\"]", b.call("AppRegister", "app_register", "[]").text());
	}
}
