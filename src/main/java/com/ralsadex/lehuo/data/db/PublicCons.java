/*
 * Holds the table names, column names and SQL text of the app's SQLite database as string
 * constants in the nested DBCons class. Each table has a name constant, one constant per column, a
 * CREATE TABLE IF NOT EXISTS statement built by concatenating them, and a matching DROP TABLE IF
 * EXISTS statement. The DAOs import these constants, but OfficalDAO's selection strings spell two
 * column names out literally, so renaming a column here also means editing those strings. Every
 * created table starts with _id INTEGER PRIMARY KEY AUTOINCREMENT, so row ids keep growing and are
 * not reused after deletes.
 */
package com.ralsadex.lehuo.data.db;

/**
 * @serviceName 数据库常量类
 * 
 */
public final class PublicCons {

    /**
     * @serviceName 数据库常量类
     * 
     */
    public static final class DBCons {
        /**
         * 音乐数据库基本信息
         */
        public static final String TB_MUSIC_TABLE_NAME = "music";
        public static final String TB_MUSIC_ID = "musicId";
        public static final String TB_MUSIC_NAME = "name";
        public static final String TB_MUSIC_AUTHOR = "author";

        public static final String TB_MUSIC_URL = "url";

        /**
         * This concatenates to "CREATE TABLE IF NOT EXISTS music(_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, name CHAR, musicId INTEGER, author CHAR, url CHAR)". IF NOT EXISTS lets
         * it run without error when the table is already there. SQLite gives a declared type
         * containing CHAR text affinity and one containing INT integer affinity.
         */
        public static final String TB_MUSIC_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_MUSIC_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_MUSIC_NAME + " CHAR, "
                + TB_MUSIC_ID + " INTEGER, "
                + TB_MUSIC_AUTHOR + " CHAR, "
                + TB_MUSIC_URL + " CHAR)";

        /**
         * Running this and then TB_MUSIC_CREATE leaves an empty music table, so stored rows are
         * lost, not carried over. IF EXISTS keeps the drop from failing when the table is absent.
         */
        public static final String TB_MUSIC_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_MUSIC_TABLE_NAME;

        /**
         * sticker数据模型
         */
        public static final String TB_STICKER_NAME = "sticker";
        public static final String TB_STICKER_ID = "stickerId";
        /**
         * The column text stickerTypeId is the same string as TB_STICKER_TYPE_ID in sticker_type,
         * and both are declared INTEGER.
         */
        public static final String TB_STICKER_TYPE = "stickerTypeId";

        public static final String TB_STICKER_URL = "url";

        /**
         * This builds "CREATE TABLE IF NOT EXISTS sticker(_id INTEGER PRIMARY KEY AUTOINCREMENT,
         * stickerId INTEGER, stickerTypeId INTEGER, url CHAR)".
         */
        public static final String TB_STICKER_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_STICKER_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_STICKER_ID + " INTEGER, " + TB_STICKER_TYPE + " INTEGER, "
                + TB_STICKER_URL + " CHAR)";

        public static final String TB_STICKER_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_STICKER_NAME;

        /**
         * sticker的类型表
         */
        public static final String TB_STICKER_TYPE_TABLE_NAME = "sticker_type";
        public static final String TB_STICKER_TYPE_ID = "stickerTypeId";
        public static final String TB_STICKER_TYPE_NAME = "name";

        /**
         * sticker_type holds an integer stickerTypeId and a text name next to its own _id.
         */
        public static final String TB_STICKER_TYPE_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_STICKER_TYPE_TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_STICKER_TYPE_ID
                + " INTEGER, "
                + TB_STICKER_TYPE_NAME + " CHAR)";

        public static final String TB_STICKER_TYPE_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_STICKER_TYPE_TABLE_NAME;
        /**
         * 云相册内容表
         */
        public static final String TB_CLOUD_ALBUM_MEDIA = "cloud_album_deail";
        /**
         * 云相册内容表的列名
         */
        public static final String TB_CLOUD_ALBUM_MEDIA_ID = "contentId";
        public static final String TB_CLOUD_ALBUM_MEDIA_PIC = "coverPic";
        /**
         * albumId is the same column string as TB_CLOUD_GALLERY_ALBUMID, and both are declared
         * LONG. SQLite gives LONG NUMERIC affinity, because the type name contains none of INT,
         * CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
         */
        public static final String TB_CLOUD_ALBUM_ID = "albumId";
        public static final String TB_CLOUD_ALBUM_MEDIA_URL = "url";
        /**
         * contentType is declared INTEGER, while contentId is declared LONG, which gives it
         * NUMERIC affinity.
         */
        public static final String TB_CLOUD_ALBUM_MEDIA_TYPE = "contentType";
        /**
         * 云相册内容表的创建SQL
         */
        public static final String TB_CLOUD_ALBUM_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_CLOUD_ALBUM_MEDIA
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_CLOUD_ALBUM_MEDIA_ID
                + " LONG, "
                + TB_CLOUD_ALBUM_MEDIA_TYPE
                + " INTEGER, "
                + TB_CLOUD_ALBUM_MEDIA_PIC
                + " CHAR, "
                + TB_CLOUD_ALBUM_MEDIA_URL
                + " CHAR, "
                + TB_CLOUD_ALBUM_ID + " LONG)";
        /**
         * 云相册内容表的升级SQL
         */
        public static final String TB_CLOUD_ALBUM_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_CLOUD_ALBUM_MEDIA;

