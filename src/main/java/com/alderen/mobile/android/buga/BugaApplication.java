/*
 * Keeps the latest location fix for the whole app and sets up the shared image loader that the
 * grids reach through getInstance. onCreate starts location updates, and their listener overwrites
 * the two coordinate fields that the getters return.
 */
package com.alderen.mobile.android.buga;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alderen.mobile.android.buga.util.GPSUtil;

/**
 * 应用程序：保存最近一次定位，初始化图片加载器
 */
public class BugaApplication extends Application {
	// 尚未定位时的经纬度（LocationPlugin以此判断未定位）
	private double latitude = 589824;
	private double longitude = 589824;

	/**
	 * Each fix replaces both coordinates; until the first fix arrives, the getters return the
	 * initial values.
	 */
	private LocationSource.OnLocationChangedListener onLocationChangedListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		new GPSUtil().startLocation(this, getContentResolver(), onLocationChangedListener);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
