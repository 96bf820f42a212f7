/*
 * Sends one text to each number in a list through the default SmsManager.
 */
package com.alderen.mobile.android.buga.util;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

public class SMSUtil {

	// 后台发送短信，超长内容拆分发送；全部发出返回true
	public static boolean sendMessage(Context context, List<String> numbers, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// divideMessage splits the text into SMS-sized parts; text with more than one part
			// needs the multipart call.
			ArrayList<String> parts = smsManager.divideMessage(text);
			for (String number : numbers) {
				if (parts.size() > 1) {
					smsManager.sendMultipartTextMessage(number, null, parts, null, null);
				} else {
					smsManager.sendTextMessage(number, null, text, null, null);
				}
			}
			// true only means no send call threw. With null sent and delivery intents, the outcome
			// of each message is not reported, and an empty list returns true.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
