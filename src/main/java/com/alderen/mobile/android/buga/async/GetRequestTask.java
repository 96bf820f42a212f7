/*
 * Runs one HTTP GET on a background thread and hands the outcome to a listener on the main thread.
 * The caller constructs the task with a Context, calls setUrl and setOnTaskFinishedListener, then
 * executes it. doInBackground adds a JPush device header and any stored session id. It returns the
 * body on status 200 and the status code as text otherwise. It returns null when the url is blank
 * or the request throws.
 */
package com.alderen.mobile.android.buga.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.jpush.android.api.JPushInterface;

import com.alderen.mobile.android.buga.common.Constants;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GetRequestTask extends AsyncTask<Void, Integer, Object>{
	private Context context;
	private String url;
	/**
	 * Receives exactly what doInBackground returned, so it must tell a body from a code string by
	 * content: a 404 arrives as "404".
	 */
	private TaskFinishedListener taskFinishedListener;
	/**
	 * Kept as a field so the finally block can shut down the connection manager after either
	 * outcome.
	 */
	private HttpClient httpClient;
	
	public static interface TaskFinishedListener{
		void back(Object result);
	}
	
	public GetRequestTask(Context c){
		context = c;
	}
	
		public void setOnTaskFinishedListener(TaskFinishedListener taskFinishedListener){
			this.taskFinishedListener = taskFinishedListener;
		}
		
		/**
		 * Must be called before execute; a null or blank url makes the task return null without
		 * sending anything.
		 */
		public void setUrl(String url, boolean isSaveCookie){
			this.url = url;
		}
		
		@Override 
		protected Object doInBackground(Void... params) {
			Object result = null;
			try{
				if(url != null && !url.trim().equals("")){
					HttpGet httpRequest = new HttpGet(url);
					httpRequest.addHeader("DeviceToken", JPushInterface.getUdid(context));
					SharedPreferences sp = context.getSharedPreferences(Constants.ACCOUNT_TABLE, Context.MODE_PRIVATE);
					if(sp != null){
						String sessionId = sp.getString(Constants.SESSIONID, null);
						// The session id is added only when one was saved in the account
						// preferences, so requests sent before it is stored go without it.
						if(sessionId != null && sessionId.length() > 0){
							httpRequest.addHeader("SessionId", sessionId);	
						}
					}
					HttpParams httpParameters = new BasicHttpParams();  
					// setConnectionTimeout takes milliseconds, so 30*1000 bounds only connecting,
					// to 30 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParameters,Constants.NETWORK_LOGIN_TIMEOUT);
					
					httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse response = httpClient.execute(httpRequest);
					if (response.getStatusLine().getStatusCode() == 200) {  
						// The body is decoded as UTF-8.
						result = EntityUtils.toString(response.getEntity(), "UTF-8");
					}else{  
						// on failure the status code is handed back as text
						result = String.valueOf(response.getStatusLine().getStatusCode());
					} 
				}
			}catch(Exception e){
				// Any failure is only printed and result stays null, so the listener sees null.
				e.printStackTrace();
			}finally{
				if(httpClient != null){
					httpClient.getConnectionManager().shutdown(); 
				}
			}
			return result;
		}

		@Override 
		protected void onPostExecute(Object obj) {
			// An exception thrown by the listener is caught and printed here, so it does not
			// escape into the main thread.
			try{
				if(taskFinishedListener != null){
					taskFinishedListener.back(obj);
				}		
			}catch(Exception e){
				e.printStackTrace();
			}		
		} 
}
