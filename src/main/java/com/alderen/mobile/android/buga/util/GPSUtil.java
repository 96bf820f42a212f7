package com.alderen.mobile.android.buga.util;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * GPS工具类 Just for GPS
 */
public class GPSUtil {
    /**
     * Fetched once on the first startLocation call and reused. Both listeners read it, so they
     * must not fire before startLocation has run.
     */
    private LocationManager locationManager;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;

    /**
     * Registers two listeners: network updates every 10 s or 100 m, and the chosen provider every
     * 5 s or 50 m. Both pass fixes to the given listener until the chosen provider's first fix
     * stops network updates. Any exception is printed and leaves registration incomplete.
     */
    public void startLocation(Context context, ContentResolver contentResolver, LocationSource.OnLocationChangedListener listener) {
        boolean gpsEnabled = true;
        onLocationChangedListener = listener;
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            // From API 13 the code falls back to the network provider; below that it broadcasts a
            // toggle to the settings widget.
            if (!isGPSEnable(contentResolver)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    gpsEnabled = false;
                } else {
                    toggleGPS(context);
                }
            }
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(true);

            // With enabledOnly set to true, getBestProvider returns null when no matching provider
            // is enabled, so the GPS provider name is the default.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                provider = LocationManager.GPS_PROVIDER;
            }
            // This overrides the best provider, so both registrations below then use the network
            // provider.
            // 设备没有网络定位时为null，此时不注册网络定位，所选定位照常注册
            LocationProvider network = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            if (!gpsEnabled && network != null) {
                provider = network.getName();
            }
            // Registered first so a coarse fix can arrive before the chosen provider delivers one.
            if (network != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 100,
                        onNetworkLocationListener);  //建立Netwrok的定位实例
            }
            locationManager.requestLocationUpdates(provider, 5 * 1000, 50,
                    locationGPSListener); // 建立定位实例

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //是否打开了GPS隐私设置
    public boolean isGPSEnable(ContentResolver contentResolver) {
        // False when the setting is null. Matching is by substring, so a network-only setting also
        // counts as enabled.
        boolean bFlag = false;
        String locationProviders = Settings.Secure.
                getString(contentResolver,
                        android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (locationProviders != null) {
            if (locationProviders.contains("gps") || locationProviders.contains("network")) {
                bFlag = true;
            } else {
                bFlag = false;
            }
        }
        return bFlag;
    }

    /**
     * Raw comma-separated provider list from secure settings; may be null.
     */
    public String getCurrentProvider(ContentResolver contentResolver) {
        String locationProviders = Settings.Secure.
                getString(contentResolver,
                        android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        return locationProviders;

    }


    /**
     * Sends a broadcast to the system settings widget provider. startLocation calls this only
     * below API 13. A cancelled intent is only printed.
     */
    public void toggleGPS(Context mContext) {
        Intent gpsIntent = new Intent();
        gpsIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
        gpsIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(mContext, 0, gpsIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    // 检查地图是否安装
    public static boolean checkGoogleMap(Context mContext) {
        // Scans every installed package, and a match counts only when its versionName is non-null.
        // The two checks below work the same way.
        boolean isInstall = false;
        PackageManager mPackageManager = mContext.getPackageManager();
        List<PackageInfo> lstPacks = mPackageManager.getInstalledPackages(0);
        for (PackageInfo pi : lstPacks) {
            if (pi.versionName != null
                    && "com.google.android.apps.maps".equals(pi.packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }

    public static boolean checkGoogleService(Context mContext) {
        boolean isInstall = false;
        PackageManager mPackageManager = mContext.getPackageManager();
        List<PackageInfo> lstPacks = mPackageManager.getInstalledPackages(0);
        for (PackageInfo pi : lstPacks) {
            if (pi.versionName != null
                    && "com.google.android.gms".equals(pi.packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }

    public static boolean checkGooglePlay(Context mContext) {
        boolean isInstall = false;
        PackageManager mPackageManager = mContext.getPackageManager();
        List<PackageInfo> lstPacks = mPackageManager.getInstalledPackages(0);
        for (PackageInfo pi : lstPacks) {
            if (pi.versionName != null
                    && "com.android.vending".equals(pi.packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }


    /**
     * Listener for the chosen provider, which is GPS unless startLocation picks another.
     */
    private final LocationListener locationGPSListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(this.getClass().getName(), 
                    "GPS status changed,current" 
                               +provider);
        }

        public void onProviderEnabled(String provider) {
            // Always reads the last GPS fix, whichever provider was enabled. A null result is
            // dropped in onLocationChanged.
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            onLocationChanged(location);
            Log.i(this.getClass().getName(),
                    "onProviderEnabled,current" + provider);

        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                onLocationChangedListener.onLocationChanged(location);
                Log.i(this.getClass().getName(), "onLocationChanged:" + location.getLatitude() + "," + location.getLongitude());
                //接受到位置信息，就停止网络定位
                locationManager.removeUpdates(onNetworkLocationListener);
            }

        }
    };
    /**
     * Forwards network fixes until the other listener's first non-null fix removes it.
     */
    private final LocationListener onNetworkLocationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            onLocationChanged(location);

        }

        public void onProviderDisabled(String provider) {

        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                onLocationChangedListener.onLocationChanged(location);
                Log.i(this.getClass().getName(),
                        "onLocationChanged form network:" + location.getLatitude() + "," + location.getLongitude());
            }

        }
    };
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        public void onGpsStatusChanged(int event) {
            int maxSatellites = 0;
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                final GpsStatus gpsStatus = locationManager
                        .getGpsStatus(null);
                maxSatellites = gpsStatus.getMaxSatellites();
                Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
                        .iterator();
                int count = 0;
                while (iters.hasNext() && count <= maxSatellites) {
                    iters.next();
                    count++;
                }
            }
        }
    };


    /**
     * 打开Google地图
     */
    public static void openNativeGoogleMap(Context mContext, double startLat, double startLng,
                                           double endLat, double endLng) {
        try {
            // %f prints six decimals with a dot (Locale.US), e.g. 31.2 becomes 31.200000.
            final String mapNaviUrl = "http://ditu.google.cn/maps?"
                    + "f=d&source=sd&saddr=%f,%f&daddr=%f,%f&hl=US";
            String mapUrl = String.format(Locale.US, mapNaviUrl, startLat, startLng,
                    endLat, endLng);
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            it.addFlags(0);
            // Pins the intent to the maps app. If that app is absent, startActivity throws and the
            // exception is only printed, so checkGoogleMap can be called first.
            it.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            mContext.startActivity(it);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 打开Google地图
     */
    public static void openNativeGoogleMapByRequestCode(Context mContext, double startLat, double startLng,
                                                        double endLat, double endLng, int requestCode) {
        // mContext must be a FragmentActivity. Any other context fails the cast, which is caught
        // and printed, and nothing opens.
        try {
            final String mapNaviUrl = "http://ditu.google.cn/maps?"
                    + "f=d&source=sd&saddr=%f,%f&daddr=%f,%f&hl=US";
            String mapUrl = String.format(Locale.US, mapNaviUrl, startLat, startLng,
                    endLat, endLng);
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            it.addFlags(0);
            it.setClassName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity");
            ((FragmentActivity) mContext).startActivityForResult(it, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 使用浏览器打开Google地图
     */
    public static void openWebMap(Context mContext, double startLat, double startLng,
                                  double endLat, double endLng) {
        try {
            final String mapNaviUrl = "http://ditu.google.cn/maps?"
                    + "f=d&source=sd&saddr=%f,%f&daddr=%f,%f&hl=US";
            String mapUrl = String.format(Locale.US, mapNaviUrl, startLat, startLng,
                    endLat, endLng);
            // No class name is set, so any app that handles the URL, such as a browser, may open
            // it.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            it.addFlags(0);
            mContext.startActivity(it);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 使用浏览器打开Google地图
     */
    public static void openWebMapByRequestCode(Context mContext, double startLat, double startLng,
                                               double endLat, double endLng, int requestCode) {
        // mContext must be a FragmentActivity. Otherwise the cast fails inside the try and nothing
        // opens.
        try {
            final String mapNaviUrl = "http://ditu.google.cn/maps?"
                    + "f=d&source=sd&saddr=%f,%f&daddr=%f,%f&hl=US";
            String mapUrl = String.format(Locale.US, mapNaviUrl, startLat, startLng,
                    endLat, endLng);
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
            it.addFlags(0);
            ((FragmentActivity) mContext).startActivityForResult(it, requestCode);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 安装Google地图
     */
    public static void installGoogleMap(Context mContext) {
        try {
            // Needs an app that handles the market scheme. Without one, the exception is only
            // printed.
            Intent it = new Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.maps"));
            mContext.startActivity(it);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //计算两个点之间的距离
    public static String getDistance(double LatOne, double LngOne, double LatTwo,
                                     double LngTwo) {
        // The result stays empty if the distance call throws, because the "-" substitution is then
        // skipped.
        String distance="";
        try {

            // Only the first point is checked: a latitude or longitude of exactly 0.0 yields "-".
            // The second point is passed through unchecked.
            if (!(LatOne == 0.0 || LngOne == 0.0)) {
                //结果值
                double douDistance = ConvertUtil.getDistanceFromLatLng(LatOne, LngOne,
                        LatTwo, LngTwo);

                // Values under 100 keep one decimal, e.g. 12.34 gives "12.3". From 100 up they
                // round to whole numbers, e.g. 1234.6 gives "1235".
                if (douDistance < 100) {
                    distance = String.format("%3.1f", douDistance);
                } else {
                    distance = String.format("%3.0f", douDistance);
                }
            }
            if (distance != null && "".equals(distance)) {
                distance = "-";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return distance;
    }

	
}
