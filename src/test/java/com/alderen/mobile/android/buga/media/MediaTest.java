package com.alderen.mobile.android.buga.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.alderen.mobile.android.buga.AlbumGridActivity;
import com.alderen.mobile.android.buga.Bridge;
import com.alderen.mobile.android.buga.ImageGridActivity;
import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.adapter.ImageGridAdapter;
import com.alderen.mobile.android.buga.util.AMRSoundMeter;
import com.alderen.mobile.android.buga.util.WAVSoundMeter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/** Stands in for the media store: answers queries on images with the rows inserted. */
	public static class FakeMediaStore extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put(Media._ID, rows.size() + 1);
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(cols);
			for (ContentValues v : uri.equals(Media.EXTERNAL_CONTENT_URI) ? rows : new ArrayList<ContentValues>()) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					row[i] = v.get(cols[i]);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	private Bridge b;
	private Intent toAlbum, toGrid;
	private AlbumGridActivity album;
	private ImageGridActivity grid;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		b = Bridge.start();
	}

	/** Writes a real image file and adds it to the media store. */
	private String image(String folder, String name, String format) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), format, file);
		ContentValues values = new ContentValues();
		values.put(Media.DATA, file.getPath());
		values.put(Media.BUCKET_ID, folder.hashCode());
		values.put(Media.BUCKET_DISPLAY_NAME, folder);
		b.activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** The page calls pickPhoto; the user opens the first album. */
	private GridView openFirstAlbum(String limit) {
		assertNull(b.call("Media", "pickPhoto", "[\"" + limit + "\"]"));
		toAlbum = shadowOf(b.activity).getNextStartedActivity();
		album = Robolectric.buildActivity(AlbumGridActivity.class, toAlbum).setup().get();
		GridView albums = (GridView) album.findViewById(R.id.activity_album_grid_gv_albums);
		albums.performItemClick(null, 0, 0);
		toGrid = shadowOf(album).getNextStartedActivity();
		grid = Robolectric.buildActivity(ImageGridActivity.class, toGrid).setup().get();
		return (GridView) grid.findViewById(R.id.activity_image_grid_gv_photos);
	}

	private static void tap(GridView photos, int position) {
		photos.getAdapter().getView(position, null, photos).performClick();
	}

	@Test
	public void recordsAmrAndSendsAmplitude() throws Exception {
		Bridge.Result r = b.call("Media", "startRecord", "[\"memo\"]");
		String path = ((JSONObject) r.message).getString("path");
		assertTrue(path, path.endsWith("/Buga/audio/memo.amr"));
		assertTrue(new File(path).getParentFile().isDirectory());

		// Robolectric's recorder writes nothing: the test puts the recorded bytes in place
		byte[] amr = "#!AMR\n\u0001\u0002".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(path);
		out.write(amr);
		out.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals("javascript:Mobile.Common.setRecordingAmplitude(0)", b.lastUrl());

		r = b.call("Media", "stopRecord", "[]");
		JSONObject msg = (JSONObject) r.message;
		assertEquals(0, msg.getInt("length"));
		assertArrayEquals(amr, Base64.decode(msg.getString("fileBase64"), Base64.DEFAULT));
		// polling stopped with the recording
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(r.toString(), String.valueOf(b.result(b.lastId)));
	}

	/** 与设备一致：start只能在prepare之后，stop只能在录音中；busy时（麦克风被占用）下一次start失败 */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		static boolean busy;

		@Implementation
		protected void start() {
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException();
			}
			if (busy) {
				busy = false;
				throw new RuntimeException("start failed.");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException();
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void failedStartGivesNoPathAndStopStillAnswers() throws Exception {
		DeviceRecorder.busy = true;
		Bridge.Result r = b.call("Media", "startRecord", "[\"memo\"]");
		assertFalse(String.valueOf(r), ((JSONObject) r.message).has("path"));
		assertTrue(b.call("Media", "stopRecord", "[]").ok);
		DeviceRecorder.busy = true;
		assertNull(new WAVSoundMeter().start("memo"));
	}

	@Test
	@Config(shadows = DeviceRecorder.class)
	public void pausedRecordingResumes() {
		AMRSoundMeter meter = new AMRSoundMeter();
		meter.start("memo");
		meter.pause();
		meter.start();
		meter.stop();
	}

	@Test
	public void destroyWhileRecordingStopsPolling() {
		Bridge.Result r = b.call("Media", "startRecord", "[\"memo\"]");
		b.controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(r.toString(), String.valueOf(b.result(b.lastId)));
	}

	@Test
	public void picksPhotosUpToLimit() throws Exception {
		String a = image("Camera", "a.jpg", "jpg");
		image("Camera", "b.jpg", "jpg");
		String c = image("Camera", "c.png", "png");
		image("Screenshots", "s.png", "png");

		GridView photos = openFirstAlbum("2");
		String callId = b.lastId;
		assertEquals(2, toAlbum.getIntExtra("Limit", 0));
		GridView albums = (GridView) album.findViewById(R.id.activity_album_grid_gv_albums);
		assertEquals(2, albums.getAdapter().getCount());
		TextView count = (TextView) albums.getAdapter().getView(0, null, albums).findViewById(R.id.album_grid_item_tv_count);
		assertEquals("3张", count.getText().toString());
		assertEquals("Camera", toGrid.getStringExtra("albumName"));
		assertEquals("Camera", ((TextView) grid.findViewById(R.id.activity_image_grid_tv_title)).getText().toString());
		assertEquals(3, photos.getAdapter().getCount());

		tap(photos, 0);
		tap(photos, 2);
		Button finish = (Button) grid.findViewById(R.id.activity_image_grid_btn_finish);
		assertEquals("完成(2)", finish.getText().toString());
		finish.performClick();
		shadowOf(album).receiveResult(toGrid, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertTrue(album.isFinishing());
		shadowOf(b.activity).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		b.idle();

		Bridge.Result r = b.result(callId);
		assertTrue(String.valueOf(r), r.ok);
		JSONArray list = (JSONArray) r.message;
		assertEquals(2, list.length());
		assertEquals(a, list.getJSONObject(0).getString("imagePath"));
		assertEquals(c, list.getJSONObject(1).getString("imagePath"));
		for (int i = 0; i < 2; i++) {
			byte[] small = Base64.decode(list.getJSONObject(i).getString("smallImage"), Base64.DEFAULT);
			assertEquals(64, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
		}
	}

	@Test
	public void limitAndToggle() throws Exception {
		String a = image("Camera", "a.jpg", "jpg");
		String c = image("Camera", "c.jpg", "jpg");
		GridView photos = openFirstAlbum("1");
		ImageGridAdapter adapter = (ImageGridAdapter) photos.getAdapter();
		Button finish = (Button) grid.findViewById(R.id.activity_image_grid_btn_finish);

		tap(photos, 0);
		tap(photos, 1); // past the limit: message 0 (the toast), nothing more selected
		b.idle();
		assertEquals("最多选择1张图片", ShadowToast.getTextOfLatestToast());
		assertEquals("完成(1)", finish.getText().toString());
		assertEquals(Arrays.asList(a), new ArrayList<String>(adapter.getSelectedPhoto().keySet()));

		tap(photos, 0); // off again
		assertEquals("完成(0)", finish.getText().toString());
		tap(photos, 1);
		assertEquals(Arrays.asList(c), new ArrayList<String>(adapter.getSelectedPhoto().keySet()));
	}

	@Test
	public void cancelAnswersNothing() throws Exception {
		image("Camera", "a.jpg", "jpg");
		tap(openFirstAlbum("9"), 0);
		String callId = b.lastId;
		grid.findViewById(R.id.activity_image_grid_tv_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(grid).getResultCode());
		shadowOf(album).receiveResult(toGrid, Activity.RESULT_CANCELED, null);
		assertFalse(album.isFinishing()); // back at the albums

		album.findViewById(R.id.activity_album_grid_tv_cancel).performClick();
		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
		shadowOf(b.activity).receiveResult(toAlbum, Activity.RESULT_CANCELED, null);
		b.idle();
		assertNull(b.result(callId));
	}
}
