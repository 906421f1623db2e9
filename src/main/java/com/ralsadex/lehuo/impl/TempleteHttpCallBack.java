/*
 * Syncs the server's template list into the local task database. Each server entry copies url into
 * baseUrl and realUrl and takes its list index as sort position. Entries already stored are
 * re-sorted and new ones are inserted. Stored entries the server no longer returns lose their
 * database row and files. One broadcast is sent if anything was inserted.
 */
package com.ralsadex.lehuo.impl;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.manage.DBManager;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.List;

public class TempleteHttpCallBack implements
		HTTPCallback<List<TempleteTaskInfo>> {

	private Context mContext;
	public static final String ACTION_NEW_TEMPLETE = "tcl.lehuo.new.templete";

	public TempleteHttpCallBack(Context mContext) {
		super();
		this.mContext = mContext;
	}

	@Override
	public void onSuccess(List<TempleteTaskInfo> list) {
		boolean needNotify = false;
		if(list!=null){
			List<TempleteTaskInfo> localList = DBManager.getInstance(mContext).queryTaskInfos();
			LogUtil.e("tst", new Gson().toJson(localList));
			for (int i = 0; i < list.size(); i++) {
				TempleteTaskInfo taskInfo = list.get(i);
				taskInfo.baseUrl = taskInfo.url;
				taskInfo.realUrl = taskInfo.url;
				taskInfo.postion_idx = i;
				// Matching uses TempleteTaskInfo.equals, and removing the match leaves in
				// localList only stored templates the server did not return. Example: server
				// [A,B,C] with stored [B,D] inserts A and C, re-sorts B to 1, then deletes D.
				if(localList.contains(taskInfo)){
					//update local index
					localList.remove(taskInfo);
					DBManager.getInstance(mContext).updateSort(taskInfo);
				}else{
					needNotify = true;
					DBManager.getInstance(mContext).insertTaskInfo(taskInfo);
				}
			}
			
			for (int i = 0; i < localList.size(); i++) {
				TempleteTaskInfo taskInfo = localList.get(i);
				DBManager.getInstance(mContext).deleteTaskInfo(taskInfo.baseUrl);
				FileUtil
				.deleteFile(taskInfo.getRootPath(mContext), taskInfo.getTemplateId());
				FileUtil.deleteFile(taskInfo.zip_path);
			}
			if(needNotify){
				mContext.sendBroadcast(new Intent(ACTION_NEW_TEMPLETE));
			}
		}
		
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		
	}

}
