/*
 * Caches story rows in the single SQLite table story_list, where the hotStory column splits rows
 * into two sets: 1 marks the shared hot stories and 0 marks stories owned by the user whose id is
 * stored under the "user_id" preference. The read methods turn matching rows into
 * StoryListItemBean objects. The write methods stamp each row with the current user id and the
 * right flag, and list replacements run inside a transaction. Every public method opens the
 * database itself and closes the helper before it returns, so callers hold no connection between
 * calls.
 */
package com.ralsadex.lehuo.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class StoryListDAO {

	/**
	 * Lazily created single instance; the synchronized getInstance keeps two threads from each
	 * building one.
	 */
	private static StoryListDAO instance = null;
	/**
	 * Shared helper taken once when the instance is built; methods reopen it through
	 * getWritableDatabase after each earlier close.
	 */
	DBOpenHelper dbHelper = DBOpenHelper.getInstance();
	public synchronized static StoryListDAO getInstance() {
		if (instance == null) {
			instance = new StoryListDAO();
		}
		return instance;
	}
	/**
	 * Returns every own-story row of the current user, in whatever order SQLite yields them since
	 * no ORDER BY is given; an empty list when there are none.
	 */
	public List<StoryListItemBean> getMyStoryList() {
		List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		LogUtil.e("dbdao", "userId" + SharedPreferenceUtil.getStringData("user_id"));
		// The second argument "0" limits rows to own stories, so hot stories saved under the same
		// uId are left out.
		Cursor cursor = db.query("story_list", null, "uId = ? and hotStory = ?", new String[]{SharedPreferenceUtil.getStringData("user_id"), ""+0}, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					StoryListItemBean storyListItemBean = new StoryListItemBean();
					storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
					storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
					storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
					storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
					storyListItemBean.userNickname = cursor.getString(cursor.getColumnIndex("userNickname"));
					storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
					storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
					storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
					storys.add(storyListItemBean);
				}cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}dbHelper.close();
		return storys;
	}
	/**
	 * Same query as getMyStoryList but keeps at most the first three rows returned: five matching
	 * rows give three beans, two rows give two.
	 */
	public List<StoryListItemBean> getMyStoryListWith3counts() {
		List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		LogUtil.e("dbdao", "userId" + SharedPreferenceUtil.getStringData("user_id"));
		Cursor cursor = db.query("story_list", null, "uId = ? and hotStory = ?", new String[]{SharedPreferenceUtil.getStringData("user_id"), ""+0}, null, null, null);
		int count = 0;
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// The loop breaks on the fourth row, so later rows are never mapped.
					if (count < 3) {
						count++;
						StoryListItemBean storyListItemBean = new StoryListItemBean();
						storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
						storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
						storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
						storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
						storyListItemBean.userNickname = cursor.getString(cursor.getColumnIndex("userNickname"));
						storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
						storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
						storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
						storys.add(storyListItemBean);
					} else {
						break;
					}
				}cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}dbHelper.close();
		return storys;
	}
	/**
	 * Reads every hot row regardless of uId, because hot stories are shared across users.
	 */
	public List<StoryListItemBean> getHotStoryList() {
		List<StoryListItemBean> storys = new ArrayList<StoryListItemBean>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("story_list", null, "hotStory = ?", new String[]{1+""}, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					StoryListItemBean storyListItemBean = new StoryListItemBean();
					storyListItemBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
					storyListItemBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
					storyListItemBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
					storyListItemBean.title = cursor.getString(cursor.getColumnIndex("title"));
					storyListItemBean.userNickname = cursor.getString(cursor.getColumnIndex("userNickname"));
					storyListItemBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
					storyListItemBean.url = cursor.getString(cursor.getColumnIndex("url"));
					storyListItemBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
					storys.add(storyListItemBean);
				}cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}dbHelper.close();
		return storys;
	}
	/**
	 * Replaces the whole hot set: an empty list just clears it. If any insert throws, the
	 * transaction ends without being marked successful, so it rolls back and the old hot stories
	 * stay.
	 */
	public void saveAndDeleteOldHotStory(List<StoryListItemBean> storys) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("story_list", "hotStory = ? ", new String[]{1+""});
			for (StoryListItemBean myStorysBean : storys) {
				ContentValues values = new ContentValues();
				values.put("coverPic", myStorysBean.coverPic);
				values.put("createdTime", myStorysBean.createdTime);
				values.put("storyId", myStorysBean.storyId);
				values.put("title", myStorysBean.title);
				values.put("userNickname", myStorysBean.userNickname);
				// The owner comes from the preferences, not from the bean's own uid.
				values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
				values.put("url", myStorysBean.url);
				values.put("templateId", myStorysBean.templateId);
				values.put("hotStory", 1);
				db.insert("story_list", 
						"coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? "
						, values);
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
		dbHelper.close();
	}
	/**
	 * Adds one own story for the current user, with no transaction and no check for an existing
	 * row with the same storyId.
	 */
	public void insertMyStory(StoryListItemBean myStorysBean) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("coverPic", myStorysBean.coverPic);
		values.put("createdTime", myStorysBean.createdTime);
		values.put("storyId", myStorysBean.storyId);
		values.put("title", myStorysBean.title);
		values.put("userNickname", myStorysBean.userNickname);
		values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
		values.put("url", myStorysBean.url);
		values.put("templateId", myStorysBean.templateId);
		values.put("hotStory", 0);
		db.insert("story_list", 
				"coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? "
				, values);
		dbHelper.close();
	}
	/**
	 * Row builder for insertMyStorysWith3; it takes the caller's open database and does not close
	 * the helper, so it can run inside that caller's transaction.
	 */
	private void insertMyStorywith3(SQLiteDatabase db, StoryListItemBean myStorysBean) {
		ContentValues values = new ContentValues();
		values.put("coverPic", myStorysBean.coverPic);
		values.put("createdTime", myStorysBean.createdTime);
		values.put("storyId", myStorysBean.storyId);
		values.put("title", myStorysBean.title);
		values.put("userNickname", myStorysBean.userNickname);
		values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
		values.put("url", myStorysBean.url);
		values.put("templateId", myStorysBean.templateId);
		values.put("hotStory", 0);
		db.insert("story_list", 
				"coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and templateId = ? and hotStory = ? "
				, values);
	}
	/**
	 * Replaces the current user's own stories with the given list; other users' rows and all hot
	 * rows are untouched. A failure rolls back both the delete and the inserts.
	 */
	public void insertMyStorys(List<StoryListItemBean> storys) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			/* 先删除, 再添加 */
			db.delete("story_list", "uId=? and hotStory=?", new String[]{SharedPreferenceUtil.getStringData("user_id"), 0+""});
			
			for (StoryListItemBean myStorysBean : storys) {
				ContentValues values = new ContentValues();
				values.put("coverPic", myStorysBean.coverPic);
				values.put("createdTime", myStorysBean.createdTime);
				values.put("storyId", myStorysBean.storyId);
				values.put("title", myStorysBean.title);
				values.put("userNickname", myStorysBean.userNickname);
				values.put("uId", SharedPreferenceUtil.getStringData("user_id"));
				values.put("templateId", myStorysBean.templateId);
				values.put("url", myStorysBean.url);
				values.put("hotStory", 0);
				db.insert("story_list", 
				"coverPic = ? and createdTime = ? and storyId = ? and title = ? and userNickname = ? and uId = ? and url = ? and hotStory = ? "
				, values);
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
		dbHelper.close();
	}
	/**
	 * Deletes own-story rows with this storyId for any user, leaving a hot row with the same id in
	 * place; returns the number of rows deleted, 0 when none matched.
	 */
	public int delMyStoryById(int storyId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result = db.delete("story_list", "storyId = ? and hotStory = ? ", new String[]{"" + storyId,0+""});
		dbHelper.close();
		return result;
	}
	/**
	 * Clears only the current user's own stories and leaves the hot set alone.
	 */
	public void delMyStoryList() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
		db.delete("story_list", "uId = ? and hotStory = ? ", new String[]{SharedPreferenceUtil.getStringData("user_id"),0+""});
		dbHelper.close();
	}
	// 只添加本地还没有的故事
	public void insertMyStorysWith3(List<StoryListItemBean> storys) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (StoryListItemBean myStorysBean : storys) {
					String id = "" + myStorysBean.storyId;
					
					// The check uses the same open transaction, so a storyId that repeats in the
					// input is inserted once: the second copy sees the row the first copy just
					// added.
					boolean hasIdStory = hasIdStory(db, id);
					if (!hasIdStory) {
						insertMyStorywith3(db, myStorysBean);
					}
			}
			db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
		dbHelper.close();
	}
	/**
	 * Returns true when at least one own-story row has this storyId, under any uId; the bean
	 * filled here only serves as the found flag.
	 */
	private boolean hasIdStory(SQLiteDatabase db, String id) {
		StoryListItemBean myStorysBean = null;		
		Cursor cursor = db.query("story_list", null, "storyId = ? and hotStory = ?", new String[]{id, 0+""}, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					myStorysBean = new StoryListItemBean();
					myStorysBean.coverPic = cursor.getString(cursor.getColumnIndex("coverPic"));
					myStorysBean.createdTime = cursor.getLong(cursor.getColumnIndex("createdTime"));
					myStorysBean.storyId = cursor.getInt(cursor.getColumnIndex("storyId"));
					myStorysBean.title = cursor.getString(cursor.getColumnIndex("title"));
					myStorysBean.userNickname = cursor.getString(cursor.getColumnIndex("userNickname"));
					myStorysBean.uid = cursor.getString(cursor.getColumnIndex("uId"));
					myStorysBean.templateId = cursor.getInt(cursor.getColumnIndex("templateId"));
					myStorysBean.url = cursor.getString(cursor.getColumnIndex("url"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so the cursor is released even when mapping a row throws.
				cursor.close();
			}
		}return (myStorysBean != null);
	}
	
}
