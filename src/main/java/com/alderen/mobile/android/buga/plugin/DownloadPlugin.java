/*
 * Cordova plugin that downloads files from URLs onto external storage, saves a single image into a
 * fixed photo directory, or builds a center-cropped thumbnail returned as a Base64 string. execute
 * checks its arguments and external storage on the calling thread, hands the network work to the
 * Cordova thread pool and returns true at once. The background task replies later through the same
 * CallbackContext. Every download streams the HTTP body through an 8096-byte buffer into a
 * FileOutputStream, and target paths are checked with isInside so they stay under their base
 * directory. The three Vector fields hold the batch being built for one down request.
 */
package com.alderen.mobile.android.buga.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.util.Util;
import com.alderen.mobile.android.buga.util.ViewUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.Vector;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadPlugin extends CordovaPlugin 
{
	/**
	 * Action names are matched with equalsIgnoreCase, so "Down" or "DOWN" also select the batch
	 * download.
	 */
	private final String FILE_DOWN = "down";       
	private final String IMAGE_DOWN = "imageDownload";
	private final String GENERATE_THUMBNAIL = "generateThumbnail";
	/**
	 * Parallel lists filled in index order by the down action, so entry i of each list belongs to
	 * the same file. They are instance state shared by every call on this plugin, and resetList
	 * clears them before each batch.
	 */
	private Vector<String> vUrl = new Vector<String>();
	private Vector<String> vPath = new Vector<String>();
	private Vector<String> vName = new Vector<String>();
	
	/**
	 * Reply text sent through success, so a failed batch also arrives on the success channel,
	 * carrying "failed".
	 */
	private String SUCCESS = "success";
	private String FAILED ="failed";
	
    /**
     * Returns true once a recognised action has been accepted or answered, while the real outcome
     * of a download reaches JavaScript later from a pool thread. A JSONException from missing or
     * wrongly typed arguments is caught below and returned as an error with the exception text.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	try{
	    	if(FILE_DOWN.equalsIgnoreCase(action))
	        {
	        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		        	// Arguments are three parallel arrays: URLs, paths relative to the external
		        	// storage root, and file names. The loop runs over the URL count, so a shorter
		        	// path or name array throws inside the loop and ends in the catch below.
		        	JSONArray strurl = args.getJSONArray(0);
		        	JSONArray path = args.getJSONArray(1);
		        	JSONArray fileName = args.getJSONArray(2);
		        	this.resetList();
		        	for(int i=0;i<strurl.length();i++){
		        		// Example: a path entry of "docs/a" becomes "<storage root>/docs/a", while
		        		// one such as "../x" resolves outside the root, fails isInside, and
		        		// rejects the whole request with nothing left in the lists.
		        		String SDPath = Environment.getExternalStorageDirectory()+"/";
		        		if(!isInside(SDPath, SDPath+path.getString(i))){
		        			this.resetList();
		        			callbackContext.error("Invalid path");
		        			return true;
		        		}
		        		// Directories are created here, before any download starts, even if a
		        		// later entry then fails the path check.
		        		this.createDir(SDPath+path.getString(i));
		        		vUrl.add(strurl.getString(i));
		        		vPath.add(SDPath+path.getString(i));
		        		vName.add(fileName.getString(i));
		        	}
		        	// 后台线程用本次请求的列表副本，后来的请求不会改动它
		        	final Vector<String> urls = new Vector<String>(vUrl), paths = new Vector<String>(vPath), names = new Vector<String>(vName);
		        	cordova.getThreadPool().execute(new Runnable() {
		                    public void run() {
		                    	boolean flag = DownloadPlugin.this.downLoadFiles(urls, paths, names);
		                    	// The two checks are exclusive, so exactly one reply is sent per
		                    	// batch.
		                    	if (!flag) {
		                    		DownloadPlugin.this.echo(FAILED, callbackContext);
		                        }
		                        if (flag) {
		                        	DownloadPlugin.this.echo(SUCCESS, callbackContext);
		                        }
		                    }
	                });
			    	return true;
	        	}
	        	else{
	        		callbackContext.error("SD card does not exist");
	        		return true;
	        	}
	        }
	        else if(IMAGE_DOWN.equalsIgnoreCase(action))
	        {
	        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		        	// Arguments are the image URL and the file name, and the directory is always
		        	// Constants.SD_PHOTO_PATH. On success the reply is the full saved path.
		        	final String url = args.getString(0);
		        	final String fileName = args.getString(1);
		        	final String path = Constants.SD_PHOTO_PATH;
		        	cordova.getThreadPool().execute(new Runnable() {
		                    public void run() {
		                    	boolean flag = loadImage( url, path, fileName);
		                    	if (!flag) {
		                    		echo(FAILED, callbackContext);
		                        }
		                        if (flag) {
		                        	echo(path+fileName, callbackContext);
		                        }
		                    }
	                });
		        	return true;
	        	}else{
	        		// This branch does not return after the error, so execution reaches the final
	        		// return false.
	        		callbackContext.error("SD card does not exist");
	        	}
	        }
	        else if(GENERATE_THUMBNAIL.equalsIgnoreCase(action)){
	        	// Arguments are the URL, the target width and the target height. The reply is the
	        	// Base64 thumbnail, or an error from echo when loadImageToThumbnail returned null.
	        	final String url = args.getString(0);
	        	final int width = args.getInt(1);
	        	final int height = args.getInt(2);
	        	cordova.getThreadPool().execute(new Runnable() {
	                    public void run() {
	                    	String path = loadImageToThumbnail( url, width, height);
	                    	echo(path, callbackContext);
	                    }
	            });
	        	return true;
	        }
        }catch(Exception ex){
        	ex.printStackTrace();
        	callbackContext.error(ex.toString());
        }
    	return false;
    }
    
	 /**
	  * Sends a non-empty string as success, and null or "" becomes an error instead, which is how
	  * a null thumbnail result is reported.
	  */
	 private void echo(String message, CallbackContext callbackContext) {
	        if (message != null && message.length() > 0) {
	            callbackContext.success(message);
	        } else {
	            callbackContext.error("Expected one non-empty string argument.");
	        }
	    }

    
    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, so "/a/b/../../c" is
     * judged as "/c". Appending the separator before startsWith keeps "/sdcard2" from counting as
     * inside "/sdcard". Throws IOException if a path cannot be canonicalised.
     */
    private boolean isInside(String base, String target) throws IOException {
    	String basePath = new File(base).getCanonicalPath();
    	String targetPath = new File(target).getCanonicalPath();
    	return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
    
    /**
     * Clears the shared batch lists. The background thread works on its own copies, so clearing
     * does not touch a batch already running.
     */
    public void resetList(){
    	vUrl.clear();
    	vPath.clear();
    	vName.clear();
    }
    
    /**
     * Downloads each index in order and returns true only if every file succeeded. A false from
     * loadFile marks the batch failed, but the loop continues with the remaining files; an
     * exception escaping loadFile stops the loop.
     */
    public boolean downLoadFiles(Vector<String> vUrl, Vector<String> vPath, Vector<String> vName){
    	boolean result = true;
        for ( int i = 0; i < vUrl.size(); i++ ){ 
            String url = vUrl.get(i);
            String path = vPath.get(i);
            String filename = vName.get(i); 
            try {      
                if(!loadFile(url, path, filename)){
                	result = false;
                }
            } catch (Exception e) {       
                e.printStackTrace();
                result = false;
                break;
            }
        }
        return result;
    }
    
    /**
     * Joins directory and name with "/" and returns false without any network access for a name
     * such as "../x" that would place the file outside path.
     */
    public boolean loadFile(String destUrl, String path, String fileName) {   
        boolean result = false;
        FileOutputStream fos = null;   
        BufferedInputStream bis = null;   
        HttpURLConnection httpUrl = null;   
        URL url = null;   
        byte[] buf = new byte[8096];   
        int size = 0;   
        try {   
            if (!isInside(path, path+"/"+fileName)) {
                return false;
            }
            url = new URL(destUrl);   
            httpUrl = (HttpURLConnection) url.openConnection();   
            httpUrl.connect();   
            bis = new BufferedInputStream(httpUrl.getInputStream());  // 生成文件最后的保存路径   
            Util.isFileExist(path+"/"+fileName);  
            fos = new FileOutputStream(path+"/"+fileName);    
            // read returns -1 at end of stream. Each chunk of up to 8096 bytes is written with its
            // actual length, so a short final read writes no stale buffer bytes.
            while((size = bis.read(buf)) != -1){   
                fos.write(buf,0,size);   
            }
            fos.close();   
            bis.close();   
            httpUrl.disconnect();   
            result = true;
        } catch (Exception e) {   
            e.printStackTrace();  
            result = false;
        } finally {
            // Runs on every exit, including the early return false and any exception, releasing
            // whatever was opened.
            closeAll(httpUrl, fos, bis);
        }
        return result;
    }
    
    /**
     * mkdirs also creates missing parent directories. The File is returned whether or not creation
     * succeeded.
     */
    public File createDir(String dirname){
        File dir = new File(dirname);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
     }
    
    /**
     * Works like loadFile, but joins path and fileName with no separator. It creates the directory
     * only after the connection's input stream has opened, so a request that fails before that
     * leaves no new directory.
     */
    public boolean loadImage(String destUrl, String path, String fileName) {   
        boolean result = false;
        FileOutputStream fos = null;   
        BufferedInputStream bis = null;   
        HttpURLConnection httpUrl = null;   
        URL url = null;   
        byte[] buf = new byte[8096];   
        int size = 0;   
        try {   
            if (!isInside(path, path+fileName)) {
                return false;
            }
            url = new URL(destUrl);   
            httpUrl = (HttpURLConnection) url.openConnection();   
            httpUrl.connect();   
            bis = new BufferedInputStream(httpUrl.getInputStream());  // 生成文件最后的保存路径   
            this.createDir(path);
            Util.isFileExist(path+fileName);  
            fos = new FileOutputStream(path+fileName);    
            while((size = bis.read(buf)) != -1){   
                fos.write(buf,0,size);   
            }
            fos.close();   
            bis.close();   
            httpUrl.disconnect();   
            result = true;
        } catch (Exception e) {   
            e.printStackTrace();  
            result = false;
        } finally {
            closeAll(httpUrl, fos, bis);
        }
        return result;
    }
  
    /**
     * Downloads to a random 32-hex-character .jpg name in the photo directory, then scales and
     * crops the image to exactly width by height. The result is returned Base64-encoded through
     * ViewUtil.bmpToBase64 with 100. Any failure, such as a bad URL or an undecodable file, is
     * printed and yields null.
     */
    public String loadImageToThumbnail(String destUrl, int width, int height) {   
    	String encodeAttach = null;
        String imageDir = Constants.SD_PHOTO_PATH;
        String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        FileOutputStream fos = null;   
        BufferedInputStream bis = null;   
        HttpURLConnection httpUrl = null;   
        URL url = null;   
        byte[] buf = new byte[8096];   
        int size = 0;   
        try {   
            url = new URL(destUrl);   
            httpUrl = (HttpURLConnection) url.openConnection();   
            httpUrl.connect();   
            bis = new BufferedInputStream(httpUrl.getInputStream());  // 生成文件最后的保存路径   
            this.createDir(imageDir);
            Util.isFileExist(imageDir+fileName);  
            fos = new FileOutputStream(imageDir+fileName);    
            while((size = bis.read(buf)) != -1){   
                fos.write(buf,0,size);   
            }
            fos.close();   
            bis.close();   
            httpUrl.disconnect();   
            Bitmap bitmap = BitmapFactory.decodeFile(imageDir+fileName);
            Bitmap mBitmap = null;
    		// Both axes are scaled by the larger ratio so the image covers the target box, then
    		// the excess is cropped. Example: a 400x200 bitmap for 100x100 gives ratios 0.25 and
    		// 0.5, and scaling by 0.5 yields 200x100.
    		if (width > 0 && height > 0) {
	    		float scaleWidth = ((float) width) / bitmap.getWidth();
	    		float scaleHeight = ((float) height) / bitmap.getHeight();
	    		// Skips the Matrix when both ratios are exactly 1, meaning the image already has
	    		// the target size.
	    		if(scaleWidth != 1L || scaleHeight != 1L){
		    		Matrix matrix = new Matrix();
		    		if(scaleWidth>scaleHeight){
		    			matrix.postScale(scaleWidth, scaleWidth);   
		    		}else{
		    			matrix.postScale(scaleHeight, scaleHeight);   
		    		}
	    			mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
	    		}
    		}
            if(mBitmap==null){
            	mBitmap = bitmap;
            }
    		// Continuing the example, decWidth 100 gives x = 50 and decHeight 0 keeps y = 0, so
    		// the crop takes the centered 100x100 region. A width or height of 0 or less skips
    		// scaling, and createBitmap then throws, which the catch turns into a null result.
    		int decWidth = mBitmap.getWidth()-width;
    		int decHeight = mBitmap.getHeight()-height;
    		int x = 0;
    		int y = 0;
    		if(decWidth>0){
    			x = decWidth/2;
    		}
    		if(decHeight>0){
    			y = decHeight/2;
    		}
    		Bitmap rectBitmap = Bitmap.createBitmap(mBitmap, x, y, width, height);  
    		encodeAttach = ViewUtil.bmpToBase64(rectBitmap, 100);

        } catch (Exception e) {   
            e.printStackTrace();  
        } finally {
            closeAll(httpUrl, fos, bis);
        }
        return encodeAttach;
    }

    // 出错时也断开连接、关闭文件和网络流
    private void closeAll(HttpURLConnection httpUrl, FileOutputStream fos, BufferedInputStream bis) {
        if (httpUrl != null) httpUrl.disconnect();
        try {
            if (fos != null) fos.close();
            if (bis != null) bis.close();
        } catch (IOException e) {
        }
    }
}
