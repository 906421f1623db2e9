/*
 * Describes a downloadable template package and drives its download, unzip and scene indexing.
 * startDownload registers a Handler in a static map shared by every instance, asks DLManager to
 * fetch the zip, and on completion unpacks it under the cache root, lists its scene folders into
 * sceneList and the scenes table, and saves the record through DBControl. Listener events are
 * turned into MSG_* messages by sendMessage, which delivers them to every registered Handler whose
 * key starts with this tempId. The stored zip and folder timestamps and lengths later let isZipOK
 * and isTempleteFolderOK tell whether the files on disk are still the ones written.
 */
package com.ralsadex.lehuo.model;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.template.DLManager;
import com.ralsadex.lehuo.template.DLTaskListener;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TempleteTaskInfo extends DLInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public static final int MSG_DOWNLOAD_UNZIP_FINISH = 10001;
	public static final int MSG_DOWNLOAD_UNZIP_STOP = 10002;
	public static final int MSG_DOWNLOAD_UNZIP_ERROR = 10003;
	public static final int MSG_DOWNLOAD_PROGRESS = 10004;
	public static final int MSG_DOWNLOAD_UNZIP_START = 10005;
	public int progress;
	public int length;

	/**
	 * enity
	 */
	public String tempId;
	public String name;
	public String icon;
	public String url;
	public int serialNo;
	public int imageCount;
	public long templateTypeId;
	public String typeName;
	public long modifiedTime;
	/**
	 * Defaults to 1, so isNew() reports true until a loaded value replaces it.
	 */
	public int isNew = 1;
	public String folder_path;
	public String zip_path;
	/**
	 * Holds the folder's lastModified plus one, so an untouched folder passes the strict less-than
	 * check in isTempleteFolderOK.
	 */
	public long folder_last_modify_time;
	public long folder_file_length;
	public long zip_file_length;
	public long zip_last_modify_time;
	public long postion_idx;
	
	/**
	 * local
	 */
	public List<Scenes> sceneList = new ArrayList<Scenes>();
	
	/**
	 * 批量下载 不同场景下MAP
	 */
	private static Map<String, Handler> handMap = new HashMap<String, Handler>();
	
	public TempleteTaskInfo(File dlLocalFile, String url, String realUrl,
			int progress,int length) {
		super(dlLocalFile, url, realUrl);
		this.progress = progress;
		this.length = length;
		this.url = url;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getZip_path() {
		return zip_path;
	}

	public void setZip_path(String zip_path) {
		this.zip_path = zip_path;
	}

	/**
	 * Returns "" when the path is unset or no longer exists on disk, so callers building paths
	 * from it get a relative path rather than a null.
	 */
	public String getFolder_path() {
		if (folder_path == null) {
			return "";
		}
		File file = new File(folder_path);
		if (file != null && file.exists()) {
			return folder_path;
		}
		return "";
	}

	public void setFolder_path(String folder_path) {
		this.folder_path = folder_path;
	}

	public long getZip_last_modify_time() {
		return zip_last_modify_time;
	}

	public void setZip_last_modify_time(long zip_last_modify_time) {
		this.zip_last_modify_time = zip_last_modify_time;
	}

	public long getFolder_last_modify_time() {
		return folder_last_modify_time;
	}

	public void setFolder_last_modify_time(long folder_last_modify_time) {
		this.folder_last_modify_time = folder_last_modify_time;
	}

	public String getTemplateId() {
		return tempId;
	}

	public void setTemplateId(String templateId) {
		this.tempId = templateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getZip_file_length() {
		return zip_file_length;
	}

	public void setZip_file_length(long zip_file_length) {
		this.zip_file_length = zip_file_length;
	}

	public long getFolder_file_length() {
		return folder_file_length;
	}
	
	public TempleteTaskInfo getInfo(){
		return this;
	}

	public void setFolder_file_length(long folder_file_length) {
		this.folder_file_length = folder_file_length;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getTemplateTypeId() {
		return templateTypeId;
	}

	public void setTemplateTypeId(long templateTypeId) {
		this.templateTypeId = templateTypeId;
	}

	public long getPostion_idx() {
		return postion_idx;
	}

	public void setPostion_idx(long postion_idx) {
		this.postion_idx = postion_idx;
	}
	
	/**
	 * With no folder on disk this yields "/default.mp3", because getFolder_path returns "".
	 */
	public String getMusicFile() {
		return getFolder_path() + "/default.mp3";
	}
	
	public String getStartSceneJsonPath() {
		return getFolder_path() + "/start"+"/data.json";
	}
	
	@Override
	public boolean equals(Object o) {
		// Two templates are equal only when the other's tempId is non-empty and matches this one;
		// any other object falls back to the superclass comparison.
		if(o instanceof TempleteTaskInfo){
			return (!TextUtils.isEmpty(((TempleteTaskInfo) o).tempId)) && (((TempleteTaskInfo) o).tempId.equals(tempId));
		}
		return super.equals(o);
	}
	
	/**
	 * The zip counts as valid only if the file still exists, its lastModified is below the stored
	 * value and its length is unchanged; for example, stored 1001 with a file time of 1000 passes,
	 * while a file rewritten at 2000 fails.
	 */
	public boolean isZipOK(){
		boolean result = false;
		if (!TextUtils.isEmpty(zip_path) && zip_last_modify_time != 0) {
			File file = new File(zip_path);
			if (file != null && file.exists()) {
				long lm = file.lastModified();
				long length = file.length();
				if (lm<zip_last_modify_time && zip_file_length == length) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same rule as isZipOK, applied to the unpacked folder; isDownLoad relies on it.
	 */
	public boolean isTempleteFolderOK(){
		boolean result = false;
		if (!TextUtils.isEmpty(folder_path) && folder_last_modify_time != 0) {
			File file = new File(folder_path);
			if (file != null && file.exists()) {
				long lm = file.lastModified();
				long length = file.length();
				if (lm<folder_last_modify_time && folder_file_length == length) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * The key is expected to start with tempId followed by "&", since sendMessage routes by the
	 * part before "&"; a null handler or empty key registers nothing.
	 */
	public void startDownload(final Context context, final Handler msgHandler, final String key) {
		if (msgHandler != null && !TextUtils.isEmpty(key)) {
			synchronized (handMap) {
				handMap.put(key, msgHandler);
			}
		}
		final String rootPath = getRootPath(context);
		// Without a URL nothing is started and only an error message is sent.
		if (TextUtils.isEmpty(url)) {
			sendMessage(msgHandler, TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR,
					getInfo());
		} else {
			DLManager.getInstance(context).dlStart(url, rootPath, 
					!url.contains("http"),
					new DLTaskListener() {

						@Override
						public void onFinish(File file) {

							zip_path = file.getAbsolutePath();
							zip_file_length = file.length();
							// The +1 makes the strict comparison in isZipOK succeed while the file
							// is untouched.
							zip_last_modify_time = file.lastModified() + 1;
							
							try {
								// Removes any earlier unpack of this template so no stale files
								// survive alongside the new ones.
								FileUtil.deleteFile(rootPath, tempId);
								File folder = FileUtil.makeDir(rootPath
										+ "/" + tempId);
								ZipUtils.upZipFile(file,
										folder.getAbsolutePath());
								// Scenes are read before folder_path is set, from the freshly
								// unpacked folder path passed in directly.
								getScenesInPath(url, folder.getAbsolutePath());
								folder_path = folder.getAbsolutePath();
								folder_last_modify_time = folder
										.lastModified() + 1;
								folder_file_length = folder.length();
								progress = 100;
								// Persists the updated paths, timestamps and progress before
								// observers hear of the finish.
								updateTemplate(context);
								sendMessage(msgHandler,
										TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_FINISH,
										getInfo());
							} catch (IOException e) {
								e.printStackTrace();
								sendMessage(
										msgHandler,
										TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR,
										getInfo());
								
							}
							// The handler stays registered until a terminal event (finish, stop,
							// error or failed connect), so progress messages keep reaching it
							// until then.
							synchronized (handMap) {
								handMap.remove(key);
							}
						}

						@Override
						public void onStart(String fileName, String fileUrl) {
							
							sendMessage(msgHandler, TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_START , getInfo());
						
						}

						@Override
						public void onStop() {

							sendMessage(msgHandler, TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_STOP,
									getInfo());
							synchronized (handMap) {
								handMap.remove(key);
							}
						
						}

						@Override
						public void onProgress(int newProgress) {
							// Progress is stored on the instance, so the message object carries
							// the latest value.
							setProgress(newProgress); 
							sendMessage(msgHandler, MSG_DOWNLOAD_PROGRESS, getInfo());
							LogUtil.d("tst", "name :"+ name +"progeress :"+newProgress);
						}

						@Override
						public void onError(String error) {

							sendMessage(msgHandler, TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR,
									getInfo());
							synchronized (handMap) {
								handMap.remove(key);
							}
						}

						@Override
						public boolean onConnect(int type, String msg) {
							// type 0 signals a failed connection
							if (type == 0) {
								sendMessage(msgHandler, TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR,
										getInfo());
								synchronized (handMap) {
									handMap.remove(key);
								}
							}
							return super.onConnect(type, msg);
						}

					});
		}
	}		
	
	/**
	 * Prefers the external cache directory when storage is mounted, otherwise the internal cache,
	 * creating it if missing; if neither yields a usable path it falls back to "templete" under
	 * the package-named folder on external storage.
	 */
	public String getRootPath(Context context) {
		File rootPath;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			rootPath = context.getExternalCacheDir();
		} else {
			rootPath = context.getCacheDir();
		}
		if (rootPath == null) {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + context.getPackageName() + "/templete";
		}

		if (!rootPath.exists()) {
			rootPath.mkdirs();
		}

		String path = rootPath.getAbsolutePath();
		return TextUtils.isEmpty(path) ? Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ context.getPackageName() + "/templete" : path;
	}
	
	/**
	 * Unregisters one key, after which that handler receives no further messages for this
	 * template.
	 */
	public void removeHandler(String handler){
		try {
			synchronized (handMap) {
				handMap.remove(handler);
			}
		} catch (Exception e) {
		}
	}
	
	public void removeHandler(List<String> handlerList){
		synchronized (handMap) {
			for (String string : handlerList) {
				try {
					handMap.remove(string);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Messages go only to handlers registered in handMap, matched by template id; the handler
	 * passed in is not used for delivery.
	 */
	private void sendMessage(Handler msgHandler, int what, Object obj) {
		synchronized (handMap) {

			try {
				Iterator<Map.Entry<String, Handler>> iter = handMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Handler> entry = iter.next();
					String key = entry.getKey();
					Handler val = entry.getValue();
					// A key such as "42&detail" matches template "42".
					if (TextUtils.equals(this.tempId, key.split("&")[0])) {
						Message message = Message.obtain();
						message.what = what;
						message.obj = obj;

						if (obj != null) {
							LogUtil.d("zc", "data is not null");
						} else {
							LogUtil.d("zc", "data is  null");
						}
						// Dropping queued messages of the same kind first leaves at most one
						// pending, e.g. only the newest progress update.
						handMap.get(key).removeMessages(what);
						handMap.get(key).sendMessage(message);
					}
				}
			} catch (Exception e) {
			}
		
		}
		LogUtil.d("tst", "name :"+ name +"  progeress :"+progress +"  msg:"+ what);
	}
	
	/**
	 * Writes the whole record to the database; the context argument is not used.
	 */
	private void updateTemplate(Context context){
		DBControl.getInstance().updateTaskAllInfo(getInfo(),false);
	}

	public int getImageCount() {
		return imageCount;
	}
	
	public boolean isNew(){
		return isNew == 1 ? true : false;
	}
	
	public boolean isDownLoad(){
		return isTempleteFolderOK();
	}
	
	/**
	 * Both checks ask DLManager about this template's URL using the application context.
	 */
	public boolean isDownLoading(){
		return DLManager.getInstance(ApplicationImp.getInstance()).isDownloading(url);
	}
	
	public int getDownloadingProgress(){
		return DLManager.getInstance(ApplicationImp.getInstance()).getProgress(url);
	}

	/**
	 * Rebuilds sceneList from the subfolders of path and replaces this template's rows in the
	 * scenes table; nothing changes when path does not exist.
	 */
	public void getScenesInPath(final String url,final String path) {
		ScenesDAO dao = new ScenesDAO();
		sceneList.clear();
		File file = new File(path);
		if (file.exists()) {
			File[] fileNames = file.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {

					boolean ok = true;
					// Skips the "start" folder, which getStartSceneJsonPath reads separately, and
					// any plain files.
					if (pathname.getName().startsWith("start")) {
						ok = false;
					} else if (pathname.isFile()) {
						ok = false;
					}
					return ok;
				}
			});
			// Scenes in the order of their folder names, as the template numbers them.
			Arrays.sort(fileNames);
			for (File temp : fileNames) {
				// tempId must parse as an int, otherwise a NumberFormatException leaves this
				// method before the database update.
				Scenes scenes = new Scenes(Integer.parseInt(tempId), tempId + "/"
						+ temp.getName(), path + "/" + temp.getName(), path
						+ "/" + temp.getName() + "/cover.jpg", path);
				sceneList.add(scenes);
			}
			try {
				// Deleting first makes a re-download replace the old scene rows rather than add
				// duplicates.
				dao.delScenesByTemplateId(tempId);
				dao.insertScenes(sceneList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
