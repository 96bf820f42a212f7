/*
 * Reads every external image from the media store and groups the images by folder into ImageBucket
 * objects. getImagesBucketList first maps image ids to thumbnail paths. It then walks the image
 * rows, attaches a thumbnail path where one exists and adds each image to the bucket for its
 * folder id. The shared instance must get a Context through init before the list is read.
 */
package com.alderen.mobile.android.buga.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.alderen.mobile.android.buga.entity.ImageBucket;
import com.alderen.mobile.android.buga.entity.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 从媒体库读取图片，按文件夹分组
 */
public class AlbumHelper {

	private static AlbumHelper instance;
	private ContentResolver cr;

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	public List<ImageBucket> getImagesBucketList() {
		// 缩略图：图片id -> 路径
		HashMap<String, String> thumbs = new HashMap<String, String>();
		Cursor cur = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, new String[] { Thumbnails.IMAGE_ID, Thumbnails.DATA }, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				thumbs.put(cur.getString(0), cur.getString(1));
			}
			cur.close();
		}

		// Buckets are keyed by BUCKET_ID and kept in the order of their first image. Rows in
		// folders A, B, A give two buckets: A first with count 2, then B with count 1.
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		cur = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME }, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cur.getString(0);
				item.imagePath = cur.getString(1);
				// The path is null when the image has no thumbnail row; the grids then display
				// imagePath.
				item.thumbnailPath = thumbs.get(item.imageId);
				ImageBucket bucket = buckets.get(cur.getString(2));
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(cur.getString(2), bucket);
				}
				bucket.imageList.add(item);
				bucket.count++;
			}
			cur.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
