/*
 * Caches story lists in the local story_list table, which holds three kinds of rows told apart by
 * the hotStory column: the queries filter on "0" for the logged-in user's own stories, "1" for hot
 * stories and "2" for stories under a tag. Each data method gets the database from the shared
 * DBOpenHelper, runs its query or writes, and closes the helper before returning, so no connection
 * is held between calls. The current user's id is read from SharedPreferenceUtil "user_id" on
 * every call, not cached. Replace-style saves delete the matching rows and insert the new list
 * inside one transaction, so readers see either the old set or the new one.
 */
package com.ralsadex.lehuo.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class StoryListDAO {
    /**
     * Created lazily by getInstance; synchronized there so two threads calling it first still end
     * up sharing one instance.
     */
    private static StoryListDAO instance = null;
    /**
     * Obtained once per DAO; every data method below closes it before returning, so nothing else
     * may keep using the database across these calls.
     */
    DBOpenHelper dbHelper = DBOpenHelper.getInstance();

    public static synchronized StoryListDAO getInstance() {
        if (instance == null) {
            instance = new StoryListDAO();
        }

        return instance;
    }

    /**
     * 获取当前登录用户的故事
     *
     * @return 当前登录用户的所有故事
     */
    public List<StoryListItemBean> getMyStoryList() {
        List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StoryListItemBean storyListItemBean;
        LogUtil.e("dbdao", "userId" + SharedPreferenceUtil.getStringData("user_id"));

        // Only the current user's own rows are read, with no sort order, so rows come back in
        // whatever order SQLite returns them.
        Cursor cursor = db.query("story_list", null, "uId = ? and hotStory = ?", new String[]{SharedPreferenceUtil.getStringData("user_id"), "0"}, null, null, null);
        if (cursor != null) {
            try {
                // Each row becomes one new bean; columns are looked up by name, so a renamed
                // column makes getColumnIndex return -1 and the read throws, which is caught
                // below.
                while (cursor.moveToNext()) {
                    storyListItemBean = new StoryListItemBean();
                    storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
                    storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
                    storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
                    storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
                    storyListItemBean.nickname = cursor.getString(cursor.getColumnIndex("userNickname"));
                    storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
                    storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
                    storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
                    storyListItemBean.tagId = cursor.getInt(cursor.getColumnIndex("tagId"));

                    storys.add(storyListItemBean);
                }
                // Reached only when every row was read; on an exception the stack trace is printed
                // and the rows read so far are still returned.
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
        return storys;
    }

    /**
     * 获取当前登录用户的前3条故事
     */
    public List<StoryListItemBean> getMyStoryListWith3counts() {
        int count = 0;
        List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        StoryListItemBean storyListItemBean;
        LogUtil.e("dbdao", "userId" + SharedPreferenceUtil.getStringData("user_id"));
        // Sorted newest first, so the three rows kept below are the latest by createdTime; the
        // user id is bound twice because uId appears twice in the where clause.
        Cursor cursor = db.query("story_list", null, "uId = ? and hotStory = ? and uId = ? ", new String[]{SharedPreferenceUtil.getStringData("user_id"), "0", SharedPreferenceUtil.getStringData("user_id")}, null, null, "createdTime desc");

        if (cursor != null) {
            try {
                // moveToNext is evaluated before count, so the cursor advances once more when a
                // fourth row exists, but the list never holds more than three items: the newest three.
                while (cursor.moveToNext() && count < 3) {
                    count++;
                    storyListItemBean = new StoryListItemBean();

                    storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
                    storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
                    storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
                    storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
                    storyListItemBean.nickname = cursor.getString(cursor.getColumnIndex("userNickname"));
                    storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
                    storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
                    storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
                    storyListItemBean.tagId = cursor.getInt(cursor.getColumnIndex("tagId"));

                    storys.add(storyListItemBean);
                }
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
        return storys;

    }


    /**
     * 获取热门故事
     */
    public List<StoryListItemBean> getHotStoryList() {
        List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StoryListItemBean storyListItemBean;

        // Hot rows are read for every user, not only the current one, even though saves stamp them
        // with the current user's id.
        Cursor cursor = db.query("story_list", null, "hotStory = ?", new String[]{"1"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    storyListItemBean = new StoryListItemBean();
                    storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
                    storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
                    storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
                    storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
                    storyListItemBean.nickname = cursor.getString(cursor.getColumnIndex("userNickname"));
                    storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
                    storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
                    storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
                    storyListItemBean.tagId = cursor.getInt(cursor.getColumnIndex("tagId"));

                    storys.add(storyListItemBean);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
        return storys;
    }

    /**
     * @param storys 保存热门故事--先删除所有热门故事，然后保存新的热门故事
     */
    public void saveAndDeleteOldHotStory(List<StoryListItemBean> storys) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The delete and all inserts share one transaction: if anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so the old hot rows
        // stay in place.
        db.beginTransaction();// 开启事务
        try {
            // Removes the hot rows of every user, matching how getHotStoryList reads them.
            db.delete("story_list", "hotStory = ? ", new String[]{"1"});

            // A null list throws here and is rolled back as above; an empty list commits and
            // leaves the table with no hot rows.
            for (StoryListItemBean s : storys) {
                ContentValues cValues = new ContentValues();
                cValues.put("coverPic", s.coverPic);
                cValues.put("createdTime", s.createdTime);
                cValues.put("storyId", s.storyId);
                cValues.put("title", s.title);
                cValues.put("userNickname", s.nickname);
                // The row's uId is the logged-in user, not s.uid from the bean.
                cValues.put("uId", SharedPreferenceUtil.getStringData("user_id"));
                cValues.put("url", s.url);
                cValues.put("templateId", s.templateId);
                // getHotStoryList finds this row only if StoryListBean.STORY_HOT is stored as "1",
                // the value its query binds.
                cValues.put("hotStory", StoryListBean.STORY_HOT);
                cValues.put("tagId", s.tagId);

                String nullColumnHack = "coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? and tagId = ?";
                // SQLiteDatabase.insert returns -1 instead of throwing when a row fails, so one
                // bad row is dropped without undoing the rest of the transaction.
                db.insert("story_list", nullColumnHack, cValues);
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
     * 插入自己创建的图文
     */
    public void insertMyStory(StoryListItemBean s) {
        // Adds one row with no transaction and no check for an existing storyId, so calling it
        // twice for the same story stores two rows; insertMyStorysWith3 is the path that skips
        // duplicates.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put("coverPic", s.coverPic);
        cValues.put("createdTime", s.createdTime);
        cValues.put("storyId", s.storyId);
        cValues.put("title", s.title);
        cValues.put("userNickname", s.nickname);
        cValues.put("uId", SharedPreferenceUtil.getStringData("user_id"));
        cValues.put("url", s.url);
        cValues.put("templateId", s.templateId);
        // The own-story readers bind "0", so rows written here are found only if
        // StoryListBean.STORY_MINE is stored as "0".
        cValues.put("hotStory", StoryListBean.STORY_MINE);
        cValues.put("tagId", s.tagId);

        String nullColumnHack = "coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? and tagId = ?";

        db.insert("story_list", nullColumnHack, cValues);
        dbHelper.close();
    }

    /**
     * 在调用方已打开的数据库中插入一条我的图文
     */
    private void insertMyStorywith3(SQLiteDatabase db, StoryListItemBean s) {
        // Neither closes the database nor the helper, so it can run inside the caller's open
        // transaction; the caller owns db and must close it.
        ContentValues cValues = new ContentValues();
        cValues.put("coverPic", s.coverPic);
        cValues.put("createdTime", s.createdTime);
        cValues.put("storyId", s.storyId);
        cValues.put("title", s.title);
        cValues.put("userNickname", s.nickname);
        cValues.put("uId", SharedPreferenceUtil.getStringData("user_id"));
        cValues.put("url", s.url);
        cValues.put("templateId", s.templateId);
        cValues.put("hotStory", StoryListBean.STORY_MINE);
        cValues.put("tagId", s.tagId);

        String nullColumnHack = "coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? and tagId = ?";

        db.insert("story_list", nullColumnHack, cValues);
    }

    /**
     * 保存当前登录用户的图文--先删除原来当前登录用户的数据然后保存传入的数据
     */
    public void insertMyStorys(List<StoryListItemBean> storys) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();// 开启事务
        try {

            // Clears only the current user's own rows; hot rows, tag rows and other users' rows
            // stay. Example: cached ids 1, 2, 3 and a list of 2 and 4 leave exactly rows 2 and 4.
            db.delete("story_list", "uId=? and hotStory=?", new String[]{SharedPreferenceUtil.getStringData("user_id"), "0"});

            // A failure anywhere in this loop rolls back the delete too, so the previous own rows
            // come back.
            for (StoryListItemBean s : storys) {
                ContentValues cValues = new ContentValues();
                cValues.put("coverPic", s.coverPic);
                cValues.put("createdTime", s.createdTime);
                cValues.put("storyId", s.storyId);
                cValues.put("title", s.title);
                cValues.put("userNickname", s.nickname);
                cValues.put("uId", SharedPreferenceUtil.getStringData("user_id"));
                cValues.put("templateId", s.templateId);
                cValues.put("url", s.url);
                cValues.put("hotStory", StoryListBean.STORY_MINE);
                cValues.put("tagId", s.tagId);

                String nullColumnHack = "coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and hotStory = ? and tagId = ?";

                db.insert("story_list", nullColumnHack, cValues);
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
     * 保存标签文章
     */
    public void insertTagStorys(List<StoryListItemBean> storys, int tagId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();// 开启事务
        try {
            // Clears the tag rows of this tagId for any user; the id is bound as text, so 7
            // becomes "7".
            db.delete("story_list", "tagId=? and hotStory = ?", new String[]{tagId + "", "2"});//删除标签文章

            for (StoryListItemBean s : storys) {
                ContentValues cValues = new ContentValues();
                cValues.put("coverPic", s.coverPic);
                cValues.put("createdTime", s.createdTime);
                cValues.put("storyId", s.storyId);
                cValues.put("title", s.title);
                cValues.put("userNickname", s.nickname);
                cValues.put("uId", SharedPreferenceUtil.getStringData("user_id"));
                cValues.put("templateId", s.templateId);
                cValues.put("url", s.url);
                cValues.put("hotStory", StoryListBean.STORY_TAG);
                // Stores the tagId argument rather than s.tagId, so every inserted row belongs to
                // the tag just cleared and getTagStoryListByTagId with the same id returns them.
                cValues.put("tagId", tagId);
                String nullColumnHack = "coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and hotStory = ? and tagId = ?";

                db.insert("story_list", nullColumnHack, cValues);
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
     * 删除我的图文
     *
     * @param storyId
     */
    public int delMyStoryById(int storyId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches the story id among own rows of any user; the count of rows removed is returned,
        // 0 when nothing matched.
        int i = db.delete("story_list", "storyId = ? and hotStory = ? ", new String[]{storyId + "", "0"});
        dbHelper.close();
        return i;
    }

    /**
     * 删除当前账户的我的图文
     */
    public void delMyStoryList() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes only the current user's own rows; hot and tag rows are kept.
        db.delete("story_list", "uId = ? and hotStory = ? ", new String[]{SharedPreferenceUtil.getStringData("user_id"), "0"});
        dbHelper.close();
    }

    /**
     * 保存我的图文，已缓存的跳过
     *
     * @param storys
     */
    public void insertMyStorysWith3(List<StoryListItemBean> storys) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Unlike insertMyStorys nothing is deleted: stories already cached keep their stored
        // fields even if the list carries newer data for them.
        db.beginTransaction();// 开启事务
        try {
            for (StoryListItemBean s : storys) {

                // The check uses the same db inside the open transaction, so it sees rows inserted
                // earlier in this loop: a list holding storyId 5 twice stores it once.
                if (!hasIdStory(db, s.storyId + "")) {
                    insertMyStorywith3(db, s);
                }

            }
            // Only new rows are written, so a list whose stories are all cached commits without
            // changes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        dbHelper.close();
    }

    /**
     * 判断某个图文是否已经保存
     *
     * @param db
     * @return true--->该故事已经缓存，false--->该故事未缓存
     */
    private boolean hasIdStory(SQLiteDatabase db, String storyId) {
        StoryListItemBean storyListItemBean = null;
        // Checks only the current user's own rows. The query runs outside the try, so if it
        // throws, the exception reaches the caller's catch and the caller's transaction rolls
        // back.
        Cursor c = db.query("story_list", null, "storyId = ? and hotStory = ? and uId = ?", new String[]{storyId, "0", SharedPreferenceUtil.getStringData("user_id")}, null, null, null);
        if (c != null) {
            try {
                // A bean is filled for each matching row but only its presence counts: it stays
                // null when no row matches, so the result is true for one or more rows and false
                // for none.
                while (c.moveToNext()) {
                    storyListItemBean = new StoryListItemBean();
                    storyListItemBean.coverPic = c.getString(c.getColumnIndex("coverPic"));
                    storyListItemBean.createdTime = c.getLong(c.getColumnIndex("createdTime"));
                    storyListItemBean.storyId = c.getInt(c.getColumnIndex("storyId"));
                    storyListItemBean.title = c.getString(c.getColumnIndex("title"));
                    storyListItemBean.nickname = c.getString(c.getColumnIndex("userNickname"));
                    storyListItemBean.uid = c.getString(c.getColumnIndex("uId"));
                    storyListItemBean.templateId = c.getInt(c.getColumnIndex("templateId"));
                    storyListItemBean.url = c.getString(c.getColumnIndex("url"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return storyListItemBean != null;
    }

    /**
     * 获取某个标签下的图文
     *
     * @return 该标签下的所有图文
     */
    public List<StoryListItemBean> getTagStoryListByTagId(int tagId) {
        List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        StoryListItemBean storyListItemBean;

        // Tag rows of any user for this tag, in no given order; an unknown tagId gives an empty
        // list.
        Cursor cursor = db.query("story_list", null, "tagId = ? and hotStory = ?", new String[]{tagId + "", "2"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    storyListItemBean = new StoryListItemBean();
                    storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
                    storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
                    storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
                    storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
                    storyListItemBean.nickname = cursor.getString(cursor.getColumnIndex("userNickname"));
                    storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
                    storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
                    storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
                    storyListItemBean.tagId = cursor.getInt(cursor.getColumnIndex("tagId"));

                    storys.add(storyListItemBean);
                }
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();

        return storys;
    }

    /**
     * 删除标签下的文章
     *
     * @param tagId
     */
    public void delTagStoryList(int tagId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes the tag rows of this tag only; own and hot rows stay.
        db.delete("story_list", "tagId = ? and hotStory = ?", new String[]{tagId + "", "2"});
        dbHelper.close();
    }
}
