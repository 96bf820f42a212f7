/*
 * Reads and writes rows of the s_apps table, mapping each row to and from an AppEntity through
 * buildEntity and the repeated ContentValues blocks. Single-row methods go through the shared
 * DBHelper, which opens the database file for each call and closes it afterward, so no connection
 * stays open between calls. The two batch methods open one handle, run every row inside one
 * transaction and call the overloads that take that SQLiteDatabase, so their lookups run on the
 * same handle. Most methods catch and log exceptions and return 0, null or an empty list. The
 * batch methods instead let an exception propagate after the transaction rolls back.
 */
package com.alderen.mobile.android.buga.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alderen.mobile.android.buga.entity.AppEntity;
import com.alderen.mobile.android.buga.util.CommonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AppsDAO
{
	/**
	 * Shared helper whose database field is replaced on every open, so each method here opens
	 * again before use rather than keeping a handle of its own.
	 */
	private DBHelper dbHelper;

	public AppsDAO(Context context)
	{
		// Building the helper also copies the bundled database into place when the per-user file
		// does not exist yet.
		dbHelper = new DBHelper(context);
	}

	/**
	 * 取应用的总数
	 * 
	 * @return
	 */
	public int queryAppCount()
	{
		int count = 0;

		try
		{
			// 操作数据库
			String sql = String.format("select count(*) from %s", "s_apps");
			// count(*) always yields exactly one row, so a null cursor here means the query itself
			// failed, and the method then returns 0.
			Cursor cur = dbHelper.query(sql);
			if (cur != null && cur.moveToFirst())
			{
				count = cur.getInt(0);
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "queryAppCount:" + ex.getMessage());
		}
		return count;
	}

	public LinkedList<AppEntity> getAllApps()
	{
		String sql = String.format("SELECT * FROM %s", "s_apps");
		// DBHelper.query returns null for an empty table, and buildAppEntityList turns that null
		// into an empty list.
		Cursor c = dbHelper.query(sql);
		return buildAppEntityList(c);
	}

	/**
	 * 插入软件信息,,这里没有主动将插入指定主键的值
	 * 
	 * @param appEntity
	 * @return
	 */
	public int insertAppEntity(AppEntity appEntity)
	{
		int row = 0;

		try
		{
			ContentValues cv = new ContentValues();
			cv.put("app_token", appEntity.getAppToken());
			cv.put("app_name", appEntity.getAppName());
			cv.put("app_ver_code", appEntity.getAppVerCode());
			cv.put("app_ver_name", appEntity.getAppVerName());
			cv.put("app_logo", appEntity.getAppLogo());
			cv.put("app_url", appEntity.getAppUrl());
			cv.put("app_description", appEntity.getAppDescription());
			cv.put("app_plugins", appEntity.getAppPlugins());
			cv.put("visiable", appEntity.getVisiable());
			cv.put("sync_tag", appEntity.getSyncTag());

			// 操作数据库
			dbHelper.dbOpenReadWrite();
			// insert returns the new row's id, or -1 on failure, so the value returned is that id
			// rather than a row count. id is not among the values, so the row gets whatever id the
			// table assigns.
			row += dbHelper.getM_SQLiteDatabase().insert("s_apps", null, cv);
			dbHelper.dbClose();
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "insertAppEntity:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 插入当前应用
	 * 
	 * @param appEntity
	 * @return
	 */
	public int insertOrUpdateAppEntity(AppEntity appEntity)
	{
		int row = 0;

		try
		{
			ContentValues cv = new ContentValues();
			cv.put("app_token", appEntity.getAppToken());
			cv.put("app_name", appEntity.getAppName());
			cv.put("app_ver_code", appEntity.getAppVerCode());
			cv.put("app_ver_name", appEntity.getAppVerName());
			cv.put("app_logo", appEntity.getAppLogo());
			cv.put("app_url", appEntity.getAppUrl());
			cv.put("app_description", appEntity.getAppDescription());
			cv.put("app_plugins", appEntity.getAppPlugins());
			cv.put("visiable", appEntity.getVisiable());
			cv.put("sync_tag", appEntity.getSyncTag());

			// 操作数据库
			dbHelper.dbOpenReadWrite();
			// Builds the same values as insertAppEntity and runs the same plain insert, with no
			// lookup of an existing app_token first. updateAppEntityWhenInsert is the call that
			// rewrites a row matched by token.
			row += dbHelper.getM_SQLiteDatabase().insert("s_apps", null, cv);
			dbHelper.dbClose();
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "insertOrUpdateAppEntity:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 当应用的AppToken重复时候，更新此应用的其他内容
	 * 
	 * @param appEntity
	 * @return
	 */
	public int updateAppEntityWhenInsert(AppEntity appEntity)
	{
		int row = 0;

		try
		{
			ContentValues cv = new ContentValues();
			cv.put("app_token", appEntity.getAppToken());
			cv.put("app_name", appEntity.getAppName());
			cv.put("app_ver_code", appEntity.getAppVerCode());
			cv.put("app_ver_name", appEntity.getAppVerName());
			cv.put("app_logo", appEntity.getAppLogo());
			cv.put("app_url", appEntity.getAppUrl());
			cv.put("app_description", appEntity.getAppDescription());
			cv.put("app_plugins", appEntity.getAppPlugins());
			cv.put("visiable", appEntity.getVisiable());
			cv.put("sync_tag", appEntity.getSyncTag());

			// Matches rows by app_token and returns how many were changed, which is 0 when no row
			// has that token. Nothing is inserted in that case.
			String where = String.format("%s=?", "app_token");
			dbHelper.dbOpenReadWrite();
			row = dbHelper.getM_SQLiteDatabase().update("s_apps", cv, where,
					new String[] { String.valueOf(appEntity.getAppToken()) });
			dbHelper.dbClose();
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "updateAppEntityWhenInsert:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 插入应用信息列表,这里没有主动将插入指定主键的值（即不重复插入）
	 * 
	 * @param lstAppEntitys
	 * @return
	 */
	public int insertAppEntitys(List<AppEntity> lstAppEntitys)
	{
		int row = 0;
		SQLiteDatabase db = null;
		try
		{
			dbHelper.dbOpenReadWrite();
			db = dbHelper.getM_SQLiteDatabase();

			// 开启事务
			db.beginTransaction();
			for (AppEntity appEntity : lstAppEntitys)
			{
				ContentValues cv = new ContentValues();
				cv.put("app_token", appEntity.getAppToken());
				cv.put("app_name", appEntity.getAppName());
				cv.put("app_ver_code", appEntity.getAppVerCode());
				cv.put("app_ver_name", appEntity.getAppVerName());
				cv.put("app_logo", appEntity.getAppLogo());
				cv.put("app_url", appEntity.getAppUrl());
				cv.put("app_description", appEntity.getAppDescription());
				cv.put("app_plugins", appEntity.getAppPlugins());
				cv.put("visiable", appEntity.getVisiable());
				cv.put("sync_tag", appEntity.getSyncTag());

				// insert reports a rejected row as -1 instead of throwing, so that row is simply
				// not counted. For example, three entities with one rejected return 2, and the
				// other two still commit.
				row += db.insert("s_apps", null, cv) == -1 ? 0 : 1;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			// db stays null if opening failed, in which case there is no transaction to end.
			// dbClose runs either way.
			if (db != null)
			{
				db.endTransaction();
			}
			dbHelper.dbClose();
		}
		return row;
	}

	/**
	 * 插入应用信息列表,已存在此主键编号的应用不再插入
	 * 
	 * @param lstAppEntitys
	 *            应用信息列表
	 * @return
	 */
	public int insertOrUpdateAppEntitys(List<AppEntity> lstAppEntitys)
	{
		int row = 0;
		SQLiteDatabase db = null;
		// Reassigned for every entity in the loop, so it never carries over from the previous one.
		boolean appTokenExists = false;

		try
		{
			dbHelper.dbOpenReadWrite();
			db = dbHelper.getM_SQLiteDatabase();

			// 开启事务
			db.beginTransaction();

			for (AppEntity appEntity : lstAppEntitys)
			{
				// 判断是当前应用是否存在
				AppEntity oldEntity = getAppEntityById(db, appEntity.getId());
				appTokenExists = getAppEntityByAppToken(db, appEntity.getAppToken()) != null;

				ContentValues cv = new ContentValues();
				cv.put("app_token", appEntity.getAppToken());
				cv.put("app_name", appEntity.getAppName());
				cv.put("app_ver_code", appEntity.getAppVerCode());
				cv.put("app_ver_name", appEntity.getAppVerName());
				cv.put("app_logo", appEntity.getAppLogo());
				cv.put("app_url", appEntity.getAppUrl());
				cv.put("app_description", appEntity.getAppDescription());
				cv.put("app_plugins", appEntity.getAppPlugins());
				cv.put("visiable", appEntity.getVisiable());
				cv.put("sync_tag", appEntity.getSyncTag());

				// A known token updates the row by token and adds the number of changed rows. An
				// unknown token inserts only when no row has this entity's id. So an entity with
				// id 7 and token "x", where id 7 already holds token "y", is skipped and adds
				// nothing.
				if (appTokenExists)//如果当前应用AppToken存在，则更新当前应用
				{
					String where = String.format("%s=?", "app_token");
					row += db.update("s_apps", cv, where,
							new String[] { String.valueOf(appEntity.getAppToken()) });
				}
				else
				{
					if (oldEntity == null)
					{
						row += db.insert("s_apps", null, cv) == -1 ? 0 : 1;
					}
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			if (db != null)
			{
				db.endTransaction();
			}
			dbHelper.dbClose();
		}
		return row;
	}

	/**
	 * 删除信息
	 * 
	 * @param appEntityId
	 * @return
	 */
	public int deleteAppEntityByAppEntityId(int appEntityId)
	{
		int row = 0;

		try
		{
			// The int id is formatted into the clause as a quoted literal, giving for example
			// id='5'. The result is the number of rows deleted.
			String where = String.format("%s='%s'", "id", appEntityId);
			dbHelper.dbOpenReadWrite();
			row += dbHelper.getM_SQLiteDatabase().delete("s_apps", where, null);
			dbHelper.dbClose();

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntityByAppEntityId:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 删除信息
	 * 
	 * @param appToken
	 * @return
	 */
	public int deleteAppEntityByAppToken(String appToken)
	{
		int row = 0;

		try
		{
			String where = String.format("%s=?", "app_token");
			dbHelper.dbOpenReadWrite();
			row += dbHelper.getM_SQLiteDatabase().delete("s_apps", where, new String[] { String.valueOf(appToken) });
			dbHelper.dbClose();

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntityByAppToken:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 删除信息
	 * 
	 * @param appEntityId
	 * @return
	 */
	public int deleteAppEntityByAppEntityId(SQLiteDatabase db, int appEntityId)
	{
		int row = 0;

		try
		{
			String where = String.format("%s='%s'", "id", appEntityId);
			// Runs on the caller's handle and leaves opening, closing and any transaction to the
			// caller.
			row += db.delete("s_apps", where, null);

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntityByAppEntityId:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 删除信息
	 * 
	 * @param appToken
	 * @return
	 */
	public int deleteAppEntityByAppToken(SQLiteDatabase db, String appToken)
	{
		int row = 0;

		try
		{
			String where = String.format("%s=?", "app_token");
			// Runs on the caller's handle with the token bound as an argument. Opening and closing
			// are left to the caller.
			row += db.delete("s_apps", where, new String[] { String.valueOf(appToken) });

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntityByAppToken:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 通过使用主键删除
	 * 
	 * @param appEntityIds
	 *            在此是一个字符串
	 * @return
	 */
	public int deleteAppEntitysByAppEntityIds(String[] appEntityIds)
	{
		int row = 0;

		try
		{
			// Writes one placeholder per element, so three ids give "id in (?,?,?)" and the array
			// binds to them in order. A null array throws inside the try, which is logged and
			// returns 0.
			String where = String.format("%s in (%s)", "id", TextUtils.join(",", Collections.nCopies(appEntityIds.length, "?")));
			dbHelper.dbOpenReadWrite();
			row += dbHelper.getM_SQLiteDatabase().delete("s_apps", where, appEntityIds);
			dbHelper.dbClose();

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntitysByAppEntityIds:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 通过使用app_token来删除
	 * 
	 * @param appEntityTokens
	 *            在此是一个字符串
	 * @return
	 */
	public int deleteAppEntitysByAppEntityTokens(String[] appEntityTokens)
	{
		int row = 0;

		try
		{
			// Same placeholder scheme keyed on app_token. The count returned is rows deleted,
			// which can differ from the array length.
			String where = String.format("%s in (%s)", "app_token", TextUtils.join(",", Collections.nCopies(appEntityTokens.length, "?")));
			dbHelper.dbOpenReadWrite();
			row += dbHelper.getM_SQLiteDatabase().delete("s_apps", where, appEntityTokens);
			dbHelper.dbClose();

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "deleteAppEntitysByAppEntityTokens:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 根据应用编号获取应用实体
	 * 
	 * @param appId
	 * @return
	 */
	public AppEntity getAppEntityById(int appId)
	{
		AppEntity appEntity = null;

		try
		{
			// Only the first matching row is mapped, and query has already positioned the cursor
			// there.
			String sql = String.format("SELECT * FROM %s WHERE %s = '%s'", "s_apps", "id", appId);
			Cursor cur = dbHelper.query(sql);
			if (cur != null && cur.moveToFirst())
			{
				appEntity = buildEntity(cur);
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "getAppEntityById:" + ex.getMessage());
		}
		return appEntity;
	}

	/**
	 * 根据应用AppToken获取应用实体
	 * 
	 * @param appToken
	 * @return
	 */
	public AppEntity getAppEntityByAppToken(String appToken)
	{
		AppEntity appEntity = null;

		try
		{
			String sql = String.format("SELECT * FROM %s WHERE %s = ?", "s_apps", "app_token");
			// The token is bound rather than formatted into the SQL. A null token becomes the text
			// "null" through String.valueOf and is matched as that string.
			Cursor cur = dbHelper.transfQuery(sql, new String[] { String.valueOf(appToken) });
			if (cur != null && cur.moveToFirst())
			{
				appEntity = buildEntity(cur);
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "getAppEntityByAppToken:" + ex.getMessage());
		}
		return appEntity;
	}

	/**
	 * 根据应用编号获取应用实体
	 * 
	 * @param appId
	 * @return
	 */
	public AppEntity getAppEntityById(SQLiteDatabase db, int appId)
	{
		AppEntity appEntity = null;

		try
		{
			String sql = String.format("SELECT * FROM %s WHERE %s = '%s'", "s_apps", "id", appId);
			// Calls rawQuery on the given handle directly, so an empty result is a non-null
			// cursor, and moveToFirst returning false is what leaves the result null.
			Cursor cur = db.rawQuery(sql, null);
			if (cur != null && cur.moveToFirst())
			{
				appEntity = buildEntity(cur);
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "getAppEntityById:" + ex.getMessage());
		}
		return appEntity;
	}

	/**
	 * 根据应用AppToken获取应用实体
	 * 
	 * @param appToken
	 * @return
	 */
	public AppEntity getAppEntityByAppToken(SQLiteDatabase db, String appToken)
	{
		AppEntity appEntity = null;

		try
		{
			String sql = String.format("SELECT * FROM %s WHERE %s = ?", "s_apps", "app_token");
			Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(appToken) });
			if (cur != null && cur.moveToFirst())
			{
				appEntity = buildEntity(cur);
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "getAppEntityByAppToken:" + ex.getMessage());
		}
		return appEntity;
	}

	/**
	 * 根据应用的可见标志获取应用的AppToken列表
	 * 
	 * @param visiableTag
	 *            应用可见标志
	 * @return
	 */
	public List<String> getAppTokensByVisiable(int visiableTag)
	{
		List<String> lstAppTokens = new ArrayList<String>();

		try
		{
			// visiableTag is formatted in as a number. DISTINCT lists each token once even when
			// several rows share it.
			String sql = String.format("SELECT DISTINCT %s FROM %s WHERE %s=%s", "app_token", "s_apps",
					"visiable", visiableTag);
			Cursor cur = dbHelper.query(sql);
			if (cur != null && cur.moveToFirst())
			{
				// The cursor already sits on the first row, and the do/while reads it before
				// advancing through the rest.
				do
				{
					lstAppTokens.add(cur.getString(0));
				}
				while (cur.moveToNext());
			}
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "getAppTokensByVisiable:" + ex.getMessage());
		}
		return lstAppTokens;
	}

	/**
	 * 清空应用信息
	 * 
	 * @return
	 */
	public int clearApps()
	{
		int row = 0;

		try
		{
			// "1=1" matches every row, so delete removes the whole table and returns how many rows
			// went.
			String where = "1=1";
			dbHelper.dbOpenReadWrite();
			row += dbHelper.getM_SQLiteDatabase().delete("s_apps", where, null);
			dbHelper.dbClose();

		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "clearApps:" + ex.getMessage());
		}
		return row;
	}

	/**
	 * 通过游标Cursor来创建应用实体列表
	 * 
	 * @param cur
	 * @return
	 */
	public LinkedList<AppEntity> buildAppEntityList(Cursor cur)
	{
		LinkedList<AppEntity> lstApps = new LinkedList<AppEntity>();

		if (cur != null && cur.moveToFirst())
		{
			do
			{
				// Each row is mapped in its own try, so a row that fails is logged and skipped
				// while the rest of the list still builds.
				try
				{
					lstApps.add(buildEntity(cur));
				}
				catch (Exception ex)
				{
					CommonHelper.log(this.getClass().getName(), "buildAppEntityList:" + ex.getMessage());
				}
			}
			while (cur.moveToNext());
		}
		// The cursor is closed here, so callers must not use it after passing it in.
		if (cur != null && !cur.isClosed())
		{
			cur.close();
		}
		return lstApps;
	}

	/**
	 * 通过游标cur来创建AppEntity实体
	 * 
	 * @param cur
	 * @return
	 */
	private AppEntity buildEntity(Cursor cur)
	{
		// Columns are located by name, so their order in the table does not matter, but the row
		// must carry all eleven names. A missing name gives index -1, and the read then throws,
		// which the calling methods catch. The values must follow the AppEntity constructor's
		// parameter order.
		int idIndex = cur.getColumnIndex("id");
		int appTokenIndex = cur.getColumnIndex("app_token");
		int appNameIndex = cur.getColumnIndex("app_name");
		int appVerCodeIndex = cur.getColumnIndex("app_ver_code");
		int appVerNameIndex = cur.getColumnIndex("app_ver_name");
		int appLogoIndex = cur.getColumnIndex("app_logo");
		int appUrlIndex = cur.getColumnIndex("app_url");
		int appDescriptionIndex = cur.getColumnIndex("app_description");
		int appPluginsIndex = cur.getColumnIndex("app_plugins");
		int visiableIndex = cur.getColumnIndex("visiable");
		int syncTagIndex = cur.getColumnIndex("sync_tag");

		AppEntity appEntity = new AppEntity(cur.getInt(idIndex)
				, cur.getString(appTokenIndex)
				, cur.getString(appNameIndex)
				, cur.getInt(appVerCodeIndex)
				, cur.getString(appVerNameIndex)
				, cur.getString(appLogoIndex)
				, cur.getString(appUrlIndex)
				, cur.getString(appDescriptionIndex)
				, cur.getString(appPluginsIndex)
				, cur.getInt(visiableIndex)
				, cur.getString(syncTagIndex));
		return appEntity;
	}
}
