/*
 * Keeps sticker categories in the sticker_type table as pairs of stickerTypeId and name. Callers
 * can list all types, read one type by id, wipe the table, and insert or rename types in batches,
 * each batch running inside one transaction. Instances come from a lazily created singleton or
 * from the public constructor, and the database methods close the shared DBOpenHelper when done.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.StickerType;

import java.util.ArrayList;

public class StickerTypeDAO {
    private static StickerTypeDAO instance;
    private DBOpenHelper dbHelper;

    public StickerTypeDAO() {
        dbHelper = DBOpenHelper.getInstance();
    }

    public static synchronized StickerTypeDAO getInstance() {
        if (null == instance) {
            instance = new StickerTypeDAO();
        }
        return instance;
    }


    /**
     * Rows come in the table's default order; an exception while reading returns the types
     * collected up to that point.
     */
    public ArrayList<StickerType> queryAllType() {
        ArrayList<StickerType> infos = new ArrayList<StickerType>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("sticker_type", null, null,
                null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int Id = c.getInt(c.getColumnIndex("stickerTypeId"));
                    String name = c.getString(c.getColumnIndex("name"));
                    StickerType bean = new StickerType(Id, name);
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
     * Never returns null. With no matching row, the StickerType from the no-arg constructor comes
     * back unchanged; if several rows match, the loop overwrites the fields, so the last row wins.
     */
    public StickerType queryAllType(int type) {
        StickerType info = new StickerType();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("sticker_type", null, "stickerTypeId = ?"
                , new String[]{String.valueOf(type)},
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int Id = c.getInt(c.getColumnIndex("stickerTypeId"));
                    String name = c.getString(c.getColumnIndex("name"));
                    info.setId(Id);
                    info.setName(name);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
        return info;
    }

    /**
     * Removes every row and returns the count. This runs apart from insertTypes, so the table
     * stays empty until the next insert.
     */
    public int deleteAllTypes() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int sum = db.delete("sticker_type", null,
                null);
        dbHelper.close();
        return sum;
    }

    public void insertTypes(ArrayList<StickerType> stickers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The batch commits only if the loop finishes; an exception rolls back every insert of
        // this call. Inserting again over existing ids depends on the table's constraints, since a
        // rejected insert returns -1 without throwing.
        try {
            String whereClause = "stickerTypeId = ? and name = ?";
            for (StickerType item : stickers) {
                ContentValues cValues = new ContentValues();
                cValues.put("stickerTypeId", item.getId());
                cValues.put("name", item.getName());
                db.insert("sticker_type", whereClause, cValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

    public void updateTypes(ArrayList<StickerType> stickers) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the name is changed, matched on stickerTypeId; ids with no stored row are
            // skipped, not inserted.
            for (StickerType item : stickers) {
                ContentValues cValues = new ContentValues();
                cValues.put("name", item.getName());
                db.update("sticker_type", cValues, "stickerTypeId = ?",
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


}
