/*
 * Stores and reads the media items of cloud albums in the cloud_album_deail table, where each row
 * pairs an albumId with a contentId plus its type, cover and url. Every method gets the database
 * from the shared DBOpenHelper and calls dbHelper.close() before returning. Getting the database
 * holds the helper's single semaphore permit, so DAO calls never overlap, and close hands that
 * permit to the next caller. The methods that write several rows wrap them in one transaction, so
 * a thrown exception rolls back the whole batch.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.CloudMedaiItemBean;

import java.util.ArrayList;

public class CloudAlbumMediaDAO {

	private static CloudAlbumMediaDAO instance;

	/**
	 * Synchronized lazy creation, so two threads racing on the first call still share one DAO.
	 */
	public synchronized static CloudAlbumMediaDAO getInstance() {
		if (instance == null) {
			instance = new CloudAlbumMediaDAO();
		}
		return instance;
	}

	private DBOpenHelper dbHelper;

	public CloudAlbumMediaDAO() {
		dbHelper = DBOpenHelper.getInstance();
	}

	/**
	 * 
	 * 根据albumId查询CloudMedaiItemBean
	 * 
	 * @param albumId
	 * @return
	 */
	public ArrayList<CloudMedaiItemBean> queryMediaByAlbumName(long albumId) {
		ArrayList<CloudMedaiItemBean> list = new ArrayList<CloudMedaiItemBean>();
		// Takes the helper's only permit; the dbHelper.close() near the end is what hands it back
		// to the next caller.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The album id is bound as text, e.g. 42 becomes "42", and compared against the LONG
		// column; all columns are fetched and then read by name.
		Cursor cursor = db.query("cloud_album_deail", null,
				"albumId = ?", new String[] { String.valueOf(albumId)}, null,
				null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long contentId = cursor.getLong(cursor
							.getColumnIndex("contentId"));
					int contentType = cursor.getInt(cursor
							.getColumnIndex("contentType"));
					String coverPic = cursor.getString(cursor
							.getColumnIndex("coverPic"));
					String url = cursor.getString(cursor
							.getColumnIndex("url"));
					// albumId comes from the argument rather than the row, which is equal to it by
					// the where clause.
					CloudMedaiItemBean bean = new CloudMedaiItemBean(
							 albumId, contentId,
							contentType, coverPic, url);
					list.add(bean);
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.close();
		return list;
	}

	/**
	 * 
	 * 按contentId和albumId删除对应的CloudMedaiItemBean列表
	 * 
	 * @param deleteList
	 * @return
	 */
	public int deleteMedia(ArrayList<CloudMedaiItemBean> deleteList) {
		// There is no transaction here, so each delete commits on its own; two items matching 1
		// and 0 rows make the method return 1.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		try {
		for (int i = 0; i < deleteList.size(); i++) {

			int onceCount = db
					.delete("cloud_album_deail", "contentId = ? and albumId = ?",
							new String[] {
									String.valueOf(deleteList.get(i)
											.getContentId()),
							        String.valueOf(deleteList.get(i)
									.getAlbumId())});
			count += onceCount;
		}
		} finally {
			// Runs even if the loop throws part way, so the permit is still returned.
			dbHelper.close();
		}
		return count;
	}

	/**
	 * 
	 * 插入CloudMedaiItemBean列表
	 * 
	 * @param insertList
	 */
	public void insertMedia(ArrayList<CloudMedaiItemBean> insertList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		try {
			String nullColumnHack = "contentId = ? and albumId = ? and contentType = ? and coverPic = ? and url = ?";
			for (CloudMedaiItemBean item : insertList) {
				ContentValues cValues = new ContentValues();
				cValues.put("contentId", item.getContentId());
				cValues.put("albumId", item.getAlbumId());
				cValues.put("contentType", item.getContentType());
				cValues.put("coverPic", item.getCoverPic());
				cValues.put("url", item.getUrl());

				// insert reports a failed row by returning -1 rather than throwing, so that row
				// does not roll back the others; only a thrown exception skips
				// setTransactionSuccessful.
				db.insert("cloud_album_deail", nullColumnHack,
						cValues);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If setTransactionSuccessful was not reached, this rolls back every insert made in
			// this call.
			db.endTransaction();
		}
		dbHelper.close();
	}

	/**
	 * 
	 * 修改CloudMedaiItemBean列表
	 * 
	 * @param updateList
	 */
	public void updateMedia(ArrayList<CloudMedaiItemBean> updateList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		try {
			for (CloudMedaiItemBean item : updateList) {
				ContentValues cValues = new ContentValues();
				cValues.put("albumId", item.getAlbumId());
				cValues.put("contentType", item.getContentType());
				cValues.put("coverPic", item.getCoverPic());
				cValues.put("url", item.getUrl());

				// Rows are matched by contentId alone, so every row with that contentId, in any
				// album, receives these values, including the item's albumId.
				db.update("cloud_album_deail", cValues,
						"contentId = ?",
						new String[] { String.valueOf(item.getContentId()) });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		dbHelper.close();
	}
	/**
	 * 
	 * 先删除该相册原来所有的内容，再插入新的内容
	 */
	public void insertAndDeleteOld(long albumID,
			ArrayList<CloudMedaiItemBean> insertList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so if anything throws, the album
			// keeps its old rows. Rows are deleted by albumID, but each new row is inserted under
			// its item's own albumId.
			db.delete("cloud_album_deail", "albumId = ?",new String[]{String.valueOf(albumID)});
			String nullColumnHack = "contentId = ? and albumId = ? and contentType = ? and coverPic = ? and url = ?";
			for (CloudMedaiItemBean item : insertList) {
				ContentValues cValues = new ContentValues();
				cValues.put("contentId", item.getContentId());
				cValues.put("albumId", item.getAlbumId());
				cValues.put("contentType", item.getContentType());
				cValues.put("coverPic", item.getCoverPic());
				cValues.put("url", item.getUrl());

				db.insert("cloud_album_deail", nullColumnHack,
						cValues);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		dbHelper.close();
	}
}
