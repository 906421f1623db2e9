/*
 * Reads and writes rows of the table_offical table, each mapped to an Offical built from six text
 * columns: type, channel, title, content, link and image. Callers share the DAO returned by
 * getInstance. Each method opens a writable database through the helper, runs one query, insert or
 * delete, and closes the helper before returning, so no connection is kept between calls. Read
 * errors are printed and swallowed, so callers get an empty or partial list, or null, instead of
 * an exception.
 */
package com.ralsadex.lehuo.data.db;

import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_CHANNEL;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_CONTENT;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_IMAGE;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_LINK;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_TABLE_NAME;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_TITLE;
import static com.ralsadex.lehuo.data.db.PublicCons.DBCons.TB_OFFICAL_TYPE;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.Offical;

import java.util.ArrayList;

/**
 * @serviceName 系统消息数据库业务逻辑类
 */
public class OfficalDAO {
	/**
	 * 数据库帮助类
	 */
	private DBOpenHelper dbHelper = DBOpenHelper.getInstance();
	/**
	 * OfficalDAO单例对象
	 */
	private static OfficalDAO instance;

	/**
	 * OfficalDAO单例方法
	 */
	public synchronized static OfficalDAO getInstance() {
		// The instance is created on first use; because the method is synchronized, two threads
		// calling it at once cannot each build one.
		if (instance == null) {
			instance = new OfficalDAO();
		}
		return instance;
	}

	/**
	 * 查询全部系统消息
	 */
	public ArrayList<Offical> queryAllOfical() {
		ArrayList<Offical> list = new ArrayList<Offical>();
		// With no selection, arguments or ordering, the query returns every row and column in
		// whatever order SQLite yields them.
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		Cursor c = sqliteDB.query(TB_OFFICAL_TABLE_NAME, null, null, null,
				null, null, null);
		if (null != c) {
			try {
				// The indexes are looked up once before the loop. getColumnIndex gives -1 for a
				// missing column, which makes getString throw, and the catch then returns only the
				// rows already read.
				int iType = c.getColumnIndex(TB_OFFICAL_TYPE);
				int iChannel = c.getColumnIndex(TB_OFFICAL_CHANNEL);
				int iTitle = c.getColumnIndex(TB_OFFICAL_TITLE);
				int iContent = c.getColumnIndex(TB_OFFICAL_CONTENT);
				int iLink = c.getColumnIndex(TB_OFFICAL_LINK);
				int iImage = c.getColumnIndex(TB_OFFICAL_IMAGE);
				while (c.moveToNext()) {
					String type = c.getString(iType);
					String channel = c.getString(iChannel);
					String title = c.getString(iTitle);
					String content = c.getString(iContent);
					String link = c.getString(iLink);
					String image = c.getString(iImage);
					Offical data = new Offical(type, channel, title, content,
							link, image);
					list.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs on success and on failure, so the cursor and the helper's
				// database are released either way. An empty table gives an empty list, not null.
				c.close();
				dbHelper.close();
			}
		}
		return list;
	}

	/**
	 * 按类型和渠道查询系统消息，有多条时返回最后一条
	 */
	public Offical queryOffical(String type, String channel) {
		Offical data = null;
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		String stype = type;
		String schannel = channel;
		// These literal column names match TB_OFFICAL_TYPE and TB_OFFICAL_CHANNEL. Both values are
		// bound as ? arguments instead of being pasted into the SQL.
		String selection = "offical_type = ? and offical_channel = ?";
		String[] selectionArgs = new String[] { stype, schannel };
		Cursor c = sqliteDB.query(TB_OFFICAL_TABLE_NAME, null, selection,
				selectionArgs, null, null, null);
		if (null != c) {
			try {
				int iType = c.getColumnIndex(TB_OFFICAL_TYPE);
				int iChannel = c.getColumnIndex(TB_OFFICAL_CHANNEL);
				int iTitle = c.getColumnIndex(TB_OFFICAL_TITLE);
				int iContent = c.getColumnIndex(TB_OFFICAL_CONTENT);
				int iLink = c.getColumnIndex(TB_OFFICAL_LINK);
				int iImage = c.getColumnIndex(TB_OFFICAL_IMAGE);
				// Each matching row replaces the previous result, so with three matches the third
				// row the cursor yields is returned; with no match, data stays null.
				while (c.moveToNext()) {
					String type1 = c.getString(iType);
					String channel1 = c.getString(iChannel);
					String title = c.getString(iTitle);
					String content = c.getString(iContent);
					String link = c.getString(iLink);
					String image = c.getString(iImage);
					data = new Offical(type1, channel1, title, content, link,
							image);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
				dbHelper.close();
			}

		}
		return data;

	}

	/**
	 * 插入系统消息
	 */
	public void insertOfficals(ArrayList<Offical> data) {
		SQLiteDatabase sqliteDB = dbHelper.getWritableDatabase();
		// All inserts share one transaction. setTransactionSuccessful is reached only after the
		// whole loop, so an exception midway, such as a null list, makes endTransaction roll back
		// every row of the batch. An empty list commits nothing.
		sqliteDB.beginTransaction();
		try {
			String nullColumnHack = "offical_type = ? and offical_channel = ? "
					+ "and offical_title = ? and offical_content = ? "
					+ "and offical_link = ? and offical_image = ?";
			for (Offical datas : data) {
				ContentValues cValues = new ContentValues();
				cValues.put(TB_OFFICAL_TYPE, datas.getType());
				cValues.put(TB_OFFICAL_CHANNEL, datas.getChannel());
				cValues.put(TB_OFFICAL_TITLE, datas.getTitle());
				cValues.put(TB_OFFICAL_CONTENT, datas.getContent());
				cValues.put(TB_OFFICAL_LINK, datas.getLink());
				cValues.put(TB_OFFICAL_IMAGE, datas.getImage());
				sqliteDB.insert(TB_OFFICAL_TABLE_NAME, nullColumnHack, cValues);
			}
			sqliteDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sqliteDB.endTransaction();
			dbHelper.close();
		}
	}

	/**
	 * 删除所有的消息
	 */
	public void deleteAllOffical() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row but keeps the table.
		db.delete(TB_OFFICAL_TABLE_NAME, null, null);
		db.close();
		dbHelper.close();
	}

}
