/*
 * Reads QR codes from the camera preview. The SurfaceView callbacks own the camera. surfaceCreated
 * opens it and sends every preview frame to onPreviewFrame, while surfaceDestroyed detaches the
 * callback, stops the preview and releases the camera. Each frame is decoded whole, and the first
 * frame that yields text ends the activity with RESULT_OK.
 */
package com.alderen.mobile.android.buga.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：解码相机预览帧，识别后以"result"返回文本
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private Camera.Size size;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// The preview size is kept because a raw frame is only bytes; onPreviewFrame needs the
			// size to read it.
			size = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// If the camera cannot be opened, the activity closes without setting a result.
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// The luminance source takes the first width×height bytes as grey levels, which is the
			// Y plane of the default NV21 preview format. The crop covers the whole frame.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// Clearing the callback stops later frames from setting the result again while the
			// activity finishes.
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// 本帧没有二维码，等下一帧
		}
	}
}
