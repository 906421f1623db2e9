/*
 * Stores template category names in templete_type_table, one type_name value per row.
 * insertCatogry and delCatogryByName each open the database, make one change and close both the
 * database and the helper, and insertCatogrys pairs them into a replace-by-name for every category
 * in a list. queryCatogrys reads all names back as TempleteCategory objects.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.TempleteCategory;

import java.util.ArrayList;
import java.util.List;

public class TempleteCatogryDAO {
    /**
     * Not a singleton; each instance fetches the helper from DBOpenHelper.getInstance() once.
     */
    private DBOpenHelper dbHelper = DBOpenHelper.getInstance();

    /**
     * 插入分类
     */
    public void insertCatogry(TempleteCategory catogry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cValues = new ContentValues();
        cValues.put("type_name", catogry.getType());

        db.insert("templete_type_table", null, cValues);
        db.close();
        dbHelper.close();
    }

    /**
     * 插入分类集合
     */
    public void insertCatogrys(List<TempleteCategory> catogrys) {
        // A null or empty list does nothing. Deleting by name before each insert keeps one row per
        // name: a list of A and A deletes A, inserts it, deletes it again and inserts it again,
        // ending with one row. Each step opens and closes the database outside any transaction, so
        // a failure midway keeps the categories already written.
        if (catogrys != null && catogrys.size() > 0) {
            for (TempleteCategory templeteCatogry : catogrys) {
                delCatogryByName(templeteCatogry.getType());
                insertCatogry(templeteCatogry);
            }
        }

    }

    /**
     * 删除某个分类
     *
     * @param typename 类型名字
     */
    public void delCatogryByName(String typename) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("templete_type_table", "type_name = ?", new String[]{typename});
        db.close();
        dbHelper.close();
    }

    /**
     * 查找所有的分类
     */
    public List<TempleteCategory> queryCatogrys() {
        List<TempleteCategory> catogrys = new ArrayList<TempleteCategory>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        TempleteCategory catogry;

        Cursor cursor = db.query("templete_type_table", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    catogry = new TempleteCategory(cursor.getString(cursor.getColumnIndex("type_name")));
                    catogrys.add(catogry);
                }
            } catch (Exception e) {
                // On a read error null is returned instead of a partial list, after the finally
                // block closes the cursor, database and helper, so callers must handle null.
                return null;
            } finally {
                cursor.close();
                db.close();
                dbHelper.close();
            }


        } else {
            cursor.close();
            db.close();
            dbHelper.close();
        }

        return catogrys;
    }
}
