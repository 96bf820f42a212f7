package com.alderen.mobile.android.buga.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.SettingsActivity;
import com.alderen.mobile.android.buga.view.MenuDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void settingsSaveTheServerAddressThatTheNextStartLoads() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView server = (TextView) settings.findViewById(R.id.starlight_settings_layout_tv_server);
		assertEquals("http://server.example:8765/", server.getText().toString());

		settings.findViewById(R.id.starlight_settings_layout_item_server).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		EditText value = (EditText) input.findViewById(R.id.starlight_common_input_dialog_et_value);
		assertEquals("http://server.example:8765/", value.getText().toString());
		value.setText(" http://127.0.0.1:8080/app/ ");
		input.findViewById(R.id.starlight_common_input_dialog_btn_agree).performClick();
		assertFalse(input.isShowing());
		assertEquals("http://127.0.0.1:8080/app/", server.getText().toString());

		settings.findViewById(R.id.starlight_settings_layout_btn_back).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("http://127.0.0.1:8080/app/", Bridge.start().lastUrl());
	}

	@Test
	public void bottomBarRefreshesGoesHomeOpensMenuAndSettings() {
		Bridge bridge = Bridge.start();
		bridge.webView.loadUrl("http://server.example:8765/other.html");

		bridge.activity.findViewById(R.id.include_home_page_bottom_rl_refresh).performClick();
		assertEquals(1, shadowOf(bridge.webView).getReloadInvocations());

		bridge.activity.findViewById(R.id.include_home_page_bottom_rl_home).performClick();
		assertEquals("http://server.example:8765/", bridge.lastUrl());

		bridge.activity.findViewById(R.id.include_home_page_bottom_rl_menu).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		GridView items = (GridView) menu.findViewById(R.id.startlight_home_page_menu_dialog_gridview);
		assertEquals(4, items.getAdapter().getCount());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		assertTrue(menu.isShowing());
		View back = items.getAdapter().getView(3, null, items);
		assertEquals("返回", ((TextView) back.findViewById(R.id.TextView01)).getText().toString());
		items.performItemClick(back, 3, 3);
		assertFalse(menu.isShowing());

		bridge.activity.findViewById(R.id.include_home_page_bottom_rl_options).performClick();
		Intent started = shadowOf(bridge.activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void userInterfacePluginHidesAndShowsTheNamedView() {
		Bridge bridge = Bridge.start();
		View bar = bridge.activity.findViewById(R.id.include_home_page_bottom);

		bridge.call("UserInterface", "setVisibility", "[\"include_home_page_bottom\", false]");
		assertEquals(View.GONE, bar.getVisibility());
		bridge.call("UserInterface", "setVisibility", "[\"include_home_page_bottom\", true]");
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void savedAppReloadsThePage() {
		Bridge bridge = Bridge.start();
		bridge.call("AppAdd", "add", "[\"记账\", \"http://127.0.0.1/book/\", \"http://127.0.0.1/book/logo.png\", \"token-book\"]");
		ShadowDialog.getLatestDialog().findViewById(R.id.starlight_common_permission_dialog_btn_agree).performClick();
		bridge.idle();

		assertEquals(1, shadowOf(bridge.webView).getReloadInvocations());
		assertTrue(bridge.call("GetMyAppList", "list", "[]").text().contains("token-book"));
	}
}
