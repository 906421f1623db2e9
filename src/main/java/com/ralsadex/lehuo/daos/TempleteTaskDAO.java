/*
 * Persists download records for templates in the task_info table and reads them back as
 * TempleteTaskInfo objects through the DLInfo contract of the DAO base class. Insert, delete,
 * progress update, full update and lookup match rows by base_url. Sort-order updates and lookup by
 * id match on templateId. Each method casts its DLInfo argument to TempleteTaskInfo, so it must be
 * given that subtype, and closes the helper before returning.
 */
package com.ralsadex.lehuo.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsadex.lehuo.interfaces.DAO;
import com.ralsadex.lehuo.model.DLInfo;
import com.ralsadex.lehuo.model.TempleteTaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TempleteTaskDAO extends DAO {
	public TempleteTaskDAO(Context context) {
		super(context);
	}

	@Override
	public void insertInfo(DLInfo info) {
		// A DLInfo of another type fails here with a ClassCastException before anything is
		// written.
		TempleteTaskInfo i = (TempleteTaskInfo) info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A task without a local file is stored with an empty file_path.
		db.execSQL("INSERT INTO task_info(base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
			new Object[] {i.baseUrl, i.realUrl, i.dlLocalFile == null ? "" : i.dlLocalFile.getAbsolutePath(),
			              i.progress,i.zip_path,i.folder_path,i.id,i.name, i.icon,i.url,i.zip_last_modify_time,i.zip_file_length,i.folder_last_modify_time, i.folder_file_length,i.modifiedTime, i.templateTypeId,  i.postion_idx ,i.length});
		dbHelper.close();
	}

	@Override
	public void deleteInfo(String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM task_info WHERE base_url=?", new String[]{url});
		dbHelper.close();
	}

	@Override
	public void updateInfo(DLInfo info) {
		TempleteTaskInfo i = (TempleteTaskInfo)info;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE task_info SET file_length=? , onThreadProgress=? WHERE base_url=?",
			new Object[] {  i.length, i.progress, i.baseUrl});
		dbHelper.close();
	}
    /**
     * Sets position_idx on every row with this templateId; queryInfos sorts by this value.
     */
    public void updateSortPosition(DLInfo info) {
        TempleteTaskInfo i = (TempleteTaskInfo)info;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE task_info SET position_idx=? WHERE templateId=?",
                new Object[] {  i.postion_idx, i.id });
        dbHelper.close();
    }

    /**
     * Rewrites every stored column except base_url, real_url and file_path for the row with this
     * base_url.
     */
    public void updateAllInfo(DLInfo info) {
        TempleteTaskInfo i = (TempleteTaskInfo)info;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("UPDATE task_info SET zip_path=? , folder_path=? , templateId=? , name=? , icon=? , url=? , zip_last_modify_time=? , folder_last_modify_time=? , zip_file_length=? , folder_file_length=? , update_time=? , templete_type_id=? , position_idx=? , file_length=? , onThreadProgress=? WHERE base_url=?",
                new Object[] {   i.zip_path,  i.folder_path,  i.id,  i.name, i.icon, i.url, i.zip_last_modify_time,  i.zip_file_length, i.folder_last_modify_time,  i.folder_file_length, i.modifiedTime, i.templateTypeId , i.postion_idx, i.length, i.progress, i.baseUrl});
        dbHelper.close();
    }

	@Override
	public DLInfo queryInfo(String url) {
		TempleteTaskInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The getters below read by column position, so this SELECT list and the indices in the
		// mapping must change together.
		Cursor c = db.rawQuery("SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length FROM task_info WHERE base_url=?",
			new String[]{url});
		if(c.moveToFirst()){
			// The constructor gets file_path, base_url, real_url, onThreadProgress and
			// file_length, which are indices 2, 0, 1, 3 and 17; the other fields are set through
			// setters.
			info = new TempleteTaskInfo(new File(c.getString(2)), c.getString(0), c.getString(1), c.getInt(3), c.getInt(17));
			info.setZip_path(c.getString(4));
			info.setFolder_path(c.getString(5));
			info.setTemplateId(c.getString(6));
			info.setName(c.getString(7));
			info.setIcon(c.getString(8));
			info.setUrl(c.getString(9));
			info.setZip_last_modify_time(c.getLong(10));
			info.setZip_file_length(c.getLong(11));
			info.setFolder_last_modify_time(c.getLong(12));
			info.setFolder_file_length(c.getLong(13));
			info.setModifiedTime(c.getLong(14));
			info.setTemplateTypeId(c.getLong(15));
			info.setPostion_idx(c.getLong(16));


		}
		c.close(); dbHelper.close();
		return info;
	}
	/**
	 * Returns all records ordered by position_idx ascending, or an empty list when the table is
	 * empty.
	 */
	public List<TempleteTaskInfo> queryInfos() {
		List<TempleteTaskInfo> results = new ArrayList<TempleteTaskInfo>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length FROM task_info ORDER BY  position_idx ASC",
				new String[0]);
		while(c.moveToNext()){
            TempleteTaskInfo info = new TempleteTaskInfo(new File(c.getString(2)), c.getString(0), c.getString(1), c.getInt(3), c.getInt(17));
            info.setZip_path(c.getString(4));
            info.setFolder_path(c.getString(5));
			info.setTemplateId(c.getString(6));
            info.setName(c.getString(7));
            info.setIcon(c.getString(8));
            info.setUrl(c.getString(9));
            info.setZip_last_modify_time(c.getLong(10));
            info.setZip_file_length(c.getLong(11));
            info.setFolder_last_modify_time(c.getLong(12));
            info.setFolder_file_length(c.getLong(13));
            info.setModifiedTime(c.getLong(14));
            info.setTemplateTypeId(c.getLong(15));
			info.setPostion_idx(c.getLong(16));
			results.add(info);
		}
        c.close(); dbHelper.close();
        return results;
	}
	@Override
	public DLInfo queryInfoById(String id) {
		TempleteTaskInfo info = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT base_url, real_url, file_path, onThreadProgress, zip_path, folder_path, templateId, name, icon, url, zip_last_modify_time, folder_last_modify_time, zip_file_length, folder_file_length, update_time, templete_type_id, position_idx, file_length FROM task_info WHERE templateId=?",
				new String[]{id});
		if(c.moveToFirst()){
			info = new TempleteTaskInfo(new File(c.getString(2)), c.getString(0), c.getString(1), c.getInt(3), c.getInt(17));
			info.setZip_path(c.getString(4));
			info.setFolder_path(c.getString(5));
			info.setTemplateId(c.getString(6));
			info.setName(c.getString(7));
			info.setIcon(c.getString(8));
			info.setUrl(c.getString(9));
			info.setZip_last_modify_time(c.getLong(10));
			info.setZip_file_length(c.getLong(11));
			info.setFolder_last_modify_time(c.getLong(12));
			info.setFolder_file_length(c.getLong(13));
			info.setModifiedTime(c.getLong(14));
			info.setTemplateTypeId(c.getLong(15));
			info.setPostion_idx(c.getLong(16));


		}
		c.close(); dbHelper.close();
		return info;
	}
}
