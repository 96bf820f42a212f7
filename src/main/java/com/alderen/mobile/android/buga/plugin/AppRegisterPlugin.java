/*
 * Cordova plugin that answers the app_register action with a JSON array. The array holds the
 * device id and, if one fixed package is installed, that package's name, version name and version
 * code, found by scanning the installed package list.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppRegisterPlugin extends CordovaPlugin {

    /**
     * Array positions for each value in the reply.
     */
    private final String APP_REGISTER = "app_register";
    private final int DEVICE_ID_INDEX = 0;
    private final int PACKAGE_NAME_INDEX = 1;
    private final int VERSION_NAME_INDEX = 2;
    private final int VERSION_CODE_INDEX = 3;
    public Context context;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            boolean result = true;
            context = this.cordova.getActivity().getApplicationContext();
            if (APP_REGISTER.equals(action)) {
                JSONArray json = new JSONArray();
                TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // Index 0 is set before the package scan, so the array has a length of at least 1
                // when echo runs.
                json.put(DEVICE_ID_INDEX, tm.getDeviceId());
                PackageInfo packageInfo;
                List<PackageInfo> lstPacks = context.getPackageManager().getInstalledPackages(0) ;

                Iterator<PackageInfo> itr = lstPacks.iterator();
                while (itr.hasNext()) {
                    packageInfo = itr.next();
                    // Packages without a version name are skipped. The first match fills indexes 1
                    // to 3 and ends the loop; with no match, the reply holds only the device id.
                    if (packageInfo.versionName == null) continue;
                    if ("com.alderen.mobile.android.starlight".equals(packageInfo.packageName)) {
                        json.put(PACKAGE_NAME_INDEX, packageInfo.packageName);
                        json.put(VERSION_NAME_INDEX, packageInfo.versionName);
                        json.put(VERSION_CODE_INDEX, packageInfo.versionCode);
                        break;
                    }
                }

                echo(json, callbackContext);
                return result;
            }
            // Any other action returns false, which Cordova treats as an unknown action.
            return false;
        }catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error(ex.toString());
        }
        return false;
    }

    /**
     * Sends the array as success when it is non-null and non-empty; otherwise sends a fixed error
     * text.
     */
    private void echo(JSONArray message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
