/*
 * Writes the message to the Android log at info level under the given tag.
 */
package com.alderen.mobile.android.buga.util;

import android.util.Log;

public class CommonHelper {

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}
}
