/*
 * Locates a per-user SQLite file under the app's files directory, seeds it from a bundled asset
 * when it is absent, and opens and closes it around each operation. The single field
 * m_SQLiteDatabase holds whichever handle was opened last. The query and write methods open it,
 * use it and close it before returning. getM_SQLiteDatabase lets callers such as AppsDAO run their
 * own statements between an open and dbClose. Static helpers copy or delete other asset-backed
 * files, and run SQL on a handle the caller supplies while reporting failure as false.
 */
package com.alderen.mobile.android.buga.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.alderen.mobile.android.buga.util.CommonHelper;
import com.alderen.mobile.android.buga.util.FileUtil;

import java.io.File;

public class DBHelper
{
	/**
	 * Replaced by every dbOpenReadOnly or dbOpenReadWrite call, so code that captured an earlier
	 * handle still points at the old object.
	 */
	private SQLiteDatabase m_SQLiteDatabase = null;
	private String dataBaseFullPath;
	private String dataBaseDir;
	private Context mContext;

	public DBHelper(Context context)
	{
		mContext = context;
		// The stored UserToken, falling back to "default", picks the directory, so each user gets
		// a separate file. A token "u1" gives <filesDir>/starlight/u1/app_db.db. Both paths must
		// be set before createDataBase reads them.
		dataBaseDir = String.format("%s/starlight/%s/", mContext.getFilesDir(),
				PreferenceManager.getDefaultSharedPreferences(mContext).getString("UserToken","default"));
		dataBaseFullPath = String.format("%s%s", dataBaseDir, "app_db.db");

		createDataBase();
	}

	public SQLiteDatabase getM_SQLiteDatabase()
	{
		return m_SQLiteDatabase;
	}

	public void setM_SQLiteDatabase(SQLiteDatabase m_SQLiteDatabase)
	{
		this.m_SQLiteDatabase = m_SQLiteDatabase;
	}

	public void createDataBase()
	{
		try
		{
			File dataBaseFile = new File(dataBaseFullPath);
			// The asset is copied only when the file is absent, so an existing database and its
			// data are never overwritten.
			if (!dataBaseFile.exists())
			{
				FileUtil fileUtil = new FileUtil(mContext);
				fileUtil.copyFileFromAsset("database/app_db.db", dataBaseDir, "app_db.db");
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(DBHelper.class.getName(), "createDataBase:" + ex.getMessage());
		}
	}
	
	public static void createVersionConfig(Context context,String sourceFile,String toDir,String toName)
	{
		try
		{
			// The target path is built as toDir plus "/" plus toName, and an existing file is left
			// untouched.
			File dataBaseFile = new File(toDir+"/"+toName);
			if (!dataBaseFile.exists())
			{
				FileUtil fileUtil = new FileUtil(context);
				fileUtil.copyFileFromAsset(sourceFile, toDir, toName);
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(DBHelper.class.getName(), "createVersionConfig:" + ex.getMessage());
		}
	}
	
	public static void deleteVersionConfig(String toDir,String toName)
	{
		try
		{
			File dataBaseFile = new File(toDir+"/"+toName);
			if (dataBaseFile.exists())
			{
				dataBaseFile.delete();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(DBHelper.class.getName(), "configVersion:" + ex.getMessage());
		}
	}

	public void deleteDataBase(Context context)
	{
		try
		{
			File dataBaseFile = new File(dataBaseFullPath);
			if (dataBaseFile.exists())
			{
				dataBaseFile.delete();
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(DBHelper.class.getName(), "deleteDataBase:" + ex.getMessage());
		}
	}

	public Cursor query(String sql)
	{
		Cursor cursor = null;

		dbOpenReadOnly();
		try
		{
			if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
			{
				cursor = m_SQLiteDatabase.rawQuery(sql, null);
				// An empty result is closed and returned as null rather than as an empty cursor,
				// so every caller must check for null. The database is closed before the cursor is
				// returned.
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
				}
				else
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
		}
		catch (Exception ex)
		{
			CommonHelper.log(this.getClass().getName(), "query:" + ex.getMessage());
		}
		dbClose();
		return cursor;
	}

	public Cursor transfQuery(String sql, String[] args)
	{
		Cursor cursor = null;

		dbOpenReadOnly();
		try
		{
			if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
			{
				// Same flow as query but with bound arguments. There is no catch here, so errors
				// reach the caller while finally still closes the database.
				cursor = m_SQLiteDatabase.rawQuery(sql, args);
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
				}
				else
				{
					if (cursor != null)
					{
						cursor.close();
						cursor = null;
					}
				}
			}
		}
		finally
		{
			dbClose();
		}
		return cursor;
	}

	public void exec(String sql)
	{
		dbOpenReadWrite();
		try
		{
			if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
			{
				m_SQLiteDatabase.execSQL(sql);
			}
		}
		finally
		{
			dbClose();
		}
	}

	public int delete(String tableName, String whereClause, String[] whereArgs)
	{
		int ret = -1;
		dbOpenReadWrite();
		try
		{
			if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
			{
				// ret stays -1 when the database did not open. Otherwise it is the number of rows
				// deleted.
				ret = m_SQLiteDatabase.delete(tableName, whereClause, whereArgs);
			}
		}
		finally
		{
			dbClose();
		}
		return ret;
	}

	public long insert(String tableName, String whereClause, ContentValues whereArgs)
	{
		long ret = -1;
		dbOpenReadWrite();
		try
		{
			if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
			{
				// The second argument is passed through as insert's null-column argument. The
				// result is the new row id, or -1.
				ret = m_SQLiteDatabase.insert(tableName, whereClause, whereArgs);
			}
		}
		finally
		{
			dbClose();
		}
		return ret;
	}

	public int queryCount(String sql)
	{
		int ret = 0;
		Cursor cur = query(sql);
		if (cur != null)
		{
			// Counts the rows the statement returns, not a value inside them, so "select count(*)"
			// gives 1. An empty result yields a null cursor and returns 0.
			ret = cur.getCount();
			cur.close();
		}
		return ret;
	}

	public void dbClose()
	{
		if (m_SQLiteDatabase != null && m_SQLiteDatabase.isOpen())
		{
			m_SQLiteDatabase.close();
		}
	}

	public void dbOpenReadOnly()
	{
		// openOrCreateDatabase opens the file for reading and writing, so this method and
		// dbOpenReadWrite open the handle the same way.
		m_SQLiteDatabase = mContext.openOrCreateDatabase(dataBaseFullPath,Context.MODE_PRIVATE, null);
	}

	public void dbOpenReadWrite()
	{
		m_SQLiteDatabase = mContext.openOrCreateDatabase(dataBaseFullPath,Context.MODE_PRIVATE, null);

	}

	/**
	 * Returns false for a null handle and for any Throwable, which is swallowed. true means
	 * execSQL finished without throwing.
	 */
	public static boolean exec(SQLiteDatabase db, String sql)
	{
		boolean ret = false;

		if (db == null)
		{
			return ret;
		}

		try
		{
			db.execSQL(sql);
			ret = true;
		}
		catch (Throwable throwable)
		{
		}
		return ret;
	}

	public boolean transfExec(SQLiteDatabase db, String sql, Object[] args)
	{
		boolean ret = false;

		if (db == null)
		{
			return ret;
		}

		try
		{
			// Same as the static exec but with bound arguments. Any error likewise becomes false.
			db.execSQL(sql, args);
			ret = true;
		}
		catch (Throwable throwable)
		{
		}
		return ret;
	}
}
