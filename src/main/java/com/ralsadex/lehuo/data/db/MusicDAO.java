/*
 * Keeps the music table, where each row holds musicId, author, name and url, and maps rows to
 * Music beans. Every method opens the database from the shared DBOpenHelper and closes it before
 * returning, which holds and then frees the helper's single permit, so calls from different
 * threads run one after another. Inserts and updates run in a transaction; the delete methods do
 * not.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.Music;

import java.util.ArrayList;

public class MusicDAO {

	private static MusicDAO instance;

	public synchronized static MusicDAO getInstance() {
		if (instance == null) {
			instance = new MusicDAO();
		}
		return instance;
	}

	private DBOpenHelper dbHelper;

	public MusicDAO() {
		dbHelper = DBOpenHelper.getInstance();
	}

	public int queryCount() {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("music", null, null, null, null, null,
				null);
		if (cursor != null) {
			// getCount over a query of every row gives the table size; it stays 0 if the cursor is
			// null.
			count = cursor.getCount();
			cursor.close();
		}
		dbHelper.close();
		return count;
	}

	public Music queryMusicById(int musicId) {
		Music music = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("music", null,
				"musicId = ?", new String[] { String.valueOf(musicId) },
				null, null, null);
		if (cursor != null) {
			try {
				// When several rows share this musicId, only the first one returned is used; with
				// none, the method returns null. The bean's musicId is set from the argument.
				if (cursor.getCount() != 0) {
					cursor.moveToNext();
					String author = cursor.getString(cursor
							.getColumnIndex("author"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String url = cursor.getString(cursor
							.getColumnIndex("url"));
					music = new Music();
					music.setAuthor(author);
					music.setMusicId(musicId);
					music.setName(name);
					music.setUrl(url);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.close();
		return music;
	}

	public ArrayList<Music> queryMusicByPage(int pageNo, int pageSize) {
		// Stays null only if the cursor is null; a page past the end gives an empty list.
		ArrayList<Music> list = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The limit string is "offset,count": pageNo 3 with pageSize 10 gives "20,10", rows 21 to
		// 30, and pageNo 1 gives "0,10". There is no order clause, so a page holds rows in
		// whatever order SQLite returns them.
		Cursor cursor = db
				.query("music", null, null, null, null,
						null, null ,(pageNo - 1) * pageSize
								+ "," + pageSize);
		if (cursor != null) {
			try {
				list = new ArrayList<Music>();
				while (cursor.moveToNext()) {
					int musicId = cursor.getInt(cursor
							.getColumnIndex("musicId"));
					String author = cursor.getString(cursor
							.getColumnIndex("author"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String url = cursor.getString(cursor
							.getColumnIndex("url"));
					Music music = new Music();
					music.setAuthor(author);
					music.setMusicId(musicId);
					music.setName(name);
					music.setUrl(url);
					list.add(music);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.close();
		return list;
	}

	public ArrayList<Music> queryAllMusic() {
		ArrayList<Music> list = new ArrayList<Music>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("music", null, null, null, null,
				null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					int musicId = cursor.getInt(cursor
							.getColumnIndex("musicId"));
					String author = cursor.getString(cursor
							.getColumnIndex("author"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String url = cursor.getString(cursor
							.getColumnIndex("url"));
					Music music = new Music();
					music.setAuthor(author);
					music.setMusicId(musicId);
					music.setName(name);
					music.setUrl(url);
					list.add(music);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.close();
		return list;
	}

	public int deleteMusic(int musicId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
			// Removes every row with this id, so the count can exceed 1 if the id was stored more
			// than once; 0 means none matched.
			int onceCount = db.delete("music", "musicId = ? ",
					new String[] { String.valueOf(musicId) });
			count += onceCount;
		dbHelper.close();
		return count;
	}

	/**
	 * 
	 * 按musicId删除对应的Music列表
	 * 
	 * @param deleteList
	 * @return
	 */
	public int deleteMusicList(ArrayList<Music> deleteList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		// Each delete commits on its own without a transaction; the return is the sum, e.g. three
		// items matching 1, 0 and 2 rows give 3.
		for (int i = 0; i < deleteList.size(); i++) {

			int onceCount = db.delete("music", "musicId = ? ",
					new String[] { String.valueOf(deleteList.get(i)
							.getMusicId()) });
			count += onceCount;
		}
		dbHelper.close();
		return count;
	}

	public void insertMusic(Music music) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		try {
			String nullColumnHack = "musicId = ? and author = ? and name = ? and url = ?";
				ContentValues cValues = new ContentValues();
				cValues.put("musicId", music.getMusicId());
				cValues.put("author", music.getAuthor());
				cValues.put("name", music.getName());
				cValues.put("url", music.getUrl());

				// insert returns -1 rather than throwing when it fails, so such a failure still
				// reaches setTransactionSuccessful.
				db.insert("music", nullColumnHack, cValues);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		dbHelper.close();
	}

	public void insertMusicList(ArrayList<Music> insertList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		try {
			String nullColumnHack = "musicId = ? and author = ? and name = ? and url = ?";
			for (Music music : insertList) {
				ContentValues cValues = new ContentValues();
				cValues.put("musicId", music.getMusicId());
				cValues.put("author", music.getAuthor());
				cValues.put("name", music.getName());
				cValues.put("url", music.getUrl());

				// A thrown exception skips setTransactionSuccessful, so endTransaction rolls back
				// the whole batch; rows that fail with a -1 return do not cause a rollback.
				db.insert("music", nullColumnHack, cValues);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		dbHelper.close();
	}

	public void updateMusic(Music music) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		try {
				ContentValues cValues = new ContentValues();
				cValues.put("author", music.getAuthor());
				cValues.put("name", music.getName());
				cValues.put("url", music.getUrl());

				// Matched by musicId: every row sharing it gets the same author, name and url, and
				// musicId itself is never changed.
				db.update("music", cValues, "musicId = ?",
						new String[] { String.valueOf(music.getMusicId()) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		dbHelper.close();
	
	}
}
