package com.alderen.mobile.android.buga.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.common.Constants;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Download: files to external storage, an image to the photo folder, a thumbnail as base64. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {
	private Bridge b;
	private LocalServer server;
	private File sd;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		b = Bridge.start();
		server = new LocalServer();
		sd = Environment.getExternalStorageDirectory();
		server.files.put("/a.txt", "A".getBytes());
		server.files.put("/b.txt", "BB".getBytes());
		server.files.put("/p.jpg", LocalServer.jpeg(40, 20));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Bridge.Result down(String[] urls, String[] paths, String[] names) throws Exception {
		b.call("Download", "down", new JSONArray().put(new JSONArray(urls)).put(new JSONArray(paths)).put(new JSONArray(names)).toString());
		return b.await(5000);
	}

	private Bridge.Result image(String action, Object... args) throws Exception {
		b.call("Download", action, new JSONArray(java.util.Arrays.asList(args)).toString());
		return b.await(5000);
	}

	private static byte[] read(File file) throws Exception {
		return LocalServer.read(new FileInputStream(file));
	}

	@Test
	public void downSavesEachFileUnderItsFolder() throws Exception {
		Bridge.Result r = down(new String[] { server.url("/a.txt"), server.url("/b.txt") }, new String[] { "docs", "pics" }, new String[] { "a.txt", "2016/b.txt" });
		assertEquals("success", r.text());
		assertEquals("A", new String(read(new File(sd, "docs/a.txt"))));
		assertEquals("BB", new String(read(new File(sd, "pics/2016/b.txt"))));
	}

	@Test
	public void downWhileAnotherDownloadRunsFetchesBothLists() throws Exception {
		server.files.put("/slow", "S".getBytes());
		b.call("Download", "down", "[['" + server.url("/slow") + "','" + server.url("/a.txt") + "'],['docs','docs'],['s.txt','a.txt']]");
		b.call("Download", "down", "[['" + server.url("/b.txt") + "'],['pics'],['b.txt']]");
		server.gate.countDown();
		File a = new File(sd, "docs/a.txt");
		for (int i = 0; i < 250 && a.length() == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals("A", new String(read(a)));
	}

	@Test
	public void downRefusesPathsLeavingStorageAndReportsFailedFiles() throws Exception {
		Bridge.Result r = down(new String[] { server.url("/a.txt"), server.url("/b.txt") }, new String[] { "docs", "../outside" }, new String[] { "a.txt", "b.txt" });
		assertFalse(r.ok);
		assertEquals("Invalid path", r.text());
		assertFalse(new File(sd.getParentFile(), "outside").exists());
		// a name leaving its folder, or a file the server lacks: "failed"
		assertEquals("failed", down(new String[] { server.url("/a.txt") }, new String[] { "docs" }, new String[] { "../a.txt" }).text());
		assertFalse(new File(sd, "a.txt").exists());
		assertEquals("failed", down(new String[] { server.url("/none") }, new String[] { "docs" }, new String[] { "n.txt" }).text());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("SD card does not exist", down(new String[] { server.url("/a.txt") }, new String[] { "docs" }, new String[] { "a.txt" }).text());
	}

	@Test
	public void imageDownloadSavesToThePhotoFolder() throws Exception {
		server.files.put("/slow.jpg", server.files.get("/p.jpg"));
		// the bridge is free while the image is fetched
		assertNull(b.call("Download", "imageDownload", new JSONArray().put(server.url("/slow.jpg")).put("p.jpg").toString()));
		server.gate.countDown();
		Bridge.Result r = b.await(5000);
		assertTrue(r.ok);
		assertEquals(Constants.SD_PHOTO_PATH + "p.jpg", r.text());
		assertArrayEquals(server.files.get("/p.jpg"), read(new File(r.text())));
	}

	@Test
	public void generateThumbnailScalesAndCropsToTheSize() throws Exception {
		Bridge.Result r = image("generateThumbnail", server.url("/p.jpg"), 10, 10);
		assertTrue(r.ok);
		assertEquals("10x10", LocalServer.size(Base64.decode(r.text(), Base64.DEFAULT)));
	}

	@Test
	public void imageJobsReportWhatCannotBeFetched() throws Exception {
		assertEquals("failed", image("imageDownload", server.url("/none"), "n.jpg").text());
		assertEquals("failed", image("imageDownload", server.url("/p.jpg"), "../p.jpg").text());
		Bridge.Result r = image("generateThumbnail", server.url("/none"), 10, 10);
		assertFalse(r.ok);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("SD card does not exist", b.call("Download", "imageDownload", new JSONArray().put(server.url("/p.jpg")).put("p.jpg").toString()).text());
	}
}
