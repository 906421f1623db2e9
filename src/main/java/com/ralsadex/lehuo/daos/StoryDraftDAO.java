/*
 * Saves, lists and removes story drafts in the story_draft table. Each draft holds a template id,
 * picture and subtitle lists, music and a filter index. The two lists are stored as JSON text
 * through Gson and parsed back when read, and the time string serves as the key for deletion. Like
 * the other DAOs, each call opens the shared helper and closes it before returning.
 */
package com.ralsadex.lehuo.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsadex.lehuo.model.StoryDraft;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * SQLite database story draft access.
 *
 */
public class StoryDraftDAO {

	private Gson mGson;
	private DBOpenHelper mHelper;
	/**
	 * Created eagerly when the class loads, so getInstance only returns it.
	 */
	private static StoryDraftDAO mInstance = new StoryDraftDAO();
	
	private StoryDraftDAO() {
		mGson = new Gson();
		mHelper = DBOpenHelper.getInstance();
	}
	
	public static synchronized StoryDraftDAO getInstance() {
		return mInstance;
	}
	
	public ArrayList<StoryDraft> queryAll(){
		ArrayList<StoryDraft> drafts = new ArrayList<StoryDraft>();
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor = db.query("story_draft", null, null, null,
	    		null, null, null);
		// An empty table returns at once, after closing the cursor and returning the permit. Past
		// this point the count is at least one, so the do-while after moveToFirst reads a real row
		// on its first pass.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			mHelper.close();
			return drafts;
		}
		cursor.moveToFirst();
		do {
			String time = cursor.getString(cursor.getColumnIndex("time"));
			StoryDraft draft = new StoryDraft(time);
			
			String pics = cursor.getString(cursor.getColumnIndex("pics"));
			// Lists are read back as ArrayList<String>; for example, the stored text
			// ["a.jpg","b.jpg"] yields a two-element list.
			Type type = new TypeToken<ArrayList<String>>() {}.getType();
			ArrayList<String> pictures = mGson.fromJson(pics, type);
			
			String subTitles = cursor.getString(cursor.getColumnIndex("subtitles"));
			type = new TypeToken<ArrayList<String>>() {}.getType();
			ArrayList<String> subtitles = mGson.fromJson(subTitles, type);
			
			draft.setPics(pictures);
			draft.setSubtitles(subtitles);
			draft.setTemplateId(cursor.getString(cursor.getColumnIndex("templateId")));
			draft.setFilterIndex(cursor.getInt(cursor.getColumnIndex("image_filter")));
			draft.setMusicPath(cursor.getString(cursor.getColumnIndex("music_path")));
			draft.setMusicId(cursor.getInt(cursor.getColumnIndex("music_id")));
			drafts.add(draft);
		}while(cursor.moveToNext());
		
		cursor.close();
		mHelper.close();
		
		return drafts;
	}
	
	public void insert(StoryDraft draft) {
		// Returning before getWritableDatabase means a null draft never takes the permit.
		if (null == draft) {
			return;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("time", draft.getTime());
		cv.put("pics", mGson.toJson(draft.getPics()));
		cv.put("subtitles", mGson.toJson(draft.getSubtitles()));
		cv.put("templateId", draft.getTemplateId());
		cv.put("image_filter", draft.getFilterIndex());
		cv.put("music_path", draft.getMusicPath());
		cv.put("music_id", draft.getMusicId());
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.insert("story_draft", null, cv);
		mHelper.close();
	}
	
	/**
	 * Removes every draft whose time equals this draft's time, so drafts that share a time are
	 * deleted together.
	 */
	public void delete(StoryDraft draft) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.delete("story_draft", "time=?", new String[]{ draft.getTime() });
		mHelper.close();
	}
}
