/*
 * Owns the app's single SQLite file and its schema, and serialises access to it. The private
 * constructor and synchronized getInstance give one helper built on the application instance.
 * onCreate builds every table, and onUpgrade brings older files to version 7. getWritableDatabase
 * and getReadableDatabase each take the one permit of a semaphore, and close gives it back.
 * Callers must therefore follow every get with exactly one close, and a thread that gets twice
 * without closing blocks itself.
 */
package com.ralsadex.lehuo.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralsadex.lehuo.ApplicationImp;

import java.util.concurrent.Semaphore;

public final class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade with the old number on the next
     * open; onUpgrade handles files older than 6 and files at 6.
     */
    private static final int DB_VERSION = 7;
    private static final String DB_NAME = "dl.db";

    private static DBOpenHelper mInstance;
    // 获取数据库时占用，close时释放，保证同一时间只有一处在使用数据库
    private Semaphore mSemaphore = new Semaphore(1);

    private DBOpenHelper() {
        super(ApplicationImp.getInstance(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized, so concurrent first calls still produce one helper and therefore one semaphore
     * shared by every DAO.
     */
    public synchronized static DBOpenHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DBOpenHelper();
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the file does not exist yet, during the first get of the database. IF NOT
        // EXISTS also lets onUpgrade call it after dropping tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS task_info(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "base_url CHAR, " +
                "real_url CHAR, " +
                "file_path CHAR, " +
                "onThreadProgress INTEGER, " +
                "zip_path CHAR, " +
                "folder_path CHAR, " +
                "templateId CHAR, " +
                "name CHAR, " +
                "icon CHAR, " +
                "url CHAR, " +
                "zip_last_modify_time LONG, " +
                "folder_last_modify_time LONG, " +
                "zip_file_length LONG, " +

                "folder_file_length LONG, " +
                "update_time LONG, " +
                "templete_type_id LONG, " +
                "position_idx LONG, " +

                "file_length INTEGER, " +
                "is_new INTEGER, " +
                "imageCount INTEGER, " +
                "typeName text, " +
                "serialNo INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS thread_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "base_url CHAR, " +
                "real_url CHAR, " +
                "file_path CHAR, " +
                "start INTEGER, " +
                "end INTEGER, " +
                "id CHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS story_list(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uId CHAR, " +
                "coverPic CHAR, " +
                "createdTime LONG, " +
                "storyId INTEGER, " +
                "title CHAR, " +
                "userNickname CHAR, " +
                "hotStory INTEGER, " +
                "templateId INTEGER, " +
                "url CHAR, " +
                "tagId INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS story_draft("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "templateId CHAR, " +
                "entityScenes TEXT, " +
                "mStoryEditCaches TEXT, " +
                "mTempleteScenes TEXT, " +
                "time CHAR)");
        // Table used by CloudAlbumMediaDAO; cloud_gallery and music below are used by the gallery
        // and music DAOs.
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_album_deail(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "contentId LONG, " +
                "contentType INTEGER, " +
                "coverPic CHAR, " +
                "url CHAR, " +
                "albumId LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cloud_gallery(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title text, " +
                "uId char, " +
                "albumId LONG, " +
                "coverPic CHAR, " +
                "description CHAR, " +
                "createTime LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker_type("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stickerTypeId INTEGER, " +
                "name CHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stickerId INTEGER, " +
                "stickerTypeId INTEGER, "+
                "url CHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS music("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name CHAR, " +
                "musicId INTEGER, " +
                "author CHAR, "+
                "url CHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS scene_table("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +//行值，自增列
                "sceneId CHAR, " + //场景id
                "absolutePath char, " + //场景的绝对路径
                "sceneIcon CHAR, " + //场景图片
                "rootPath CHAR, " + //本地文件的路径
                "templeteId INTEGER)"); //当前场景属于哪个模板
        db.execSQL("CREATE TABLE IF NOT EXISTS templete_type_table("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type_name CHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tag("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "tagId INTEGER, "+
                "name CHAR, "+
                "description CHAR, "+
                "image CHAR, "+
                "icon CHAR, "+
                "storyCount INTEGER, "+
                "viewCount LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tag_recently("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name CHAR, "+
                "time LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS table_offical("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 自增列
                "offical_type CHAR, " + // 类型
                "offical_channel CHAR, "+ // 渠道
                "offical_title CHAR, "+ //标题
                "offical_content CHAR, "+ //内容
                "offical_link CHAR, "+ //链接
                "offical_image CHAR)"); // 图片
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file older than version 6 loses the twelve listed tables and their data, and onCreate
        // then builds all fourteen. Going from 5 to 7, for example, recreates those twelve empty,
        // while tables left off the drop list, such as tag_recently, keep their rows because IF
        // NOT EXISTS skips them.
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS task_info");
            db.execSQL("DROP TABLE IF EXISTS thread_info");
            db.execSQL("DROP TABLE IF EXISTS story_list");
            db.execSQL("DROP TABLE IF EXISTS story_draft");
            db.execSQL("DROP TABLE IF EXISTS cloud_album_deail");
            db.execSQL("DROP TABLE IF EXISTS cloud_gallery");
            db.execSQL("DROP TABLE IF EXISTS sticker_type");
            db.execSQL("DROP TABLE IF EXISTS sticker");
            db.execSQL("DROP TABLE IF EXISTS music");
            db.execSQL("DROP TABLE IF EXISTS scene_table");
            db.execSQL("DROP TABLE IF EXISTS templete_type_table");
            db.execSQL("DROP TABLE IF EXISTS tag");
            onCreate(db);
        }
        // A version-6 file keeps all its data and only gains table_offical; a file below 6 does
        // not reach this branch.
        if (oldVersion == 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS table_offical("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 自增列
                    "offical_type CHAR, " + // 类型
                    "offical_channel CHAR, "+ // 渠道
                    "offical_title CHAR, "+ //标题
                    "offical_content CHAR, "+ //内容
                    "offical_link CHAR, "+ //链接
                    "offical_image CHAR)"); // 图片
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            // Blocks until the current holder calls close. The permit is held while the file is
            // opened, so onCreate and onUpgrade also run under it.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            // If interrupted while waiting, it still waits for the permit, so the caller gets a
            // database and the later close balances the count. It then sets the interrupt flag
            // again for the caller to see.
            mSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            // Uses the same permit as writes, so a reader and a writer never overlap.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            mSemaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        return super.getReadableDatabase();
    }

    @Override
    public void close() {
        // super.close() closes the open database, so each DAO call reopens the file. release
        // returns one permit per call whether or not one was taken, so an extra close would let
        // two callers in at once.
        super.close();
        mSemaphore.release();
    }


}
