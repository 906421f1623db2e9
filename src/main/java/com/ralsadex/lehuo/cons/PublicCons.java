/*
 * Holds constants shared across the app: integer codes for network types, file access mode
 * strings, and the table names, column names and statements for each local SQLite table. The
 * CREATE statements are built by concatenating the column-name constants, so changing a constant's
 * value renames that column in newly created tables and in any code that uses the constant. Each
 * upgrade statement drops its table outright, so running it discards the rows stored there.
 */
package com.ralsadex.lehuo.cons;

import android.provider.BaseColumns;

public final class PublicCons {

	/*
	 * 网络类型
	 */
	public static final class NetType {
		/**
		 * The codes are distinct integers from 0 to 5, with 0 named INVALID, so callers compare
		 * against these constants rather than using an ordinal.
		 */
		public static final int INVALID = 0;
		public static final int WAP = 1;
		public static final int G2 = 2;
		public static final int G3 = 3;
		public static final int WIFI = 4;
		public static final int NO_WIFI = 5;
	}

	public static final class AccessModes {
		/**
		 * These four strings match the mode arguments accepted by java.io.RandomAccessFile, where
		 * the d and s variants also make writes to the file synchronous.
		 */
		public static final String ACCESS_MODE_R = "r";
		public static final String ACCESS_MODE_RW = "rw";
		public static final String ACCESS_MODE_RWD = "rwd";
		public static final String ACCESS_MODE_RWS = "rws";
	}

	/**
	 * Every CREATE statement here uses IF NOT EXISTS, so running it against a database that
	 * already has the table raises no error and leaves that table and its rows unchanged.
	 */
	public static final class DBCons {
		/*
		 * Thread table
		 */
		public static final String TB_THREAD = "thread_info";
		/**
		 * This id is a separate CHAR column, distinct from the autoincrement _id primary key taken
		 * from BaseColumns.
		 */
		public static final String TB_THREAD_ID = "id";
		public static final String TB_THREAD_URL_BASE = "base_url";
		public static final String TB_THREAD_URL_REAL = "real_url";
		public static final String TB_THREAD_FILE_PATH = "file_path";
		/**
		 * Declared INTEGER, which in SQLite holds up to eight bytes, so long values fit without
		 * truncation.
		 */
		public static final String TB_THREAD_START = "start";
		public static final String TB_THREAD_END = "end";
		/* 创建线程信息表的语句 */
		public static final String TB_THREAD_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_THREAD
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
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
				+ TB_THREAD_ID + " CHAR)";

		/* 升级线程信息表的语句 */
		public static final String TB_THREAD_SQL_UPGRADE = "DROP TABLE IF EXISTS "
				+ TB_THREAD;

		/*
		 * Task table
		 */
		public static final String TB_TASK = "task_info";
		/**
		 * Several names repeat those of the thread table (base_url, real_url, file_path); they
		 * belong to different tables, so the names do not clash.
		 */
		public static final String TB_TASK_URL_BASE = "base_url";
		public static final String TB_TASK_URL_REAL = "real_url";
		public static final String TB_TASK_FILE_PATH = "file_path";
		public static final String TB_TASK_ZIP_PATH = "zip_path";
		public static final String TB_TASK_FOLDER_PATH = "folder_path";
		/**
		 * LONG is not a SQLite storage class: a declared LONG column gets NUMERIC affinity, under
		 * which whole numbers are still stored as integers, while CHAR columns get TEXT affinity.
		 */
		public static final String TB_TASK_ZIP_MODIFY_TIME = "zip_last_modify_time";
		public static final String TB_TASK_ZIP_LENGTH = "folder_last_modify_time";
		public static final String TB_TASK_FOLDER_MODIFY_TIME = "zip_file_length";
		public static final String TB_TASK_FOLDER_LENGHT = "folder_file_length";
		public static final String TB_TASK_UPDATE_TIME = "update_time";
		public static final String TB_TASK_FILE_LENGTH = "file_length";
		/**
		 * The stored column name is onThreadProgress, so queries and ContentValues must go through
		 * this constant rather than a name spelled by hand.
		 */
		public static final String TB_TASK_PROGRESS = "onThreadProgress";

