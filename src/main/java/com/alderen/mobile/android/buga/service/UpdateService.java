/*
 * Downloads an APK over HTTP on a background thread into a "Starlight" folder on external storage,
 * shows progress in a status-bar notification, and then turns that notification into a
 * tap-to-install entry. onStartCommand copies the cookies, apkUrl, appName and prompt extras into
 * fields, posts notification 0 and starts mdownApkRunnable. The worker writes progress and
 * apkFileName into fields and sends DOWN_UPDATE, DOWN_OVER or DOWN_ERROR to mHandler. mHandler
 * reads those fields on the thread that created the service and calls stopSelf once the download
 * completes or fails. Every notify and cancel call uses id 0, so each update replaces the previous
 * one.
 */
package com.alderen.mobile.android.buga.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.alderen.mobile.android.buga.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载应用程序安装包并提示安装
 */
@SuppressLint("HandlerLeak")
public class UpdateService extends Service
{
	// 下载状态
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	
	// 通知栏
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	// 通知栏跳转Intent
	private PendingIntent updatePendingIntent = null;
	
	private Thread downLoadThread;
	// 停止下载标志
	private boolean interceptFlag = false;
	
	private String apkUrl = null;
	private String apkFileName;
	private String appName = "";
	private String prompt = "";
	private String cookies = "";
	
	/**
	 * progress is a whole percentage written by the worker thread and read by mHandler when it
	 * handles each DOWN_UPDATE; length holds the response's Content-Length.
	 */
	private int progress;
    private int length;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// 获取传值
		cookies = intent.getStringExtra("cookies");
		apkUrl = intent.getStringExtra("apkUrl");
		appName = intent.getStringExtra("appName");
		prompt = intent.getStringExtra("prompt");
		
		// 创建通知
		updateNotificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = prompt;
		long when = System.currentTimeMillis(); 
		
		// The ticker shows the prompt extra, and the content text starts at 0%; each DOWN_UPDATE
		// rewrites that text.
		updateNotification = new Notification(icon, tickerText, when);
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed during the download;
		// DOWN_OVER replaces it with FLAG_AUTO_CANCEL.
		updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
		updateNotification.setLatestEventInfo(this, appName, "    0%", null);
		updateNotificationManager.notify(0, updateNotification);
		
		// 启动下载线程
		downLoadThread = new Thread(mdownApkRunnable);
		// Each start command starts a new thread, and every such thread reads the same fields, so
		// a later start overwrites apkUrl, appName and cookies.
		downLoadThread.start();
		
