/*
 * Reads and writes cloud album media rows in the cloud_album_deail table, each row linking a
 * content item (id, type, cover picture, url) to an album id. Every public method takes the
 * database from the shared DBOpenHelper and calls its close before returning, which gives back
 * that helper's single permit, so database work from any DAO runs one call at a time. The
 * multi-row writes run inside a transaction, so a thrown exception leaves the table as it was.
 */
package com.ralsadex.lehuo.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.CloudMedaiItemBean;

import java.util.ArrayList;

public class CloudAlbumMediaDAO {

	private static CloudAlbumMediaDAO instance;
	private DBOpenHelper dbHelper;
	
	/**
	 * Lazily creates one shared instance; synchronized so two threads cannot both see null and
	 * build two.
	 */
	public static synchronized CloudAlbumMediaDAO getInstance(){
		if (instance == null){
			instance = new CloudAlbumMediaDAO();
		}
		return instance;
	}
	
	public CloudAlbumMediaDAO(){
		dbHelper = DBOpenHelper.getInstance();
	}
	
	/**
	 * Returns the rows whose albumId equals the argument, or an empty list when none match. Each
	 * bean is given the albumId argument rather than a value read from the row.
	 */
	public ArrayList<CloudMedaiItemBean> queryMediaByAlbumName(long albumId) {
        ArrayList<CloudMedaiItemBean> mediaPathList = new ArrayList<CloudMedaiItemBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("cloud_album_deail", null, "albumId = ?",
                new String[]{ String.valueOf(albumId)}, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                	long contentId = cursor.getLong(cursor.getColumnIndex("contentId"));
                	int contentType = cursor.getInt(cursor.getColumnIndex("contentType"));
                	String coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
                	String url = cursor.getString(cursor.getColumnIndex("url"));
                	CloudMedaiItemBean cmi = new CloudMedaiItemBean(albumId, contentId,contentType,coverPic,url);
                	mediaPathList.add(cmi);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Must follow every getWritableDatabase, because it also returns the helper's permit;
        // without it the next caller would block.
        dbHelper.close();
        return mediaPathList;
    }

    /**
     * Deletes per item, matching both contentId and albumId, and sums the counts. For example, two
     * items that each match one row give 2, and a repeated item adds 0 the second time. An empty
     * list returns 0.
     */
    public int deleteMedia(ArrayList<CloudMedaiItemBean> mediaPathList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int delNum = 0;
        for (int i = 0; i < mediaPathList.size(); i++) {
            int del = db.delete("cloud_album_deail", "contentId = ? and albumId = ?", new String[]{String.valueOf(mediaPathList.get(i).getContentId()),String.valueOf(mediaPathList.get(i).getAlbumId())});
            delNum += del;
        }
        dbHelper.close();
        return delNum;
    }

    public void insertMedia(ArrayList<CloudMedaiItemBean> mediaPathList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All inserts share one transaction. If any exception is thrown, setTransactionSuccessful
        // is skipped and endTransaction rolls back every row added so far.
        db.beginTransaction();
        try {
            String whereClause = "contentId = ? and albumId = ? and contentType = ? "
            		+ "and coverPic = ? and url = ?";
            for(CloudMedaiItemBean item : mediaPathList){
            	ContentValues cValues = new ContentValues();
            	cValues.put("contentId", item.getContentId());
            	cValues.put("albumId", item.getAlbumId());
            	cValues.put("contentType", item.getContentType());
            	cValues.put("coverPic", item.getCoverPic());
            	cValues.put("url", item.getUrl());
            	db.insert("cloud_album_deail", whereClause, cValues);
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
     * Matches rows by contentId alone, so the new album id, type, cover and url go to every row
     * with that id in any album. For example, contentId 7 stored under albums 1 and 2, updated
     * with albumId 3, leaves two rows, both in album 3.
     */
    public void updateMedia(ArrayList<CloudMedaiItemBean> mediaPathList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for(CloudMedaiItemBean item : mediaPathList){
            	ContentValues cValues = new ContentValues();
            	cValues.put("albumId", item.getAlbumId());
            	cValues.put("contentType", item.getContentType());
            	cValues.put("coverPic", item.getCoverPic());
            	cValues.put("url", item.getUrl());
                db.update("cloud_album_deail", cValues, "contentId = ?", new String[]{String.valueOf(item.getContentId())});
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
     * Replaces an album's media by deleting all rows for albumID and then inserting the list, both
     * in one transaction, so a thrown exception restores the old rows. Items keep their own
     * albumId, so an item whose id differs from albumID is added to that other album.
     */
    public void insertAndDeleteOld(long albumID, ArrayList<CloudMedaiItemBean> mediaPathList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	
        	db.delete("cloud_album_deail", "albumId = ?", new String[]{String.valueOf(albumID)});
        	
            String whereClause = "contentId = ? and albumId = ? and contentType = ? "
            		+ "and coverPic = ? and url = ?";
            for(CloudMedaiItemBean item : mediaPathList){
            	ContentValues cValues = new ContentValues();
            	cValues.put("contentId", item.getContentId());
            	cValues.put("albumId", item.getAlbumId());
            	cValues.put("contentType", item.getContentType());
            	cValues.put("coverPic", item.getCoverPic());
            	cValues.put("url", item.getUrl());
            	db.insert("cloud_album_deail", whereClause, cValues);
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
