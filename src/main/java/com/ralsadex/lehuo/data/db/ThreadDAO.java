/*
 * Maps rows of the thread table, each describing one download range, to ThreadInfo objects and
 * back. Rows are written by insertInfo, advanced by updateInfo, read singly by id or all together
 * by base URL, and removed by deleteInfo. No method keeps the database open between calls.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.data.db.PublicCons.DBCons;
import com.ralsadex.lehuo.model.ThreadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of thread_info: one byte range of a template download, keyed by its text id. Every method
 * opens the database through the shared helper and closes the helper before returning.
 */
public class ThreadDAO {

	/**
	 * This order fixes the cursor indices readInfo uses: 0 base URL, 1 real URL, 2 file path, 3
	 * start, 4 end, 5 id. Reordering it means changing readInfo too.
	 */
	private static final String[] COLUMNS = { DBCons.TB_THREAD_URL_BASE, DBCons.TB_THREAD_URL_REAL,
			DBCons.TB_THREAD_FILE_PATH, DBCons.TB_THREAD_START, DBCons.TB_THREAD_END,
			DBCons.TB_THREAD_ID };

	private DBOpenHelper dbHelper;

	public ThreadDAO() {
		dbHelper = DBOpenHelper.getInstance();
	}

	public void insertInfo(ThreadInfo info) {
		ContentValues values = new ContentValues();
		values.put(DBCons.TB_THREAD_URL_BASE, info.baseUrl);
		values.put(DBCons.TB_THREAD_URL_REAL, info.realUrl);
		// Only the path is stored; readInfo rebuilds the File from it.
		values.put(DBCons.TB_THREAD_FILE_PATH, info.dlLocalFile.getAbsolutePath());
		values.put(DBCons.TB_THREAD_START, info.start);
		values.put(DBCons.TB_THREAD_END, info.end);
		values.put(DBCons.TB_THREAD_ID, info.id);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.insert(DBCons.TB_THREAD, null, values);
		} finally {
			dbHelper.close();
		}
	}

	public void deleteInfo(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// An id with no row deletes nothing.
			db.delete(DBCons.TB_THREAD, DBCons.TB_THREAD_ID + "=?", new String[] { id });
		} finally {
			dbHelper.close();
		}
	}

	/** Saves the range's current start (the next byte to fetch). */
	public void updateInfo(ThreadInfo info) {
		ContentValues values = new ContentValues();
		// Only the start column is written; end, URLs and path keep their inserted values. No row
		// changes if none has this id.
		values.put(DBCons.TB_THREAD_START, info.start);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.update(DBCons.TB_THREAD, values, DBCons.TB_THREAD_ID + "=?",
					new String[] { info.id });
		} finally {
			dbHelper.close();
		}
	}

	public ThreadInfo queryInfo(String id) {
		ThreadInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(DBCons.TB_THREAD, COLUMNS, DBCons.TB_THREAD_ID + "=?",
					new String[] { id }, null, null, null);
			// With no matching row, info stays null and the caller gets null back.
			if (cursor.moveToFirst()) {
				info = readInfo(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return info;
	}

	/** All ranges recorded for the download of baseUrl. */
	public List<ThreadInfo> queryInfos(String baseUrl) {
		List<ThreadInfo> infos = new ArrayList<ThreadInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(DBCons.TB_THREAD, COLUMNS, DBCons.TB_THREAD_URL_BASE + "=?",
					new String[] { baseUrl }, null, null, null);
			// No rows gives an empty list, never null.
			while (cursor.moveToNext()) {
				infos.add(readInfo(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return infos;
	}

	private ThreadInfo readInfo(Cursor cursor) {
		return new ThreadInfo(new File(cursor.getString(2)), cursor.getString(0),
				cursor.getString(1), cursor.getInt(3), cursor.getInt(4), cursor.getString(5));
	}
}
