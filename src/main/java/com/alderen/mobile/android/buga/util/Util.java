/*
 * Tests whether a path exists and, when it does not, creates the file's missing parent
 * directories.
 */
package com.alderen.mobile.android.buga.util;

import java.io.File;

public class Util {

	// 文件是否存在；不存在时建好它所在的目录，以便随后写入
	public static boolean isFileExist(String path) {
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		file.getParentFile().mkdirs();
		return false;
	}
}