		/* Template columns */

		public static final String TB_TASK_TEMPLETE_ID = "templateId";
		/**
		 * Template fields are kept as extra columns in the task table, not in a table of their
		 * own.
		 */
		public static final String TB_TASK_TEMPLETE_NAME = "name";
		public static final String TB_TASK_TEMPLETE_ICON = "icon";
		public static final String TB_TASK_TEMPLETE_URL = "url";
		/**
		 * Declared LONG, like the position index, so both sort numerically.
		 */
		public static final String TB_TASK_TEMPLETE_TYPE_ID = "templete_type_id";
		public static final String TB_TASK_TEMPLETE_POSITION_IDX = "position_idx";

	

		/* Task table creation statement */

		public static final String TB_TASK_SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_TASK
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TB_TASK_URL_BASE
				+ " CHAR, "
				+ TB_TASK_URL_REAL
				+ " CHAR, "
				+ TB_TASK_FILE_PATH
				+ " CHAR, "
				/* 下载进度 */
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
				/* 时间戳和目标文件大小 */
				+ TB_TASK_ZIP_MODIFY_TIME
				+ " LONG, "
				+ TB_TASK_ZIP_LENGTH
				+ " LONG, "
				+ TB_TASK_FOLDER_MODIFY_TIME
				+ " LONG, "
				+ TB_TASK_FOLDER_LENGHT
				+ " LONG, "
				/* 更新时间、模板类型、位置和文件大小 */
				+ TB_TASK_UPDATE_TIME
				+ " LONG, "
				+ TB_TASK_TEMPLETE_TYPE_ID
				+ " LONG, "
				+ TB_TASK_TEMPLETE_POSITION_IDX
				+ " LONG, "
				+ TB_TASK_FILE_LENGTH + " INTEGER)";

		/* Data tables and upgrade field */
		public static final String TB_TASK_SQL_UPGRADE = "DROP TABLE IF EXISTS "
				+ TB_TASK;

		/*
		 * Story Draft
		 */
		public static final String TB_STORY_DRAFT = "story_draft";
		/**
		 * templateId is the same string used in the task table, but here it names a column in the
		 * draft table.
		 */
		public static final String TB_STORY_DRAFT_TEMPLATEID = "templateId";
		/**
		 * Pictures and subtitles each occupy a single CHAR column, so any list of them has to be
		 * packed into one string per row.
		 */
		public static final String TB_STORY_DRAFT_PICS = "pics";
		public static final String TB_STORY_DRAFT_SUBTITLES = "subtitles";
		public static final String TB_STORY_DRAFT_MUSIC_PATH = "music_path";
		public static final String TB_STORY_DRAFT_MUSIC_ID = "music_id";
		public static final String TB_STORY_DRAFT_FILTER_TYPE = "image_filter";
		/**
		 * Declared CHAR, so stored times compare and sort as text, not as numbers.
		 */
		public static final String TB_STORY_DRAFT_TIME = "time";

		public static final String TB_STORY_DRAFT_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_STORY_DRAFT
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TB_STORY_DRAFT_TEMPLATEID
				+ " CHAR, "
				+ TB_STORY_DRAFT_PICS
				+ " CHAR, "
				+ TB_STORY_DRAFT_SUBTITLES
				+ " CHAR, "
				+ TB_STORY_DRAFT_MUSIC_PATH
				+ " CHAR, "
				+ TB_STORY_DRAFT_MUSIC_ID
				+ " INTEGER, "
				+ TB_STORY_DRAFT_FILTER_TYPE
				+ " INTEGER, "
				+ TB_STORY_DRAFT_TIME
				+ " CHAR)";
		/*
		 * 数据表及升级字段
		 */
		public static final String TB_STORY_DRAFT_UPGRADE = "DROP TABLE IF EXISTS "
				+ TB_STORY_DRAFT;

