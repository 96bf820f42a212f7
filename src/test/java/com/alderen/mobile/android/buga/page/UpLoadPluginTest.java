/*
 * Drives the UpLoad plugin through Bridge.call, using files written to mounted external storage
 * and a LocalServer that records each posted body. selectFile is answered by feeding a result back
 * to the chooser the plugin started; the uploads are checked by URL-decoding the last recorded
 * form body and base64-decoding each part. In these tests, failures answer the NONE text: a
 * cancelled pick, a path that cannot be resolved, removed storage, a server error and an
 * undecodable image. The server is created in setUp and stopped in tearDown for each test.
 */
package com.alderen.mobile.android.buga.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.alderen.mobile.android.buga.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** UpLoad: picking a file, posting files or compressed images as base64, compressing an image for the page. */
@RunWith(RobolectricTestRunner.class)
public class UpLoadPluginTest {
	/**
	 * The failure text shared by every error case below, so tests compare whole strings.
	 */
	private static final String NONE = "Expected one non-empty string argument.";
	private Bridge b;
	private LocalServer server;
	private File sd;

	@Before
	public void setUp() throws Exception {
		// The storage state is set before the bridge starts, so the plugin sees external storage
		// as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		b = Bridge.start();
		server = new LocalServer();
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String file(String name, byte[] data) throws Exception {
		// The file is written under the external storage root, and its path is returned as the
		// argument the plugin expects.
		File file = new File(sd, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file.getPath();
	}

	private Bridge.Result upLoad(String action, Object... args) {
		return b.call("UpLoad", action, new JSONArray(java.util.Arrays.asList(args)).toString());
	}

	/** The base64 parts the server got in the form field. */
	private String[] posted(String field) throws Exception {
		// Only the newest body is read, so earlier posts in the same test do not interfere.
		String body = server.bodies.get(server.bodies.size() - 1);
		assertTrue(body, body.startsWith(field + "="));
		// The value after "field=" is URL-decoded and split on commas, giving one base64 string
		// per file in the order the paths were given.
		return URLDecoder.decode(body.substring(field.length() + 1), "utf-8").split(",");
	}

	private static byte[] decode(Object base64) {
		// String.valueOf lets the helper take a result message Object directly, and Base64.DEFAULT
		// tolerates the line breaks that DEFAULT encoding adds.
		return Base64.decode(String.valueOf(base64), Base64.DEFAULT);
	}

	@Test
	public void selectFileAnswersThePickedFilesPath() {
		// selectFile answers nothing at first; the answer comes later, under the call's id, once
		// the activity result arrives.
		assertNull(upLoad("selectFile"));
		ShadowActivity activity = shadowOf(b.activity);
		// The plugin starts a chooser that wraps a GET_CONTENT pick for any type.
		Intent chooser = activity.getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("*/*", pick.getType());
		// a.txt is never written, so the answer is the file URI's path and not proof that the file
		// exists.
		activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(sd, "a.txt"))));
		// idle runs the main-looper work that delivers the late answer.
		b.idle();
		assertEquals(new File(sd, "a.txt").getPath(), b.result(b.lastId).text());
	}

	@Test
	public void selectFileRules() {
		ShadowActivity activity = shadowOf(b.activity);
		upLoad("selectFile");
		Intent chooser = activity.getNextStartedActivityForResult().intent;
		// Cancelling the chooser answers NONE under the same call id.
		activity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(NONE, b.result(b.lastId).text());
		// a content: address no provider knows has no path
		upLoad("selectFile");
		chooser = activity.getNextStartedActivityForResult().intent;
		activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/1")));
		assertEquals(NONE, b.result(b.lastId).text());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, selectFile answers NONE at once instead of opening a chooser.
		assertEquals(NONE, upLoad("selectFile").text());
	}

	@Test
	public void upLoadPostsEachFileAsBase64() throws Exception {
		String a = file("a.txt", "A".getBytes()), c = file("c.txt", "CC".getBytes());
		// Paths are joined with a full-width comma here; upLoadCompressImage below uses an ASCII
		// comma.
		assertEquals("success", upLoad("upLoad", a + "，" + c, server.url("/up")).text());
		String[] parts = posted("files");
		assertEquals(2, parts.length);
		assertEquals("A", new String(decode(parts[0])));
		assertEquals("CC", new String(decode(parts[1])));
		// A 500 from the server makes the upload answer NONE instead of "success".
		server.postStatus = 500;
		assertEquals(NONE, upLoad("upLoad", a, server.url("/up")).text());
	}

	@Test
	public void upLoadCompressImagePostsImagesWithinTheLimits() throws Exception {
		String p = file("p.jpg", LocalServer.jpeg(40, 20));
		// The arguments after the URL are two size limits and a quality. A 40x20 image fits a
		// 20x20 box at a factor of min(20/40, 20/20) = 0.5, which gives 20x10 with the aspect
		// ratio kept.
		assertEquals("success", upLoad("upLoadCompressImage", p + "," + p, server.url("/up"), 20, 20, 100).text());
		String[] parts = posted("images");
		assertEquals(2, parts.length);
		// Both parts come from the same file, so the second is checked as a sample.
		assertEquals("20x10", LocalServer.size(decode(parts[1])));
		server.postStatus = 500;
		assertEquals(NONE, upLoad("upLoadCompressImage", p, server.url("/up"), 20, 20, 100).text());
	}

	@Test
	public void getCompressImageTurnsByExifAndFitsTheLimits() throws Exception {
		String p = file("p.jpg", LocalServer.jpeg(40, 20));
		ExifInterface exif = new ExifInterface(p);
		// A 90-degree EXIF rotation turns 40x20 into 20x40, and fitting that into 10x10 takes a
		// factor of 0.25, which gives 5x10.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// saveAttributes writes the tag into the file, so the plugin reads it from disk.
		exif.saveAttributes();
		Bridge.Result r = upLoad("getCompressImage", p, 10, 10, 100);
		assertTrue(r.ok);
		assertEquals("5x10", LocalServer.size(decode(r.message)));
	}

	@Test
	public void getCompressImageRules() throws Exception {
		String p = file("p.jpg", LocalServer.jpeg(40, 20));
		// -1s: quality 50, 0s: quality 100, both at full size
		assertEquals("40x20", LocalServer.size(decode(upLoad("getCompressImage", p, -1, -1, -1).message)));
		assertEquals("40x20", LocalServer.size(decode(upLoad("getCompressImage", p, 0, 0, 0).message)));
		// A positive first limit paired with a zero second limit is refused.
		assertFalse(upLoad("getCompressImage", p, 10, 0, 0).ok);
		// as on a device, a file that is no image decodes to nothing (Robolectric's legacy graphics allow it by default)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The text file decodes to no bitmap, so the answer is NONE.
		assertEquals(NONE, upLoad("getCompressImage", file("t.txt", "text".getBytes()), -1, -1, -1).text());
	}
}
