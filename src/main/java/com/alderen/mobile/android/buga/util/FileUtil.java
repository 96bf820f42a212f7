/*
 * Copies a bundled asset out to a file on disk, using the Context given at construction to open
 * the asset.
 */
package com.alderen.mobile.android.buga.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	// 把assets中的文件复制到dir/name，目录不存在时先创建
	public void copyFileFromAsset(String asset, String dir, String name) throws IOException {
		new File(dir).mkdirs();
		InputStream in = context.getAssets().open(asset);
		// An existing file with this name is overwritten.
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			// Copies in 8 KB chunks until read returns -1. The finally block closes both streams
			// even when a read or write fails.
			byte[] buf = new byte[8192];
			int size;
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
