/*
 * Saves and loads story drafts in the story_draft table, using the draft's time string as its key.
 * On write, Gson turns the entity scene list and the template scene list into JSON, and the edit
 * caches are stored through the draft's own JSON method; getDraftFromCursor reverses this for each
 * row read. insertOrUpdate first queries by time and then either updates the matching rows or
 * inserts a new one. A single eagerly created instance is reached through getInstance.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.storyedit.model.EntityScene;

import java.util.ArrayList;

public class StoryDraftDAO {
    /**
     * Built when the class loads, so getInstance only returns it; the private constructor prevents
     * any other instance.
     */
    private static StoryDraftDAO mInstance = new StoryDraftDAO();
    /**
     * One Gson instance serves every conversion to and from JSON.
     */
    private Gson mGson;
    private DBOpenHelper mHelper;

    private StoryDraftDAO() {
        mGson = new Gson();
        mHelper = DBOpenHelper.getInstance();
    }

    public static synchronized StoryDraftDAO getInstance() {
        return mInstance;
    }

    public StoryDraft queryByTime(String time) {
        StoryDraft draft = null;
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query("story_draft", null,
                "time = ?", new String[]{time},
                null, null, null);
        // An empty result returns null. Otherwise the first row is read, so only one draft is
        // returned even if several share the time.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            draft = getDraftFromCursor(cursor);
            cursor.close();
            mHelper.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
        return draft;
    }

    public ArrayList<StoryDraft> queryAll() {
        ArrayList<StoryDraft> list = new ArrayList<StoryDraft>();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query("story_draft", null,
                null, null, null, null, null);
        // The count check guarantees a first row, which the do-while needs because it reads before
        // advancing; an empty table yields an empty list.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                list.add(getDraftFromCursor(cursor));
            } while (cursor.moveToNext());
            cursor.close();
            mHelper.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
        return list;
    }

    public ArrayList<String> queryAllTime() {
        ArrayList<String> list = new ArrayList<String>();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Only the time column is fetched, which gives the keys of all drafts without parsing
        // their JSON.
        Cursor cursor = db.query("story_draft", new String[]{"time"},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                list.add(cursor.getString(cursor.getColumnIndex("time")));
            } while (cursor.moveToNext());
            cursor.close();
            mHelper.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mHelper.close();
        }
        return list;
    }

    /**
     * A null draft is ignored. For example, saving a draft whose time already exists rewrites all
     * five columns of that row, while a new time adds a row. The existence check and the write are
     * separate statements.
     */
    public void insertOrUpdate(StoryDraft draft) {
        if (draft == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("time", draft.getTime());
        cv.put("entityScenes", mGson.toJson(draft.getEntityScenes()));
        cv.put("mStoryEditCaches", draft.getStoryEditCacheJson());
        cv.put("templateId", draft.getTemplateId());
        cv.put("mTempleteScenes", mGson.toJson(draft.getTempleteScencs()));
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query("story_draft", null,
                "time = ?", new String[]{draft.getTime()},
                null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            db.update("story_draft", cv,
                    "time = ?", new String[]{draft.getTime()});
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            db.insert("story_draft", null, cv);
        }
        mHelper.close();
    }

    public void delete(StoryDraft draft) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete("story_draft", "time=?", new String[]{draft.getTime()});
        mHelper.close();
    }
    public void delete(String time ) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete("story_draft", "time=?", new String[]{time});
        mHelper.close();
    }
    public void deleteList(ArrayList<String> times) {
        // Each time is deleted with its own statement, and times with no row affect nothing. The
        // helper is closed in finally even if a delete throws.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            for (String s : times) {
                db.delete("story_draft", "time=?", new String[]{s});
            }
        } finally {
            mHelper.close();
        }
    }

    private StoryDraft getDraftFromCursor(Cursor cursor) {
        StoryDraft draft = new StoryDraft(cursor.getString(cursor.getColumnIndex("time")));
        // TypeToken subclasses keep the element type of each list, which Gson needs because
        // ArrayList's generic type is erased at runtime. The column names read here must match
        // those written in insertOrUpdate.
        ArrayList<EntityScene> scenes = mGson.fromJson(cursor.getString(cursor.getColumnIndex("entityScenes")),
                new TypeToken<ArrayList<EntityScene>>() {
                }.getType());
        ArrayList<Scenes> tsc = mGson.fromJson(cursor.getString(cursor.getColumnIndex("mTempleteScenes")),
                new TypeToken<ArrayList<Scenes>>() {
                }.getType());
        draft.setEntityScenes(scenes);
        draft.setTempleteScencs(tsc);
        draft.setTemplateId(cursor.getString(cursor.getColumnIndex("templateId")));
        draft.setStoryEditCacheFromJson(cursor.getString(cursor.getColumnIndex("mStoryEditCaches")));
        return draft;
    }

}
