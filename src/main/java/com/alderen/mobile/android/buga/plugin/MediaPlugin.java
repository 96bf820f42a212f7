/*
 * Cordova plugin for voice recording and photo picking. startRecord starts the AMRSoundMeter and a
 * self-reposting task on a main-thread Handler that pushes the current amplitude to the page every
 * 100 ms. stopRecord cancels that task, stops the meter and returns the recording length with the
 * file as Base64. pickPhoto opens AlbumGridActivity and answers from onActivityResult with each
 * chosen image's path and a small Base64 image. The static filePath links a start to the following
 * stop, and the callbackContext field links pickPhoto to its activity result.
 */
package com.alderen.mobile.android.buga.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.alderen.mobile.android.buga.AlbumGridActivity;
import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.util.AMRSoundMeter;
import com.alderen.mobile.android.buga.util.JSONUtil;
import com.alderen.mobile.android.buga.util.ViewUtil;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlugin extends CordovaPlugin {

	private static final int POLL_INTERVAL = 100;
	private Handler handler;
	private AMRSoundMeter sensor;

	public static final int MEDIA_PICK_PHOTO_REQUEST_CODE = 1;
	private String MEDIA_START_RECORDING = "startRecord";
	private String MEDIA_END_RECORDING = "stopRecord";
	private String MEDIA_PICK_PHOTO = "pickPhoto";

	/**
	 * Static, so it is shared by all instances. stopRecord encodes whatever path the most recent
	 * startRecord stored.
	 */
	static String filePath = "";

	private CallbackContext callbackContext;

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	/**
	 * Re-posts itself after each reading, so polling continues until stop removes it from the
	 * handler.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = sensor.getAmplitude();
			updateDisplay(amp);
			handler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Creates the handler on the activity's main looper so the poll task and its web view calls
	 * run on the UI thread.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webview) {
		super.initialize(cordova, webview);
		try {
			if (handler == null) {
				handler = new Handler(cordova.getActivity().getMainLooper());
			}
			if (sensor == null) {
				sensor = new AMRSoundMeter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean execute(String action, JSONArray arr,
			CallbackContext callbackContext) throws JSONException {

		this.callbackContext = callbackContext;

		// Repeats the lazy creation from initialize in case that method threw before both objects
		// existed.
		if (handler == null) {
			handler = new Handler(this.cordova.getActivity().getMainLooper());
		}
		if (sensor == null) {
			sensor = new AMRSoundMeter();
		}
		try {
			// The actions are tested with separate ifs. execute returns true for every action,
			// including unknown ones, which get no reply.
			if (MEDIA_START_RECORDING.equals(action)) {
				String fileName = arr.getString(0);
				filePath = start(fileName);
				JSONObject msg = new JSONObject();
				try {
					msg.put("path", filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callbackContext.success(msg);
			}
			if (MEDIA_END_RECORDING.equals(action)) {
				// Encodes the path stored by the last startRecord. Without a preceding start it is
				// the initial empty string.
				int length = stop();
				String fileBase64 = ViewUtil.fileToBase64(filePath);
				JSONObject msg = new JSONObject();
				try {
					msg.put("length", length);
					msg.put("fileBase64", fileBase64);
				} catch (Exception e) {
					e.printStackTrace();
				}
				callbackContext.success(msg);
			}
			if(MEDIA_PICK_PHOTO.equals(action)){
				// Defaults to 9 images. A first argument such as "3" sets the limit, and a
				// non-numeric one throws NumberFormatException, which the catch below reports.
				int limit = 9;
				if(arr!=null&&arr.length()>0){
					limit = Integer.valueOf(arr.getString(0));
				}
				Intent intent = new Intent();
				intent.setClass(this.cordova.getActivity(), AlbumGridActivity.class);
				intent.putExtra("Limit", limit);
				this.cordova.startActivityForResult(this, intent, MEDIA_PICK_PHOTO_REQUEST_CODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.toString());
		}
		return true;
	}

	private String start(String name) {
		String path = sensor.start(name);
		handler.postDelayed(mPollTask, POLL_INTERVAL);
		return path;
	}

	private int stop() {
		handler.removeCallbacks(mSleepTask);
		handler.removeCallbacks(mPollTask);
		return sensor.stop();
	}

	private void updateDisplay(double amplitude) {
		try {
			// The amplitude is truncated to an int before being passed to the page function, so
			// 37.8 becomes 37.
			webView.loadUrl(String.format("javascript:Mobile.Common.setRecordingAmplitude(%s)", (int) amplitude));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks and other request codes send no reply. Paths that fail ViewUtil.isImage
        // are dropped, so the array can be shorter than the selection.
        if(requestCode == MEDIA_PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            try {
                JSONArray imageList = JSONUtil.getJSONArray(intent.getExtras().getString("imagelist"));
                JSONArray array = new JSONArray();

                for(int i =0;i<imageList.length();i++){
                    String imgPath = imageList.getJSONObject(i).getString("path");
                    if (!ViewUtil.isImage(imgPath))continue;
                    String smallImage = ViewUtil.imgToBase64(imgPath, 50);
                    JSONObject json = new JSONObject();
                    json.put(Constants.IMAGEPATH,imgPath);
                    json.put(Constants.SMALLIMAGE,smallImage);
                    array.put(json);
                }

                if (this.callbackContext != null) {
                    this.callbackContext.success(array);
                } else {
                    this.callbackContext.error("Expected one non-empty string argument.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.callbackContext.error("Expected one non-empty string argument.");
            }
        }
    }
	
    /**
     * Cancels any pending poll task and stops the meter before releasing it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sensor!=null){
            stop();
            sensor=null;
        }
    }
}
