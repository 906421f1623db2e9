/*
 * Stores template download tasks as rows of the task_info table and rebuilds TempleteTaskInfo
 * objects from those rows. Rows are found either by base_url or by templateId, depending on the
 * method. Every method opens a writable database from the inherited dbHelper, runs one statement
 * or query, and closes the helper before returning, so no connection is kept open between calls.
 * The four readers share one SELECT column list and copy cursor columns into the object by index,
 * so the SELECT order, the setter calls and the INSERT value order must be changed together.
 */
package com.ralsadex.lehuo.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.model.DLInfo;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.TemplateDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TempleteTaskDAO extends TemplateDAO {

	@Override
	public void insertInfo(DLInfo dlInfo) {
		// The cast throws ClassCastException for any other DLInfo subtype, so callers must pass a
		// TempleteTaskInfo.
		TempleteTaskInfo info = (TempleteTaskInfo) dlInfo;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Values bind to the placeholders by position, not by name, so the order of the array
		// decides which column each value lands in. A null local file is stored as an empty path
		// rather than as null.
		db.execSQL(
				"INSERT INTO task_info(base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length, is_new, imageCount, typeName, serialNo) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { info.baseUrl, info.realUrl, info.dlLocalFile == null ? "" : info.dlLocalFile.getAbsolutePath(),
						info.progress, info.zip_path, info.folder_path, info.tempId, info.name, info.icon, info.url,
						info.zip_last_modify_time, info.zip_file_length, info.folder_last_modify_time, info.folder_file_length,info.modifiedTime,info.templateTypeId,info.postion_idx,info.length, info.isNew,
						info.getImageCount(),info.typeName,info.serialNo});
		dbHelper.close();
	}

	@Override
	public void deleteInfo(String base_url) {
		// Removes every row with that base_url; an unknown base_url changes nothing.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM task_info WHERE base_url=?", new String[] { base_url });
		dbHelper.close();
	}
	
	public void deleteInfoById(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Same as deleteInfo but keyed by templateId, so all rows sharing that id are removed.
		db.execSQL("DELETE FROM task_info WHERE templateId=?", new String[] { id });
		dbHelper.close();
	}

	@Override
	public void updateInfo(DLInfo info) {
		TempleteTaskInfo info_ = (TempleteTaskInfo) info;
		// Only file_length and onThreadProgress change; every other column of the row matched by
		// base_url keeps its stored value.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE task_info SET file_length=? , onThreadProgress=? WHERE base_url=?",
				new Object[] { info_.length, info_.progress, info_.baseUrl });
		dbHelper.close();
	}

	public void updateSortPosition(DLInfo info) {
		TempleteTaskInfo info_ = (TempleteTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Writes just position_idx, for every row with the task's templateId.
		db.execSQL("UPDATE task_info SET position_idx=? WHERE templateId=?", new Object[] { info_.postion_idx, info_.tempId });
		dbHelper.close();
	}

	public void updateAllInfo(DLInfo info) {
		TempleteTaskInfo info_ = (TempleteTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rewrites every column except base_url, real_url and file_path, matching on templateId.
		// templateId is also set, to the same tempId, so the key itself never changes here. If no
		// row has that templateId, nothing is written and no row is inserted.
		db.execSQL(
				"UPDATE task_info SET zip_path=? , folder_path=? , templateId=? , name=? , icon=? , url=? , zip_last_modify_time=? , folder_last_modify_time=? , zip_file_length=? , folder_file_length=? , update_time=? , templete_type_id=? , position_idx=? , file_length=? , onThreadProgress=? , is_new=? , imageCount=? , typeName=? , serialNo=? WHERE templateId=?",
				new Object[] { info_.zip_path, info_.folder_path, info_.tempId, info_.name, info_.icon, info_.url,
						info_.zip_last_modify_time, info_.zip_file_length, info_.folder_last_modify_time,
						info_.folder_file_length, info_.modifiedTime, info_.templateTypeId, info_.postion_idx,info_.length, info_.progress, info_.isNew, info_.getImageCount(),
						info_.typeName,info_.serialNo, info_.tempId });
		dbHelper.close();
	}

	public void updateSerialNo(DLInfo info) {
		TempleteTaskInfo info_ = (TempleteTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Sets serialNo and is_new together. Because queryInfos sorts by serialNo, this call also
		// changes that list's order.
		db.execSQL("UPDATE task_info SET serialNo=?,is_new=? WHERE templateId=?", new Object[] { info_.serialNo,info_.isNew, info_.tempId });
		dbHelper.close();
	}

	@Override
	public DLInfo queryInfo(String base_url) {
		TempleteTaskInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The indexes used below follow this SELECT list: 0 base_url, 1 real_url, 2 file_path, 3
		// onThreadProgress, 17 file_length, and 18 to 21 the last four columns.
		Cursor cursor = db.rawQuery(
				"SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length, is_new, imageCount, typeName, serialNo FROM task_info WHERE base_url=?",
				new String[] { base_url });
		// Only the first matching row is read. With no match the method returns null, so callers
		// must check for it.
		if (cursor.moveToFirst()) {
			// The constructor takes the local file, base_url, real_url, progress and file length.
			// update_time (14) goes into modifiedTime and position_idx (16) into postion_idx.
			info = new TempleteTaskInfo(new File(cursor.getString(2)), cursor.getString(0), cursor.getString(1), cursor.getInt(3),cursor.getInt(17));
			info.setZip_path(cursor.getString(4));
			info.setFolder_path(cursor.getString(5));
			info.setTemplateId(cursor.getString(6));
			info.setName(cursor.getString(7));
			info.setIcon(cursor.getString(8));
			info.setUrl(cursor.getString(9));
			info.setZip_last_modify_time(cursor.getLong(10));
			info.setZip_file_length(cursor.getLong(11));
			info.setFolder_last_modify_time(cursor.getLong(12));
			info.setFolder_file_length(cursor.getLong(13));
			info.setModifiedTime(cursor.getLong(14));
			info.setTemplateTypeId(cursor.getLong(15));
			info.setPostion_idx(cursor.getLong(16));
			info.isNew =cursor.getInt(18);
			info.imageCount = cursor.getInt(19);
			info.typeName = cursor.getString(20);
			info.serialNo = cursor.getInt(21);
		}
		// Cleanup runs whether or not a row matched, closing the cursor before the helper.
		cursor.close();
		dbHelper.close();
		return info;
	}

	public List<TempleteTaskInfo> queryInfos() {
		List<TempleteTaskInfo> infos = new ArrayList<TempleteTaskInfo>();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Rows come back sorted by serialNo ascending, so serialNo sets the list order. An empty
		// table yields an empty list, never null.
		Cursor cursor = db.rawQuery(
				"SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length, is_new, imageCount, typeName, serialNo FROM task_info ORDER BY  serialNo ASC",
				new String[] {});
		// The cursor starts before the first row, so the first moveToNext lands on row 0 and the
		// loop stops after the last row.
		while (cursor.moveToNext()) {
			TempleteTaskInfo info = new TempleteTaskInfo(new File(cursor.getString(2)), cursor.getString(0), cursor.getString(1),
					cursor.getInt(3),cursor.getInt(17));
			info.setZip_path(cursor.getString(4));
			info.setFolder_path(cursor.getString(5));
			info.setTemplateId(cursor.getString(6));
			info.setName(cursor.getString(7));
			info.setIcon(cursor.getString(8));
			info.setUrl(cursor.getString(9));
			info.setZip_last_modify_time(cursor.getLong(10));
			info.setZip_file_length(cursor.getLong(11));
			info.setFolder_last_modify_time(cursor.getLong(12));
			info.setFolder_file_length(cursor.getLong(13));
			info.setModifiedTime(cursor.getLong(14));
			info.setTemplateTypeId(cursor.getLong(15));
			info.setPostion_idx(cursor.getLong(16));
			info.isNew =cursor.getInt(18);
			info.imageCount = cursor.getInt(19);
			info.typeName = cursor.getString(20);
			info.serialNo = cursor.getInt(21);
			infos.add(info);
		}
		cursor.close();
		dbHelper.close();
		return infos;
	}

	@Override
	public DLInfo queryInfoById(String id) {
		TempleteTaskInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Same column mapping as queryInfo but matched on templateId; returns null when no row has
		// that id.
		Cursor cursor = db.rawQuery(
				"SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length, is_new, imageCount, typeName, serialNo FROM task_info WHERE templateId=?",
				new String[] { id });
		if (cursor.moveToFirst()) {
			info = new TempleteTaskInfo(new File(cursor.getString(2)), cursor.getString(0), cursor.getString(1), cursor.getInt(3),cursor.getInt(17));
			info.setZip_path(cursor.getString(4));
			info.setFolder_path(cursor.getString(5));
			info.setTemplateId(cursor.getString(6));
			info.setName(cursor.getString(7));
			info.setIcon(cursor.getString(8));
			info.setUrl(cursor.getString(9));
			info.setZip_last_modify_time(cursor.getLong(10));
			info.setZip_file_length(cursor.getLong(11));
			info.setFolder_last_modify_time(cursor.getLong(12));
			info.setFolder_file_length(cursor.getLong(13));
			info.setModifiedTime(cursor.getLong(14));
			info.setTemplateTypeId(cursor.getLong(15));
			info.setPostion_idx(cursor.getLong(16));
			info.isNew =cursor.getInt(18);
			info.imageCount = cursor.getInt(19);
			info.typeName = cursor.getString(20);
			info.serialNo = cursor.getInt(21);
		}
		cursor.close();
		dbHelper.close();
		return info;
	}

	public List<TempleteTaskInfo> queryInfosByCatogryName(String typeName) {
		List<TempleteTaskInfo> infos = new ArrayList<TempleteTaskInfo>();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// There is no ORDER BY here, so unlike queryInfos the list is not sorted by serialNo. An
		// unknown typeName gives an empty list.
		Cursor cursor = db.rawQuery(
				"SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length, is_new, imageCount, typeName, serialNo FROM task_info WHERE typeName=?",
				new String[] { typeName });
		while (cursor.moveToNext()) {
			TempleteTaskInfo info = new TempleteTaskInfo(new File(cursor.getString(2)), cursor.getString(0), cursor.getString(1),
					cursor.getInt(3),cursor.getInt(17));
			info.setZip_path(cursor.getString(4));
			info.setFolder_path(cursor.getString(5));
			info.setTemplateId(cursor.getString(6));
			info.setName(cursor.getString(7));
			info.setIcon(cursor.getString(8));
			info.setUrl(cursor.getString(9));
			info.setZip_last_modify_time(cursor.getLong(10));
			info.setZip_file_length(cursor.getLong(11));
			info.setFolder_last_modify_time(cursor.getLong(12));
			info.setFolder_file_length(cursor.getLong(13));
			info.setModifiedTime(cursor.getLong(14));
			info.setTemplateTypeId(cursor.getLong(15));
			info.setPostion_idx(cursor.getLong(16));
			info.isNew =cursor.getInt(18);
			info.imageCount = cursor.getInt(19);
			info.typeName = cursor.getString(20);
			info.serialNo = cursor.getInt(21);
			infos.add(info);
		}
		cursor.close();
		dbHelper.close();
		return infos;
	}
}
