package com.alderen.mobile.android.buga.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alderen.mobile.android.buga.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startsOnTheServerAddressAndAnswersThroughTheBridge() {
		Bridge bridge = Bridge.start();
		assertEquals("http://server.example:8765/", bridge.lastUrl());

		Bridge.Result list = bridge.call("GetMyAppList", "list", "[]");
		assertTrue(list.toString(), list.ok);
		assertEquals("[]", list.text());

		Bridge.Result unknown = bridge.call("NoSuchService", "run", "[]");
		assertFalse(unknown.ok);
		assertEquals("Class not found: NoSuchService", unknown.text());
	}
}
