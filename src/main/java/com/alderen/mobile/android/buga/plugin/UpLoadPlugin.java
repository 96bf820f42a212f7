/*
 * Lets the web layer pick a file, upload files or downscaled JPEG images to a URL, or fetch one
 * downscaled image as Base64, with execute choosing the work by action name. execute stores the
 * callback context and the application context in fields before any branch runs, because
 * selectFile, onActivityResult, echo and the two upload methods reply through that stored callback
 * later. Uploads take a comma-separated path list, Base64-encode each item, join the results with
 * commas and send them as one form-encoded POST. compressImage supplies the images for
 * uploadCompressImage and for the getCompressImage action. Every outcome goes back through echo,
 * which turns a null or empty message into an error reply.
 */
package com.alderen.mobile.android.buga.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.util.ViewUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件上传插件支持选择文件、上传指定文件、压缩上传图片、获取压缩后的图片数据
 * 
 * 选择文件作为App JS与Native API的接口的多张图片之间必须用逗号（","）隔开，
 * 逗号必须是半角逗号，图片名称包含其所在的完整路径
 * 
 */
public class UpLoadPlugin extends CordovaPlugin {
	/**
	 * Action names are compared with the action string passed to execute. SELECT_FILE_CODE tags
	 * the chooser request so onActivityResult can recognise its answer.
	 */
	private final String SELECT_FILE = "selectFile";
	private final int SELECT_FILE_CODE = 1;
	private final String UPLOAD_FILE = "upLoad";
	/**
	 * Set on every execute call and read by onActivityResult, so a file-selection reply goes to
	 * the callback of the most recent execute call.
	 */
	private CallbackContext callbackContext;
	private Context context;
	// SD卡根目录
	private String SDPath = null;
	private String SUCCESS = "success";
	/**
	 * Left null and never reassigned, so echo(FAILED, ...) always takes echo's error branch and
	 * the caller receives echo's fixed error text.
	 */
	private String FAILED = null;

	// 压缩并上传图片
	private final String UPLOAD_COMPRESS_IMAGE = "upLoadCompressImage";
	// 获取转换后的图片
	private final String GET_COMPRESS_IMAGE = "getCompressImage";
	private static final String TAG = "uploadFile";
	private static final int TIME_OUT = 10 * 1000; // 超时时间
	private static final String CHARSET = "utf-8"; // 设置编码

