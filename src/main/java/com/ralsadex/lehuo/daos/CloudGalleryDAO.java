/*
 * Keeps a per-user copy of cloud gallery records in the cloud_gallery table, and every query and
 * write filters or tags rows by the "user_id" string read from SharedPreferenceUtil. Reads turn
 * rows into CloudGallery objects. insertCloudGalleryLists swaps the user's whole set in one
 * transaction through insertACloudGallery, and the other methods delete, update or test a single
 * gallery by album id. Each method pairs the helper's getWritableDatabase with its close to return
 * the shared permit.
 */
package com.ralsadex.lehuo.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudGalleryDAO {

	private static CloudGalleryDAO instance = null;
	DBOpenHelper dbHelper;

	public static synchronized CloudGalleryDAO getInstance(){
		if (instance == null){
			instance = new CloudGalleryDAO();
		}
		return instance;
	}

	public CloudGalleryDAO(){
		dbHelper = DBOpenHelper.getInstance();
	}

	/**
	 * Returns the current user's galleries, or an empty list when none are stored. The createTime
	 * column fills the created-time field.
	 */
	public List<CloudGalleryBean.CloudGallery> getCloudGalleryLists(){
		List<CloudGalleryBean.CloudGallery> cloudGalleries = new ArrayList<CloudGalleryBean.CloudGallery>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cloud_gallery", null, "uId = ?", new String[]{SharedPreferenceUtil.getStringData("user_id")}, null, null, null);
		if(cursor!=null){
			try {
				while(cursor.moveToNext()){
					CloudGalleryBean.CloudGallery cloudGallery = new CloudGalleryBean().new CloudGallery();
					cloudGallery.setAlbumId(cursor.getLong(cursor.getColumnIndex("albumId")));
					cloudGallery.setCoverpic(cursor.getString(cursor.getColumnIndex("coverPic")));
					cloudGallery.setCreatedTime(cursor.getLong(cursor.getColumnIndex("createTime")));
					cloudGallery.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					cloudGallery.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					cloudGalleries.add(cloudGallery);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.close();
		LogUtil.e("zc", "cloudGalleries in DB" +cloudGalleries);
		
		return cloudGalleries;
	}

	/**
	 * Deletes all of the current user's rows and then inserts the given ones, so the stored set
	 * ends up matching the list. For example, stored albums 1, 2 and 3 with a list of 2 and 4
	 * leaves 2 and 4.
	 */
	public void insertCloudGalleryLists(List<CloudGalleryBean.CloudGallery> cloudsGallerys){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("cloud_gallery", "uId = ?", new String[]{SharedPreferenceUtil.getStringData("user_id")});
			for (CloudGalleryBean.CloudGallery cg : cloudsGallerys) {
				insertACloudGallery(db, cg);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// failure leaves the transaction unmarked, so it is rolled back
		} finally{
			db.endTransaction();
		}
		dbHelper.close();
	}

	/**
	 * Skips null entries and stamps each row with the user id read at insert time. It runs inside
	 * the caller's open transaction and does not close the database itself.
	 */
	private void insertACloudGallery(SQLiteDatabase db, CloudGalleryBean.CloudGallery cloudsGallery){
		if(cloudsGallery != null){
			ContentValues values = new ContentValues();
			values.put("albumId",cloudsGallery.getAlbumId());
			values.put("coverPic",cloudsGallery.getCoverpic());
			values.put("createTime",cloudsGallery.getCreatedTime());
			values.put("description", cloudsGallery.getDescription());
			values.put("title", cloudsGallery.getTitle());
			values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
			db.insert("cloud_gallery", "albumId = ? and coverPic = ? and createTime = ? and description = ? and title = ? and uId = ?", values);
		}
	}


	public void delCloudGalleryById(long albumID){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.delete("cloud_gallery","albumId = ? and uId = ?",new String[]{albumID+"",SharedPreferenceUtil.getStringData("user_id")});
		} catch (Exception e) {
		}
		dbHelper.close();	
	}
	/**
	 * Rewrites cover, time, description and title for the row with the current user and this album
	 * id; the album id itself is not changed. A null argument still opens and closes the database,
	 * which keeps the permit balanced.
	 */
	public void updataCloudGallery(CloudGalleryBean.CloudGallery cloudGallery) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(cloudGallery != null){
			ContentValues values = new ContentValues();
			values.put("coverPic", cloudGallery.getCoverpic());
			values.put("createTime", cloudGallery.getCreatedTime());
			values.put("description", cloudGallery.getDescription());
			values.put("title", cloudGallery.getTitle());
			try {
				db.update("cloud_gallery", values, "uId = ? and albumId = ?", new String[]{SharedPreferenceUtil.getStringData("user_id"),cloudGallery.getAlbumId()+""});
			} catch (Exception e) {
			}
		}
		dbHelper.close();
	}
	/**
	 * Returns true when at least one row has this album id and the current user id.
	 */
	public boolean existIdGallery(long id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("cloud_gallery", null, "albumId = ? and uId = ?", new String[]{""+id,SharedPreferenceUtil.getStringData("user_id")}, null, null, null);
		boolean isEixt = false;
		if(cursor!=null){
			try {
				int cursorCount = cursor.getCount();
				if(cursorCount>0){
					isEixt = true;
				}
			} catch (Exception e) {
			}finally{
				dbHelper.close();
				cursor.close();
			}
			return isEixt;
		}
		dbHelper.close();
		cursor.close();
		return isEixt;
	}
}
