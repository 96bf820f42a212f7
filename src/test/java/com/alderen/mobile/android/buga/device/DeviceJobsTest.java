/*
 * Robolectric tests that call HomeActivity's plugins through Bridge as the page's JavaScript would
 * and check their answers, plus two tests that start UpdateService directly. Robolectric shadows
 * supply the telephony and package managers, the Bluetooth adapter and devices, the camera,
 * location and notifications, and a local HttpServer serves downloads. Plugins that answer later
 * return null from Bridge.call. Those tests keep lastId, trigger the event and then read the
 * answer with result.
 */
package com.alderen.mobile.android.buga.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.service.UpdateService;
import com.alderen.mobile.android.buga.zxing.MipcaActivityCapture;
import com.csr.btsmart.BtSmartService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * Advertisement bytes handed to the LE scan callback as the found device's scan record.
	 */
	static final byte[] HR_ADVERT = {2, 1, 6, 3, 3, 0x0d, 0x18};

	static BluetoothAdapter adapter(Bridge b) {
		return ((BluetoothManager) b.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * Sets the id on this context's TelephonyManager shadow. The first test sets it on both the
	 * activity and the application, so the plugin gets the same id whichever context it uses.
	 */
	static void deviceId(Context context, String id) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	@Test
	public void getDeviceAndAppRegisterAnswerTheDeviceIdAndTheWatchedPackage() {
		Bridge b = Bridge.start();
		deviceId(b.activity, "860000000000042");
		deviceId(b.activity.getApplicationContext(), "860000000000042");
		assertEquals("860000000000042", b.call("GetDevice", "getDeviceId", "[]").text());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.alderen.mobile.android.starlight";
		app.versionName = "2.3";
		app.versionCode = 23;
		// Once the package is installed, app_register answers the device id, then this package's
		// name, version name and version code.
		shadowOf(b.activity.getPackageManager()).installPackage(app);
		assertEquals("[\"860000000000042\",\"com.alderen.mobile.android.starlight\",\"2.3\",23]",
				b.call("AppRegister", "app_register", "[]").text());
	}

	@Test
	public void deviceScansQueriesConnectsAndDisconnects() throws Exception {
		Bridge b = Bridge.start();
		BluetoothAdapter adapter = adapter(b);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice hr = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(hr).setName("HR-1");
		shadowOf(hr).setBondState(BluetoothDevice.BOND_BONDED);

		// With the adapter enabled, the scan starts without launching any activity and answers
		// nothing until a device is found, so its id is kept.
		assertNull(b.call("Device", "bt_scan_start", "[]"));
		assertNull(shadowOf(b.activity).getNextStartedActivityForResult());
		String scan = b.lastId;
		// One result at rssi -60 must produce a one-element array with the device's name, address,
		// rssi and isBound.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(hr, -60, HR_ADVERT);
		b.idle();
		assertEquals("[{\"name\":\"HR-1\",\"address\":\"00:11:22:33:44:55\",\"rssi\":-60,\"isBound\":2}]",
				b.result(scan).text());
		assertTrue(b.call("Device", "bt_scan_stop", "[]").ok);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		shadowOf(adapter).setBondedDevices(Collections.singleton(hr));
		// The bonded-device query has no rssi; isBound is 12, the value of
		// BluetoothDevice.BOND_BONDED set on hr above.
		assertEquals("[{\"name\":\"HR-1\",\"address\":\"00:11:22:33:44:55\",\"isBound\":12}]",
				b.call("Device", "bt_scan_query", "[]").text());

		// Registering this service's binder makes the plugin's bindService for BtSmartService
		// connect to this instance.
		BtSmartService service = Robolectric.setupService(BtSmartService.class);
		shadowOf(b.activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(b.activity, BtSmartService.class), service.onBind(null));
		String info = new JSONObject().put("name", "HR-1").put("address", "00:11:22:33:44:55").toString();
		assertNull(b.call("Device", "bt_connect", new JSONArray().put(info).toString()));
		String connect = b.lastId;
		// bt_connect answers only once the GATT state becomes STATE_CONNECTED; idling the main
		// looper delivers that answer.
		shadowOf(hr).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		b.idle();
		assertEquals("device connected", b.result(connect).text());

		// 与设备一致：解除绑定不回调onServiceDisconnected
		shadowOf(b.activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		assertEquals("disconnected", b.call("Device", "bt_disconnect", "[]").text());
		assertTrue(shadowOf(shadowOf(hr).getBluetoothGatts().get(0)).isClosed());
	}

	/**
	 * Builds an all-white frame of NV21 size: width×height luminance bytes plus half as many
	 * chroma bytes. Given text, it paints the QR code into the top-left height×height square of
	 * the luminance plane. Example: a 640×480 preview gives 460800 bytes and a 480×480 code.
	 */
	static byte[] frame(Camera.Size size, String text) throws Exception {
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		if (text != null) {
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
			for (int y = 0; y < qr.getHeight(); y++) {
				for (int x = 0; x < qr.getWidth(); x++) {
					// Pixel x, y of the luminance plane sits at offset y times width plus x.
					frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
				}
			}
		}
		return frame;
	}

	static MipcaActivityCapture capture(Intent request) {
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calling surfaceCreated on each registered callback makes the activity open the camera
		// and start the preview.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	@Test
	public void cameraScanAnswersTheTextOfTheFirstFrameHoldingAQrCode() throws Exception {
		Bridge b = Bridge.start();
		// The scan answers only after the capture activity returns, so the request intent is taken
		// from the activities started for a result.
		assertNull(b.call("Device", "camera_scan", "[]"));
		String scan = b.lastId;
		ShadowActivity.IntentForResult request = shadowOf(b.activity).getNextStartedActivityForResult();
		MipcaActivityCapture capture = capture(request.intent);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A blank frame must leave the activity running; the frame that holds a code must finish
		// it.
		shadowOf(camera).invokePreviewCallback(frame(size, null));
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(size, "BUGA-DEVICE-42"));
		assertTrue(capture.isFinishing());
		// Handing the capture's result back to HomeActivity makes the plugin answer with the
		// decoded text.
		shadowOf(b.activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("BUGA-DEVICE-42", b.result(scan).text());
	}

	@Test
	public void locationAnswersTheLastFixAndAnErrorBeforeAnyFix() throws Exception {
		Bridge b = Bridge.start();
		// Before any fix arrives, the plugin answers an error with this message.
		Bridge.Result r = b.call("Location", "location", "[]");
		assertFalse(r.ok);
		assertEquals("Geographic Location Not Acquired !", r.text());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		// The fix goes through the application's LocationManager; after idling, the answer is
		// [latitude, longitude].
		shadowOf((LocationManager) b.activity.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		b.idle();
		assertEquals("[31.25,121.5]", b.call("Location", "location", "[]").text());
	}

	@Test
	public void updateServiceDownloadsTheApkAndNotifiesToInstallIt() throws Exception {
		final byte[] apk = new byte[5000];
		Arrays.fill(apk, (byte) 7);
		final String[] cookie = new String[1];
		// Port 0 lets the system choose a free port. The handler records the Cookie header and
		// returns 5000 bytes of value 7.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/demo.apk", exchange -> {
			cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Context app = RuntimeEnvironment.getApplication();
			// 应用里没有启动它的代码，按页面会给的参数直接启动
			Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)
					.putExtra("apkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/demo.apk")
					.putExtra("appName", "Demo").putExtra("prompt", "正在下载").putExtra("cookies", "sid=7"))
					.create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = nm.getActiveNotifications()[0].getNotification();
			// Right after start, the service shows an ongoing notification at 0 percent, padded to
			// six characters.
			assertEquals("    0%", shadowOf(n).getContentText());
			assertTrue(shadowOf(n).isOngoing());

			long end = System.currentTimeMillis() + 10000;
			// The download runs off the main thread, so the test polls notification 0 for up to 10
			// seconds, idling the main looper between checks.
			while (!"下载完成，点击安装.".equals(shadowOf(n = shadowOf(nm).getNotification(0)).getContentText())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The APK lands at Starlight/<appName>.apk under external storage. Its bytes must
			// match the served ones, and the cookies extra must arrive as the Cookie header.
			File file = new File(Environment.getExternalStorageDirectory(), "Starlight/Demo.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertEquals("sid=7", cookie[0]);
			// Tapping the finished notification must open the file as a package archive.
			Intent install = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("file://" + file, install.getDataString());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void updateServiceThatCannotDownloadStopsAndClearsItsNotification() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// 没有地址；服务器答404
			for (String url : new String[] { null, "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.apk" }) {
				// Each case uses a fresh service. START_NOT_STICKY keeps the system from
				// restarting it after it stops itself.
				UpdateService s = Robolectric.buildService(UpdateService.class).create().get();
				assertEquals(Service.START_NOT_STICKY, s.onStartCommand(new Intent().putExtra("apkUrl", url), 0, 1));
				long end = System.currentTimeMillis() + 10000;
				// Polls for up to 10 seconds for the service to stop itself, then requires
				// notification 0 to be gone.
				while (!shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
				}
				assertTrue(shadowOf(s).isStoppedBySelf());
				assertNull(shadowOf(nm).getNotification(0));
			}
			// After both cases, the latest toast must read 找不到存储卡.
			assertEquals("找不到存储卡", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}
}
