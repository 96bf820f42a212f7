/*
 * Exposes native device actions to a Cordova web page: adding, deleting and querying events in the
 * local calendar provider, opening a share panel, sending SMS in the background or through the
 * messaging app, switching the WebView cache mode, loading a URL into the WebView and finishing
 * the activity. execute is the single entry point. It stores the callback context and the
 * application context in fields, resolves the calendar content URIs, then routes the action name
 * to one helper, which replies through a callback. The calendar helpers rely on execute having set
 * the URI fields first. addEvent, deleteEvent and queryEvent reply through the callbackContext
 * field rather than through a parameter.
 */
package com.alderen.mobile.android.buga.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;
import android.webkit.WebSettings;

import cn.sharesdk.douban.Douban;
import cn.sharesdk.dropbox.Dropbox;
import cn.sharesdk.evernote.Evernote;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.flickr.Flickr;
import cn.sharesdk.foursquare.FourSquare;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.kaixin.KaiXin;
import cn.sharesdk.line.Line;
import cn.sharesdk.linkedin.LinkedIn;
import cn.sharesdk.mingdao.Mingdao;
import cn.sharesdk.netease.microblog.NetEaseMicroBlog;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.pinterest.Pinterest;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sohu.microblog.SohuMicroBlog;
import cn.sharesdk.sohu.suishenkan.SohuSuishenkan;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.tumblr.Tumblr;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.vkontakte.VKontakte;
import cn.sharesdk.yixin.friends.Yixin;
import cn.sharesdk.yixin.moments.YixinMoments;
import cn.sharesdk.youdao.YouDao;

import com.alderen.mobile.android.buga.BugaApplication;
import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.util.CommonHelper;
import com.alderen.mobile.android.buga.util.ConvertUtil;
import com.alderen.mobile.android.buga.util.JSONUtil;
import com.alderen.mobile.android.buga.util.SMSUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's API-level checks are suppressed for the whole class, so the calendar contract URIs and
 * reminder constants are not flagged against the minimum SDK.
 */
@SuppressLint("NewApi")
public class SystemPlugin extends CordovaPlugin{
	
