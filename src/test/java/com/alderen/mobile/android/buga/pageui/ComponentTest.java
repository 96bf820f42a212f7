/*
 * Drives the Component plugin's date-time, date and time pickers. A call with a usable initial
 * value, or none, shows a dialog and answers nothing; the answer arrives after a button click and
 * b.idle, and is read as b.result(b.lastId). Initial values use slashes and answers use dashes. A
 * bad initial value answers an error without opening any dialog.
 */
package com.alderen.mobile.android.buga.pageui;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.view.DateTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {

	@Test
	public void pickersAnswerPickedValues() {
		Bridge b = Bridge.start();
		// 日期时间：有初始值，直接确定；再无初始值，只改日期
		assertNull(b.call("Component", "DateTime_Picker", "[\"2013/03/06 17:20\"]"));
		DateTimeDialog dt = (DateTimeDialog) ShadowDialog.getLatestDialog();
		// The dialog's pickers start from the parsed initial value.
		assertEquals(2013, dt.getDatePicker().getYear());
		assertEquals(17, dt.getTimePicker().getCurrentHour().intValue());
		// "2013/03/06 17:20" comes back as "2013-03-06 17:20", so only the separators change.
		assertEquals("2013-03-06 17:20", confirm(b, dt));
		assertFalse(dt.isShowing());
		// 再次显示同一对话框，只改日期
		dt.show();
		// The month is zero-based: updateDate(2014, 0, 2) is January 2.
		dt.getDatePicker().updateDate(2014, 0, 2);
		// The confirm button's tag follows each change in slash form and keeps the earlier 17:20.
		assertEquals("2014/01/02 17:20", dt.getBtnConfirm().getTag());
		// 12小时制带下午标记
		b.call("Component", "DateTime_Picker", "[\"2013/03/06 05:20 PM\"]");
		// "05:20 PM" is read as 17:20.
		assertEquals("2013-03-06 17:20", confirm(b, (DateTimeDialog) ShadowDialog.getLatestDialog()));

		assertNull(b.call("Component", "DateTime_Picker", "[]"));
		dt = (DateTimeDialog) ShadowDialog.getLatestDialog();
		dt.getDatePicker().updateDate(2014, 0, 2);
		TimePicker tp = dt.getTimePicker();
		// With no initial value the time is the picker's own default, so the expected text is
		// built from the picker itself.
		assertEquals(String.format("2014-01-02 %02d:%02d", tp.getCurrentHour(), tp.getCurrentMinute()), confirm(b, dt));

		// 日期
		b.call("Component", "Date_Picker", "[\"2013/03/06\"]");
		assertEquals("2013-03-06", positive(b));
		b.call("Component", "Date_Picker", "[]");
		DatePicker dp = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		// Month 11 is December, so the answer is 2015-12-31.
		dp.updateDate(2015, 11, 31);
		assertEquals("2015-12-31", positive(b));

		// 时间
		b.call("Component", "Time_Picker", "[\"7:5\"]");
		// A single-digit hour and minute are zero-padded, so "7:5" answers "07:05".
		assertEquals("07:05", positive(b));
		b.call("Component", "Time_Picker", "[\"\"]");
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
		assertEquals("14:30", positive(b));
	}

	@Test
	public void badInitialValuesAnswerErrorsWithoutDialog() {
		Bridge b = Bridge.start();
		Object splash = ShadowDialog.getLatestDialog();
		for (String[] c : new String[][] { { "DateTime_Picker", "abc" }, { "Date_Picker", "abc" },
				{ "Time_Picker", "7" }, { "Time_Picker", "ab:cd" } }) {
			Bridge.Result r = b.call("Component", c[0], "[\"" + c[1] + "\"]");
			assertFalse(c[0] + c[1], r.ok);
		}
		// The latest dialog is still the one from start, so none of the bad calls opened a dialog.
		assertSame(splash, ShadowDialog.getLatestDialog());
		// 未知动作：不开对话框，也不回答
		assertNull(b.call("Component", "Color_Picker", "[]"));
		assertSame(splash, ShadowDialog.getLatestDialog());
	}

	private static String confirm(Bridge b, DateTimeDialog dt) {
		// The click queues the answer, idle delivers it, and lastId finds it.
		dt.getBtnConfirm().performClick();
		b.idle();
		Bridge.Result r = b.result(b.lastId);
		assertTrue(r.ok);
		return r.text();
	}

	private static String positive(Bridge b) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		b.idle();
		Bridge.Result r = b.result(b.lastId);
		assertTrue(r.ok);
		return r.text();
	}
}