		/*
		 * Cloud ablum
		 */
		public static final String TB_CLOUD_ALBUM_MEDIA = "cloud_album_deail";
		/**
		 * contentId is declared LONG and contentType INTEGER, so both keep whole-number values.
		 */
		public static final String TB_CLOUD_ALBUM_MEDIA_ID = "contentId";
		public static final String TB_CLOUD_ALBUM_MEDIA_TYPE = "contentType";
		public static final String TB_CLOUD_ALBUM_MEDIA_URL = "url";
		public static final String TB_CLOUD_ALBUM_MEDIA_PIC = "coverPic";
		/**
		 * Uses the same column name as TB_CLOUD_GALLERY_ALBUMID, so a join between the two tables
		 * can match on albumId directly.
		 */
		public static final String TB_CLOUD_ALBUM_ID = "albumId";

		public static final String TB_CLOUD_ALBUM_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_CLOUD_ALBUM_MEDIA
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TB_CLOUD_ALBUM_MEDIA_ID
				+ " LONG, "
				+ TB_CLOUD_ALBUM_MEDIA_TYPE
				+ " INTEGER, "
				+ TB_CLOUD_ALBUM_MEDIA_PIC
				+ " CHAR, "
				+ TB_CLOUD_ALBUM_MEDIA_URL
				+ " CHAR, " + TB_CLOUD_ALBUM_ID + " LONG)";

		/*
		 * 数据表及升级字段
		 */
		public static final String TB_CLOUD_ALBUM_UPGRADE = "DROP TABLE IF EXISTS "
				+ TB_CLOUD_ALBUM_MEDIA;

		/*
		 * Cloud Gallery
		 */
		public static final String TB_CLOUD_GALLERY_NAME = "cloud_gallery";
		public static final String TB_CLOUD_GALLERY_TITLE = "title";
		/**
		 * The gallery CREATE statement spells its types as text and char in lower case. SQLite
		 * type names are case-insensitive, so these get the same TEXT affinity as CHAR does
		 * elsewhere.
		 */
		public static final String TB_CLOUD_GALLERY_UID = "uId";
		public static final String TB_CLOUD_GALLERY_COVERPIC = "coverPic";
		public static final String TB_CLOUD_GALLERY_DESCRIPTION = "description";
		public static final String TB_CLOUD_GALLERY_ALBUMID = "albumId";
		/**
		 * Declared LONG, so creation times compare numerically, unlike the CHAR time column of the
		 * draft table.
		 */
		public static final String TB_CLOUD_GALLERY_CREATETIME = "createTime";

		public static final String TB_CLOUD_GALLERY_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_CLOUD_GALLERY_NAME
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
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
				+ TB_CLOUD_GALLERY_CREATETIME + " LONG)";

		/*
		 * Story List
		 */
		public static final String TB_STORY_LIST = "story_list";
		/**
		 * This table reuses the uId, coverPic, title and templateId names found in other tables;
		 * each name is unique only within its own table.
		 */
		public static final String TB_STORY_LIST_UID = "uId";
		public static final String TB_STORY_LIST_PIC = "coverPic";
		public static final String TB_STORY_LIST_CREATE_TIME = "createdTime";
		/**
		 * storyId is an ordinary INTEGER column, separate from the _id primary key, so the schema
		 * does not stop the same story from appearing in several rows.
		 */
		public static final String TB_STORY_LIST_STORY_ID = "storyId";
		public static final String TB_STORY_LIST_TITLE = "title";
		public static final String TB_STORY_LIST_NICK_NAME = "userNickname";
		public static final String TB_STORY_LIST_HOT = "hotStory";
		public static final String TB_STORY_LIST_TEMPLATEID = "templateId";
		public static final String TB_STORY_LIST_URL = "url";

		/**
		 * AUTOINCREMENT makes each new _id larger than any used before in this table, even after
		 * rows are deleted; dropping the table through the upgrade statement discards those rows
		 * too.
		 */
		public static final String TB_STORY_LIST_CREATE = "CREATE TABLE IF NOT EXISTS "
				+ TB_STORY_LIST
				+ "("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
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
				+ TB_STORY_LIST_URL + " CHAR)";
		/*
		 * 数据表及升级字段
		 */
		public static final String TB_STORY_LIST_UPGRADE = "DROP TABLE IF EXISTS "
				+ TB_STORY_LIST;
	}

}
