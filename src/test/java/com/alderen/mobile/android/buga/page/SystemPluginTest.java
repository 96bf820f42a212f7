/*
 * Drives the System plugin through Bridge.call and checks what it leaves behind: rows in an
 * in-memory calendar provider, messages in Robolectric's SMS shadow, the web view's cache mode and
 * loaded page, and the activity's finishing state. setUp registers CalendarProvider under the
 * calendar authority and seeds two calendars before starting the bridge, so every addEvent finds
 * the LOCAL calendar at id 2. The calendar tests add an event through add(), then query or delete
 * it by the ids that the add answer returns. The SMS tests must call sms() before sending so a
 * stub SMS service exists.
 */
package com.alderen.mobile.android.buga.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.util.ConvertUtil;
import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** System: the device calendar, sharing, SMS, the web view's cache, loading a page, exiting. */
@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest {
	/**
	 * A fresh bridge from setUp, so no test sees another test's answers or activity.
	 */
	private Bridge b;
	/**
	 * The provider instance itself, kept so tests can read its database directly and check the
	 * rows the plugin wrote.
	 */
	private CalendarProvider calendar;

	/** Stands in for the device's calendar provider: its calendars, events and reminders tables, in memory. */
	public static class CalendarProvider extends ContentProvider {
		/**
		 * An in-memory SQLite database with one table per URI path segment the plugin uses; setUp
		 * builds a new provider, so each test starts empty.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database that lives only as long as this provider.
			db = SQLiteDatabase.create(null);
			// Only calendar ids and account types are kept, which is enough to find the calendar
			// whose account_type is LOCAL.
			db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_type TEXT)");
			// The events columns are the ones the tests read back: calendar, title, description,
			// start and end in epoch milliseconds, rule and time zone.
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, rrule TEXT, eventTimezone TEXT)");
			db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Answers the URI with the new row id appended, which is where the plugin can read
			// eventId and reminderId; a failed insert returns -1, so the URI ends in /-1.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The deleted row count is the number that deleteEvent answers: 1 for a found event, 0
			// for a missing one.
			return db.delete(uri.getLastPathSegment(), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() {
		calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		// Inserted in this order, 'com.google' gets id 1 and 'LOCAL' gets id 2; the tests expect
		// calendarId 2, so the plugin has to pick by account type and not take the first row.
		calendar.db.execSQL("INSERT INTO calendars (account_type) VALUES ('com.google'), ('LOCAL')");
		b = Bridge.start();
	}

	private Bridge.Result system(String action, Object... args) {
		// Packs the arguments into a JSON array text. For example, system("sendmessage", "10086",
		// "你好", true) sends ["10086","你好",true]. A JSONObject argument is nested as an object,
		// while a String holding JSON stays a quoted string.
		return b.call("System", action, new JSONArray(java.util.Arrays.asList(args)).toString());
	}

	private JSONObject event() throws Exception {
		// Dates use the "yyyy/MM/dd HH:mm" form that ConvertUtil.cnStringToDate reads,
		// reminderTime is minutes as text, and repeat is a recurrence rule that is stored
		// unchanged.
		return new JSONObject().put("starttime", "2016/05/27 12:00").put("endtime", "2016/05/27 13:30").put("title", "会议")
				.put("content", "讨论").put("reminderTime", "10").put("repeat", "FREQ=DAILY");
	}

	private JSONObject add(JSONObject event) {
		// The event goes in as its JSON text, a string argument, unlike shareContent, which passes
		// an object.
		Bridge.Result r = system("addEvent", event.toString());
		assertTrue(r.toString(), r.ok);
		// The answer object carries calendarId, eventId and reminderId, which the other calendar
		// tests reuse.
		return (JSONObject) r.message;
	}

	@Test
	public void addEventWritesEventAndReminderToTheLocalCalendar() throws Exception {
		JSONObject ids = add(event());
		assertEquals(2, ids.getLong("calendarId"));
		// The expected times come from the same converter the plugin uses, so the comparison holds
		// in any default time zone.
		long start = ConvertUtil.cnStringToDate("2016/05/27 12:00").getTime(), end = ConvertUtil.cnStringToDate("2016/05/27 13:30").getTime();
		// Joining the columns with '|' in SQL compares the whole event row in a single assertion.
		assertEquals("2|会议|讨论|" + start + "|" + end + "|FREQ=DAILY", DatabaseUtils.stringForQuery(calendar.db,
				"SELECT calendar_id||'|'||title||'|'||description||'|'||dtstart||'|'||dtend||'|'||rrule FROM events WHERE _id = ?", new String[] { ids.getString("eventId") }));
		assertEquals(ids.getString("eventId") + "|10", DatabaseUtils.stringForQuery(calendar.db,
				"SELECT event_id||'|'||minutes FROM reminders WHERE _id = ?", new String[] { ids.getString("reminderId") }));
		// The event's time zone is the device's default zone id, not one taken from the event
		// JSON.
		assertEquals(TimeZone.getDefault().getID(), DatabaseUtils.stringForQuery(calendar.db, "SELECT eventTimezone FROM events", null));
	}

	@Test
	public void addEventWithoutALocalCalendarAnswersError() throws Exception {
		// Only the 'com.google' calendar remains, and the plugin must not fall back to it.
		calendar.db.execSQL("DELETE FROM calendars WHERE account_type = 'LOCAL'");
		// The result's string form is compared whole, error marker included.
		assertEquals("error local calendar not found", String.valueOf(system("addEvent", event().toString())));
		assertEquals(0, DatabaseUtils.queryNumEntries(calendar.db, "events"));
	}

	@Test
	public void queryEventAnswersTheEventInTheFormAddEventReads() throws Exception {
		JSONObject ids = add(event());
		// get keeps eventId in whatever type the add answer used, so the query receives it
		// unchanged.
		Bridge.Result r = system("queryEvent", new JSONObject().put("eventId", ids.get("eventId")).toString());
		assertTrue(r.toString(), r.ok);
		JSONObject found = (JSONObject) r.message;
		// Round trip: for these five keys the query answers exactly the strings addEvent was
		// given; reminderTime is not part of the check.
		for (String key : new String[] { "title", "content", "starttime", "endtime", "repeat" }) {
			assertEquals(key, event().getString(key), found.getString(key));
		}
	}

	@Test
	public void deleteEventRemovesTheEvent() throws Exception {
		JSONObject ids = add(event());
		Bridge.Result r = system("deleteEvent", new JSONObject().put("eventId", ids.get("eventId")).toString());
		assertTrue(r.ok);
		// The answer message is the number of event rows deleted.
		assertEquals(1, r.message);
		assertEquals(0, DatabaseUtils.queryNumEntries(calendar.db, "events"));
	}

	@Test
	public void calendarRules() throws Exception {
		// no end, no repeat: the query leaves endtime out and answers repeat ""
		JSONObject e = event();
		e.remove("endtime");
		e.remove("repeat");
		JSONObject ids = add(e);
		JSONObject found = (JSONObject) system("queryEvent", new JSONObject().put("eventId", ids.get("eventId")).toString()).message;
		assertEquals("2016/05/27 12:00", found.getString("starttime"));
		assertFalse(found.has("endtime"));
		assertEquals("", found.getString("repeat"));
		// a missing event: the query errors, the delete answers error 0
		Bridge.Result r = system("queryEvent", "{\"eventId\":\"99\"}");
		assertFalse(r.ok);
		assertEquals("event not found", r.text());
		r = system("deleteEvent", "{\"eventId\":\"99\"}");
		assertFalse(r.ok);
		// A missing event makes delete answer not ok, with the count 0 as its message.
		assertEquals(0, r.message);
		// without eventId, reminderId deletes the reminder only
		r = system("deleteEvent", new JSONObject().put("reminderId", ids.get("reminderId")).toString());
		assertEquals(1, r.message);
		assertEquals(0, DatabaseUtils.queryNumEntries(calendar.db, "reminders"));
		// Deleting by reminderId alone leaves the event row in place.
		assertEquals(1, DatabaseUtils.queryNumEntries(calendar.db, "events"));
	}

	@Test
	public void shareContentSharesToTheNamedPlatform() throws Exception {
		// The object is passed directly, so it arrives as a nested JSON object rather than as
		// text.
		Bridge.Result r = system("shareContent", new JSONObject().put("title", "标题").put("content", "内容").put("platform", "QQ"));
		assertTrue(r.ok);
		// A known platform answers its own name followed by " success!".
		assertEquals("QQ success!", r.text());
	}

	@Test
	public void shareContentRules() throws Exception {
		// An unknown platform fails, and its text still begins with the platform name and a space.
		Bridge.Result r = system("shareContent", new JSONObject().put("content", "内容").put("platform", "Facebook"));
		assertFalse(r.ok);
		assertTrue(r.text(), r.text().startsWith("Facebook "));
		// Without a platform the plugin gives no answer at all.
		assertNull(system("shareContent", new JSONObject().put("content", "内容")));
		// With no arguments the answer is the empty-content message.
		assertEquals("content can not be empty!", system("shareContent").text());
	}

	/** The phone's SMS service, which Robolectric lacks (SmsManager.divideMessage asks it): each call answers its default. */
	private static ShadowSmsManager sms() {
		// The dynamic proxy implements ISms by return type: int answers 0, boolean answers false,
		// IBinder answers a new Binder, and everything else, void included, answers null. It is
		// registered as the "isms" binder before SmsManager is used.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					return type == int.class ? 0 : type == boolean.class ? false : type == IBinder.class ? new Binder() : null;
				}));
		// The shadow records each text and multipart send, which the tests read back.
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void sendmessageSendsInTheBackgroundOrHandsToTheSmsApp() {
		ShadowSmsManager sms = sms();
		// The number list has surrounding spaces and a full-width comma, and false means send in
		// the background. The last message goes to 10010, so the list is trimmed, split on "，",
		// and sent number by number in the given order.
		assertEquals("success", system("sendmessage", " 10086，10010 ", "你好", false).text());
		assertEquals("10010", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("你好", sms.getLastSentTextMessageParams().getText());

		// true hands the message to the SMS app instead of sending it, and the intent is checked
		// next.
		assertEquals("success", system("sendmessage", "10086", "你好", true).text());
		Intent intent = shadowOf(b.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		// The recipient travels in an smsto: URI, and the text travels in the sms_body extra.
		assertEquals(Uri.parse("smsto:10086"), intent.getData());
		assertEquals("你好", intent.getStringExtra("sms_body"));
	}

	@Test
	public void sendmessageRules() {
		ShadowSmsManager sms = sms();
		// One hundred non-GSM characters are too long for a single text message, so the plugin
		// sends them as a multipart message of two parts.
		assertEquals("success", system("sendmessage", "10086", new String(new char[100]).replace('\0', '长'), false).text());
		assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
		// An empty number answers "failed" without throwing.
		assertEquals("failed", system("sendmessage", "", "你好", false).text());
		// Missing the message and the flag gives a not-ok answer.
		assertFalse(system("sendmessage", "10086").ok);
	}

	@Test
	public void enableAndDisableCacheSetTheCacheMode() {
		assertEquals("success", system("disableCache").text());
		assertEquals(WebSettings.LOAD_NO_CACHE, b.webView.getSettings().getCacheMode());
		assertEquals("success", system("enableCache").text());
		assertEquals(WebSettings.LOAD_DEFAULT, b.webView.getSettings().getCacheMode());
	}

	@Test
	public void loadResourceLoadsTheUrlInTheWebView() {
		final List<String> started = new ArrayList<String>();
		b.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				started.add(url);
			}
		});
		// This is set before the call so that the web view's loadUrl fires the client's callbacks,
		// which lets onPageStarted record the URL.
		shadowOf(b.webView).performSuccessfulPageLoadClientCallbacks();
		assertEquals("success", system("loadResource", "file:///android_asset/www/page.html").text());
		assertEquals("file:///android_asset/www/page.html", started.get(0));
	}

	@Test
	public void exitApplicationFinishesTheActivity() {
		// Exiting gives no answer; the only effect is that the activity is finishing.
		assertNull(system("exitApplication"));
		assertTrue(b.activity.isFinishing());
	}
}
