/*
 * Stores and reads story-editing scenes in scene_table, mapping each Scenes object to the columns
 * sceneId, absolutePath, sceneIcon, rootPath and templeteId. Methods get a writable database from
 * the shared DBOpenHelper for each call and close the helper at the end, so no connection is kept
 * between calls. Reads turn cursor rows back into Scenes objects, and an exception while mapping
 * rows makes the result null rather than a partial list. Deleting by template URL first resolves
 * the URL to a template id through TempleteTaskDAO, then deletes by that id.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能 ：故事编辑：场景数据处理
 */
public class ScenesDAO {
    /**
     * Shared helper from DBOpenHelper.getInstance(); each method opens a database from it and
     * closes it again before returning.
     */
    private DBOpenHelper dbHelper;


    public ScenesDAO() {
        dbHelper = DBOpenHelper.getInstance();
    }

    /**
     * 更新场景
     *
     * @param scenesList
     */
    public void updateScenes(List<Scenes> scenesList) {
        // A null or empty list does nothing. Each scene is updated in its own call, so each one
        // opens and closes the database and no transaction spans the list.
        if (scenesList != null && scenesList.size() > 0) {
            for (Scenes sce : scenesList) {
                updateScenes(sce);
            }
        }
    }

    /**
     * 更新场景
     *
     * @param sce
     */
    public void updateScenes(Scenes sce) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sceneId", sce.getScenesId());
        values.put("absolutePath", sce.getAbsolutePath());
        values.put("sceneIcon", sce.getIconUrl());
        values.put("rootPath", sce.getRootPath());
        values.put("templeteId", sce.getTemplateId());
        // Rows are matched on sceneId, which is also written back with its own value. A scene with
        // no existing row changes nothing, because update does not insert. The id is converted to
        // text to serve as the bind argument.
        db.update("scene_table", values, "sceneId = ?",
                new String[]{"" + sce.getScenesId()});
        db.close();
        dbHelper.close();
    }

    /**
     * 插入场景信息，更新场景表
     *
     * @param scenesList
     */
    public void insertScenes(List<Scenes> scenesList) {
        if (scenesList != null && scenesList.size() > 0) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The whole list is written in one transaction. SQLiteDatabase.insert reports a failed
            // row by returning -1 instead of throwing, so a row rejected by the table's
            // constraints is skipped and the rest are still committed.
            db.beginTransaction();
            for (Scenes sce : scenesList) {
                ContentValues values = new ContentValues();
                values.put("sceneId", sce.getScenesId());
                values.put("absolutePath", sce.getAbsolutePath());
                values.put("sceneIcon", sce.getIconUrl());
                values.put("rootPath", sce.getRootPath());
                values.put("templeteId", sce.getTemplateId());
                // No check for an existing sceneId is made here, so whether a repeated id adds a
                // second row or is rejected depends on the table's constraints.
                db.insert("scene_table",
                        "sceneId = ? and absolutePath = ? and sceneIcon = ? and rootPath = ? and templeteId = ? ",
                        values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();
        }

    }

    /**
     * 插入场景信息，更新场景表
     *
     * @param sce
     */
    public void insertScenes(Scenes sce) {
        // Logs the template id, then writes a single row outside any transaction.
        LogUtil.e("zc", "ttid" + sce.getTemplateId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sceneId", sce.getScenesId());
        values.put("absolutePath", sce.getAbsolutePath());
        values.put("sceneIcon", sce.getIconUrl());
        values.put("rootPath", sce.getRootPath());
        values.put("templeteId", sce.getTemplateId());
        db.insert("scene_table",
                "sceneId = ? and absolutePath = ? and sceneIcon = ? and rootPath = ? and templeteId = ? ",
                values);
        db.close();
        dbHelper.close();
    }

    /**
     * 根据场景 id 查询场景表数据
     *
     * @param sceneId
     */
    public Scenes getScenesById(String sceneId) {
        // If several rows share the sceneId, only the first is read; null is returned when none
        // match.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("scene_table", null,
                "sceneId = ?", new String[]{sceneId}, null, null, null);
        Scenes scenes = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The Scenes constructor takes templeteId first, read as an int, followed by
                    // sceneId, absolutePath, sceneIcon and rootPath, which differs from the column
                    // order used when writing.
                    scenes = new Scenes(cursor.getInt(cursor
                            .getColumnIndex("templeteId")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneId")),
                            cursor.getString(cursor
                                    .getColumnIndex("absolutePath")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneIcon")),
                            cursor.getString(cursor
                                    .getColumnIndex("rootPath")));
                }
            } catch (Exception e) {
                // A mapping failure returns null, the same result as a missing row, so callers
                // cannot tell the two apart.
                scenes = null;
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return scenes;
        }
        cursor.close();
        dbHelper.close();
        return scenes;
    }

    /**
     * 根据模板id获取所有场景信息
     *
     * @param templateId 模板id
     * @return 所有的场景信息
     */
    public List<Scenes> getScenesByTemplateId(String templateId) {
        // Returns an empty list when no row has the given templeteId and null when reading a row
        // throws. For example, two rows with templeteId 5 queried with "5" give a list of two
        // Scenes.
        List<Scenes> scenesList = new ArrayList<Scenes>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("scene_table", null,
                "templeteId = ?", new String[]{templateId}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Scenes scene = new Scenes(cursor.getInt(cursor
                            .getColumnIndex("templeteId")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneId")),
                            cursor.getString(cursor
                                    .getColumnIndex("absolutePath")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneIcon")),
                            cursor.getString(cursor
                                    .getColumnIndex("rootPath")));
                    scenesList.add(scene);
                }
            } catch (Exception e) {
                scenesList = null;
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return scenesList;
        }
        cursor.close();
        dbHelper.close();
        return scenesList;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that templeteId.
     */
    public int delScenesByTemplateId(String templateId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int sum = db.delete("scene_table", "templeteId = ?", new String[]{templateId});
        db.close();
        dbHelper.close();
        return sum;
    }

    /**
     * 获取所有场景信息
     */
    public List<Scenes> getScenes() {
        // Reads every row with no ordering clause. As with the query by template id, an empty
        // table gives an empty list and a mapping error gives null.
        List<Scenes> scenesList = new ArrayList<Scenes>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("scene_table", null, null, null,
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Scenes scene = new Scenes(cursor.getInt(cursor
                            .getColumnIndex("templeteId")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneId")),
                            cursor.getString(cursor
                                    .getColumnIndex("absolutePath")),
                            cursor.getString(cursor
                                    .getColumnIndex("sceneIcon")),
                            cursor.getString(cursor
                                    .getColumnIndex("rootPath")));
                    scenesList.add(scene);
                }
            } catch (Exception e) {
                scenesList = null;
            } finally {
                cursor.close();
                dbHelper.close();
            }
            return scenesList;
        }
        cursor.close();
        dbHelper.close();
        return scenesList;

    }

    public void delScenesByTemplateUrl(String templateUrl) {
        TempleteTaskDAO daoTask = new TempleteTaskDAO();
        // The URL is resolved through TempleteTaskDAO.queryInfo; if that returns null, nothing is
        // deleted. On a match, every scene row whose templeteId equals the task's template id is
        // removed.
        TempleteTaskInfo info = (TempleteTaskInfo) daoTask.queryInfo(templateUrl);
        if (info != null) {
            LogUtil.e("zc", "del: templateUrl  id" + info.tempId);
            delScenesByTemplateId(info.getTemplateId());
        }
    }

    public void delScenesByRootPath(String rootPath) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The given value is compared with the absolutePath column, so only rows whose stored
        // absolutePath equals it exactly are removed.
        db.delete("scene_table", "absolutePath = ?", new String[]{rootPath});
        db.close();
        dbHelper.close();
    }

}
