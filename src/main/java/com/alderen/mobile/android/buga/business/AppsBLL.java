/*
 * Wraps AppsDAO for the screens, turning the row counts from its inserts into success flags. Reads
 * pass straight through to the DAO.
 */
package com.alderen.mobile.android.buga.business;

import android.content.Context;

import com.alderen.mobile.android.buga.dao.AppsDAO;
import com.alderen.mobile.android.buga.entity.AppEntity;

import java.util.List;

public class AppsBLL {

	private AppsDAO dao;

	public AppsBLL(Context context) {
		dao = new AppsDAO(context);
	}
	
	public boolean saveApp(AppEntity appEntity){
		boolean flag = false;
		// True only when the DAO reports more than zero rows inserted.
		if(dao.insertAppEntity(appEntity)>0){
			flag = true;
		}
		return flag;
		
	}
	
	public boolean saveApps(List<AppEntity> lstAppEntitys){
		boolean flag = false;
		// Same rule for a batch: one inserted row is enough to report success.
		if(dao.insertAppEntitys(lstAppEntitys)>0){
			flag = true;
		}
		return flag;
		
	}
	public List<AppEntity> getAllAppEntity(){
		return dao.getAllApps();
	}
}