        /**
         * 云相册表
         */
        public static final String TB_CLOUD_GALLERY_NAME = "cloud_gallery";
        /**
         * 云相册表的列
         */
        public static final String TB_CLOUD_GALLERY_TITLE = "title";
        /**
         * uId is declared in lowercase "char". SQLite type names ignore case, so this gets TEXT
         * affinity like CHAR, and a number 42 written here is stored as the text "42".
         */
        public static final String TB_CLOUD_GALLERY_UID = "uId";
        public static final String TB_CLOUD_GALLERY_ALBUMID = "albumId";
        public static final String TB_CLOUD_GALLERY_COVERPIC = "coverPic";
        public static final String TB_CLOUD_GALLERY_DESCRIPTION = "description";
        /**
         * createTime is declared LONG, giving NUMERIC affinity, so text that looks like a number,
         * such as "12345", is stored as the integer 12345.
         */
        public static final String TB_CLOUD_GALLERY_CREATETIME = "createTime";
        /**
         * 云相册表的创建SQL
         */
        public static final String TB_CLOUD_GALLERY_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_CLOUD_GALLERY_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_CLOUD_GALLERY_TITLE
                + " text, "
                + TB_CLOUD_GALLERY_UID
                + " char, "
                + TB_CLOUD_GALLERY_ALBUMID
                + " LONG, "
                + TB_CLOUD_GALLERY_COVERPIC
                + " CHAR, "
                + TB_CLOUD_GALLERY_DESCRIPTION
                + " CHAR, "
                + TB_CLOUD_GALLERY_CREATETIME
                + " LONG)";
        /**
         * 云相册的升级SQL
         */
        public static final String TB_CLOUD_GALLERY_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_CLOUD_GALLERY_NAME;

        /**
         * 最近的标签表
         */
        public static final String TB_RECEN_TAG_TABLE_NAME = "tag_recently";
        /**
         * 最近的标签表的列
         */
        public static final String TB_RECEN_TAG_NAME = "name";
        /**
         * RecentlyTagDAO sorts on this column descending. With NUMERIC affinity the stored longs
         * stay integers, so DESC gives 100, 20, 3 and not the text order "3", "20", "100".
         */
        public static final String TB_RECEN_TAG_TIME = "time";

        /**
         * This yields "CREATE TABLE IF NOT EXISTS tag_recently(_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, name CHAR, time LONG)".
         */
        public static final String TB_RECEN_TAG_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_RECEN_TAG_TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_RECEN_TAG_NAME + " CHAR, " + TB_RECEN_TAG_TIME + " LONG)";

        /**
         * The statement names the table tag in a literal string; its text is identical to
         * TB_TAG_UPGRADE rather than using TB_RECEN_TAG_TABLE_NAME.
         */
        public static final String TB_RECEN_TAG_UPGRADE = "DROP TABLE IF EXISTS tag";

        /**
         * 标签表
         */
        public static final String TB_TAG_TABLE_NAME = "tag";
        /**
         * 标签表的列
         */
        public static final String TB_TAG_ID = "tagId";
        /**
         * The column string "name" also appears in music, sticker_type, tag_recently and
         * task_info; a column name only has to be unique within its own table.
         */
        public static final String TB_TAG_NAME = "name";
        public static final String TB_TAG_DESC = "description";
        public static final String TB_TAG_IMG = "image";
        public static final String TB_TAG_ICON = "icon";
        public static final String TB_TAG_STORY = "storyCount";
        public static final String TB_TAG_VIEW = "viewCount";

        /**
         * Seven data columns follow _id: tagId and storyCount are INTEGER, viewCount is LONG, and
         * name, description, image and icon are CHAR text.
         */
        public static final String TB_TAG_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_TAG_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_TAG_ID + " INTEGER, " + TB_TAG_NAME + " CHAR, "
                + TB_TAG_DESC + " CHAR, " + TB_TAG_IMG + " CHAR, "
                + TB_TAG_ICON + " CHAR, " + TB_TAG_STORY + " INTEGER, "
                + TB_TAG_VIEW + " LONG)";

