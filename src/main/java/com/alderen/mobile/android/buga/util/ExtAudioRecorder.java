/*
 * Wraps a MediaRecorder set up to record the microphone as AMR narrowband. Callers must call
 * setOutputFile, prepare, start, stop and then release, in that order; after release the recorder
 * cannot be used.
 */
package com.alderen.mobile.android.buga.util;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 录音工具：只有压缩录音（compressed为true），经MediaRecorder录AMR
 */
public class ExtAudioRecorder {

	private MediaRecorder recorder;

	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}

	public void setOutputFile(String path) {
		recorder.setOutputFile(path);
	}

	public void prepare() throws IOException {
		recorder.prepare();
	}

	public void start() {
		recorder.start();
	}

	public void stop() {
		recorder.stop();
	}

	public void release() {
		recorder.release();
	}

	/**
	 * MediaRecorder reports the highest amplitude sampled since the previous call.
	 */
	public int getMaxAmplitude() {
		return recorder.getMaxAmplitude();
	}
}
