/*
 * Abstract base for data-access objects that insert, query, update and delete DLInfo records by
 * template id, all built on the helper from DBOpenHelper.getInstance(), which close() closes.
 */
package com.ralsadex.lehuo.template;

import com.ralsadex.lehuo.data.db.DBOpenHelper;
import com.ralsadex.lehuo.model.DLInfo;

public abstract class TemplateDAO {
	
	protected DBOpenHelper dbHelper;
	
	public TemplateDAO(){
		dbHelper = DBOpenHelper.getInstance();
	}
	
	public abstract void insertInfo(DLInfo info);
	
	public abstract DLInfo queryInfo(String templateId);
	
	public abstract void updateInfo(DLInfo info);
	
	public abstract void deleteInfo(String templateId);
	
	public abstract DLInfo queryInfoById(String id);

	public void close() {
		dbHelper.close();
		
	}
	
	
}
