package com.alderen.mobile.android.buga.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.business.AppsBLL;
import com.alderen.mobile.android.buga.entity.AppEntity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JPush plugin as the page calls it, and JPushUtil's tag list under it. */
@RunWith(RobolectricTestRunner.class)
public class JPushPluginTest {
	private Bridge b;
	private Application app;

	@Before
	public void setUp() {
		b = Bridge.start();
		app = RuntimeEnvironment.getApplication();
		AppsBLL bll = new AppsBLL(app);
		// Only the token and the server URL matter to these tests: registering a tag by URL finds
		// the app and uses its token.
		assertTrue(bll.saveApp(new AppEntity(0, "tok-a", "A", 1, "1.0", "", "http://a.example/", "", "", 1, "")));
		assertTrue(bll.saveApp(new AppEntity(0, "tok-b", "B", 1, "1.0", "", "http://b.example/", "", "", 1, "")));
	}

	private JSONObject tagCall(String action, String arg) throws Exception {
		// The argument is inserted into the JSON text without escaping, so it must contain no
		// quotes.
		Bridge.Result r = b.call("JPush", action, "[\"" + arg + "\"]");
		assertTrue(r.ok);
		JSONObject o = (JSONObject) r.message;
		// Every tag call must answer responseCode 0.
		assertEquals(0, o.getInt("responseCode"));
		return o;
	}

	private String text(String action, String argsJson) {
		Bridge.Result r = b.call("JPush", action, argsJson);
		assertTrue(r.ok);
		return r.text();
	}

	private String storedTags() {
		SharedPreferences sp = app.getSharedPreferences("jpushTagsTab", Context.MODE_PRIVATE);
		String s = "";
		// The size key and the slot keys are spelled "jupush", and the tests read them under those
		// exact names.
		for (int i = 0; i < sp.getInt("jupushTabsSize", 0); i++) {
			s += sp.getString("jupushTabsName_" + i, "?") + ";";
		}
		// For example, "tok-b;2" is one slot, tok-b, plus the size key, which makes 2 entries in
		// all.
		return s + sp.getAll().size();
	}

	@Test
	public void pluginActionsAnswerThePage() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-1");
		assertNull(b.call("JPush", "initJpush", "[]")); // no answer; the device id is the alias
		// stopJpush answers "success" and stops push in the SDK.
		assertEquals("success", text("stopJpush", "[]"));
		assertTrue(JPushInterface.isPushStopped(app));

		tagCall("registerTagJpush", "http://a.example/");
		JSONObject o = tagCall("registerTagJpush", "http://b.example/");
		assertEquals("dev-1", o.getString("alias"));
		// Tags list the tokens in registration order, and the second registration also resumes
		// push.
		assertEquals("[tok-a, tok-b]", o.getString("tag"));
		assertFalse(JPushInterface.isPushStopped(app));

		assertEquals("success", text("cancelTagJpush", "[\"http://a.example/\"]"));
		// After tok-a is cancelled, tok-b moves into slot 0 and one entry is dropped.
		assertEquals("tok-b;2", storedTags());

		// A group name is used directly as the tag and replaces the app tags.
		assertEquals("[group-1]", tagCall("registerGroupJpush", "group-1").getString("tag"));
		o = tagCall("registerSingleDeviceJpush", "user-9");
		assertEquals("user-9", o.getString("alias"));
		// A single-device call sets the alias and keeps the group tag.
		assertEquals("[group-1]", o.getString("tag"));

		// The arguments already carry their JavaScript quotes, and the plugin pastes them into a
		// javascript: call on the page, leaving the id 3 bare.
		assertNull(b.call("JPush", "getNotification", "[\"3\",\"'标题'\",\"'x=1'\"]"));
		assertEquals("javascript:Mobile.Common.processNotificationPush(3,'标题','x=1')", b.lastUrl());
		assertNull(b.call("JPush", "getMessage", "[\"'标题'\",\"'x=2'\"]"));
		assertEquals("javascript:Mobile.Common.processMessagePush('标题','x=2')", b.lastUrl());
	}

	@Test
	public void tagListKeepsEachAppOnceAndCancelsByUrl() throws Exception {
		tagCall("registerTagJpush", "http://a.example/");
		// Surrounding spaces are trimmed, and the same app registered twice keeps a single tag.
		assertEquals("[tok-a]", tagCall("registerTagJpush", " http://a.example/ ").getString("tag"));
		tagCall("registerTagJpush", "http://b.example/");
		assertEquals("tok-a;tok-b;3", storedTags());

		// removing the last slot's tag drops that slot
		assertEquals("success", text("cancelTagJpush", "[\"http://b.example/\"]"));
		assertEquals("tok-a;2", storedTags());
		// removing the only tag left answers failed and leaves the pushed tags as they were
		assertEquals("failed", text("cancelTagJpush", "[\"http://a.example/\"]"));
		// No slot is read, and one preference entry remains.
		assertEquals("1", storedTags());
		// The pushed tags still hold tok-a, even though the stored list is empty.
		assertEquals("[tok-a]", tagCall("registerSingleDeviceJpush", "user-1").getString("tag"));
	}

	@Test
	public void unknownUrlChangesNothing() throws Exception {
		tagCall("registerTagJpush", "http://a.example/");
		// An unknown URL gets no answer and stores nothing.
		assertNull(b.call("JPush", "registerTagJpush", "[\"http://none.example/\"]"));
		assertEquals("failed", text("cancelTagJpush", "[\"http://none.example/\"]"));
		assertEquals("tok-a;2", storedTags());
	}
}
