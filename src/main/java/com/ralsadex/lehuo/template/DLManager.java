/*
 * Downloads template zip files over HTTP, or copies them out of the app's assets, on a shared
 * 32-thread pool, and reports through a DLTaskListener. dlStart queues a DLPrepare, which looks up
 * the task info in DBControl and then either queues a CPTask for an asset copy or registers and
 * queues a DLTask for a download. A DLTask probes the server and starts one DLThread covering the
 * whole file. That thread streams bytes into the target file and reports each chunk back to the
 * task's onThreadProgress. That method sums the bytes, turns them into a percentage, saves
 * progress to the database and detects completion. The static sTaskDLing table, keyed by base url,
 * is what getProgress, isDownloading and dlStop consult, so a download is visible only while its
 * entry is present.
 */
package com.ralsadex.lehuo.template;

import android.content.Context;

import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.model.ThreadInfo;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public final class DLManager {

    /**
     * 线程池大小
     */
    private static final int THREAD_POOL_SIZE = 32;

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static DLManager sManager;

    // 对下载数据库操作的单例类
    private static DBControl sDBManager;
    // 线程池
    private ExecutorService mExecutor;
    // 保存正在下载的任务
    private static Hashtable<String, DLTask> sTaskDLing;

    /**
     * Used by DLTask for the network-type check and by CPTask to open assets and resolve the root
     * path.
     */
    private Context context;
    
    /**
     * Each construction replaces the static task table and database reference, so tasks registered
     * through an earlier instance are no longer found by lookups.
     */
    public DLManager(Context context) {
        this.context = context;
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        sDBManager = DBControl.getInstance();
        sTaskDLing = new Hashtable<String, DLTask>();
    }

    /**
     * The context of the first call is kept; contexts passed on later calls are ignored once the
     * instance exists.
     */
    public static DLManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new DLManager(context);
        }
        return sManager;
    }

    /**
     * Returns the last percentage (0–100) reported by a registered network task, or 0 when the url
     * has no entry, which includes every asset copy.
     */
    public int getProgress(String url) {
        DLTask task = sTaskDLing.get(url);
        return null != task ? task.getTotleProgerssIn100() : 0;
    }

    /**
     * True from the moment readFromNet registers the task until it finishes, fails, is refused or
     * reports progress after a stop; asset copies are never registered.
     */
    public boolean isDownloading(String url) {
        return sTaskDLing.containsKey(url);
    }

    /**
     * Returns at once; the lookup and all listener callbacks run on pool threads, not on the
     * caller's thread.
     */
    public void dlStart(String url, String dirPath, DLTaskListener listener) {
        DLPrepare dlPrepare = new DLPrepare(url, dirPath, listener);
        mExecutor.execute(dlPrepare);
    }

    /**
     * With local true the url is treated as an asset path and the file is copied rather than
     * downloaded.
     */
    public void dlStart(String url, String dirPath, boolean local, DLTaskListener listener) {
        DLPrepare dlPrepare = new DLPrepare(url, dirPath, local, listener);
        mExecutor.execute(dlPrepare);
    }
    /**
     * Only sets a flag. Running DLThreads check it before each 1 KB read, and the entry leaves the
     * table on the task's next progress report, so asset copies cannot be stopped.
     */
    public void dlStop(String url) {
        if (sTaskDLing.containsKey(url)) {
            sTaskDLing.get(url).setStop(true);
        }
    }

    /**
     * Runs the database lookup and file setup on the pool so dlStart never blocks on storage.
     */
    private class DLPrepare implements Runnable {

        private String url;
        private String dirPath;

        public DLTaskListener listener;
        /**
         * False unless the four-argument constructor is used, which selects the network path.
         */
        private boolean templeteLocal = false;

        private DLPrepare(String url, String dirPath, DLTaskListener listener) {
            this.url = url;
            this.dirPath = dirPath;
            this.listener = listener;
        }

        private DLPrepare(String url, String dirPath, boolean local, DLTaskListener listener) {
            this.url = url;
            this.dirPath = dirPath;
            this.listener = listener;
            this.templeteLocal = local;
        }

        @Override
        public void run() {
        	if(templeteLocal) {
        		readFromLoacl();
        	}else {
        		readFromNet();
        	}
        }
        
        /*
         * 从assets目录复制.zip文件
         */
        private void readFromLoacl() {
        	// 相同的任务正在下载时不做处理
        	if (!sTaskDLing.containsKey(url)) {
        		// 从数据库获取
        		String realUrl = url;
        		// An asset copy requires an existing database row for this url; without one the
        		// listener gets onStart followed by onError.
        		TempleteTaskInfo info = sDBManager.queryTaskInfoByUrl(url);

        		// 处理实际文件名:xxxx.zip
        		String fileName = FileUtil.getFileNameFromAssets(realUrl);
                // 解析准备完后的回调
                if (null != listener) {
                    listener.onStart(fileName, url);
                }

                if(null == info) {
                    if (null != listener) {
                        listener.onError("该模版不存在");
                    }
                }else {
                	// 处理文件名是否存在，以便后续比对文件的大小
                	File file = new File(dirPath, fileName);
                	if (!file.exists()) {
                		// 如果不存在，就在本地新建文件夹
                		FileUtil.makeDir(dirPath);
                	}
                	// 在线程池中执行复制操作
                	CPTask task = new CPTask(info,listener);
                	// The copy task is not put into sTaskDLing, so getProgress and isDownloading
                	// report nothing for it.
                	mExecutor.execute(task);
                }
        	}
        	
        }
        
        /*
         * 从网络下载.zip文件
         */
        private void readFromNet() {
            // A zip already complete on disk is reported after the table lock is released, since
            // onFinish unzips it.
            File zipDone = null;
            try {
                // Holding the table lock makes the contains-check and the later put one step with
                // respect to other readFromNet calls, so two requests for one url cannot both
                // start a DLTask.
                synchronized (sTaskDLing) {
                // 如果相同的任务正在下载，如果仍需要回调，则重新设置一下listener即可
                if (sTaskDLing.containsKey(url)) {
                    DLTask dl = sTaskDLing.get(url);
                    // Later progress and finish callbacks go to the new listener. DLThreads
                    // already running keep the listener they were built with for their own onError
                    // calls.
                    dl.mListener = listener;
                } else {
                    // 从数据库获取
                    String realUrl = url;
                    TempleteTaskInfo info = sDBManager.queryTaskInfoByUrl(url);
                    // Any '/' characters are stripped so the name is a single path component under
                    // dirPath.
                    String fileName = FileUtil.getFileNameFromUrl(realUrl).replace("/", "");
                    // 解析准备完后的回调
                    if (null != listener) {
                        listener.onStart(fileName, realUrl);
                    }

                    // 处理文件名是否存在，以便后续比对文件的大小
                    File file = new File(dirPath, fileName);
                    if (!file.exists()) {
                        // 如果不存在，就在本地新建文件夹
                        FileUtil.makeDir(dirPath);
                    }

                    // 本地没有该条下载任务,新建任务
                    if (null == info) {
                        // A new info starts with zero progress and length and is not stored here;
                        // DLTask.run inserts it into the database when the server answers 206.
                        info = new TempleteTaskInfo(FileUtil.createFile(dirPath, fileName), url, realUrl, 0, 0);
                    }

                    // The target file is always dirPath/fileName, even for a row loaded from the
                    // database, so the download follows the current dirPath.
                    info.dlLocalFile = file;

                    // 验证当前的zip文件是否完好
                    if (info.isZipOK()) {
                        zipDone = info.dlLocalFile;
                    } else {
                        // 在线程池中执行下载操作
                        DLTask task = new DLTask(info, listener);
                        // Registered before execution, so isDownloading is true immediately and a
                        // repeated request only swaps the listener.
                        sTaskDLing.put(info.baseUrl, task);
                        mExecutor.execute(task);
                    }
                }
                }
                if (null != zipDone && null != listener) {
                    listener.onFinish(zipDone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("zc","exception 4");
                if (null != listener) {
                    listener.onError(e.getMessage());
                }
            }
        }
        
    }

    /**
     * One download of a file: it probes the server, starts the DLThread and aggregates that
     * thread's byte reports into progress, persistence and completion.
     */
    private class DLTask implements Runnable, IDLThreadListener {

        private TempleteTaskInfo info;
        /**
         * Bytes written so far, summed across all of this task's threads.
         */
        private int totalProgress;
        /**
         * Last percentage sent to the listener; used to suppress repeated onProgress calls with
         * the same value.
         */
        private int totalProgressIn100;

        private boolean isExists;
        private boolean isResume;
        /**
         * Volatile because dlStop writes it from another thread while DLThreads read it in their
         * read loops.
         */
        private volatile boolean isStop;

        private List<ThreadInfo> mThreadInfos;

        public DLTaskListener mListener;
        /**
         * Content length from the server; getContentLength gives -1 when the length is unknown.
         */
        private int fileLength;
        private HttpURLConnection conn ;

        private DLTask(TempleteTaskInfo info, DLTaskListener listener) {
            this.info = info;
            mListener = listener;
            fileLength = info.length;
        }

        public int getTotleProgerssIn100() {
            return totalProgressIn100;
        }

        public int getTotleProgerss() {
            return totalProgress;
        }

        public void setStop(boolean isStop) {
            this.isStop = isStop;
        }
        /**
         * Stays true on a type-5 network when no listener is set, so the download then proceeds.
         */
        private boolean isConnect = true;
        @Override
        public void run() {
            // Network type 0 aborts. Type 5 lets the listener decide through the return value of
            // onConnect. Any other type proceeds.
            if(NetUtil.getNetWorkType(context) == 0){
                if(mListener != null){
                    mListener.onConnect(0,"无网络连接");
                }
                isConnect = false;
            }else if(NetUtil.getNetWorkType(context) == 5){
                if(mListener != null)
                {
                    isConnect = mListener.onConnect(5,"正在使用非WIFI网络下载");
                }

            }
            LogUtil.e("qlc","isResume:"+ isResume);
            // A refused start is taken out of the table again, so isDownloading turns false for
            // it.
            if (!isConnect) {
                sTaskDLing.remove(info.baseUrl);
            }
            if(isConnect) {
                // 记录正在下载的任务
                sTaskDLing.put(info.baseUrl, this);
                if (isResume) {
                    // 继续执行已保存的各线程下载
                    for (ThreadInfo i : mThreadInfos) {
                        mExecutor.execute(new DLThread(i, this, mListener));
                    }

                } else {
                    HttpURLConnection conn = null;
                    try {
                        conn = NetUtil.buildConnection(info.realUrl);
                        // Reads that stall for 5 seconds throw, which lands in the catch below and
                        // reports onError.
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 206) {
                            fileLength = conn.getContentLength();
                            info.length = fileLength;
                            // A local file whose size equals the content length counts as
                            // complete. For example, a 1048576-byte file against a Content-Length
                            // of 1048576 finishes without downloading.
                            if (info.dlLocalFile.exists() && info.dlLocalFile.length() == fileLength) {
                                isExists = true;
                                sTaskDLing.remove(info.baseUrl);
                                if (null != mListener) {
                                    mListener.onFinish(info.dlLocalFile);
                                }
                            }
                            if (!isExists) {
                                info.length = fileLength;
                                // The row is updated or inserted here so that the progress writes
                                // in onThreadProgress have a row to update.
                                if (sDBManager.queryTaskInfoByUrl(info.baseUrl) != null) {
                                    sDBManager.updateTaskAllInfo(info, true);
                                } else {
                                    sDBManager.insertTaskInfo(info);
                                }
                                String id = UUID.randomUUID().toString();
                                // A single thread covers the whole range from 0 to fileLength,
                                // with a random UUID as its database id.
                                ThreadInfo ti = new ThreadInfo(info.dlLocalFile, info.baseUrl, info.realUrl, 0, fileLength, id);
                                mExecutor.execute(new DLThread(ti, this, mListener));
                            }
                        } else if (conn.getResponseCode() == 200) {
                            fileLength = conn.getContentLength();
                            if (info.dlLocalFile.exists() && info.dlLocalFile.length() == fileLength) {
                                sTaskDLing.remove(info.baseUrl);
                                if (null != mListener) {
                                    mListener.onFinish(info.dlLocalFile);
                                }
                            } else {
                                // No task row is inserted on this path; only the in-memory length
                                // is set before the thread starts.
                                info.length = fileLength;
                                ThreadInfo ti = new ThreadInfo(info.dlLocalFile, info.baseUrl, info.realUrl, 0, fileLength, UUID.randomUUID().toString());
                                mExecutor.execute(new DLThread(ti, this, mListener));
                            }
                        } else {
                            sTaskDLing.remove(info.baseUrl);
                            if (null != mListener) {
                                mListener.onError(conn.getResponseMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e("zc","exception1");
                        // When the probe fails, the saved progress is reset to 0 and the length is
                        // stored.
                        if (sDBManager.queryTaskInfoByUrl(info.baseUrl) != null) {
                            info.progress = 0;
                            info.length = fileLength;
                            sDBManager.updateTaskInfo(info);
                        }
                        sTaskDLing.remove(info.baseUrl);
                        if (null != mListener) {
                            mListener.onError(e.getMessage());
                        }
                    } finally {
                        if(conn != null)
                            conn.disconnect();
                    }
                }
            }

        }

        /**
         * Called by DLThreads after every chunk. Synchronizing on the task keeps the running total
         * consistent when several threads report at once.
         */
        @Override
        public void onThreadProgress(int progress) {
            synchronized (this) {
                LogUtil.e("qlc", "fileLength:" + fileLength + "   totalProgress:" + totalProgress);
                totalProgress += progress;

                // For example, 512000 bytes of 1024000 gives 0.5 × 100 = 50; onProgress fires only
                // when this integer changes from the last value sent.
                int tmp = (int) (totalProgress * 1.0 / fileLength * 100);
                //当进度值发生变化时才回调
                if (null != mListener && tmp != totalProgressIn100) {
                    mListener.onProgress(tmp);
                    totalProgressIn100 = tmp;
                }

                //当下载完成时回调
                if (fileLength >= 0 && fileLength <= totalProgress) {
                    sTaskDLing.remove(info.baseUrl);
                    if (null != mListener) {
                        mListener.onFinish(info.dlLocalFile);
                    }
                }
                //存入数据库
                info.progress = totalProgress;
                info.length = fileLength;
                sDBManager.updateTaskInfo(info);
                // After dlStop, the first report that follows takes the task out of the table.
                if (isStop) {
                    sTaskDLing.remove(info.baseUrl);
                }
            }


        }

        /**
         * Fetches one byte range and writes it at the matching offset of the target file.
         */
        private class DLThread implements Runnable {

            private ThreadInfo info;
            private int progress;
            private IDLThreadListener mListener;
            private DLTaskListener dlTaskListener;

            public DLThread(ThreadInfo info, IDLThreadListener listener,DLTaskListener dlTaskListener) {
                this.info = info;
                mListener = listener;
                this.dlTaskListener = dlTaskListener;
            }

            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                RandomAccessFile raf = null;
                try {
                    conn = NetUtil.buildConnection(info.realUrl);
                    // 设置下载的开始和结束的位置
                    conn.setRequestProperty("Range", "bytes=" + info.start + "-" + info.end);

                    // Mode "rwd" writes file content through to storage on each write, so bytes
                    // already reported survive an abrupt stop.
                    raf = new RandomAccessFile(info.dlLocalFile, "rwd");
                    // 服务器支持分段下载时才把线程的下载信息插入数据库
                    if (conn.getResponseCode() == 206) {
                        // Thread rows are stored only on a 206 reply, so only a range-capable
                        // server leaves a saved thread offset behind.
                        if (!isResume) {
                            sDBManager.insertThreadInfo(info);
                        }
                        is = conn.getInputStream();
                        // 写文件
                        raf.seek(info.start);

                        // 总共读取的长度
                        int total = info.end - info.start;
                        // 每一次读取的长度
                        byte[] b = new byte[1024];
                        int len = 0;
                        // isStop is tested before each read, so a stop takes effect within one 1
                        // KB chunk.
                        while ((!isStop) && (len = is.read(b)) != -1) {
                            raf.write(b, 0, len);

                            progress += len;
                            mListener.onThreadProgress(len);
                            // 下载完成后删除数据库保存的线程信息
                            if (progress >= total) {
                                // The saved thread row is deleted once this thread has written its
                                // whole range.
                                sDBManager.deleteThreadInfoById(info.id);
                            }
                        }
                        // 当该线程中断时，更新数据库中该线程的信息
                        if ((isStop) && (sDBManager.queryThreadInfoById(info.id) != null)) {
                            // Advances the saved start by the bytes written. For example, start 0
                            // with 40960 bytes written is saved as start 40960.
                            info.start = info.start + progress;
                            sDBManager.updateThreadInfo(info);
                        }

                    } else if (conn.getResponseCode() == 200) {
                        // 写文件
                        is = conn.getInputStream();
                        // A 200 reply carries the full file, so writing starts at offset 0 and no
                        // thread row is kept.
                        raf.seek(0);
                        // 每一次读取的长度
                        byte[] b = new byte[1024];
                        int len = 0;
                        while ((!isStop) && (len = is.read(b)) != -1) {
                            raf.write(b, 0, len);
                            //通知进度
                            mListener.onThreadProgress(len);
                        }
                        // An unknown length is taken from the bytes read once the body ends.
                        if (!isStop && fileLength < 0) {
                            fileLength = totalProgress;
                            // The zero-byte report reruns the completion check with the new
                            // length. For example, after 3000 bytes fileLength becomes 3000, the
                            // percentage is 100 and onFinish fires.
                            mListener.onThreadProgress(0);
                        }
                    }
                } catch (Exception e) {
                    // 异常情况
                    LogUtil.e("zc","exception 2");
                    if (sDBManager.queryThreadInfoById(info.id) != null) {
                        info.start = info.start + progress;
                        sDBManager.updateThreadInfo(info);
                    }
                    // isStop belongs to the enclosing DLTask, so setting it also halts every other
                    // thread of this task at its next read.
                    isStop = true;
                    // The zero-byte report saves the current total and, because isStop is now
                    // true, removes the task from the table.
                    mListener.onThreadProgress(0);
                    if (null != dlTaskListener) {
                        // Errors go to the listener captured when this thread was built, not to a
                        // listener swapped in later.
                        dlTaskListener.onError(e.getMessage());
                    }
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtil.e("zc","exception 3");
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
    }
    
    /**
     * Copies a template zip out of the app's assets and reports it as finished, with no byte-level
     * progress.
     */
    private class CPTask implements Runnable {
        private TempleteTaskInfo info;
        private DLTaskListener mListener;
        
        private CPTask(TempleteTaskInfo info, DLTaskListener listener) {
            this.info = info;
            mListener = listener;
        }

        @Override
        public void run() {
        	// The destination comes from the info's root path and name, not from the dirPath
        	// passed to dlStart.
        	String rootPath = info.getRootPath(context);
        	InputStream inputStream=null;
			try {
				File zipFile = new File(rootPath+"/"+info.getName()+ ".zip");
				// An existing zip is reused as-is; the asset is copied only when the file is
				// absent.
				if(!zipFile.exists()) {
					inputStream = context.getAssets().open(info.url);
					FileUtils.copyInputStreamToFile(inputStream, zipFile);
					if (inputStream != null) {
						inputStream.close();
					}
				}
				
				// A zero-length or missing file produces no callback at all, neither onFinish nor
				// onError.
				if (null != zipFile && zipFile.exists() && zipFile.length()!=0) {
					if (null != mListener) {
						mListener.onProgress(100);
						mListener.onFinish(zipFile);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.e("zc","exception 5");
				if (null != mListener) {
					mListener.onError(e.getMessage());
				}
			}
			
        }
    }
}
