/*
 * Caches the current user's cloud albums in the cloud_gallery table. Every row written is tagged
 * with the user_id read from SharedPreferenceUtil, and every read, update and delete is filtered
 * by it, so each user id sees only its own rows. Public methods get the database from DBOpenHelper
 * and close it themselves, which takes and then frees the helper's single permit.
 * insertACloudGallery instead works on the handle its caller passes in. Replacing the whole list
 * is a delete followed by inserts inside one transaction.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.model.CloudGalleryBean.CloudGallery;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudGalleryDAO {

    private static CloudGalleryDAO instance = null;
    DBOpenHelper dbHelper;

    public synchronized static CloudGalleryDAO getInstance() {
        if (instance == null) {
            instance = new CloudGalleryDAO();
        }
        return instance;
    }

    public CloudGalleryDAO() {
        dbHelper = DBOpenHelper.getInstance();
    }

    public List<CloudGallery> getCloudGalleryLists() {
        List<CloudGallery> cloudGalleries = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("cloud_gallery", null, "uId = ?", new String[]{SharedPreferenceUtil.getStringData("user_id")}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // CloudGallery is an inner class, so each row needs a new enclosing
                    // CloudGalleryBean to construct it.
                    CloudGallery cloudGallery = new CloudGalleryBean().new CloudGallery();
                    cloudGallery.setAlbumId(cursor.getLong(cursor.getColumnIndex("albumId")));
                    cloudGallery.setCoverpic(cursor.getString(cursor.getColumnIndex("coverPic")));
                    // The table's createTime column feeds the bean's createdTime, and
                    // insertACloudGallery writes it back the same way.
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
        LogUtil.e("zc", "cloudGalleries in DB" + cloudGalleries);
        return cloudGalleries;
    }

    /**
     * 删除当前用户的全部相册后插入新的列表
     *
     * @param cloudsGallerys
     */
    public void insertCloudGalleryLists(List<CloudGallery> cloudsGallerys) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clears only this user's albums. Because the delete and the inserts share a
            // transaction and any exception skips setTransactionSuccessful, a failure leaves the
            // previous list in place.
            db.delete("cloud_gallery", "uId = ?", new String[]{SharedPreferenceUtil.getStringData("user_id")});
            for (CloudGallery cloudsGallery : cloudsGallerys) {
                // The open handle is passed on instead of calling getWritableDatabase again. This
                // thread already holds the semaphore's single permit, so a second acquire here
                // would block forever.
                insertACloudGallery(db,cloudsGallery);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

    private void insertACloudGallery(SQLiteDatabase db,CloudGallery cloudsGallery) {
        // Null entries are skipped, so the stored count can be lower than the list size.
        if (cloudsGallery != null) {
            ContentValues values = new ContentValues();
            values.put("albumId", cloudsGallery.getAlbumId());
            values.put("coverPic", cloudsGallery.getCoverpic());
            values.put("createTime", cloudsGallery.getCreatedTime());
            values.put("description", cloudsGallery.getDescription());
            values.put("title", cloudsGallery.getTitle());
            values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
            db.insert("cloud_gallery", "albumId = ? and coverPic = ? and createTime = ? and description = ? and title = ? and uId = ?",values);
        }
    }

    public void delCloudGalleryById(long albumId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // ""+albumId turns the id into its decimal text for binding, e.g. 7 becomes "7".
            db.delete("cloud_gallery", "albumId = ? and uId = ?",new String[]{""+albumId,SharedPreferenceUtil.getStringData("user_id")});
        } catch (Exception e) {
        }
        dbHelper.close();
    }

    public void updataCloudGallery(CloudGallery cloudGallery) {
        // The database is opened before the null check, so the close below always balances this
        // acquire, even for a null argument.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (cloudGallery != null) {
            ContentValues values = new ContentValues();
            values.put("coverPic", cloudGallery.getCoverpic());
            values.put("createTime", cloudGallery.getCreatedTime());
            values.put("description", cloudGallery.getDescription());
            values.put("title", cloudGallery.getTitle());
            try {
                // albumId appears only in the where clause, never in values, so an update cannot
                // move an album to another id; when nothing matches, nothing changes.
                db.update("cloud_gallery", values, "uId = ? and albumId = ?",new String[]{SharedPreferenceUtil.getStringData("user_id"),""+cloudGallery.getAlbumId()});
            } catch (Exception e) {
            }
        }
        dbHelper.close();
    }

    public boolean existIdGallery(long albumId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the row count is used; the columns fetched are never read.
        Cursor cursor = db.query("cloud_gallery", null, "albumId = ? and uId = ?", new String[]{""+albumId,SharedPreferenceUtil.getStringData("user_id")}, null, null, null);
        if (cursor != null) {
            int count;
            try {
                // Every return path closes both the helper and the cursor, so the permit is
                // released whichever branch is taken.
                count = cursor.getCount();
            } catch (Exception e) {
                dbHelper.close();
                cursor.close();
                return false;
            }
            if (count > 0) {
                dbHelper.close();
                cursor.close();
                return true;
            }
        }
        dbHelper.close();
        cursor.close();
        return false;
    }
}
