package com.alderen.mobile.android.buga.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alderen.mobile.android.buga.dao.AppsDAO;
import com.alderen.mobile.android.buga.entity.AppEntity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tags live in the "jpushTagsTab" preferences: a count under "jupushTabsSize" and entries
 * "jupushTabsName_0" up to count minus one. Every method here relies on that layout.
 */
public class JPushUtil {
	private static final String JPUSHTABSNAME = "jpushTagsTab";
	/**
	 * The device ID becomes the push alias. getDeviceId needs the phone-state permission.
	 */
	public static void initJPush(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDeviceId = tm.getDeviceId();
		JPushInterface.setDebugMode(true);
		JPushInterface.init(context);
		JPushInterface.resumePush(context);
		JPushInterface.setAliasAndTags(context,tmDeviceId,null);
	}
	/**
	 * Stores the app's token as a tag, then sends every stored tag, since setTags replaces the
	 * whole set. Nothing is sent if the URL maps to no app.
	 */
	public static void registerApp(Context context,String url,TagAliasCallback myTagAliasCallback){
		try {
			if ( JPushInterface.isPushStopped(context)) {
			    JPushInterface.resumePush(context);
			}//重新开启极光推送服务
			String newTag = getTagByUrl(context,url);
			if(newTag!=null && newTag.trim().length()>0){
				saveNewTag(context,newTag);
				Set<String> allTags = getAllTags(context);
				if (allTags!=null) {
					JPushInterface.setTags(context,allTags,myTagAliasCallback);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends only this one tag and leaves the stored list unchanged.
	 */
	public static void registerGroup(Context context,String tag,TagAliasCallback myTagAliasCallback){
		try {
			if ( JPushInterface.isPushStopped(context)) {
			    JPushInterface.resumePush(context);
			}//重新开启极光推送服务
			Set<String> allTags= new HashSet<String>();
			allTags.add(tag);
			if (allTags!=null) {
				JPushInterface.setTags(context,allTags,myTagAliasCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void registerSingleDevice(Context context,String alias,TagAliasCallback myTagAliasCallback){
		try {
			if ( JPushInterface.isPushStopped(context)) {
			    JPushInterface.resumePush(context);
			}//重新开启极光推送服务
			if (alias!=null) {
				JPushInterface.setAlias(context,alias,myTagAliasCallback);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false when the tag was not stored or when no tags remain. In the empty case the
	 * server tags are not updated.
	 */
	public static boolean cancelApp(Context context,String url){
		try {
			String tag = getTagByUrl(context,url);
			Set<String> tags = removeTag(context,tag);
			
			if (tags!=null && tags.size() >0) {
				JPushInterface.setTags(context,tags,null);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * URLs are compared after trimming. If several apps match, the last one's token wins.
	 */
	public static String getTagByUrl(Context context,String url){
		String newTag=null;
		if (url==null || url.trim().length()==0) return newTag;
		AppsDAO dao = new AppsDAO(context);
		List<AppEntity> entityList = dao.getAllApps();
		for (AppEntity entity : entityList) {
			if (entity.getAppUrl().trim().equals(url.trim())) {
				newTag = entity.getAppToken();
			}
		}
		return newTag;
	}
	public static boolean cleanLocationAllTag(Context context){
		try {
			SharedPreferences sp = context.getSharedPreferences(JPUSHTABSNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.clear();
			editor.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Blank entries are skipped and duplicates dropped. Returns null only when reading fails.
	 */
	private static Set<String> getAllTags(Context context){
		try {
			SharedPreferences sp = context.getSharedPreferences(JPUSHTABSNAME, Context.MODE_PRIVATE);

			Set<String> set = new LinkedHashSet<String>();
			int size = sp.getInt("jupushTabsSize", 0);
			for (int i = 0; i < size; i++) {
				String tag = sp.getString("jupushTabsName_" + i, "");
				if(tag!=null && !tag.trim().equals(""))
				set.add(tag);
			}
			return set;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A tag that is equal after trimming is not added again. The new entry and the raised count go
	 * in one commit.
	 */
	private static boolean saveNewTag(Context context,String newTag){
		try {
			SharedPreferences sp = context.getSharedPreferences(JPUSHTABSNAME, Context.MODE_PRIVATE);
			int tabsize = sp.getInt("jupushTabsSize", 0);
			boolean isExsit=false;
			for (int i = 0; i < tabsize; i++) {
				String tag = sp.getString("jupushTabsName_" + i, "");
				if(tag.trim().equals(newTag.trim())){
					isExsit=true;
					break;
				}
			}
			if(!isExsit){
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("jupushTabsSize", tabsize + 1);
				editor.putString("jupushTabsName_" + tabsize, newTag);
				editor.commit();	
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Rewrites indexes 0 to size minus one only. Higher keys are left for the caller to remove.
	 */
	private static boolean saveTagBySet(Context context,Set<String> tags){
		try {
			SharedPreferences sp = context.getSharedPreferences(JPUSHTABSNAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("jupushTabsSize", tags.size());
			int i=0;
			for (String str : tags) {
				editor.putString("jupushTabsName_" + i, str);
				i++;
			}
			editor.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}
	private static Set<String> removeTag(Context context,String tag){
		Set<String> tags = getAllTags(context);
		boolean result=false;
		try {
			if(tags!=null && tags.contains(tag)){
				result = tags.remove(tag);	
			}
			if(result){
					saveTagBySet(context,tags);
					// After one fewer tag is saved, the old last slot is stale. With 3 tags,
					// removing one leaves size 2 and deletes "jupushTabsName_2".
					SharedPreferences sp = context.getSharedPreferences(JPUSHTABSNAME, Context.MODE_PRIVATE);
					int tabsize = sp.getInt("jupushTabsSize", 0);
					SharedPreferences.Editor editor = sp.edit();
					editor.remove("jupushTabsName_"+tabsize);
					editor.commit();
					return tags;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	
	}
	
}
