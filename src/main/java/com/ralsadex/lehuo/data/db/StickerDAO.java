/*
 * Keeps stickers in the sticker table, with each row holding stickerId, stickerTypeId and url.
 * Stickers are read by type and deleted one by one by id. They are inserted or updated in batches,
 * each batch inside a single transaction, and insertAndDeleteOld replaces the rows of one type
 * within one transaction. The database methods take a writable database from the shared
 * DBOpenHelper and close the helper when finished.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.Sticker;

import java.util.ArrayList;

public class StickerDAO {
    /**
     * Created on the first getInstance call. The constructor is public, so other instances can
     * exist, but they all use the same DBOpenHelper.
     */
    private static StickerDAO instance;
    private DBOpenHelper dbHelper;

    public StickerDAO() {
        dbHelper = DBOpenHelper.getInstance();
    }

    public static synchronized StickerDAO getInstance() {
        if (null == instance) {
            instance = new StickerDAO();
        }
        return instance;
    }

    /**
     * The type is bound as text, so 3 becomes "3". Each Sticker is built with the requested type
     * rather than the stored column, which the where clause makes equal. If reading throws, the
     * stickers collected so far are returned.
     */
    public ArrayList<Sticker> queryItemsByType(int type) {
        ArrayList<Sticker> infos = new ArrayList<Sticker>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("sticker", null, "stickerTypeId = ?",
                new String[]{String.valueOf(type)}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int Id = c.getInt(c.getColumnIndex("stickerId"));
                    String url = c.getString(c.getColumnIndex("url"));
                    Sticker bean = new Sticker(Id, type, url);
                    infos.add(bean);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
        return infos;
    }

    /**
     * Issues one delete per sticker and adds up the affected counts, without a transaction. For
     * three stickers of which two exist, the result is 2; an empty list gives 0.
     */
    public int deleteStickers(ArrayList<Sticker> deleteStickers) {
        int sum = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (int i = 0; i < deleteStickers.size(); i++) {
            sum += db.delete("sticker", "stickerId = ? ",
                    new String[]{String.valueOf(deleteStickers.get(i).getId())});
        }
        dbHelper.close();
        return sum;
    }

    public void insertStickers(ArrayList<Sticker> stickers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the whole batch. An insert rejected by a constraint returns -1 instead of throwing, so
        // it does not trigger this rollback.
        try {
            String whereClause = "stickerId = ? and stickerTypeId = ? and url = ?";
            for (Sticker item : stickers) {
                ContentValues cValues = new ContentValues();
                cValues.put("stickerId", item.getId());
                cValues.put("stickerTypeId", item.getType());
                cValues.put("url", item.getUrl());
                db.insert("sticker", whereClause, cValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

    public void updateStickers(ArrayList<Sticker> stickers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Sticker item : stickers) {
                ContentValues cValues = new ContentValues();
                cValues.put("stickerTypeId", item.getType());
                cValues.put("url", item.getUrl());
                // Only type and url are rewritten, matched by stickerId; stickers without a stored
                // row are not inserted.
                db.update("sticker", cValues, "stickerId = ?",
                        new String[]{String.valueOf(item.getId())});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

    public void insertAndDeleteOld(int type, ArrayList<Sticker> stickers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The old rows of this type are deleted in the same transaction as the new inserts, so
            // an exception leaves the previous set in place. Each sticker is stored under its own
            // getType value, not under the type argument.
            db.delete("sticker", "stickerTypeId = ?",
                    new String[]{String.valueOf(type)});
            String whereClause = "stickerId = ? and stickerTypeId = ? and url = ?";
            for (Sticker item : stickers) {
                ContentValues cValues = new ContentValues();
                cValues.put("stickerId", item.getId());
                cValues.put("stickerTypeId", item.getType());
                cValues.put("url", item.getUrl());
                db.insert("sticker", whereClause, cValues);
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
