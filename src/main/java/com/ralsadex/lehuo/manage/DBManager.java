/*
 * Process-wide gateway to the template task table and the thread table, each reached through its
 * own DAO. The single instance is built lazily from the first Context passed in. Every data method
 * is synchronized on it, so reads and writes from different threads run one at a time. It also
 * builds a fixed list of bundled templates whose zip files sit under a relative templete/ path.
 */
package com.ralsadex.lehuo.manage;

import android.content.Context;

import com.ralsadex.lehuo.daos.TempleteTaskDAO;
import com.ralsadex.lehuo.daos.ThreadDAO;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.model.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public final class DBManager {
	private TempleteTaskDAO daoTask;
	private ThreadDAO daoThread;
	/**
	 * Created on the first getInstance call and never reset, so Context arguments on later calls
	 * are ignored.
	 */
	private static DBManager sManager = null;

	private DBManager(Context mContext) {
		this.daoTask = new TempleteTaskDAO(mContext);
		this.daoThread = new ThreadDAO(mContext);
	}

	/**
	 * Synchronized so two threads calling at once cannot create two managers, each with its own
	 * DAOs.
	 */
	public static synchronized DBManager getInstance(Context mContext) {
		if (sManager == null) {
			sManager = new DBManager(mContext);
		}
		return sManager;
	}

	/** 任务主表操作接口 **/
	public synchronized void insertTaskInfo(TempleteTaskInfo info) {
		daoTask.insertInfo(info);
	}

	/**
	 * Rows are keyed by url here; TempleteHttpCallBack passes the task's baseUrl.
	 */
	public synchronized void deleteTaskInfo(String url) {
		daoTask.deleteInfo(url);
	}

	public synchronized void updateTaskInfo(TempleteTaskInfo info) {
		daoTask.updateInfo(info);
	}
	
	/**
	 * Called by the server sync to store a template's new position from the server list.
	 */
	public synchronized void updateSort(TempleteTaskInfo info) {
		daoTask.updateSortPosition(info);
	}
	public synchronized void updateTaskAllInfo(TempleteTaskInfo info) {
		daoTask.updateAllInfo(info);
	}

	public synchronized TempleteTaskInfo queryTaskInfoByUrl(String url) {
		return daoTask.queryInfo(url);
	}
	
	public synchronized TempleteTaskInfo queryTaskInfoById(String templeteId) {
		return daoTask.queryInfoById(templeteId);
	}

	/**
	 * TempleteHttpCallBack removes entries from the returned list, so it must be a modifiable
	 * list.
	 */
	public synchronized List<TempleteTaskInfo> queryTaskInfos() {
		return daoTask.queryInfos();
	}

	/** 任务子表操作接口 **/
	public synchronized void insertThreadInfo(ThreadInfo info) {
		daoThread.insertInfo(info);
	}

	public synchronized void deleteThreadInfoById(String id) {
		daoThread.deleteInfo(id);
	}

	public synchronized void deleteThreadInfos(String url) {
		daoThread.deleteInfo(url);
	}

	public synchronized void updateThreadInfo(ThreadInfo info) {
		daoThread.updateInfo(info);
	}

	public synchronized ThreadInfo queryThreadInfoById(String id) {
		return daoThread.queryInfo(id);
	}

	public synchronized List<ThreadInfo> queryThreadInfos(String url) {
		return daoThread.queryInfos(url);
	}

	public void release() {
		daoTask.close();
	}
	
	/**
	 * Builds six bundled templates with ids 1, 2, 3, 4, 8 and 9, each with its url set to
	 * templete/<id>.zip; for example, id 8 gives templete/8.zip. Each call returns a new list and
	 * writes nothing to the database.
	 */
	public static ArrayList<TempleteTaskInfo> initLocalTemplete() {
		String rootPath = "templete/";
		ArrayList<TempleteTaskInfo> list = new ArrayList<TempleteTaskInfo>();
		String templeteId = "1";
		String templeteName = "时光机";
		String templeteType = "http://cdn.example/icons/r4Ij0Wjx5V.jpg";
		long templeteTypeId = 3;
		long modifiedTime = 1442318728000L;
		String zipUrl = rootPath + templeteId + ".zip";
		TempleteTaskInfo taskInfo = generateTemplete(templeteId, templeteName,
				modifiedTime, templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);

		templeteId = "2";
		templeteName = "梦想家";
		templeteType = "http://cdn.example/icons/LGiUn8PLzh.jpg";
		templeteTypeId = 6;
		modifiedTime = 1442318750000L;
		zipUrl = rootPath + templeteId + ".zip";
		taskInfo = generateTemplete(templeteId, templeteName, modifiedTime,
				templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);

		templeteId = "3";
		templeteName = "简约";
		templeteType = "http://cdn.example/icons/GzX6UEZWqa.jpg";
		templeteTypeId = 3;
		modifiedTime = 1442318759000L;
		zipUrl = rootPath + templeteId + ".zip";
		taskInfo = generateTemplete(templeteId, templeteName, modifiedTime,
				templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);

		templeteId = "4";
		templeteName = "封面Girl";
		templeteType = "http://cdn.example/icons/D3861BRbQZ.jpg";
		templeteTypeId = 6;
		modifiedTime = 1442318768000L;
		zipUrl = rootPath + templeteId + ".zip";
		taskInfo = generateTemplete(templeteId, templeteName, modifiedTime,
				templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);
		
		templeteId = "8";
		templeteName = "柠檬草";
		templeteType = "http://cdn.example/icons/p3FZKvuPm0.png";
		templeteTypeId = 1;
		modifiedTime = 1443191789000L;
		zipUrl = rootPath + templeteId + ".zip";
		taskInfo = generateTemplete(templeteId, templeteName, modifiedTime,
				templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);
		
		templeteId = "9";
		templeteName = "闺蜜";
		templeteType = "http://cdn.example/icons/X9fWDxvdAd.png";
		templeteTypeId = 1;
		modifiedTime = 1443191791000L;
		zipUrl = rootPath + templeteId + ".zip";
		taskInfo = generateTemplete(templeteId, templeteName, modifiedTime,
				templeteTypeId, templeteType, zipUrl);
		list.add(taskInfo);

		return list;
	}
	
	/**
	 * Fills a TempleteTaskInfo from the given fields. zipUrl goes to the constructor twice and
	 * again to setUrl, and templeteType is stored as the icon.
	 */
	private static TempleteTaskInfo generateTemplete(String templeteId,
			String templeteName, long modifiedTime, long templeteTypeId,
			String templeteType, String zipUrl) {
		TempleteTaskInfo taskInfo = new TempleteTaskInfo(null,
				zipUrl, zipUrl, 0,
				Integer.MAX_VALUE);
		taskInfo.setTemplateId(templeteId);
		taskInfo.setTemplateTypeId(templeteTypeId);
		taskInfo.setName(templeteName);
		taskInfo.setIcon(templeteType);
		taskInfo.setModifiedTime(modifiedTime);
		taskInfo.setUrl(zipUrl);
		return taskInfo;
	}
}
