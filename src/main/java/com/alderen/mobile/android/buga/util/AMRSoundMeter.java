/*
 * Records microphone audio into an AMR-NB file under Constants.SD_AUDIO_PATH and reports the
 * current sound level as a smoothed amplitude. start(fileName) creates and starts a MediaRecorder
 * only when none is held. pause() and start() suspend and continue that recorder, and stop()
 * releases it and returns the elapsed seconds. getAmplitudeEMA is polled while recording, and mEMA
 * is reset to zero each time a new recording begins.
 */
package com.alderen.mobile.android.buga.util;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.alderen.mobile.android.buga.common.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * 声音评测类：主要用于监听当前的分贝值
 */
public class AMRSoundMeter
{
	// 录音工具
	private MediaRecorder mRecorder = null;
	// 振幅值
	private double mEMA = 0.0;
	// 过滤值
	private static final double EMA_FILTER = 0.6;
	/**
	 * 记录录音开始时间和结束时间
	 */
	private long startTimeMillins;
	private long endTimeMillins;
	
	private String filePath;
	/**
	 * 开始录音
	 */
	public String start(String fileName) 
	{
		// null is returned when storage is not mounted or when the recorder fails to prepare or
		// start.
		String path = null;
		
		// 判断SD卡是否可用
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			return path;
		}
		
		// If a recorder already exists, no new recording is made, fileName is ignored and the
		// earlier filePath is returned.
		if (mRecorder == null) 
		{
			// 初始化录音工具
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setAudioSamplingRate(8000);
			mRecorder.setAudioEncodingBitRate(8000);
			
			// 录制文件
			File dir = new File(Constants.SD_AUDIO_PATH);
			
			// 目录不存在则创建
            if (!dir.exists()){
                dir.mkdirs();
            }
            
            // 生成文件名
            filePath = String.format("%s%s%s", Constants.SD_AUDIO_PATH, fileName, ".amr");
            mRecorder.setOutputFile(filePath);
            
			try 
			{
				mRecorder.prepare();
				mRecorder.start();
				
				/**
				 * 记录开始录音时间
				 */
				startTimeMillins = Calendar.getInstance().getTimeInMillis();
				mEMA = 0.0;
			} catch (RuntimeException e) {
				// 麦克风被占用时start抛出RuntimeException；未能开始录音则释放并清空录音工具，不返回路径
				System.out.print(e.getMessage());
				mRecorder.release();
				mRecorder = null;
				return path;
			} catch (IOException e) {
				System.out.print(e.getMessage());
				mRecorder.release();
				mRecorder = null;
				return path;
			}
		}
		
		return filePath;
	}

	/**
	 * 停止录制
	 * @return 录音总时长（秒）
	 */
	public int stop() 
	{
		// The difference is cast to int before the integer division, so 4500 ms gives 4 seconds.
		// With no recorder the timestamps stay unchanged, so the last duration is returned, or 0
		// before any recording.
		if (mRecorder != null)
		{
			// 记录录音结束时间
			endTimeMillins = Calendar.getInstance().getTimeInMillis();
			
			// 停止并释放录音工具（刚开始就停止时stop会抛出异常，仍须释放）
			try
			{
				mRecorder.stop();
			}
			finally
			{
				mRecorder.release();
				mRecorder = null;
			}
		}
		
		// 返回总时长
		return (int)(endTimeMillins - startTimeMillins) / 1000;
	}
	
	/**
	 * 暂停录制
	 */
	public void pause() 
	{
		if (mRecorder != null) 
		{
			// stop会结束录音，无法再继续；Android 7.0(API 24)起才能暂停
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				mRecorder.pause();
			}
			else
			{
				mRecorder.stop();
			}
		}
	}
	
	/**
	 * 开始录制
	 */
	public void start() 
	{
		if (mRecorder != null) 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				mRecorder.resume();
			}
			else
			{
				mRecorder.start();
			}
		}
	}

	/**
	 * 获取MediaRecorder振幅
	 */
	public double getAmplitude() 
	{
		// getMaxAmplitude gives the peak since the previous call, and it is divided here by
		// 2700.0, so 5400 gives 2.0; with no recorder the level is 0.
		return (mRecorder != null) ? (mRecorder.getMaxAmplitude() / 2700.0) : 0;
	}
	
	/**
	 * 对振幅进行过滤处理
	 */
	public double getAmplitudeEMA() 
	{
		double amp = getAmplitude();
		// The new sample is weighted 0.6 and the previous average 0.4: starting from 0, two
		// samples of 2.0 give 1.2 and then 1.68.
		mEMA = EMA_FILTER * amp + (1 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
