/*
 * Keeps a local, unzipped copy of an H5 page bundle and hands callers the path of its index.html.
 * getH5 and updateH5 use values stored in the "H5Templete" SharedPreferences and a server query
 * through HTTPManager to decide between three paths: reuse the files on disk, unpack the zip
 * bundled in assets, or download a new zip. Downloads and unpacking run on a DownloadThead, and
 * callers that arrive meanwhile are queued in mCallBacks so all of them get the same outcome.
 * Progress, error and success are posted to the main thread; success and error also empty the
 * queue and clear isDoing.
 */
package com.ralsadex.lehuo.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.H5Templete;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class H5Manager {

    private static H5Manager instance;
    /**
     * Application-level Context from ApplicationImp, used for assets, file paths and preferences.
     */
    private Context mContext;
    private SharedPreferences preferences;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the current job; it also serves as the lock for the queue and for
     * isDoing.
     */
    private ArrayList<H5CallBack> mCallBacks = new ArrayList<H5CallBack>();
    /**
     * True while a download or unpack job is running; new requests are then only queued.
     */
    private boolean isDoing = false;
    /**
     * Template whose url, path and file name drive the current job. updateH5 loads it from
     * preferences and replaces it with the server result when the createdTime values differ.
     */
    private H5Templete H5;

    /**
     * createdTime, url and fileName describe the last saved template. default_time is the
     * createdTime for which the asset copy is used. local_time is the lastModified of the unpacked
     * directory, and update_status records whether the server check answered.
     */
    private static final String H5_CREATEDTIME = "createdTime";
    private static final String H5_URL = "url";
    private static final String H5_FILENAME = "fileName";
    private static final String H5_DEFAULTTIME = "default_time";
    private static final String H5_UPDATE_STATUS = "update_status";
    private static final String H5_FILE_LOCALTIME = "local_time";

    private H5Manager(Context context) {
        this.mContext = context;
    }

    public interface H5CallBack {
        void onProgress(int progress);

        void onError(String error);

        void onSuccess(String path);
    }

    /**
     * Lazily creates the shared instance, bound to the application context.
     */
    public static H5Manager getInstance() {
        if (instance == null)
            instance = new H5Manager(ApplicationImp.getInstance());
        return instance;
    }

    /**
     * Copies the list under the lock and posts the copy, so the main thread iterates a snapshot
     * while the worker may still change the queue. The queue itself is left intact.
     */
    private void sendProgress(final ArrayList<H5CallBack> callBacks, final int progress) {
        final ArrayList<H5CallBack> list;
        synchronized (mCallBacks) {
            list = new ArrayList<H5CallBack>(callBacks);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (H5CallBack callBack : list) {
                    callBack.onProgress(progress);
                }
            }
        });

    }

    /**
     * Snapshots and clears the queue and resets isDoing in one locked step, then posts onError to
     * every entry of the snapshot. Callbacks added after this step wait for a later job.
     */
    private void sendError(final ArrayList<H5CallBack> callBacks, final String error) {
        final ArrayList<H5CallBack> list;
        synchronized (mCallBacks) {
            list = new ArrayList<H5CallBack>(callBacks);
            callBacks.clear();
            isDoing = false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (H5CallBack callBack : list) {
                    callBack.onError(error);
                }
            }
        });
    }

    /**
     * Same finishing steps as sendError, but each callback receives onSuccess with the index.html
     * path.
     */
    private void sendSuccess(final ArrayList<H5CallBack> callBacks, final String path) {
        final ArrayList<H5CallBack> list;
        synchronized (mCallBacks) {
            list = new ArrayList<H5CallBack>(callBacks);
            callBacks.clear();
            isDoing = false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (H5CallBack callBack : list) {
                    callBack.onSuccess(path);
                }
            }
        });
    }

    /**
     * Most recently started job; stopDownload interrupts it.
     */
    private DownloadThead mDownloadThead;

    /**
     * 网络下载
     */
    public void netDownload(H5CallBack callBack) {
        // Starts a network job unless one is running. The starter's callback is handed to the
        // thread, which adds it to mCallBacks itself, so it is notified together with the queued
        // ones.
        synchronized (mCallBacks) {
            if (isDoing) {
                mCallBacks.add(callBack);
            } else {
                isDoing = true;
                mDownloadThead = new DownloadThead(false, callBack);
                mDownloadThead.start();
            }
        }
    }

    /**
     * 本地解压
     */
    public void localDownload(H5CallBack callBack) {
        // Same gating as netDownload, but the job unpacks the zip bundled in assets.
        synchronized (mCallBacks) {
            if (isDoing) {
                mCallBacks.add(callBack);
            } else {
                isDoing = true;
                mDownloadThead = new DownloadThead(true, callBack);
                mDownloadThead.start();
            }
        }

    }

    /**
     * Only sets the interrupt flag. The copy loops check it between chunks and end by throwing
     * InterruptedIOException, which is reported through onError.
     */
    public void stopDownload() {
        if (mDownloadThead != null) {
            mDownloadThead.stopThread();
        }
    }

    /**
     * Runs one job: isLocal selects readAssets, otherwise download.
     */
    private class DownloadThead extends Thread {

        private boolean isLocal;
        private H5CallBack callBack;

        public DownloadThead(boolean b, H5CallBack callBack) {
            super();
            isLocal = b;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            super.run();
            if (isLocal) {
                readAssets(callBack);
            } else {
                download(callBack);
            }
        }

        public void stopThread() {
            interrupt();
        }

    }

    /**
     * Downloads H5's url into its path, unzips it there, reports the index.html path and saves the
     * directory timestamp and the template. It is synchronized on the manager, as is readAssets,
     * so the bodies of two jobs never run at the same time.
     */
    private synchronized void download(H5CallBack callBack) {
        // The starter's callback joins the queue here, so every report below reaches it along with
        // the queued callbacks.
        synchronized (mCallBacks) {
            mCallBacks.add(callBack);
        }
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;
        try {
            URL url = new URL(H5.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestProperty("Charset", "UTF-8");
            // Any status other than 200 is reported as an error without reading the body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                int fileSize = conn.getContentLength();
                // A missing (-1) or zero Content-Length counts as failure, because every progress
                // value divides by it.
                if (fileSize <= 0) {
                    sendError(mCallBacks, "无法获取文件大小");
                    return;
                }
                String path = H5.getPath(mContext);
                FileUtil.deleteFile(path);
                File mDownloadFile = FileUtil.createFile(path,
                        H5.getFileName());
                fileOutput = new FileOutputStream(mDownloadFile);
                byte[] buf = new byte[1024];
                int length = 0;
                int downLoadFileSize = 0;
                // Integer 0 / fileSize is 0, so the first report is 0%.
                sendProgress(mCallBacks,
                        downLoadFileSize / fileSize);

                while ((length = inputStream.read(buf)) != -1) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException();
                    fileOutput.write(buf, 0, length);
                    downLoadFileSize += length;
                    // Integer percentage: for example, 512000 of 1024000 bytes gives 51200000 /
                    // 1024000 = 50.
                    int p = downLoadFileSize * 100 / fileSize;
                    sendProgress(mCallBacks, p);
                }
                // Final report after the loop; it equals 100 when the received bytes match
                // Content-Length.
                sendProgress(mCallBacks, downLoadFileSize * 100 / fileSize);
                ZipUtils.upZipFile(mDownloadFile, H5.getPath(mContext));
                mDownloadFile.delete();// 删除zip文件
                String pathStr = FileUtil.getFilePath(new File(H5.getPath(mContext)),
                        "index.html");
                sendSuccess(mCallBacks, pathStr);
                // Records the unpacked directory's lastModified, so isAvailable can later tell
                // whether the files on disk are the ones this job produced.
                setLocalTime(new File(H5.getPath(mContext)).lastModified());
                // The template is saved only after success, so a failed download keeps the old
                // createdTime and the next server check tries again.
                saveH5Templete(H5);
                LogUtil.e("wf", "更新成功");

            } else {
                sendError(mCallBacks, "网络请求失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(mCallBacks, e.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fileOutput != null)
                    fileOutput.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isDoing = false;
        }
    }

    /**
     * Copies the asset named by H5's file name into H5's path, then unzips it the same way
     * download does. available() serves as the total size, so 1024 of 4096 bytes is reported as
     * 25.
     */
    private synchronized void readAssets(H5CallBack callBack) {
        synchronized (mCallBacks) {
            mCallBacks.add(callBack);
        }
        InputStream is = null;
        FileOutputStream output = null;
        try {
            File file = FileUtil.createFile(H5.getPath(mContext), H5.getFileName());
            is = mContext.getResources().getAssets().open(H5.getFileName());
            output = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int length = 0;
            int totalSize = is.available();// 文件大小
            int size = 0;
            sendProgress(mCallBacks, 0);
            while ((length = is.read(buf)) != -1) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                output.write(buf, 0, length);
                size += length;
                sendProgress(mCallBacks, size * 100 / totalSize);
            }
            // Always sends a final 100 after the loop, whatever available() returned.
            sendProgress(mCallBacks, 100);
            ZipUtils.upZipFile(file, H5.getPath(mContext));
            file.delete();
            String pathStr = FileUtil.getFilePath(new File(H5.getPath(mContext)),
                    "index.html");
            sendSuccess(mCallBacks, pathStr);
            setLocalTime(new File(H5.getPath(mContext)).lastModified());
            saveH5Templete(H5);
            LogUtil.e("wf", "解压成功");
        } catch (Exception e) {
            e.printStackTrace();
            sendError(mCallBacks, e.toString());
        } finally {
            try {
                if (is != null)
                    is.close();
                if (output != null)
                    output.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isDoing = false;
    }

    /**
     * The copy counts as usable only if the directory exists, its length() is above zero and its
     * lastModified equals the value saved by the last successful job. Any later change to that
     * timestamp makes the files count as missing.
     */
    private boolean isAvailable(H5Templete h5) {
        File localFile = new File(h5.getPath(mContext));
        return localFile.exists() && localFile.length() > 0 && localFile.lastModified()==getLocalTime();
    }

    /**
     * Clears the update flag, reloads the saved template and asks the server for the current one.
     * With the same createdTime, it reuses the files if isAvailable; otherwise it unpacks the
     * asset when the saved createdTime equals default_time and downloads in any other case. With a
     * different createdTime, it switches H5 to the server result and downloads. If the request
     * fails, it reuses the files or falls back to the asset.
     */
    public void updateH5(final H5CallBack callBack) {
        // Cleared first, so getH5 keeps going through updateH5 until a server answer arrives.
        setUpdateStatus(false);
        H5 = getH5Templete();
        HTTPManager.getH5Templete(new HTTPCallback<H5Templete>() {
            @Override
            public void onSuccess(H5Templete result) {
                LogUtil.e("wf", "result=" + result.toString());
                //服务器上没有更新
                if (result.getCreatedTime() == H5.getCreatedTime()) {
                    LogUtil.e("wf", "不更新");
                    if (!isAvailable(H5)) {
                        LogUtil.e("wf", "文件不存在");
                        FileUtil.deleteFile(H5.getPath(mContext));
                        //本地没有
                        if (H5.getCreatedTime() == getDefaultTime()) {
                            localDownload(callBack);
                        } else {
                            netDownload(callBack);
                        }
                    } else {
                        // The reuse path runs on a new thread and goes through mCallBacks and
                        // sendSuccess, so the callback is delivered on the main thread, as for a
                        // job.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String pathStr = FileUtil.getFilePath(new File(H5.getPath(mContext)),
                                        "index.html");
                                synchronized (mCallBacks) {
                                    mCallBacks.add(callBack);
                                }
                                sendSuccess(mCallBacks, pathStr);
                            }
                        }).start();
                    }
                } else {
                    LogUtil.e("wf", "更新");
                    FileUtil.deleteFile(H5.getPath(mContext));
                    // H5 now holds the server's url and createdTime; download saves it only once
                    // the download completes.
                    H5 = result;
                    netDownload(callBack);
                }
                // Set as soon as the server has answered, even though the job it started may still
                // be running or may fail.
                setUpdateStatus(true);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                // Without a server answer the update flag stays false, so the next getH5 checks
                // the server again.
                if (!isAvailable(H5)) {
                    localDownload(callBack);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String pathStr = FileUtil.getFilePath(new File(H5.getPath(mContext)),
                                    "index.html");
                            synchronized (mCallBacks) {
                                mCallBacks.add(callBack);
                            }
                            sendSuccess(mCallBacks, pathStr);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Skips the server check when an earlier check got an answer and the files on disk still match
     * the saved timestamp; otherwise it goes through updateH5.
     */
    public void getH5(final H5CallBack callBack) {
        final H5Templete h5 = getH5Templete();
        if (getUpdateStatus() && isAvailable(h5)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String pathStr = FileUtil.getFilePath(new File(h5.getPath(mContext)),
                            "index.html");
                    synchronized (mCallBacks) {
                        mCallBacks.add(callBack);
                    }
                    sendSuccess(mCallBacks, pathStr);
                }
            }).start();
        } else {
            updateH5(callBack);
        }
    }

    /**
     * Seeds fixed values in which createdTime equals default_time. With no files present and an
     * unchanged server createdTime, updateH5 then unpacks the asset instead of downloading.
     * Calling it again overwrites any template saved after a download.
     */
    public void saveDefaultH5Templete() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(H5_CREATEDTIME, 1448034231000L);
        editor.putLong(H5_DEFAULTTIME, 1448034231000L);
        editor.putString(H5_URL, "x/common.zip");
        editor.putString(H5_FILENAME, "");
        editor.commit();
    }

    /**
     * Stores createdTime, url and file name; default_time and local_time keep their values.
     */
    private void saveH5Templete(H5Templete H5) {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(H5_CREATEDTIME, H5.getCreatedTime());
        editor.putString(H5_URL, H5.getUrl());
        editor.putString(H5_FILENAME, H5.getFileName());
        editor.commit();
    }

    /**
     * Builds the template from createdTime and url only; absent values read as 0 and an empty
     * string.
     */
    private H5Templete getH5Templete() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);

        long createdTime = preferences.getLong(H5_CREATEDTIME, 0);
        String url = preferences.getString(H5_URL, "");
        preferences.getString(H5_FILENAME, "");
        H5Templete H5 = new H5Templete(createdTime, url);
        return H5;
    }

    /**
     * Returns 0 if saveDefaultH5Templete has never run.
     */
    private long getDefaultTime() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        return preferences.getLong(H5_DEFAULTTIME, 0);
    }

    private void setLocalTime(long time) {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(H5_FILE_LOCALTIME, time);
        editor.commit();
    }

    /**
     * Returns 0 until a job has saved the directory timestamp.
     */
    private long getLocalTime() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        return preferences.getLong(H5_FILE_LOCALTIME, 0);
    }

    private void setUpdateStatus(boolean status) {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(H5_UPDATE_STATUS, status);
        editor.commit();
    }

    private boolean getUpdateStatus() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences("H5Templete",
                    Context.MODE_PRIVATE);
        return preferences.getBoolean(H5_UPDATE_STATUS, false);
    }
}
