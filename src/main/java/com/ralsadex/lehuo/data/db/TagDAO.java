/*
 * Keeps a local copy of tags in the tag table, keyed by tagId, and converts rows to and from Tag
 * objects. Each method gets the database from the shared DBOpenHelper and closes the helper before
 * returning. insertTags and updateTags group their writes in one transaction, while deleteTags
 * issues its deletes one at a time; new tags must go through insertTags, since updateTags only
 * changes rows that already exist.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.Tag;

import java.util.ArrayList;

public class TagDAO {
    private static TagDAO instance;
    private DBOpenHelper dbHelper = DBOpenHelper.getInstance();

    /**
     * Creates the instance lazily on first call; synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized TagDAO getInstance () {
        if (instance == null) {
            instance = new TagDAO();
        }

        return instance;
    }

    /**
     * 从数据库表tag查询出所有tag数据
     */
    public ArrayList<Tag> queryAllTags() {
        ArrayList<Tag> list = new ArrayList<Tag>();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All columns of all rows, in no given order; an empty table yields an empty list.
        Cursor cursor = db.query("tag", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int tagId = cursor.getInt(cursor.getColumnIndex("tagId"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    String icon = cursor.getString(cursor.getColumnIndex("icon"));
                    int storyCount = cursor.getInt(cursor.getColumnIndex("storyCount"));
                    long viewCount = cursor.getLong(cursor.getColumnIndex("viewCount"));

                    Tag tag = new Tag(tagId, name, description, image, icon, storyCount, viewCount);
                    list.add(tag);
                }
                cursor.close();
            } catch (Exception e) {
                // If reading fails the trace is printed and the tags read before the failure are
                // returned.
                e.printStackTrace();
            }
        }

        dbHelper.close();
        return list;
    }

    /**
     * 从数据库表tag删除tag
     * @param deleteList 待删除的tag列表
     * @return 删除的tag数目
     */
    public int deleteTags(ArrayList<Tag> deleteList) {
        int count =0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One delete per tag and no transaction, so a failure partway keeps the earlier deletes.
        // An empty list returns 0, and a tagId listed twice counts once, because the second delete
        // finds no row.
        for (int i=0; i<deleteList.size(); i++) {
            count += db.delete("tag", "tagId = ? ", new String[]{String.valueOf(deleteList.get(i).getTagId())});
        }
        dbHelper.close();

        return count;
    }

    /**
     * 从数据库表tag删除所有tag
     * @return 删除的tag数目
     */
    public int deleteAllTags() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause applies the delete to every row in the table.
        int count = db.delete("tag", null, null);
        dbHelper.close();

        return count;
    }

    /**
     * 保存到本地的tag表
     * @param insertList 新插入的tag
     */
    public void insertTags(ArrayList<Tag> insertList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // All inserts commit together and an exception rolls all of them back; a single failed
        // insert returns -1 instead of throwing, so it is skipped without undoing the others.
        db.beginTransaction();
        try {
            for (Tag tag : insertList) {
                ContentValues cv = new ContentValues();
                cv.put("tagId", tag.getTagId());
                cv.put("name", tag.getName());
                cv.put("description", tag.getDescription());
                cv.put("image", tag.getImage());
                cv.put("icon", tag.getIcon());
                cv.put("storyCount", tag.getStoryCount());
                cv.put("viewCount", tag.getViewCount());

                String nullColumnHack = "tagId = ? and "
                        + "name = ? and "
                        + "description = ? and "
                        + "image = ? and "
                        + "icon = ? and "
                        + "storyCount = ? and "
                        + "viewCount = ?";
                db.insert("tag", nullColumnHack, cv);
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
     * tag表已有tag更新策略：
     *  按tagId匹配，更新其余字段。
     */
    public void updateTags(ArrayList<Tag> updateList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // A tag whose tagId is not yet in the table is not added: update then touches zero
            // rows and no error is raised.
            for (Tag tag : updateList) {
                ContentValues cv = new ContentValues();
                cv.put("name", tag.getName());
                cv.put("description", tag.getDescription());
                cv.put("image", tag.getImage());
                cv.put("icon", tag.getIcon());
                cv.put("storyCount", tag.getStoryCount());
                cv.put("viewCount", tag.getViewCount());

                db.update("tag", cv, "tagId = ?", new String[]{String.valueOf(tag.getTagId())});
            }

            // Reached only if no exception was thrown, so a failure undoes every update in this
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        dbHelper.close();
    }
}
