/*
 * Checks the AppAdd and GetMyAppList plugins and the AppsDAO that stores apps. Adding an app shows
 * a PermissionDialog, and only its agree button saves the app and reloads the web view, after
 * which the list answers it; cancel or a missing argument saves nothing. Each test starts its own
 * bridge, and entities come from app(n), whose fields all derive from the letter n.
 */
package com.alderen.mobile.android.buga.pageui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.business.AppsBLL;
import com.alderen.mobile.android.buga.dao.AppsDAO;
import com.alderen.mobile.android.buga.entity.AppEntity;
import com.alderen.mobile.android.buga.view.PermissionDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	/**
	 * In order: app name, server URL, logo URL and token, as the list later answers them.
	 */
	private static final String ARGS = "[\"记事本\",\"http://127.0.0.1/note\",\"http://127.0.0.1/note.png\",\"tk1\"]";

	@Test
	public void appAddShowsPermissionsAndAgreeSaves() {
		Bridge b = Bridge.start();
		// add gives no immediate answer and shows the permission dialog instead.
		assertNull(b.call("AppAdd", "add", ARGS));
		PermissionDialog d = (PermissionDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("记事本", ((TextView) d.findViewById(R.id.starlight_common_permission_dialog_tv_app_info)).getText().toString());
		ListView lv = (ListView) d.findViewById(R.id.starlight_common_permission_dialog_lv_permissions);
		// In this fixture all five rows carry the same chat icon and the text "发送信息".
		assertEquals(5, lv.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			ImageView icon = (ImageView) row.findViewById(R.id.starlight_common_permission_listview_item_iv_icon);
			// getCreatedFromResId checks which resource the icon drawable was built from.
			assertEquals(android.R.drawable.sym_action_chat, shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals("发送信息", ((TextView) row.findViewById(R.id.starlight_common_permission_listview_item_tv_content)).getText().toString());
		}
		// Agree saves and reloads through queued work, which idle runs.
		d.findViewById(R.id.starlight_common_permission_dialog_btn_agree).performClick();
		b.idle();
		assertFalse(d.isShowing());
		// Exactly one reload follows a save.
		assertEquals(1, shadowOf(b.webView).getReloadInvocations());
		// The saved app comes back with ServerUrl, AppLogo and AppToken holding the second, third
		// and fourth arguments.
		JSONArray apps = (JSONArray) b.call("GetMyAppList", "list", "[]").message;
		assertEquals(1, apps.length());
		JSONObject app = apps.optJSONObject(0);
		assertEquals("记事本", app.optString("AppName"));
		assertEquals("http://127.0.0.1/note", app.optString("ServerUrl"));
		assertEquals("http://127.0.0.1/note.png", app.optString("AppLogo"));
		assertEquals("tk1", app.optString("AppToken"));
	}

	@Test
	public void getMyAppListAnswersSavedApps() {
		Bridge b = Bridge.start();
		assertEquals(0, ((JSONArray) b.call("GetMyAppList", "list", "[]").message).length());
		// Saved in order a then b, so the list answers them with ids 1 and 2 in that order.
		new AppsBLL(b.activity).saveApps(Arrays.asList(app("a"), app("b")));
		Bridge.Result r = b.call("GetMyAppList", "list", "[]");
		assertTrue(r.ok);
		JSONArray apps = (JSONArray) r.message;
		assertEquals(2, apps.length());
		for (int i = 0; i < 2; i++) {
			JSONObject o = apps.optJSONObject(i);
			String n = i == 0 ? "a" : "b";
			// The ID field is answered as a string, "1" or "2".
			assertEquals(String.valueOf(i + 1), o.optString("ID"));
			assertEquals("应用" + n, o.optString("AppName"));
			assertEquals("tk" + n, o.optString("AppToken"));
			assertEquals("http://127.0.0.1/" + n + ".png", o.optString("AppLogo"));
			assertEquals("http://127.0.0.1/" + n, o.optString("ServerUrl"));
			assertEquals("说明" + n, o.optString("Description"));
		}
	}

	@Test
	public void cancelAndMissingArgumentSaveNothing() {
		Bridge b = Bridge.start();
		// The dialog shown at start is the latest one, so an unchanged latest dialog proves no
		// permission dialog opened.
		Object splash = ShadowDialog.getLatestDialog();
		// Three arguments, with no token, fail at once and open no dialog.
		Bridge.Result r = b.call("AppAdd", "add", "[\"记事本\",\"http://127.0.0.1/note\",\"http://127.0.0.1/note.png\"]");
		assertFalse(r.ok);
		assertSame(splash, ShadowDialog.getLatestDialog());
		b.call("AppAdd", "add", ARGS);
		PermissionDialog d = (PermissionDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.starlight_common_permission_dialog_btn_cancel).performClick();
		b.idle();
		assertFalse(d.isShowing());
		// Cancel triggers no reload, and the list stays empty.
		assertEquals(0, shadowOf(b.webView).getReloadInvocations());
		assertEquals(0, ((JSONArray) b.call("GetMyAppList", "list", "[]").message).length());
	}

	@Test
	public void daoKeepsPluginsApartFromLogo() {
		Bridge b = Bridge.start();
		AppsDAO dao = new AppsDAO(b.activity);
		// Each of the four insert paths is exercised once, and the last goes through a list with a
		// preset id of 9.
		dao.insertAppEntity(app("a"));
		dao.insertOrUpdateAppEntity(app("b"));
		dao.insertAppEntitys(Arrays.asList(app("c")));
		AppEntity d = app("d");
		d.setId(9);
		dao.insertOrUpdateAppEntitys(Arrays.asList(d));
		for (String n : new String[] { "a", "b", "c", "d" }) {
			// Every insert path must store the plugins column, which reads back as ["n"] by token.
			assertEquals("[\"" + n + "\"]", dao.getAppEntityByAppToken("tk" + n).getAppPlugins());
		}
	}

	@Test
	public void daoUpdatesByTokenAndDeletesSeveral() {
		AppsDAO dao = new AppsDAO(Bridge.start().activity);
		// Four rows inserted in order; deleting ids "1" and "2" below removes two of them.
		dao.insertAppEntitys(Arrays.asList(app("a"), app("b"), app("c"), app("d")));
		// Inserting creates no "starlight" directory on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "starlight").exists());
		AppEntity a = app("a");
		a.setAppName("新名");
		// The same token tka updates the existing row instead of adding a new one.
		dao.insertOrUpdateAppEntitys(Arrays.asList(a));
		assertEquals("新名", dao.getAppEntityByAppToken("tka").getAppName());
		a.setAppName("再改");
		// The update answers the number of rows changed, here 1.
		assertEquals(1, dao.updateAppEntityWhenInsert(a));
		assertEquals("再改", dao.getAppEntityByAppToken("tka").getAppName());
		assertEquals(2, dao.deleteAppEntitysByAppEntityIds(new String[] { "1", "2" }));
		assertEquals(2, dao.deleteAppEntitysByAppEntityTokens(new String[] { "tkc", "tkd" }));
		// Two deleted by id and two by token leave none of the four.
		assertEquals(0, dao.queryAppCount());
	}

	private static AppEntity app(String n) {
		AppEntity e = new AppEntity();
		e.setAppName("应用" + n);
		e.setAppToken("tk" + n);
		e.setAppLogo("http://127.0.0.1/" + n + ".png");
		e.setAppUrl("http://127.0.0.1/" + n);
		e.setAppDescription("说明" + n);
		e.setAppPlugins("[\"" + n + "\"]");
		return e;
	}
}
