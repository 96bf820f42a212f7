/*
 * Cordova plugin that turns a JavaScript call into a confirmation dialog for adding an app.
 * execute builds an AppEntity from the call's arguments and opens a PermissionDialog listing
 * placeholder permission rows. The agree listener saves the entity through AppsBLL and, on
 * success, posts it to the HomeActivity handler; cancel just closes the dialog. initialize must
 * run first, because it sets the context, handler and service that the listeners use.
 */
package com.alderen.mobile.android.buga.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alderen.mobile.android.buga.HomeActivity;
import com.alderen.mobile.android.buga.business.AppsBLL;
import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.entity.AppEntity;
import com.alderen.mobile.android.buga.view.PermissionDialog;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAddPlugin extends CordovaPlugin {
    private AppsBLL appService;
    private Handler handler;
    private Context context;
    /**
     * Dismisses the dialog without saving or notifying anyone.
     */
    private PermissionDialog.OnCancelClickListener onCancelButtonClickListener = new PermissionDialog.OnCancelClickListener() {
        public void onClick(PermissionDialog dialog, View view) {
            dialog.dismiss();
        }
    };
    /**
     * If saveApp returns false, nothing is posted and the dialog stays open, so the user can press
     * agree again or cancel.
     */
    private PermissionDialog.OnAgreeClickListener onAgreeButtonClickListener = new PermissionDialog.OnAgreeClickListener() {
        public void onClick(PermissionDialog dialog, View view) {
            AppEntity entity = dialog.getEntity();
            if (appService.saveApp(entity)) {
                Message msg = new Message();
                // Posts HOME_ADDAPP with the saved entity as obj, and only after a successful save.
                msg.what = Constants.HOME_ADDAPP;
                msg.obj = entity;
                handler.sendMessage(msg);
                dialog.dismiss();
            }
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = this.cordova.getActivity().getApplicationContext();
        // Casts the host activity, so this plugin only works inside HomeActivity; any other host
        // throws ClassCastException here.
        this.handler = ((HomeActivity)this.cordova.getActivity()).getHandler();
        appService = new AppsBLL(context);

    }

    /**
     * The action name is ignored, and args indexes 0 to 3 carry name, URL, logo and token. A
     * missing index throws JSONException, which is caught and turned into a false return.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        AppEntity entity = new AppEntity();
        boolean result = true;
        try {
            entity.setAppName(args.getString(0));
            entity.setAppUrl(args.getString(1));
            entity.setAppLogo(args.getString(2));
            entity.setAppToken(args.getString(3));
            JSONArray array = new JSONArray();
            // Builds five identical rows, each with the system chat icon and the same fixed label.
            for (int i = 0; i < 5; i++) {
                JSONObject object = new JSONObject();
                try {
                    object.put("icon", android.R.drawable.sym_action_chat);
                    object.put("content", "发送信息");
                    array.put(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final PermissionDialog dialog = new PermissionDialog(cordova.getActivity());
            dialog.setEntity(entity);
            dialog.show();
            dialog.loadPermissions(array);
            dialog.setOnCancelClickListener(onCancelButtonClickListener);
            dialog.setOnAgreeClickListener(onAgreeButtonClickListener);
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        // callbackContext is never answered, so the JavaScript side hears nothing about the user's
        // choice; true only means the dialog was opened.
        return result;
    }
}
