// Plain stand-in for ShareSDK's one-key share screen, not the real library: show() opens no screen,
// it shares what was set to the chosen platform and reports the outcome to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;
import java.util.HashSet;

public class OnekeyShare {
	private static final int ACTION_SHARE = 1;
	private final HashSet<String> hidden = new HashSet<String>();
	private final HashMap<String, Object> fields = new HashMap<String, Object>();
	private String platform;
	private PlatformActionListener callback;

	public void addHiddenPlatform(String name) { hidden.add(name); }
	public void setNotification(int icon, String title) { fields.put("notificationIcon", icon); fields.put("notificationTitle", title); }
	public void setAddress(String address) { fields.put("address", address); }
	public void setTitle(String title) { fields.put("title", title); }
	public void setTitleUrl(String titleUrl) { fields.put("titleUrl", titleUrl); }
	public void setText(String text) { fields.put("text", text); }
	public void setImagePath(String imagePath) { fields.put("imagePath", imagePath); }
	public void setImageUrl(String imageUrl) { fields.put("imageUrl", imageUrl); }
	public void setUrl(String url) { fields.put("url", url); }
	public void setComment(String comment) { fields.put("comment", comment); }
	public void setSite(String site) { fields.put("site", site); }
	public void setSiteUrl(String siteUrl) { fields.put("siteUrl", siteUrl); }
	public void setLatitude(float latitude) { fields.put("latitude", latitude); }
	public void setLongitude(float longitude) { fields.put("longitude", longitude); }
	public void setSilent(boolean silent) { fields.put("silent", silent); }
	public void setPlatform(String platform) { this.platform = platform; }
	public void setCallback(PlatformActionListener callback) { this.callback = callback; }

	// no platform named: cancelled; a hidden platform: error; else complete with the shared fields
	public void show(Context context) {
		// With no callback this stub returns without sharing anything; the real OnekeyShare still
		// shares, and there a callback only reports the outcome.
		if (callback == null) {
			return;
		}
		if (platform == null) {
			callback.onCancel(null, ACTION_SHARE);
		} else if (hidden.contains(platform)) {
			callback.onError(new Platform(platform), ACTION_SHARE, new IllegalStateException(platform + " is hidden"));
		} else {
			callback.onComplete(new Platform(platform), ACTION_SHARE, new HashMap<String, Object>(fields));
		}
	}
}
