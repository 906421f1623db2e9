/*
 * Owns the app's single SQLite file, creates six tables on first use and gates every open with a
 * one-permit semaphore. getWritableDatabase and getReadableDatabase each take the permit and close
 * gives it back. Each open must therefore be followed by exactly one close, and a second open
 * waits until that close happens. The DAOs in this package depend on that pairing to run their
 * database work one call at a time.
 */
package com.ralsadex.lehuo.daos;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsadex.lehuo.ApplicationImp;

import java.util.concurrent.Semaphore;

public final class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "dl.db";
	private static final int DB_VERSION = 5;
	private static DBOpenHelper mInstance;
	/**
	 * A single permit means only one caller can sit between an open and its close.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	
	private DBOpenHelper() {
		super(ApplicationImp.getInstance(), DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Lazily built with the application instance as context and synchronized so that only one
	 * helper is created.
	 */
	public static synchronized DBOpenHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DBOpenHelper();
		}
		return mInstance;
	}

    @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS task_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_url CHAR, real_url CHAR, file_path CHAR, onThreadProgress INTEGER, zip_path CHAR, folder_path CHAR, templateId CHAR, name CHAR, icon CHAR, url CHAR, zip_last_modify_time LONG, folder_last_modify_time LONG, zip_file_length LONG, folder_file_length LONG, update_time LONG, templete_type_id LONG, position_idx LONG, file_length INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS thread_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, base_url CHAR, real_url CHAR, file_path CHAR, start INTEGER, end INTEGER, id CHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS story_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, uId CHAR, coverPic CHAR, createdTime LONG, storyId INTEGER, title CHAR, userNickname CHAR, hotStory INTEGER, templateId INTEGER, url CHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS story_draft(_id INTEGER PRIMARY KEY AUTOINCREMENT, templateId CHAR, pics CHAR, subtitles CHAR, music_path CHAR, music_id INTEGER, image_filter INTEGER, time CHAR)");
		db.execSQL("CREATE TABLE IF NOT EXISTS cloud_album_deail(_id INTEGER PRIMARY KEY AUTOINCREMENT, contentId LONG, contentType INTEGER, coverPic CHAR, url CHAR, albumId LONG)");
		db.execSQL("CREATE TABLE IF NOT EXISTS cloud_gallery(_id INTEGER PRIMARY KEY AUTOINCREMENT, title text, uId char, albumId LONG, coverPic CHAR, description CHAR, createTime LONG)");
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
	}

    @Override
	public SQLiteDatabase getWritableDatabase() {
    	try {
    		mSemaphore.acquire();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	SQLiteDatabase db = super.getWritableDatabase();
		return db;
	}
    
    @Override
    public SQLiteDatabase getReadableDatabase() {
    	try {
    		mSemaphore.acquire();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
		return super.getReadableDatabase();
	} 
    
    @Override
    public void close() {
    	super.close();
    	mSemaphore.release();
    }
}
