/*
 * Tests ConvertUtil's date-string conversions: twelve-hour strings, JSON millisecond times, and
 * JSON dates carrying a zone offset. The expected values are built from the default zone's raw
 * offset, so each check holds in any zone.
 */
package com.alderen.mobile.android.buga.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Date strings no plugin converts yet; Robolectric sets the en-US locale, any time zone serves. */
@RunWith(RobolectricTestRunner.class)
public class ConvertUtilTest {

	@Test
	public void twelveHourStringsKeepThePmMarker() {
		assertEquals("Wed, 03/06/2013 17:20:00", ConvertUtil.stringToLongENDateString("03/06/2013 05:20 PM"));
		assertEquals("03/06/2013 05:20 PM", ConvertUtil.stringToDateString("2013/03/06 05:20 PM"));
	}

	@Test
	public void jsonTimeKeepsTheHourOfTheString() {
		// 上午、下午各一，与当前钟点无关
		for (String s : new String[] { "03/06/2013 05:20 PM", "03/06/2013 11:20 AM" }) {
			long ms = Long.parseLong(ConvertUtil.getJsonTimeFromDateStr(s).replaceAll("\\D", ""));
			// The check passes only if ms plus the zone's raw offset formats back to exactly s, so
			// the hour and the AM/PM marker must both survive the round trip.
			assertEquals(s, ConvertUtil.dateToString(new Date(ms + TimeZone.getDefault().getRawOffset())));
		}
	}

	@Test
	public void jsonDatesWithANegativeZoneOffset() {
		String json = "/Date(1362590400000-0500)/";
		assertEquals(ConvertUtil.dateToString(new Date(1362590400000L)), ConvertUtil.getDateStringFormJSONString(json));
		// Worked value: 1362590400000 less 18000000 for the -0500 offset is 1362572400000, and the
		// local raw offset is then taken off too.
		long wall = 1362590400000L - 5 * 3600000 - TimeZone.getDefault().getRawOffset();
		assertEquals(ConvertUtil.dateToString(new Date(wall)), ConvertUtil.getUTCDateStringFormJSONString(json));
	}
}
