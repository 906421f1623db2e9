/*
 * Stores recently used tags as name and time pairs in tag_recently and reads them back newest
 * first. Callers share the DAO from getInstance. Each method opens a writable database through the
 * helper and closes the helper before returning. Each insert call uses one transaction, and
 * deletes match on name alone.
 */
package com.ralsadex.lehuo.data.db;

import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_RECEN_TAG_NAME;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_RECEN_TAG_TABLE_NAME;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_RECEN_TAG_TIME;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.RecentlyTag;

import java.util.ArrayList;

public class RecentlyTagDAO {
	private DBOpenHelper dbHelper = DBOpenHelper.getInstance();
	private static RecentlyTagDAO instance;

	public synchronized static RecentlyTagDAO getInstance() {
		if(instance == null){
			instance =  new RecentlyTagDAO();
		}
		return instance;
	}
	/**
	 * 查询全部
	 */
	public ArrayList<RecentlyTag> queryAllTags(){
		ArrayList<RecentlyTag> list = new ArrayList<RecentlyTag>();
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		// ORDER BY time DESC means rows with times 100, 300 and 200 come back as 300, 200, 100.
		Cursor c = sqliteDB.query(TB_RECEN_TAG_TABLE_NAME, null, null, null, null, null, TB_RECEN_TAG_TIME + " DESC");
		if (null != c) {
			try {
				while(c.moveToNext()) {
					// The indexes are looked up again on every row and give the same result each
					// time.
					int iName = c.getColumnIndex(TB_RECEN_TAG_NAME);
					int iTime = c.getColumnIndex(TB_RECEN_TAG_TIME);
					String name = c.getString(iName);
					long time = c.getLong(iTime);
					RecentlyTag data = new RecentlyTag(name, time);
					list.add(data);
				}
				/** 释放cursor */
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/** 关闭DB */
		dbHelper.close();
		return list;
	}
	/**
	 * 删除一个标签
	 */
	public int deleteTag(RecentlyTag data){
		SQLiteDatabase db= dbHelper.getWritableDatabase();
		// The delete matches on name only, so every row with that name is removed. For example,
		// two rows named "a" give a return of 2, and no match gives 0.
		int c = db.delete(TB_RECEN_TAG_TABLE_NAME, TB_RECEN_TAG_NAME + " = ? " , new String[]{data.getName()});
		/** 关闭DB */
		dbHelper.close();
		return c;
	}
	/**
	 * 删除所有的TAGS
	 */
	public int deleteAllTags(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The delete returns the number of rows removed, which is 0 for an empty table.
		int count = db.delete(TB_RECEN_TAG_TABLE_NAME, null, null);
		/** 关闭DB */
		dbHelper.close();
		return count;
	}
	/**
	 *  插入一条标签 
	 */
	public void insertTag(RecentlyTag data){
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		// setTransactionSuccessful commits the single insert. If an exception is thrown first, the
		// transaction is never marked, and endTransaction rolls the insert back.
		sqliteDB.beginTransaction();
		try {
			String nullColumnHack = TB_RECEN_TAG_NAME + " = ? and " + TB_RECEN_TAG_TIME + " = ?";
			ContentValues cVlues = new ContentValues();
			cVlues.put(TB_RECEN_TAG_NAME, data.getName());
			cVlues.put(TB_RECEN_TAG_TIME, data.getTime());
			sqliteDB.insert(TB_RECEN_TAG_TABLE_NAME, nullColumnHack, cVlues);
			sqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			sqliteDB.endTransaction();
		}
		/** 关闭DB */
		dbHelper.close();
	}
	/**
	 * 插入标签列表
	 */
	public void insertTags(ArrayList<RecentlyTag> insertList) {
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		// The whole list goes into one transaction and is committed only if the loop finishes. An
		// exception, such as from a null list, rolls back every row. The table has no unique
		// constraint on name, so duplicate names become separate rows.
		sqliteDB.beginTransaction();
		try {
			String nullColumnHack = TB_RECEN_TAG_NAME + " = ? and " + TB_RECEN_TAG_TIME + " = ?";
			ContentValues cVlues;
			for(RecentlyTag data:insertList){
				cVlues = new ContentValues();
				cVlues.put(TB_RECEN_TAG_NAME, data.getName());
				cVlues.put(TB_RECEN_TAG_TIME, data.getTime());
				sqliteDB.insert(TB_RECEN_TAG_TABLE_NAME, nullColumnHack, cVlues);
			}
			sqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			sqliteDB.endTransaction();
		}
		/** 关闭DB */
		dbHelper.close();
	}
}
