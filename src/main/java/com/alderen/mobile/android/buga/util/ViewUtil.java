/*
 * Converts files and bitmaps to Base64 text and reads image facts: whether a file decodes as an
 * image, and its EXIF rotation.
 */
package com.alderen.mobile.android.buga.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ViewUtil {

	// 文件内容的Base64，读不到返回null
	public static String fileToBase64(String path) {
		try {
			// The buffer is sized from the file length. A missing file throws when it is opened,
			// and the method then returns null.
			byte[] data = new byte[(int) new File(path).length()];
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			in.readFully(data);
			in.close();
			return Base64.encodeToString(data, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so no pixels are allocated. A file that cannot be decoded
		// leaves outWidth at -1, and the method returns false.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	// 图片按JPEG质量quality压缩后的Base64
	public static String imgToBase64(String path, int quality) {
		return bmpToBase64(BitmapFactory.decodeFile(path), quality);
	}

	public static String bmpToBase64(Bitmap bitmap, int quality) {
		// decodeFile gives null for unreadable or non-image files, so imgToBase64 then returns
		// null as well.
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	// EXIF方向，单位度
	public static int getExifOrientation(String path) {
		try {
			// Any value other than the three rotations, including normal, flipped or missing tags,
			// gives 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