        /**
         * The table name is written out as "tag", which equals TB_TAG_TABLE_NAME only while that
         * constant stays "tag".
         */
        public static final String TB_TAG_UPGRADE = "DROP TABLE IF EXISTS tag";

        /**
         * 故事表
         */
        public static final String TB_STORY_LIST = "story_list";
        /**
         * 故事表的列
         */
        public static final String TB_STORY_LIST_UID = "uId";
        public static final String TB_STORY_LIST_PIC = "coverPic";
        /**
         * This column is spelled createdTime, while cloud_gallery uses createTime; queries have to
         * use the exact string of the table they read.
         */
        public static final String TB_STORY_LIST_CREATE_TIME = "createdTime";
        public static final String TB_STORY_LIST_STORY_ID = "storyId";
        public static final String TB_STORY_LIST_TITLE = "title";
        public static final String TB_STORY_LIST_NICK_NAME = "userNickname";
        public static final String TB_STORY_LIST_HOT = "hotStory";
        public static final String TB_STORY_LIST_TEMPLATEID = "templateId";
        public static final String TB_STORY_LIST_URL = "url";
        /**
         * tagId is the same column string as TB_TAG_ID in the tag table, and both are declared
         * INTEGER.
         */
        public static final String TB_STORY_LIST_TAG_ID = "tagId";

        /**
         * Ten data columns follow _id in the order the constants are declared: text for uId,
         * coverPic, title, userNickname and url; LONG for createdTime; INTEGER for storyId,
         * hotStory, templateId and tagId.
         */
        public static final String TB_STORY_LIST_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_STORY_LIST
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_STORY_LIST_UID
                + " CHAR, "
                + TB_STORY_LIST_PIC
                + " CHAR, "
                + TB_STORY_LIST_CREATE_TIME
                + " LONG, "
                + TB_STORY_LIST_STORY_ID
                + " INTEGER, "
                + TB_STORY_LIST_TITLE
                + " CHAR, "
                + TB_STORY_LIST_NICK_NAME
                + " CHAR, "
                + TB_STORY_LIST_HOT
                + " INTEGER, "
                + TB_STORY_LIST_TEMPLATEID
                + " INTEGER, "
                + TB_STORY_LIST_URL
                + " CHAR, "
                + TB_STORY_LIST_TAG_ID
                + " INTEGER)";

        /**
         * The literal "story_list" equals TB_STORY_LIST and has to be changed along with it.
         */
        public static final String TB_STORY_LIST_UPGRADE = "DROP TABLE IF EXISTS story_list";

        /**
         * 场景table
         */
        public static final String TB_SCENE_TABLE_NAME = "scene_table";
        /**
         * 场景table的列
         */
        public static final String TB_SCENE_SCENEID = "sceneId";
        public static final String TB_SCENE_ABSOLUTEPATH = "absolutePath";
        public static final String TB_SCENE_SCENEICON = "sceneIcon";
        public static final String TB_SCENE_ROOTPATH = "rootPath";
        /**
         * scene_table spells this column templeteId, while story_list and task_info use
         * templateId.
         */
        public static final String TB_SCENE_TEMPLETEID = "templeteId";

        /**
         * sceneId is declared CHAR, so scene ids are stored as text. absolutePath is declared in
         * lowercase "char", which gives it the same TEXT affinity.
         */
        public static final String TB_SCENE_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_SCENE_TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_SCENE_SCENEID
                + " CHAR, "
                + TB_SCENE_ABSOLUTEPATH
                + " char, "
                + TB_SCENE_SCENEICON
                + " CHAR, "
                + TB_SCENE_ROOTPATH
                + " CHAR, "
                + TB_SCENE_TEMPLETEID + " INTEGER)";

        /**
         * The literal "scene_table" equals TB_SCENE_TABLE_NAME.
         */
        public static final String TB_SCENE_UPGRADE = "DROP TABLE IF EXISTS scene_table";

        public static final String TB_TASK = "task_info";

