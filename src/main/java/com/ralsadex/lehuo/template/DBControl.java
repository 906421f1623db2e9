/*
 * Routes the app's template, download-thread, scene and category storage through one lazily
 * created shared instance that owns one DAO of each kind and forwards calls to them, with most
 * methods synchronized on that instance so their database work runs one call at a time. Inserting
 * or deleting a template also writes or removes its scenes. Category listing joins the category
 * table with per-category template queries and reorders each group. A static helper builds the
 * bundled templates from fixed values and stores their categories as a side effect.
 */
package com.ralsadex.lehuo.template;

import android.content.Context;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.data.db.TempleteCatogryDAO;
import com.ralsadex.lehuo.data.db.TempleteTaskDAO;
import com.ralsadex.lehuo.data.db.ThreadDAO;
import com.ralsadex.lehuo.model.TempleteCategory;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.model.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public final class DBControl {
    /**
     * Set on the first getInstance call and reused afterwards; only getInstance assigns it.
     */
    private static DBControl sManager = null;
    /** Local database processing classes. */
    private TempleteTaskDAO daoTask;
    private ThreadDAO daoThread;
    private ScenesDAO mScenesDAO;
    private TempleteCatogryDAO mTempleteCatogryDAO;

    /**
     * Each DAO is created once here and lives as long as the singleton.
     */
    private DBControl(Context context) {
        daoTask = new TempleteTaskDAO();
        daoThread = new ThreadDAO();
        mScenesDAO = new ScenesDAO();
        mTempleteCatogryDAO = new TempleteCatogryDAO();
    }

    /** Gets the DBControl singleton object. */
    public static synchronized DBControl getInstance() {
        // The method is static synchronized, so two threads calling at once cannot both see null
        // and build two instances.
        if (sManager == null) {
            sManager = new DBControl(ApplicationImp.getInstance());
        }
        return sManager;
    }

    /** Inserts a piece of TaskInfo. */
    public synchronized void insertTaskInfo(TempleteTaskInfo info) {
        // The task row is written first, then the scenes carried in info.sceneList.
        daoTask.insertInfo(info);
        mScenesDAO.insertScenes(info.sceneList);
    }

    /** Deletes a piece of TaskInfo through url.*/
    public synchronized void deleteTaskInfo(String url) {
        // Scenes are removed before the task row, the reverse order of insertTaskInfo.
        mScenesDAO.delScenesByTemplateUrl(url);
        daoTask.deleteInfo(url);
    }

    public synchronized void deleteTaskInfoById(String templeate_id) {
        // Same two-step removal as deleteTaskInfo, keyed by template id instead of url.
        mScenesDAO.delScenesByTemplateId(templeate_id);
        daoTask.deleteInfoById(templeate_id);
    }

    /** Updates a piece of TaskInfo according to the url. */
    public synchronized void updateTaskInfo(TempleteTaskInfo info) {
        daoTask.updateInfo(info);
    }

    /** Updates the sort position of a piece of TaskInfo. */
    public synchronized void updateSort(TempleteTaskInfo info) {
        daoTask.updateSortPosition(info);
    }

    /** Updates all information of a piece of TaskInfo according to the url. */
    public synchronized void updateTaskAllInfo(TempleteTaskInfo info, boolean offLineMove) {
        daoTask.updateAllInfo(info);
    }

    public synchronized void updateSerialNo(TempleteTaskInfo info, boolean offLineMove) {
        daoTask.updateSerialNo(info);
    }

    /** Queries a piece of Templete Task depending on the url. */
    public synchronized TempleteTaskInfo queryTaskInfoByUrl(String url) {
        return (TempleteTaskInfo) daoTask.queryInfo(url);
    }
    public synchronized TempleteTaskInfo queryTaskInfoById(String templeate_id) {
        return (TempleteTaskInfo) daoTask.queryInfoById(templeate_id);
    }

    /** Queries a collection of Templete Task objects. */
    public synchronized List<TempleteTaskInfo> queryTaskInfos() {
        return daoTask.queryInfos();
    }

    /** Inserts a piece of thread information. */
    public synchronized void insertThreadInfo(ThreadInfo info) {
        daoThread.insertInfo(info);
    }

    /** Deletes a piece of thread information depending on the id. */
    public synchronized void deleteThreadInfoById(String id) {
        daoThread.deleteInfo(id);
    }

    /** Deletes a collection of thread information depending on the url. */
    public synchronized void deleteThreadInfos(String url) {
        daoThread.deleteInfo(url);
    }

    /** Updates a piece of thread information. */
    public synchronized void updateThreadInfo(ThreadInfo info) {
        daoThread.updateInfo(info);
    }

    /** Queries a piece of thread information. */
    public synchronized ThreadInfo queryThreadInfoById(String id) {
        return daoThread.queryInfo(id);
    }

    /** Queries a collection of thread information. */
    public synchronized List<ThreadInfo> queryThreadInfos(String url) {
        return daoThread.queryInfos(url);
    }

    /** Releases the accessor of database. */
    public void release() {
        daoTask.close();
    }

    /** Builds the templates bundled in the assets and stores their categories. */
    public static ArrayList<TempleteTaskInfo> initLocalTemplete(){
        // Builds six templates and three categories; the categories are inserted into the database
        // here, while the templates are only returned for the caller to handle.
        ArrayList<TempleteTaskInfo> templetes = new ArrayList<>();
        ArrayList<TempleteCategory> catogrys = new ArrayList<>();

        String dir = "templete/";
        TempleteTaskInfo info ;
        // For example this call yields template id "17", type id 17, image count 8 and url
        // "templete/17.zip".
        info = generateTemplete("17","墨之恋人",1448035198000L,17,
                "http://cdn.example/templates/icons/dho4VEMcbU.jpg","文艺",8,dir+"17.zip");
        templetes.add(info);

        info = generateTemplete("19","柠檬草",1448033776000L,19,
                "http://cdn.example/templates/icons/OIv3pU1Ap3.jpg","文艺",8,dir+"19.zip");
        templetes.add(info);

        info = generateTemplete("21","毕业季",1448033817000L,21,
                "http://cdn.example/templates/icons/UtJZFmIv0M.jpg","文艺",12,dir+"21.zip");
        templetes.add(info);

        info = generateTemplete("15","美食手记",1448033723000L,15,
                "http://cdn.example/templates/icons/UUEivkX7qk.jpg","旅游",16,dir+"15.zip");
        templetes.add(info);

        info = generateTemplete("22","逗逼可爱疯",1448033799000L,22,
                "http://cdn.example/templates/icons/Q8y3WcDL64.jpg","逗比",7,dir+"22.zip");
        templetes.add(info);

        info = generateTemplete("18","韩式杂志",1448033742000L,18,
                "http://cdn.example/templates/icons/pjbITjOaQF.jpg","文艺",9,dir+"18.zip");
        templetes.add(info);

        // These three names are the typeName values used by the templates above; every call of
        // this method inserts them again.
        catogrys.add(new TempleteCategory("文艺"));
        catogrys.add(new TempleteCategory("旅游"));
        catogrys.add(new TempleteCategory("逗比"));
        insertCatogrys(catogrys);

        return templetes;
    }
    private static TempleteTaskInfo generateTemplete(String rootFolder,String name,long time,long typeId,String icon,String typeName,int count,String url){
        // The url is passed twice to the constructor and also set through setUrl below; isNew is 1
        // for every bundled template.
        TempleteTaskInfo info = new TempleteTaskInfo(null,url,url,0, Integer.MAX_VALUE);
        info.setTemplateId(rootFolder);
        info.setTemplateTypeId(typeId);
        info.setName(name);
        info.setIcon(icon);
        info.setModifiedTime(time);
        info.setUrl(url);
        info.typeName = typeName;
        info.isNew = 1;
        info.imageCount = count;
        return info;
    }
    private static void insertCatogrys(List<TempleteCategory> catogrys){
        // A fresh DAO is made because this static method cannot reach the singleton's
        // mTempleteCatogryDAO.
        TempleteCatogryDAO dao = new TempleteCatogryDAO();
        dao.insertCatogrys(catogrys);
    }

    public List<TempleteCategory> queryTempleteCategories(){
        // Not synchronized, unlike the task methods, so it can run alongside them.
        List<TempleteCategory> types = mTempleteCatogryDAO.queryCatogrys();
        List<TempleteTaskInfo> taskInfos;
        // Walking from the end lets types.remove(i) drop a category without shifting the indices
        // still to visit; with [A, B, C] and C empty, C is removed at i=2 and B is still found at
        // i=1.
        for(int i=types.size()-1;i>=0;i--){
            taskInfos = daoTask.queryInfosByCatogryName(types.get(i).getType());
            // A category with no templates is left out of the result entirely.
            if(taskInfos.size()==0){
                types.remove(i);
                continue;

            }
            // Downloaded templates are listed before the others.
            List<TempleteTaskInfo> downloadedTaskInfos = new ArrayList<>();
            List<TempleteTaskInfo> undownloadedTaskInfos = new ArrayList<>();
            for(TempleteTaskInfo info : taskInfos){
                // Templates whose folder check passes count as downloaded; all others go to the
                // second group.
                if(info.isTempleteFolderOK()){
                    downloadedTaskInfos.add(info);
                }else{
                    undownloadedTaskInfos.add(info);
                }
            }
            // The DAO's list is reused: cleared, then refilled with downloaded templates first,
            // each group keeping its query order, so [u1, d1, u2, d2] becomes [d1, d2, u1, u2].
            taskInfos.clear();
            taskInfos.addAll(downloadedTaskInfos);
            taskInfos.addAll(undownloadedTaskInfos);
            types.get(i).setTempleteTaskInfos(taskInfos);
        }
        return types;
    }

    public boolean checkoutCategoryExsit(String catogryName){
        List<TempleteTaskInfo> taskInfos;
        taskInfos = daoTask.queryInfosByCatogryName(catogryName);
        // Returns true only when at least one template has this category name; a null result from
        // the DAO gives false.
        return taskInfos != null && taskInfos.size()>0;
    }

}
