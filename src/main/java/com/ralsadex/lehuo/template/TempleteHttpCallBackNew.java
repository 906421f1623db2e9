/*
 * Syncs the server's template list into the local database and files, then broadcasts when
 * anything changed. onSuccess runs on a new worker thread: it stores the categories, tags each
 * task with its category's type, and flattens all tasks into one list. parseTempleteData compares
 * that list with the locally stored tasks: it updates or reorders tasks already present, inserts
 * new ones, and deletes local-only tasks along with their folders and zip files. The broadcast
 * goes out only if a task was inserted or updated.
 */
package com.ralsadex.lehuo.template;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralsadex.lehuo.data.db.TempleteCatogryDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.model.TempleteCategory;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TempleteHttpCallBackNew implements HTTPCallback<List<TempleteCategory>> {
	/**
	 * Intent action broadcast when any task was newly inserted or updated with a newer
	 * modifiedTime.
	 */
	public static final String ACTION_NEW_TEMPLETE = "tcl.lehuo.new.templete";
	
	private Context mContext;
	public TempleteHttpCallBackNew(Context context){
		this.mContext = context;
	}
	@Override
	public void onSuccess(final List<TempleteCategory> result) {
		// Database and file work runs off the caller's thread, so the broadcast is also sent from
		// this worker thread.
		new Thread(){
			@Override
			public void run() {
				insertCatogrys(result);
				List<TempleteTaskInfo> resultTempleteTaskInfos = new ArrayList<TempleteTaskInfo>();
				for(TempleteCategory templeteCategory:result){
					for(int i=0;i<templeteCategory.getTempleteTaskInfos().size();i++){
						// The type name is stored on each task so delTempleteUnSameWithServer can
						// later look up and remove its category.
						templeteCategory.getTempleteTaskInfos().get(i).typeName = templeteCategory.getType();
						resultTempleteTaskInfos.add(templeteCategory.getTempleteTaskInfos().get(i));
					}
				}
				
				parseTempleteData(resultTempleteTaskInfos);
				
			}
		}.start();

	}

	@Override
	public void onFailure(int code, String errorMsg) {
		
	}
	
	/**
	 * Returns true only when a local task with the same tempId has an older modifiedTime; the
	 * server copy then overwrites it. For example, local 5 and server 7 gives an update, while
	 * equal or newer local times give only a serial-number update.
	 */
	private boolean checkUpdate(List<TempleteTaskInfo> infos,TempleteTaskInfo templeteTaskInfo){
		boolean result = false;
		for(TempleteTaskInfo item:infos){
			if(TextUtils.equals(item.tempId,templeteTaskInfo.tempId)){
				if(item.modifiedTime<templeteTaskInfo.modifiedTime){
					DBControl.getInstance().updateTaskAllInfo(templeteTaskInfo,false);
					result = true;
					break;
				}
			}
		}
		if(!result){
			DBControl.getInstance().updateSerialNo(templeteTaskInfo,false);//更新排列顺序 
		}
		return result;
	}
	
	private void insertCatogrys(List<TempleteCategory> categories){
		TempleteCatogryDAO templeteCatogryDAO = new TempleteCatogryDAO();
		templeteCatogryDAO.insertCatogrys(categories);
		
		
	}
	
	/**
	 * 如果服务器上对应的模板没有 删除本地的
	 * @param infos 本地有而服务器上没有的模板信息 
	 */
	private void  delTempleteUnSameWithServer(List<TempleteTaskInfo> infos){

		for(int i=0;i<infos.size();i++){
			TempleteTaskInfo templeteTaskInfo = infos.get(i);
			// The task row is deleted by baseUrl before its category is checked. The category row
			// is removed by name only when checkoutCategoryExsit returns false for that typeName.
			DBControl.getInstance().deleteTaskInfo(templeteTaskInfo.baseUrl);
            boolean result = DBControl.getInstance().checkoutCategoryExsit(templeteTaskInfo.typeName);
            if(!result){
			    TempleteCatogryDAO templeteCatogryDAO = new TempleteCatogryDAO();
			    templeteCatogryDAO.delCatogryByName(templeteTaskInfo.typeName);
            }
			
			//删除指定模板的文件夹
			FileUtil.deleteFile(templeteTaskInfo.getRootPath(mContext),templeteTaskInfo.getTemplateId());
			FileUtil.deleteFile(templeteTaskInfo.zip_path);
		}

	}
	
	private void parseTempleteData(List<TempleteTaskInfo> result){
		boolean hasNewTemplete = false;
		if (result != null) {
			// Local tasks; matched entries are removed from this list as the loop runs, so
			// whatever remains afterwards exists only locally.
			List<TempleteTaskInfo> infos = DBControl.getInstance().queryTaskInfos();
			LogUtil.e("tst", new Gson().toJson(infos));
			for (int i = 0; i < result.size(); i++) {

				TempleteTaskInfo tmp = result.get(i);
				// baseUrl must be set before parseScencelist, because the scene paths are built
				// from it.
				tmp.baseUrl = tmp.url;
				tmp.realUrl = tmp.url;
				
				parseScencelist(tmp);
				// Matching relies on TempleteTaskInfo.equals, while checkUpdate matches by tempId.
				if(infos.contains(tmp)){
					boolean resultCheck = checkUpdate(infos,tmp);//检测更新
					if(resultCheck)hasNewTemplete = true;
					//移除相同的
					infos.remove(tmp);
				}else{
					//如果本地没有 插入
					hasNewTemplete = true;
					DBControl.getInstance().insertTaskInfo(tmp);					
				}
			}
			//删除本地多的
			delTempleteUnSameWithServer(infos);
			
			//如果有 需要更新的发送广播 更新首页的列表
			if(hasNewTemplete){
				mContext.sendBroadcast(new Intent(ACTION_NEW_TEMPLETE));
			}
		}
	}
	
	/**
	 * Gives each scene paths under the task's baseUrl. For example, baseUrl "u" and scene id 3
	 * give the absolute path "u/3" with root "u". The templateId must be numeric text, or
	 * Integer.valueOf throws NumberFormatException.
	 */
	private void parseScencelist(TempleteTaskInfo templeteTaskInfo){
		for(int i=0;i<templeteTaskInfo.sceneList.size();i++){
			templeteTaskInfo.sceneList.get(i).setAbsolutePath(templeteTaskInfo.baseUrl+"/"+templeteTaskInfo.sceneList.get(i).getScenesId());
			templeteTaskInfo.sceneList.get(i).setRootPath(templeteTaskInfo.baseUrl);
			templeteTaskInfo.sceneList.get(i).setTemplateId(Integer.valueOf(templeteTaskInfo.getTemplateId()));

		}
	}

}
