package com.alderen.mobile.android.buga.util;

import android.os.Environment;

import com.alderen.mobile.android.buga.common.Constants;

import java.io.File;
import java.util.Calendar;

/**
 * 录音相关
 */
public class WAVSoundMeter {

	private ExtAudioRecorder extRecorder = null;
	private long startTimeMillins;
	private long endTimeMillins;

	private double mEMA = 0.0;
	static final private double EMA_FILTER = 0.6;
	
	private String filePath;

	/**
	 * Returns null when external storage is not mounted. If a recording is already running, no new
	 * one starts and the current path is returned. Errors from prepare or start are printed; the
	 * recorder is then released and cleared, and null is returned.
	 */
	public String start(String fileName) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return null;

		if (extRecorder == null) {
			extRecorder = ExtAudioRecorder.getInstanse(true);			
			File file = new File(Constants.SD_AUDIO_PATH);
			if(!file.exists()) file.mkdirs();			
			filePath = String.format("%s%s%s", Constants.SD_AUDIO_PATH, fileName, ".amr");
			extRecorder.setOutputFile(filePath);
			try {
				extRecorder.prepare();
				extRecorder.start();
				startTimeMillins = Calendar.getInstance().getTimeInMillis();
				// Reset the smoothed level so a new recording does not start from the previous
				// one's value.
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				System.out.print(e.getMessage());
				// 未能开始录音：释放并清空录音工具，不返回路径
				extRecorder.release();
				extRecorder = null;
				return null;
			} catch (Exception e) {
				System.out.print(e.getMessage());
				extRecorder.release();
				extRecorder = null;
				return null;
			}
		}
		return filePath;		
	}

	/**
	 * Releases the recorder and clears it, so the next start(String) creates a new one. Without an
	 * active recorder, the times from the last recording are used again.
	 */
	public int stop() {
		if (extRecorder != null) {
			endTimeMillins = Calendar.getInstance().getTimeInMillis();
			// 刚开始就停止时stop会抛出异常，仍须释放
			try {
				extRecorder.stop();
			} finally {
				extRecorder.release();
				extRecorder = null;
			}
		}
		return (int) (endTimeMillins - startTimeMillins) / 1000;
	}

	public void pause() {
		if (extRecorder != null) {
			extRecorder.stop();
		}

	}

	/**
	 * Resumes after pause(). Does nothing once stop() has cleared the recorder.
	 */
	public void start() {
		if (extRecorder != null) {
			extRecorder.start();
		}

	}

	public double getAmplitude() {
		if (extRecorder != null)
			return (extRecorder.getMaxAmplitude() / 2700.0);

		else
			return 0;

	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Weights the new reading 0.6 and the old value 0.4. For example, a previous value of 0.5
		// and a reading of 1.0 give 0.6 + 0.2 = 0.8.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