		// 进程被杀后不由系统以空intent重启
		return START_NOT_STICKY;
	}
	
	/**
     * 获取SD目录
     */
    public String getSDPath() 
    {
    	// Storage must be mounted before this is called; mdownApkRunnable checks the state first.
    	File sdDir = null;
    	boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	if (sdCardExist) 
    	{ 
    		sdDir = Environment.getExternalStorageDirectory();
    	}
    	return sdDir.toString();
    }
    
    /**
	 * 下载Apk安装包
	 */
	public Runnable mdownApkRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			// The message object attached to DOWN_ERROR here is what mHandler's default branch
			// shows as a Toast.
			if(apkUrl == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
            {
				// 提示交给主线程
				mHandler.obtainMessage(DOWN_ERROR, "找不到存储卡").sendToTarget();
			} 
			else 
			{
				try 
				{
					URL url = new URL(apkUrl.trim());
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// The 50000 ms limit applies to connecting only; reads use the connection's
					// default read timeout.
					conn.setConnectTimeout(50000);
					// 设置不需要对数据进行压缩
					conn.setRequestProperty("Accept-Encoding", "identity");
					// 添加Cookie到请求中
					if(cookies != null && cookies.length() > 0)
					{
						conn.setRequestProperty("Cookie", cookies);
					}
					// The identity Accept-Encoding set before connecting keeps Content-Length
					// equal to the bytes that read returns, and the percentage below depends on
					// that.
					conn.connect();
					// Any status other than 200 sends DOWN_ERROR with no object, so the
					// notification is cancelled without a Toast.
					int statusCode = conn.getResponseCode();
					// 判断连接状态
					if(statusCode == 200)
					{
						// 获取文件大小
						InputStream is = conn.getInputStream();
	                    length = conn.getContentLength();
						
						// 创建下载存储目录
						String storageDir = getSDPath() + "/Starlight";
						File file = new File(storageDir);
						
						if (!file.exists()) 
						{
							// The result of mkdirs is not checked; if the folder can't be created,
							// opening the stream below throws an IOException, which the catch
							// reports as DOWN_ERROR.
							file.mkdirs();
						}
						
						// 创建新文件
						apkFileName = storageDir + "/" + appName + ".apk";
						// The file is named after the appName extra, so an APK already there with
						// that name is rewritten from its start by the FileOutputStream.
						File ApkFile = new File(apkFileName);
						
						if (!ApkFile.exists()) 
						{
							ApkFile.createNewFile();
						}
						
						// 文件输出流
						FileOutputStream fos = new FileOutputStream(ApkFile);
						
						int count = 0;
						byte[] buffer = new byte[1024];
						
						// 写入文件
						while(true)
						{
							int numread = is.read(buffer);
							
							// read returns -1 at end of stream, and a result of zero is treated as
							// the end too.
							if (numread <= 0) 
							{
								// 下载完成
								mHandler.sendEmptyMessage(DOWN_OVER);
								break;
							}
							
							// Each 1024-byte chunk sends one DOWN_UPDATE. For example, 512000 of
							// 1024000 bytes gives (512000f/1024000)*100 = 50.
							count += numread;
							
	                        // 计算进度条位置
							progress = (int) (((float) count / length) * 100);
							
							// 更新进度
							mHandler.sendEmptyMessage(DOWN_UPDATE);
							
							// 写入文件
							fos.write(buffer, 0, numread);

							// The flag is checked only after a chunk has been written, so that
							// chunk stays in the file, and the loop ends without DOWN_OVER, so the
							// install prompt never appears.
							if (interceptFlag) 
							{
								// 用户停止下载
								break;
							}
						};
						
						fos.close();
						is.close();
					}
					else
					{
						mHandler.sendEmptyMessage(DOWN_ERROR);
					}
				} 
				catch (MalformedURLException e) 
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWN_ERROR);
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWN_ERROR);
				}
			}
		}
	};

	/**
	 * 更新下载进度，下载完成后提示安装Apk
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
			// 下载中
			case DOWN_UPDATE:
				// progress is read when the message is handled, not when it was sent, so several
				// queued updates can all show the latest value.
				updateNotification.setLatestEventInfo(UpdateService.this, "下载中...", "     " + progress + "%", null);
				updateNotificationManager.notify(0, updateNotification);
				break;
			// 下载完成
			case DOWN_OVER:
				// 下载完成，点击安装
				File apkfile = new File(apkFileName);

				// If the file is gone, the handler returns before the notification is changed or
				// the service is stopped.
				if (!apkfile.exists())
				{
					return;
				}

				// 调用安装Intent
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");

				// 修改通知
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
				// DEFAULT_ALL adds the default sound, vibration and lights to this final update.
				updateNotification.defaults = Notification.DEFAULT_ALL;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(UpdateService.this, appName, "下载完成，点击安装.", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);

				// 停止服务
				stopSelf();
				break;
			// 默认：下载失败时提示，清除通知
			default:
				// Only messages carrying a String in obj show a Toast; a DOWN_ERROR sent with
				// sendEmptyMessage just cancels the notification and stops the service.
				if (msg.obj != null)
				{
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
				}
				updateNotificationManager.cancel(0);
				stopSelf();
			}
		}
	};
}