	/**
	 * selectFile and getCompressImage return true whatever the outcome, while the two upload
	 * actions return whether the server answered 200. An unknown action, or an exception such as a
	 * missing argument, leaves false, and an exception is also reported through
	 * callbackContext.error.
	 */
	@Override
	/**
	 * 选择以及调用文件上传
	 * action: selectFile时获取对应的文件的调用码
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		try {
			this.context = cordova.getActivity().getApplicationContext();
			this.callbackContext = callbackContext;

			// The chooser opens only when external storage is mounted, and its answer arrives
			// later in onActivityResult. When storage is not mounted, the caller gets an immediate
			// error reply.
			if (SELECT_FILE.equals(action)) {
				// 判断SD卡是否存在,并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得SD卡根目录
					SDPath = Environment.getExternalStorageDirectory() + "/";
					selectFile();
				} else {
					echo(FAILED, callbackContext);
				}
				result = true;
			} else if (UPLOAD_FILE.equals(action)) {
				// 获取选中文件路径
				String filePaths = args.getString(0);
				String targetUrl = args.getString(1);
				// 同时为中文或者英文输入时逗号的处理
				filePaths = filePaths.replace("，", ",");
				result = uploadFile(filePaths, targetUrl);
			} else if (UPLOAD_COMPRESS_IMAGE.equals(action)) {
				// 获取选中文件路径
				String imagePaths = args.getString(0);
				String targetUrl = args.getString(1);
				// 以下分别为压缩的图片的最大宽和最大高以及图片的大小
				int maxWidth = args.getInt(2);
				int maxHeight = args.getInt(3);
				double maxSize = args.getDouble(4);
				imagePaths = imagePaths.replace("，", ",");
				result = uploadCompressImage(imagePaths, targetUrl, maxWidth,
						maxHeight, maxSize);
			} else if (GET_COMPRESS_IMAGE.equals(action)) {
				// 获取选中文件路径
				String imagePath = args.getString(0);
				// 以下分别为压缩的图片的最大宽和最大高以及图片的大小
				int maxWidth = args.getInt(1);
				int maxHeight = args.getInt(2);
				double maxSize = args.getDouble(3);
				String image = null;
				if (ViewUtil.isImage(imagePath)) {
					// There are three modes. If all three limits are -1, 50 is passed to
					// ViewUtil.imgToBase64; if all are 0, 100 is passed; if all are positive,
					// compressImage runs. Any other mix, or a path that ViewUtil.isImage rejects,
					// leaves image null, so echo sends an error.
					if (maxWidth == -1 && maxHeight == -1 && maxSize == -1) {
						image = ViewUtil.imgToBase64(imagePath, 50);
					} else if (maxWidth == 0 && maxHeight == 0 && maxSize == 0) {
						image = ViewUtil.imgToBase64(imagePath, 100);
					} else if (maxWidth > 0 && maxHeight > 0 && maxSize > 0) {
						image = compressImage(imagePath, maxWidth, maxHeight,
								maxSize);
					}

				}
				echo(image, callbackContext);
				result = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.toString());
		}
		return result;
	}

	/**
	 * 响应JS接口请求,将处理结果返回给JS App端
	 * 
	 * @param message
	 * @param callbackContext
	 */
	private void echo(String message, CallbackContext callbackContext) {
		// Null and "" both count as failure, which is why passing FAILED (null) produces an error
		// reply.
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	/**
	 * 文件选择功能,用户可通过自己手机中的文件管理功能选择文件
	 */
	private void selectFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			cordova.startActivityForResult(this,
					Intent.createChooser(intent, "Select a File to Upload"),
					SELECT_FILE_CODE);
		} catch (ActivityNotFoundException ex) {
			// When no app can handle the intent, only a toast is shown and no callback is sent for
			// this request.
			Toast.makeText(context, "Please install a File Manager.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_FILE_CODE:
			// data.getData() holds the chosen item; its resolved path is sent back, and a null
			// path from getPath becomes an error reply through echo.
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri uri = data.getData();
					// 通过文件uri，获取文件完整路径
					String imgPath = getPath(context, uri);
					echo(imgPath, callbackContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 用户取消选择
				echo(FAILED, callbackContext);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A content Uri is resolved by reading the "_data" column of the first row, and a file Uri by
	 * its path part. Any other scheme, an empty cursor or an exception during the query gives
	 * null.
	 */
	public String getPath(Context context, Uri uri) {

		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection,
						null, null, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				// Eat it
			} finally {
				// Runs on every path, including the early return inside the try block, so the
				// cursor is always closed.
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}

	/**
	 * 文件上传功能 将多个文件分别进行Base64编码后以逗号拼接，通过http的post方式以files参数上传。
	 * 
	 */
	private boolean uploadFile(String filePaths, String targetUrl) {
		boolean result = false;
		try {
			// 分割出多个文件名称
			String filePathList[] = filePaths.split(",");
			StringBuffer array = new StringBuffer();

			// 将base64编码以后的文件数据添加到StringBuffer上
			for (String filePath : filePathList) {
				// 将文件数据进行Base64编码
				String fileBase64 = ViewUtil.fileToBase64(filePath);
				if (fileBase64 == null) {
					// 读不到的文件按上传失败处理
					throw new IOException(filePath);
				}
				// 将所有的数据放置到StringBuffer上
				array.append(fileBase64 + ",");
			}
			// Removes the comma appended after the last item, so "A,B," becomes "A,B".
			array.deleteCharAt(array.length() - 1);
			HttpPost post = new HttpPost(targetUrl);
			// 拼接文件二进制数据
			String arrayStr = String.format("files=%s",
					URLEncoder.encode(array.toString(), "utf-8"));
			StringEntity entity = new StringEntity(arrayStr, "utf-8");
			post.setEntity(entity);
			// 设置最大连接时间
			HttpParams httpParameters = new BasicHttpParams();
			// Only the connection timeout is bounded here, using the value from Constants.
			HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.NETWORK_CONNECT_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(post);
			// 若传送成功，服务器返回200响应码
			if (response.getStatusLine().getStatusCode() == 200) {
				result = true;
				echo(SUCCESS, callbackContext);

			} else {
				echo(FAILED, callbackContext);

			}
		} catch (Exception e) {
			e.printStackTrace();
			echo(FAILED, callbackContext);
		}
		return result;
	}

	/**
	 * 上传图片功能 将多张图片分别压缩并进行Base64编码后以逗号拼接，通过http的post方式以images参数上传。
	 * 
	 */
	private boolean uploadCompressImage(String imagePaths, String targetUrl,
			int maxWidth, int maxHeight, double maxSize) {
		boolean result = false;
		try {
			// Uses the same payload scheme as uploadFile, but each item is the JPEG built by
			// compressImage and the form field is named images.
			String imagePathList[] = imagePaths.split(",");
			StringBuffer array = new StringBuffer();

			// 将base64编码以后的文件数据添加到StringBuffer上
			for (String imagePath : imagePathList) {
				// 将文件数据进行Base64编码
				String imageBase64 = compressImage(imagePath, maxWidth,
						maxHeight, maxSize);
				if (imageBase64 == null) {
					// compressImage returns null on any failure, so one bad image stops the whole
					// upload before any request is made.
					throw new IOException(imagePath);
				}
				// 将所有的数据放置到StringBuffer上
				array.append(imageBase64 + ",");
			}

			array.deleteCharAt(array.length() - 1);
			HttpPost post = new HttpPost(targetUrl);
			// 拼接文件二进制数据
			String arrayStr = String.format("images=%s",
					URLEncoder.encode(array.toString(), "utf-8"));
			StringEntity entity = new StringEntity(arrayStr, "utf-8");
			post.setEntity(entity);
			// 设置最大连接时间
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.NETWORK_CONNECT_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(post);
			// 若传送成功，服务器返回200响应码
			int status = response.getStatusLine().getStatusCode();

			if (status == 200) {
				result = true;
				echo(SUCCESS, callbackContext);
			} else {
				echo(FAILED, callbackContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
			echo(FAILED, callbackContext);
		}
		return result;
	}

	/**
	 * 压缩图片
	 * 
	 * @param imagePath
	 *            图片路径
	 * @param maxWidth
	 *            压缩后图片最大宽度
	 * @param maxHeight
	 *            压缩后图片最大高度
	 * @param maxSize
	 *            压缩后图片文件大小（KB）
	 * @return 成功则返回压缩后的图片Base64数据，失败则返回null
	 */
	private String compressImage(String imagePath, int maxWidth,
			int maxHeight, double maxSize) {
		// 压缩后的图片Base64数据
		String imageBase64 = null;
		try {
			// The image is turned upright from its EXIF orientation before scaling, so the width
			// and height limits apply to the image as displayed.
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			// 旋转角度
			int degree = ViewUtil.getExifOrientation(imagePath);
			if (degree == 90 || degree == 180 || degree == 270) {
				Matrix matrix = new Matrix();
				// 更改图片旋转角度
				matrix.postRotate(degree);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

			Bitmap newBitmap = null;
			// 有一个边超出目标尺寸则进行等比压缩
			if (maxWidth > 0 && maxHeight > 0) {
				// 缩放比例
				float ratioX = (float) maxWidth / bitmap.getWidth();
				float ratioY = (float) maxHeight / bitmap.getHeight();

				if (ratioX < 1 || ratioY < 1) {
					Matrix matrix = new Matrix();

					float ratio = ratioX < ratioY ? ratioX : ratioY;
					matrix.postScale(ratio, ratio);

					newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}

			if (newBitmap == null) {
				newBitmap = bitmap;
			}
			// Encoding starts at JPEG quality 100 and lowers the quality one step per pass,
			// re-encoding each time, until the size no longer exceeds maxSize.
			int quality = 100;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			baos.flush();
			baos.close();

			byte[] imgBytes = baos.toByteArray();
			// Integer division truncates to whole kilobytes before the comparison: 2047 bytes
			// counts as 1 KB, so it is accepted when maxSize is 1.
			double fileLen = imgBytes.length / 1024;

			while (fileLen > maxSize) {
				--quality;
				baos = new ByteArrayOutputStream();

				newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				baos.flush();
				baos.close();
				imgBytes = baos.toByteArray();
				fileLen = imgBytes.length / 1024;
			}
			// 将文件数据进行Base64编码
			imageBase64 = Base64.encodeToString(imgBytes, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageBase64;
	}
}