        public static final String TB_TASK_URL_BASE = "base_url";
        public static final String TB_TASK_URL_REAL = "real_url";
        public static final String TB_TASK_FILE_PATH = "file_path";
        /**
         * The column string is onThreadProgress, declared INTEGER in task_info.
         */
        public static final String TB_TASK_PROGRESS = "onThreadProgress";
        public static final String TB_TASK_ZIP_PATH = "zip_path";
        public static final String TB_TASK_FOLDER_PATH = "folder_path";
        /**
         * task_info declares templateId as CHAR, but story_list declares it INTEGER, so a 7
         * written to both is the text "7" here and the integer 7 there.
         */
        public static final String TB_TASK_TEMPLETE_ID = "templateId";
        public static final String TB_TASK_TEMPLETE_NAME = "name";
        public static final String TB_TASK_TEMPLETE_ICON = "icon";
        public static final String TB_TASK_TEMPLETE_URL = "url";
        public static final String TB_TASK_ZIP_MODIFY_TIME = "zip_last_modify_time";
        /**
         * This constant's value is the column folder_last_modify_time, and
         * TB_TASK_FOLDER_MODIFY_TIME below holds zip_file_length. Data written through a constant
         * lands in the column its string names, so reads and writes have to use the same constant.
         */
        public static final String TB_TASK_ZIP_LENGTH = "folder_last_modify_time";
        public static final String TB_TASK_FOLDER_MODIFY_TIME = "zip_file_length";
        public static final String TB_TASK_FOLDER_LENGHT = "folder_file_length";
        public static final String TB_TASK_UPDATE_TIME = "update_time";
        /**
         * templete_type_id and position_idx are both declared LONG, which gives them NUMERIC
         * affinity.
         */
        public static final String TB_TASK_TEMPLETE_TYPE_ID = "templete_type_id";
        public static final String TB_TASK_TEMPLETE_TYPE_NAME = "typeName";
        public static final String TB_TASK_TEMPLETE_POSITION_IDX = "position_idx";
        // 标记新模板
        public static final String TB_TASK_TEMPLETE_IS_NEW = "is_new";

        public static final String TB_TASK_FILE_LENGTH = "file_length";

        public static final String TB_TASK_TEMPLETE_IMAGE_COUNT = "imageCount";

        public static final String TB_TASK_TEMPLETE_SERIAL_NO = "serialNo";

        /**
         * All 22 column constants appear here, giving 23 columns with _id. The CREATE order
         * differs from the declaration order (file_length, is_new and imageCount come before
         * typeName and serialNo), and SELECT * returns columns in this CREATE order, so look
         * columns up by name.
         */
        public static final String TB_TASK_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_TASK
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_TASK_URL_BASE
                + " CHAR, "
                + TB_TASK_URL_REAL
                + " CHAR, "
                + TB_TASK_FILE_PATH
                + " CHAR, "
                + TB_TASK_PROGRESS
                + " INTEGER, "
                + TB_TASK_ZIP_PATH
                + " CHAR, "
                + TB_TASK_FOLDER_PATH
                + " CHAR, "
                + TB_TASK_TEMPLETE_ID
                + " CHAR, "
                + TB_TASK_TEMPLETE_NAME
                + " CHAR, "
                + TB_TASK_TEMPLETE_ICON
                + " CHAR, "
                + TB_TASK_TEMPLETE_URL
                + " CHAR, "
                + TB_TASK_ZIP_MODIFY_TIME
                + " LONG, "
                + TB_TASK_ZIP_LENGTH
                + " LONG, "
                + TB_TASK_FOLDER_MODIFY_TIME
                + " LONG, "
                + TB_TASK_FOLDER_LENGHT
                + " LONG, "
                + TB_TASK_UPDATE_TIME
                + " LONG, "
                + TB_TASK_TEMPLETE_TYPE_ID
                + " LONG, "
                + TB_TASK_TEMPLETE_POSITION_IDX
                + " LONG, "
                + TB_TASK_FILE_LENGTH
                + " INTEGER, "
                + TB_TASK_TEMPLETE_IS_NEW
                + " INTEGER, "
                + TB_TASK_TEMPLETE_IMAGE_COUNT
                + " INTEGER, "
                + TB_TASK_TEMPLETE_TYPE_NAME
                + " text, "
                + TB_TASK_TEMPLETE_SERIAL_NO + " INTEGER )";

        public static final String TB_TASK_SQL_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_TASK;

        public static final String TB_THREAD = "thread_info";

        /**
         * thread_info reuses the strings base_url, real_url and file_path from task_info, so the
         * same URL and path values fit both tables.
         */
        public static final String TB_THREAD_URL_BASE = "base_url";
        public static final String TB_THREAD_URL_REAL = "real_url";
        public static final String TB_THREAD_FILE_PATH = "file_path";
        public static final String TB_THREAD_START = "start";
        public static final String TB_THREAD_END = "end";
        /**
         * id is a separate CHAR column, apart from the integer _id key.
         */
        public static final String TB_THREAD_ID = "id";

