/*
 * Holds the app-wide constants. These are storage folder paths, server endpoint URLs, network
 * timeouts, keys for push extras, preferences and list data, and message codes for the home
 * screen. The endpoint URLs and storage paths are derived from other constants in this class when
 * it is loaded.
 */
package com.alderen.mobile.android.buga.common;

import android.os.Environment;

public final class Constants
{
	public static final String TAB_NAME = "starlight";
	
	public static final String APP_TOKEN = "";
	
	// the database name
	public static final String DBNAME = "Buga";
	
	//set the company id
	public static final String COMPANYID = "";
	
	// the jpeg image suffix
	public static final String ATTACH_TYPE_IMAGE_POSTFIX_JPEG = ".jpg";
	
	// The android audio AMR type
	public static final String AUDIO_PREFIX = ".amr";
	
	/**
	 * Both paths are built once when the class loads, under a folder named after DBNAME. The
	 * trailing slash lets a file name be appended directly.
	 */
	public static final String SD_AUDIO_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + DBNAME + "/audio/";
	public static final String SD_PHOTO_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + DBNAME + "/photo/";
	
	public static final String DOMAIN_NAME = "http://appserver.example/";
	
	public static final int NETWORK_CONNECT_TIMEOUT = 60*1000;
	
	/**
	 * GetRequestTask uses this as its connection timeout in milliseconds, which makes it 30
	 * seconds.
	 */
	public static final int NETWORK_LOGIN_TIMEOUT = 30*1000;
	
	/**
	 * Every endpoint below is this prefix plus a path, so changing it moves all of them; the
	 * trailing slash joins them without a separator.
	 */
	public static final String serverUrl = "http://192.168.1.20:29999/";
	
	//get the app information and detail from server
	public static final String getAppListUrl = serverUrl + "Mmp_GetMyApps";
	public static final String getAllAppListUrl = serverUrl + "Mmp_GetApps";
	public static final String addAppUrl = serverUrl + "Mmp_AddApp";
	public static final String deleteAppUrl = serverUrl + "Mmp_DeleteApp";
	public static final String registerUrl = serverUrl + "Mmp_UserRegister";
	public static final String loginUrl = serverUrl + "Mmp_UserLogin";
	/**
	 * Unlike the other endpoints, this one names an HTML page rather than a service method.
	 */
	public static final String applistHtmlUrl = serverUrl + "MMP/store.html";
	
	public static final String PUSH_MESSAGE_RECEIVED="PUSH_MESSAGE_RECEIVED";  
	public static final String PUSH_MESSAGE_TITLE="PUSH_MESSAGE_TITLE";  
	public static final String PUSH_NOTIFICATION_RECEIVED="NOTIFICATION_RECEIVED";  
	public static final String PUSH_UNREGISTER="PUSH_UNREGISTER";  
	public static final String PUSH_TYPE="PUSH_TYPE";  
	public static final String PUSH_REGISTRATION_ID="PUSH_REGISTRATION_ID";  
	public static final String PUSH_NOTIFICATION_TITLE="PUSH_NOTIFICATION_TITLE";  
	/**
	 * Unlike its neighbours, this key's value does not repeat its own name.
	 */
	public static final String PUSH_MESSAGE_DATA="extras"; 
	public static final String PUSH_NOTIFICATION_ID="NOTIFICATION_ID";
	public static final String PUSH_COMING="push_coming";
	
	
	/**
	 * These three keys, together with the LIST_ keys below, are string names for stored values.
	 */
	public static final String JPUSHTAGSNAME_ = "jupushTabsName_";
	
	public static final String JPUSHTAGSSIZE = "jupushTabsSize";
	
	public static final String JPUSHTAGSTAB = "jpushTagsTab";
	
	public static final String LIST_SIZE = "list_size";
	
	public static final String LIST_ID_ = "list_ID_";
	
	public static final String LIST_APPNAME_ = "list_appName_";
	
	public static final String LIST_APPTOKEN_ = "list_appToken_";
	
	public static final String LIST_APPLOGO_ = "list_appLogo_";
	
	public static final String LIST_SERVERURL_ = "list_serverUrl_";
	
	public static final String LIST_DESCRIPTION_ = "list_description_";
	
	public static final int LOAD_URL_CODE = 1;
	
	public static final String APPLISTTITLE = "title";
	
	public static final String URL = "url";
	
	public static final String APPENTITY = "appEntity";
	
	/**
	 * From here the String keys are static but not final, so any code can reassign them at runtime
	 * and they are not compile-time constants.
	 */
	public static String ID ="ID";
	
	public static String APPNAME ="AppName";
	
	public static String APPTOKEN ="AppToken";
	
	public static String APPLOGO ="AppLogo";
	
	public static String SERVERURL ="ServerUrl";
	
	public static String DESCRIPTION ="Description";
	
	public static String ACCOUNT_TABLE = "account_table";
	
	public static String ACCOUNT_NAME = "account_name";
	
	public static String ACCOUNT_PASSWORD = "account_password";
	
	/**
	 * GetRequestTask reads this key from the ACCOUNT_TABLE preferences to fill its SessionId
	 * header.
	 */
	public static String SESSIONID = "sessionId";
	
	public static String VERSION_TABLE = "version_table";
	
	public static String VERSION_NAME = "version_name";
	
	public static String IMAGEPATH = "imagePath";
	
	public static String ORIGINALIMAGE = "originalImage";
	
	public static String SMALLIMAGE = "smallImage";
	
	public static final String HOME_SNAPSHOT = "home_snapshot";
	
	/**
	 * The four HOME_ codes take the distinct values 0 to 3, so a handler can switch on them
	 * without collisions.
	 */
	public static final int HOME_ITEM_LISTENER_WHAT = 0;
	
	public static final int HOME_BTN_WHAT = 1;
	
	public static final int HOME_ADDAPP = 2;
	
	public static final int HOME_VISIBILITY_OF_VIEW = 3;

	// 设置页保存的服务器地址，未设置时首页使用默认地址
	public static final String SERVER_ADDRESS = "server_address";

	/**
	 * The endpoint URLs above are built from serverUrl, not from this host, so they do not follow
	 * it.
	 */
	public static final String DEFAULT_HOST = "http://server.example:8765/";
	
	
}
