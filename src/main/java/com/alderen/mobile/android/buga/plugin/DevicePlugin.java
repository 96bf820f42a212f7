/*
 * Cordova plugin that routes Bluetooth scan, connect, disconnect and bonded-device queries to a
 * single BluetoothUtil, and launches a QR-code capture screen. Every call stores its
 * callbackContext in a field. onActivityResult answers through that field when the
 * enable-Bluetooth prompt is refused or a scan result arrives. Whichever action comes first
 * creates the BluetoothUtil, and onDestroy stops scanning and unregisters its receiver.
 */
package com.alderen.mobile.android.buga.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alderen.mobile.android.buga.entity.ScanInfo;
import com.alderen.mobile.android.buga.util.JSONUtil;
import com.alderen.mobile.android.buga.util.BluetoothUtil;
import com.alderen.mobile.android.buga.zxing.MipcaActivityCapture;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePlugin extends CordovaPlugin {

    /**
     * Action names are matched case-insensitively in execute.
     */
    public static final String ACTION_CAMERA_QR_SCAN = "camera_scan" ;
    public static final String ACTION_BT_CONNECT = "bt_connect";
    public static final String ACTION_BT_SCAN_START = "bt_scan_start";
    public static final String ACTION_BT_SCAN_STOP = "bt_scan_stop";
    public static final String ACTION_BT_SCAN_QUERY = "bt_scan_query";
    public static final String ACTION_BT_DISCONNECT = "bt_disconnect";

    /**
     * Request code for the capture screen, checked in onActivityResult.
     */
    public static final int SCANNING_REQUEST_CODE = 257;

    private BluetoothUtil util;
    /**
     * Error codes sent as plain strings through callbackContext.error.
     */
    private String NOT_SUPPORT_CODE = "1001" ;
    private String BLUETOOTH_NOT_ENABLED = "1002";
    private CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returns true for every action, including unknown ones, which get no reply. BluetoothUtil
     * keeps the callbackContext of the call that created it, and each later call also passes its
     * own.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (ACTION_BT_SCAN_START.equalsIgnoreCase(action)) {
            // The enable check does not block: the scan starts right away whether or not the
            // prompt was shown. Below API 18, an error is sent, yet scanning is still attempted.
            checkEnableBt(this.cordova.getActivity(), callbackContext);
            if(util == null) {
                util = new BluetoothUtil(this.cordova.getActivity(), callbackContext);
            }
            util.startScanDevice(callbackContext);
        } else if (ACTION_BT_SCAN_STOP.equalsIgnoreCase(action)) {
            if(util == null) {
                util = new BluetoothUtil(this.cordova.getActivity(), callbackContext);
            }
            util.stopScanDevice(callbackContext);
        } else if (ACTION_BT_CONNECT.equalsIgnoreCase(action)) {
            // args index 0 is a JSON string with a name and an address; if JSONUtil returns null,
            // nothing is done and the call gets no reply.
            JSONObject infoObj = JSONUtil.getJSONObject(args.getString(0));
            if(infoObj != null) {
                ScanInfo info = new ScanInfo();
                info.setName(JSONUtil.getJSONObjectValue(infoObj,"name").toString());
                info.setAddress(JSONUtil.getJSONObjectValue(infoObj,"address").toString());
                if(util == null) {
                    util = new BluetoothUtil(this.cordova.getActivity(), callbackContext);
                }
                util.connectDevice(this.cordova.getActivity(), callbackContext, info);
            }
        } else if (ACTION_BT_DISCONNECT.equalsIgnoreCase(action)) {
            if(util == null) {
                util = new BluetoothUtil(this.cordova.getActivity(), callbackContext);
            }
            util.disconnect(this.cordova.getActivity(), callbackContext);
        } else if (ACTION_BT_SCAN_QUERY.equalsIgnoreCase(action)) {
            if (util == null) {
                util = new BluetoothUtil(this.cordova.getActivity(), callbackContext);
            }
            util.queryBonedDevice(this.cordova.getActivity(), callbackContext);
        } else if(ACTION_CAMERA_QR_SCAN.equalsIgnoreCase(action)) {
            scanQR();
        }
        return true;
    }

    /**
     * BluetoothManager exists from API 18 on, so older devices get NOT_SUPPORT_CODE; on newer
     * ones, a missing or disabled adapter brings up the system enable prompt.
     */
    private void checkEnableBt(Context context, CallbackContext callbackContext) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                if(btManager.getAdapter()== null || !btManager.getAdapter().isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The request code is matched in onActivityResult.
                    this.cordova.startActivityForResult(this, enableBtIntent, BluetoothUtil.REQUEST_ENABLE_BT);
                }
            } else {
                callbackContext.error(NOT_SUPPORT_CODE);
            }
        }catch (Exception e){
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
    }

    /**
     * The capture screen's result comes back to onActivityResult under SCANNING_REQUEST_CODE.
     */
    private void scanQR() {
        Intent intent = new Intent();
        intent.setClass(this.cordova.getActivity(), MipcaActivityCapture.class);
        this.cordova.startActivityForResult(this, intent, SCANNING_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The enable request answers the callback only on refusal. An accepted request sends nothing.
        if (requestCode == BluetoothUtil.REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            if(callbackContext != null)
                callbackContext.error(BLUETOOTH_NOT_ENABLED);
        } else if (requestCode == SCANNING_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = null;
            try {
                bundle = intent.getExtras();
                if (callbackContext != null)
                    callbackContext.success(bundle.getString("result"));
            } catch (Exception ex){
                ex.printStackTrace();
                if (callbackContext != null)
                    callbackContext.error("fail");
            }
        }
    }

    /**
     * Stops any scan and unregisters the receiver before the base cleanup, but only if a
     * BluetoothUtil was ever created.
     */
    public void onDestroy(){
        if(util!= null) {
            util.stopScanDevice(callbackContext);
            util.removeReceiver();
        }
        super.onDestroy();
    }
}