        /**
         * This yields "CREATE TABLE IF NOT EXISTS thread_info(_id INTEGER PRIMARY KEY
         * AUTOINCREMENT, base_url CHAR, real_url CHAR, file_path CHAR, start INTEGER, end INTEGER,
         * id CHAR)".
         */
        public static final String TB_THREAD_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_THREAD
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_THREAD_URL_BASE
                + " CHAR, "
                + TB_THREAD_URL_REAL
                + " CHAR, "
                + TB_THREAD_FILE_PATH
                + " CHAR, "
                + TB_THREAD_START
                + " INTEGER, "
                + TB_THREAD_END
                + " INTEGER, "
                + TB_THREAD_ID
                + " CHAR)";

        public static final String TB_THREAD_SQL_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_THREAD;

        public static final String TB_TEMPLETE_CATOGRY_TABLE_NAME = "templete_type_table";

        /**
         * This table uses type_name, while task_info uses typeName; the two strings differ.
         */
        public static final String TB_TEMPLETE_CATOGRY_NAME = "type_name";

        /**
         * The table has a single text column next to _id.
         */
        public static final String TB_TEMPLETE_CATOGRY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_TEMPLETE_CATOGRY_TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_TEMPLETE_CATOGRY_NAME + " CHAR)";

        public static final String TB_TEMPLETE_CATOGRY_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_TEMPLETE_CATOGRY_TABLE_NAME;

        public static final String TB_OFFICAL_TABLE_NAME = "table_offical";

        /**
         * OfficalDAO passes these six strings to getColumnIndex and ContentValues.put. Its
         * queryOffical selection spells offical_type and offical_channel literally, so these two
         * values must stay equal to that text.
         */
        public static final String TB_OFFICAL_TYPE = "offical_type";
        public static final String TB_OFFICAL_CHANNEL = "offical_channel";
        public static final String TB_OFFICAL_TITLE = "offical_title";
        public static final String TB_OFFICAL_CONTENT = "offical_content";
        public static final String TB_OFFICAL_LINK = "offical_link";
        public static final String TB_OFFICAL_IMAGE = "offical_image";

        /**
         * All six data columns are declared CHAR, so every Offical field is stored as text.
         */
        public static final String TB_OFFICAL_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_OFFICAL_TABLE_NAME
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_OFFICAL_TYPE
                + " CHAR, "
                + TB_OFFICAL_CHANNEL
                + " CHAR, "
                + TB_OFFICAL_TITLE
                + " CHAR, "
                + TB_OFFICAL_CONTENT
                + " CHAR, "
                + TB_OFFICAL_LINK
                + " CHAR, "
                + TB_OFFICAL_IMAGE
                + " CHAR)";

        /**
         * Dropping removes the table and all its rows, whereas OfficalDAO.deleteAllOffical only
         * empties the rows and keeps the table.
         */
        public static final String TB_OFFICAL_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_OFFICAL_TABLE_NAME;

        public static final String TB_STORY_DRAFT = "story_draft";

        public static final String TB_STORY_DRAFT_TEMPLATEID = "templateId";

        /**
         * entityScenes, mStoryEditCaches and mTempleteScenes are declared TEXT, so each holds one
         * string per draft row.
         */
        public static final String TB_STORY_DRAFT_ENTITY_SCENES = "entityScenes";

        public static final String TB_STORY_DRAFT_EDIT_CACHE = "mStoryEditCaches";

        public static final String TB_STORY_DRAFT_TEMPLETE_SCENES = "mTempleteScenes";

        /**
         * In story_draft the time column is declared CHAR (TEXT affinity), unlike the LONG time
         * column in tag_recently.
         */
        public static final String TB_STORY_DRAFT_TIME = "time";

        /**
         * Five data columns follow _id: templateId and time are CHAR, and the three scene and
         * cache columns are TEXT.
         */
        public static final String TB_STORY_DRAFT_CREATE = "CREATE TABLE IF NOT EXISTS "
                + TB_STORY_DRAFT
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TB_STORY_DRAFT_TEMPLATEID
                + " CHAR, "
                + TB_STORY_DRAFT_ENTITY_SCENES
                + " TEXT, "
                + TB_STORY_DRAFT_EDIT_CACHE
                + " TEXT, "
                + TB_STORY_DRAFT_TEMPLETE_SCENES
                + " TEXT, "
                + TB_STORY_DRAFT_TIME + " CHAR)";

        /**
         * Dropping this table discards every stored draft row.
         */
        public static final String TB_STORY_DRAFT_UPGRADE = "DROP TABLE IF EXISTS "
                + TB_STORY_DRAFT;
    }

}