   /**
    * Reassigned to the application context on every execute call; the background SMS path sends
    * with it.
    */
   public Context context;
   public static final int EVENT_ADD_REQUEST_CODE = 1;//添加事件
   /**
    * The calendar, event and reminder content URIs, kept as strings and recomputed at the start of
    * every execute call, before any action runs.
    */
   private String calanderURL;
   private String calanderEventURL;
   private String calanderRemiderURL;
   /**
    * Action names matched by execute; these four and SENDMESSAGE are compared case-sensitively,
    * and the remaining four with equalsIgnoreCase.
    */
   private String EVENT_ADD = "addEvent";
   private String EVENT_DELETE = "deleteEvent";
   private String EVENT_QUERY = "queryEvent";
   private String SHARE_CONTENT = "shareContent";
   private String SENDMESSAGE = "sendmessage";
   private String ENABLE_CACHE = "enableCache";
   private String DISABLE_CACHE = "disableCache";
   private String LOAD_RESOURCE="loadResource";
   private String EXIT_APP="exitApplication";
   /**
    * Overwritten by each execute call; the calendar helpers send their results through this field.
    */
   private CallbackContext callbackContext;
   /**
    * Set in initialize by casting the activity's Application, so the host app must use
    * BugaApplication or the cast throws ClassCastException; shareContent reads latitude and
    * longitude from it.
    */
   private BugaApplication application;
   
   
   /**
    * Cordova calls this once before any execute call, so application is already set when
    * shareContent needs it.
    */
   @Override
   public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	   super.initialize(cordova, webView);
	   this.application = (BugaApplication) cordova.getActivity().getApplication();
   }

   /**
    * Each action is tested by a separate if rather than else-if, but the names are distinct even
    * ignoring case, so at most one branch runs. An exception from any branch is caught and
    * reported through error with its text. The return stays true for unknown actions, which get no
    * callback at all; only the background SMS path can return false.
    */
   @Override
   public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
	    this.callbackContext = callbackContext;
	    context = cordova.getActivity().getApplicationContext();
		boolean result = true;
		
		try{
			//2.2以上执行
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				calanderURL = CalendarContract.Calendars.CONTENT_URI.toString();  
				calanderEventURL = CalendarContract.Events.CONTENT_URI.toString(); 
				calanderRemiderURL = CalendarContract.Reminders.CONTENT_URI.toString();
			}else{
				calanderURL = "content://calendar/calendars";
				calanderEventURL = "content://calendar/events";
				calanderRemiderURL = "content://calendar/reminders";
			}
			
			//添加事件
			if(EVENT_ADD.equals(action)){
				// addEvent receives the plugin itself, but its replies go through the
				// callbackContext field assigned above.
				addEvent(this,args);
			}
			//删除事件
			if(EVENT_DELETE.equals(action)){
				deleteEvent(cordova.getActivity(),args);
			}
			//查询事件
			if(EVENT_QUERY.equals(action)){
				queryEvent(args);
			}
			//分享内容
			if(SHARE_CONTENT.equals(action)){
				shareContent(callbackContext,cordova.getActivity(),args);
			}
			//发送短信
			if(SENDMESSAGE.equals(action)){
				// args holds the phone numbers, the message text and a flag, in that order.
				// getString and getBoolean throw JSONException when an entry is missing, and that
				// exception ends in the error callback.
				String phoneNums = args.getString(0);
				String msgContent = args.getString(1);
				boolean isSend = args.getBoolean(2);
				
				// Null values become empty strings; other values are trimmed only at their outer
				// ends.
				if(phoneNums == null){
					phoneNums = "";
				}else{
					phoneNums = phoneNums.trim();
				}
				
				if(msgContent == null){
					msgContent = "";
				}else{
					msgContent = msgContent.trim();
				}
				
				// Full-width commas become ASCII commas, so either separator splits the list, e.g.
				// "123，456" becomes "123,456".
				phoneNums = phoneNums.replace("，", ",");
				
				//false:后台发送;true:前台发送
				if(!isSend){
					// Split parts are not trimmed, so "123, 456" gives "123" and " 456". An empty
					// string gives a single empty entry.
					String[] phoneArray = phoneNums.split(",");
					List<String> phoneNumList = new ArrayList<String>();
					for(String phone:phoneArray){
						phoneNumList.add(phone);
					}
					result = SMSUtil.sendMessage(context,phoneNumList,msgContent);
					callbackContext.success(result?"success":"failed");
				}else{
					// The smsto URI carries the comma-separated recipients, and the sms_body extra
					// fills in the message text.
					Uri smsToUri = Uri.parse("smsto:" + phoneNums);
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", msgContent);
					cordova.getActivity().startActivity(intent);
					callbackContext.success("success");
				}
			}
			
			// These four actions match case-insensitively, so "ENABLECACHE" also works.
			if (ENABLE_CACHE.equalsIgnoreCase(action)) {
				enableWebViewCache(callbackContext);
			}
			
			if (DISABLE_CACHE.equalsIgnoreCase(action)) {
				disableWebViewCache(callbackContext);
			}
			
			if (LOAD_RESOURCE.equalsIgnoreCase(action)) {
				loadResource(args,callbackContext);
			}
			
			if (EXIT_APP.equalsIgnoreCase(action)) {
				exitApplication(callbackContext);
			}
			
		}catch(Exception e){
			// toString gives the exception class name followed by its message.
			callbackContext.error(e.toString());
		}		
		return result;
	}
	
    
	/** 
	 * 添加事件
	 * @param args json:
	 * {
	 * 	  "starttime":"2016-5-27 12:00:00",--开始时间
	 * 	  "endtime":"2016-5-27 12:00:00",--结束时间
	 * 	  "title":"事件标题",
	 *    "content":"事件内容",
	 *    "reminderTime":"",--提醒时间（分钟）
	 *    "repeat":"rrule"--重复规则（如：FREQ=DAILY;WKST=MO）--
	 * }
	 * 注:返回calendarId、eventId、reminderId，删除事件时使用eventId或reminderId
	 */	
    private void addEvent(CordovaPlugin plugin,JSONArray args)  throws Exception{
		// The calendar id is looked up before any field is read. The event is inserted only when a
		// local calendar exists; otherwise an error is sent.
		JSONObject eventObj = JSONUtil.getJSONObject(args.getString(0));
		long calId = getCalendarId(cordova.getActivity());
		if(calId != -1){
			ContentValues event = new ContentValues(); 
			//设置添加时间--开始时间
			Calendar starTimeCal = Calendar.getInstance(); 
			// starttime is parsed with cnStringToDate, in the format shown in the doc comment. The
			// Calendar wrapper only serves to produce epoch milliseconds for dtstart.
			Date startDate = ConvertUtil.cnStringToDate(JSONUtil.getJSONObjectValue(eventObj,"starttime").toString());
			starTimeCal.setTime(startDate);
			//设置结束时间
			if(eventObj.has("endtime")){
				Calendar endTimeCal = Calendar.getInstance(); 
				Date endDate = ConvertUtil.cnStringToDate(JSONUtil.getJSONObjectValue(eventObj,"endtime").toString());
				endTimeCal.setTime(endDate);
				event.put("dtend", endTimeCal.getTimeInMillis());//设置结束时间
			}
			event.put("dtstart", starTimeCal.getTimeInMillis()); //设置添加时间--开始时间
			// rrule, title and description take the string form of each JSON value.
			event.put("rrule", JSONUtil.getJSONObjectValue(eventObj,"repeat").toString()); //设置重复规则
			// The device's current zone ID is stored as the event time zone; dtstart and dtend are
			// absolute milliseconds.
			event.put("eventTimezone", TimeZone.getDefault().getID()); //设置时区
			event.put("title", JSONUtil.getJSONObjectValue(eventObj,"title").toString()); //设置事件标题
			event.put("calendar_id", calId); //设置日程表id
			event.put("description", JSONUtil.getJSONObjectValue(eventObj,"content").toString()); //设置说明
			// The returned URI ends in the new row's numeric id, which is parsed as eventId. A
			// null URI here throws NullPointerException, which execute's catch reports.
			Uri newEvent = cordova.getActivity().getContentResolver().insert(Uri.parse(calanderEventURL),event);
			
			//事件添加id
			long eventId = Long.valueOf(newEvent.getLastPathSegment());
			// The same ContentValues is reused for the reminder, so it is cleared first to keep
			// the event columns out of the reminder insert.
			event.clear();
			//设置提醒时间
			event.put("event_id", eventId);//获得日程事件ID
			// minutes is the lead time before start, e.g. "15" gives an alert 15 minutes before
			// dtstart.
			event.put("minutes", JSONUtil.getJSONObjectValue(eventObj,"reminderTime").toString());
			event.put("method", CalendarContract.Reminders.METHOD_ALERT); 
			Uri newReminder = cordova.getActivity().getContentResolver().insert(Uri.parse(calanderRemiderURL), event); 
			
			//获得提醒ID
			long reminderId = Long.valueOf(newReminder.getLastPathSegment());
			// The reply holds all three ids; deleteEvent accepts either eventId or reminderId from
			// it.
			if(callbackContext != null){
				JSONObject result = new JSONObject();
				result.put("calendarId", calId);
				result.put("eventId", eventId);
				result.put("reminderId", reminderId);
				callbackContext.success(result);
			}
		}else{
			callbackContext.error("local calendar not found");
		}
    }
    
    /**
     * 获取日程ID
     * @param context
     * @return
     */
    private long getCalendarId(Context context) { 
    	String[] calendarProjection = new String[] { 
    		"_id" 
    	}; 
    	String selection = "account_type = ? "; 
    	String[] selectionArgs = new String[] { 
    		"LOCAL"
    	}; 
    	Cursor calendarCursor = context.getContentResolver().query(Uri.parse(calanderURL), calendarProjection, selection, selectionArgs, null); 
    	try {
    		if (calendarCursor.moveToFirst()) { 
    			return calendarCursor.getLong(0); 
    		} 
    		return -1; 
    	} finally {
    		calendarCursor.close();
    	}
    }
    
    /**
     * 删除事件
     * @param args json:
     * {
     *   "eventId":"",--表示android事件Id
     *   "reminderId":""--android事件提醒id
     * }
     */
    private void deleteEvent(Context context,JSONArray args){
    	int row = -1;
    	try{
    		JSONObject argsObj = JSONUtil.getJSONObject(args.getString(0));
    		//优先eventId
    		if(argsObj.has("eventId")){
    			// The id is bound as a selection argument rather than concatenated into the where
    			// clause.
    			String where = "_id = ? ";
        		String[] selectionArgs = new String[] { 
        			JSONUtil.getJSONObjectValue(argsObj,"eventId").toString()
        		};
        		Uri eventUri = Uri.parse(calanderEventURL);
        		row = context.getContentResolver().delete(eventUri, where, selectionArgs);
    		}else if(argsObj.has("reminderId")){
    			String where = "_id = ? ";
        		String[] selectionArgs = new String[] { 
        			JSONUtil.getJSONObjectValue(argsObj,"reminderId").toString()
        		};
        		Uri reminderUri = Uri.parse(calanderRemiderURL);
        		row = context.getContentResolver().delete(reminderUri, where, selectionArgs);
    		}
    		
    		if(row > 0){
    			if(callbackContext != null){
    				callbackContext.success(row);
    			}
    		}else{
    			if(callbackContext != null){
    				callbackContext.error(row);
    			}
    		}
    	}catch(Exception e){
    		if(callbackContext != null){
				callbackContext.error(e.toString());
			}
    	}
    } 
    
    /**
     * 查询事件
     * @param args json:
     * {
     *   "eventId":""--android事件Id
     * }
     * 注:返回title、content、starttime、endtime、repeat，时间格式同addEvent
     */
    private void queryEvent(JSONArray args){
    	Cursor cursor = null;
    	try{
    		JSONObject argsObj = JSONUtil.getJSONObject(args.getString(0));
    		String[] projection = new String[] {
    			"title", "description", "dtstart", "dtend", "rrule"
    		};
    		String selection = "_id = ? ";
    		String[] selectionArgs = new String[] { 
    			JSONUtil.getJSONObjectValue(argsObj,"eventId").toString()
    		};
    		cursor = cordova.getActivity().getContentResolver().query(Uri.parse(calanderEventURL), projection, selection, selectionArgs, null);
    		if(cursor != null && cursor.moveToFirst()){
    			JSONObject result = new JSONObject();
    			result.put("title", cursor.getString(0));
    			result.put("content", cursor.getString(1));
    			result.put("starttime", ConvertUtil.dateToCnString(new Date(cursor.getLong(2))));
    			// endtime is left out of the result when the dtend column is null.
    			if(!cursor.isNull(3)){
    				result.put("endtime", ConvertUtil.dateToCnString(new Date(cursor.getLong(3))));
    			}
    			result.put("repeat", cursor.getString(4));
    			callbackContext.success(result);
    		}else{
    			callbackContext.error("event not found");
    		}
    	}catch(Exception e){
    		callbackContext.error(e.toString());
    	}finally{
    		if(cursor != null){
    			cursor.close();
    		}
    	}
    }
    
    /**
     * 分享内容
     * @param callbackContext
     * @param context
     * @param args json：
     * {
     *  "siteUrl":"",		站点地址
     *  "siteName":"", 	站点名称
     *  "content":"",	分享的文本内容
     *  "title":"",			标题
     *  "titleUrl":"",		标题路径
     *  "localImage":"",	本地图片路径
     *  "imageUrl":"",		图片地址
     *  "slient":是否直接分享
     *  "platform":"",		指定分享平台名称
     * 	}
     * @throws JSONException
     */
    private void shareContent(final CallbackContext callbackContext, final Context context,JSONArray args) throws JSONException{
    	OnekeyShare oks = new OnekeyShare();
    	// A failure while hiding platforms is only logged, and sharing goes on.
    	try{
	    	oks.addHiddenPlatform(Facebook.NAME);
			oks.addHiddenPlatform(Twitter.NAME);
			oks.addHiddenPlatform(Renren.NAME);
			oks.addHiddenPlatform(KaiXin.NAME);
			oks.addHiddenPlatform(SohuMicroBlog.NAME);
			oks.addHiddenPlatform(SohuSuishenkan.NAME);
			oks.addHiddenPlatform(NetEaseMicroBlog.NAME);
			oks.addHiddenPlatform(Douban.NAME);
			oks.addHiddenPlatform(YouDao.NAME);
			oks.addHiddenPlatform(Evernote.NAME);
			oks.addHiddenPlatform(LinkedIn.NAME);
			oks.addHiddenPlatform(GooglePlus.NAME);
			oks.addHiddenPlatform(FourSquare.NAME);
			oks.addHiddenPlatform(Pinterest.NAME);
			oks.addHiddenPlatform(Flickr.NAME);
			oks.addHiddenPlatform(Tumblr.NAME);
			oks.addHiddenPlatform(Dropbox.NAME);
			oks.addHiddenPlatform(VKontakte.NAME);
			oks.addHiddenPlatform(Instagram.NAME);
			oks.addHiddenPlatform(Mingdao.NAME);
			oks.addHiddenPlatform(Yixin.NAME);
			oks.addHiddenPlatform(YixinMoments.NAME);
			oks.addHiddenPlatform(TencentWeibo.NAME);
			oks.addHiddenPlatform(Line.NAME);
			oks.addHiddenPlatform(Email.NAME);
    	}catch(Exception e){
    		e.printStackTrace();
    	}

		// A null or empty args array is rejected with an error.
		if(args != null && args.length() > 0){
				JSONObject shareContent = args.getJSONObject(0);
				Log.i(getClass().getName(), "Share content:"+ shareContent.toString());
				CommonHelper.log(getClass().getName(), "Share content:"+shareContent.toString());
				try{
					// Sets the notification icon and the app name as the notification title.
					oks.setNotification(R.drawable.ic_launcher, context.getString(R.string.app_name));
					//分享的地址
					if(shareContent.has("address")) oks.setAddress(shareContent.getString("address"));
					//分享的标题
					if(shareContent.has("title") && !"".equals(shareContent.getString("title"))) oks.setTitle(shareContent.getString("title")); else oks.setTitle(context.getString(R.string.share));
					//标题的超链接URL
					if(shareContent.has("titleUrl") && !"".equals(shareContent.getString("titleUrl"))){
						oks.setTitleUrl(shareContent.getString("titleUrl"));
					}else{
						Log.i(getClass().getName(), "Share content:未指定titleUrl");
					}
					
					//分享的内容
					if(shareContent.has("content") && !"".equals(shareContent.getString("content"))) oks.setText(shareContent.getString("content")); else oks.setText(context.getString(R.string.app_name));
					//本地图片路径
					if(shareContent.has("localImage") && !"".equals(shareContent.getString("localImage"))) oks.setImagePath(shareContent.getString("localImage"));
					//分享的网络图片
					if(shareContent.has("imageUrl") && !"".equals(shareContent.getString("imageUrl"))){
						oks.setImageUrl(shareContent.getString("imageUrl"));
					}else{
						Log.i(getClass().getName(), "Share content:未指定imageUrl");
					}
					//分享的链接
					if(shareContent.has("url") && !"".equals(shareContent.getString("url"))){
						oks.setUrl(shareContent.getString("url"));
					}else{
						Log.i(getClass().getName(), "Share content:未指定url");
					}
					//分享的评论
					if(shareContent.has("comment") && !"".equals(shareContent.getString("comment"))) oks.setComment(shareContent.getString("comment")); else oks.setComment(context.getString(R.string.share));
					//站点名称
					if(shareContent.has("siteName") && !"".equals(shareContent.getString("siteName"))) oks.setSite(shareContent.getString("siteName")); else oks.setSite(context.getString(R.string.app_name));
					//站点地址,未指定时使用url
					if(shareContent.has("siteUrl") && !"".equals(shareContent.getString("siteUrl"))){
						oks.setSiteUrl(shareContent.getString("siteUrl"));
					}else{
						Log.i(getClass().getName(), "Share content:未指定siteUrl");
						if(shareContent.has("url")){
							oks.setSiteUrl(shareContent.getString("url"));
						}
					}
					//纬度
					oks.setLatitude((float)application.getLatitude());
					//经度
					oks.setLongitude((float)application.getLongitude());
					//是否直接分享（true则直接分享）
					if(shareContent.has("slient")){
						oks.setSilent(shareContent.getBoolean("slient"));
					}else{
						oks.setSilent(false);
					}
					
					//指定分享平台
					if(shareContent.has("platform") && !"".equals(shareContent.getString("platform"))) oks.setPlatform(shareContent.getString("platform"));
					
					//回调信息，可以在这里获取详细的分享结果
					oks.setCallback(new PlatformActionListener() {
						
						@Override
						public void onError(Platform plat, int action, Throwable t) {
							callbackContext.error(plat.getName()+" "+action);
							Log.e("Share onError", "Platform:"+plat.getName()+"-Code:"+action);
						}
						
						@Override
						public void onComplete(Platform plat, int action, HashMap<String, Object> hashMap) {
							callbackContext.success(plat.getName()+" success!");
							Log.e("Share onComplete", "Platform:"+plat.getName()+"-Code:"+action+"-args:"+hashMap);
						}
						
						@Override
						public void onCancel(Platform plat, int action) {
							
						}
					});
					// 启动分享GUI
					oks.show(context);
				}catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.toString());
				}
		}else{
			callbackContext.error("content can not be empty!");
		}
    }
    
    /**
     * 设置WebView允许使用缓存
     * @param callbackContext
     */
	private void enableWebViewCache(final CallbackContext callbackContext){
		try {
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
					callbackContext.success("success");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("failed");
		}
	}
	/**
	 * 不启用缓存功能
	 * @param callbackContext
	 */
	private void disableWebViewCache(final CallbackContext callbackContext){
		try {
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// LOAD_NO_CACHE makes the WebView ignore its cache and load from the network.
					webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					callbackContext.success("success");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("failed");
		}
	}
	
	/**
	 * 加载资源文件
	 * @param callbackContext
	 */
	private void loadResource(JSONArray args,CallbackContext callbackContext){
		try {
			if(args != null){
				if(args.length() > 0){
					String url = args.getString(0);
					webView.loadUrl(url);
				}
			}
			callbackContext.success("success");
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error("failed");
		}
	}
	
	/**
	 * 退出程序
	 * @param callbackContext
	 */
	private void exitApplication(CallbackContext callbackContext){
		try{
	    	Activity activity = this.cordova.getActivity();
	    	activity.finish();
		}catch(Exception e){
			callbackContext.error(e.toString());
		}
	}

}
