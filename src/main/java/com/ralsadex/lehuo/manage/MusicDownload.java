/*
 * Downloads music through the system DownloadManager into an app cache folder, naming each file
 * from the track's metadata and URL so an existing file is returned without downloading again.
 * download enqueues the request and stores its listener and path under the download id. The
 * receiver listens only between register and unRegister, and looks up that id when a download
 * completes. Listeners are called on the main thread through onFinish.
 */
package com.ralsadex.lehuo.manage;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 工具类，给外部创建音乐下载任务，并且处理下载之后的回调
 *
 */
public class MusicDownload {
    /**
     * Maps each download id to its listener and target path; an entry is removed when its
     * broadcast arrives or stopDownload is called.
     */
    private HashMap<Long, CacheData> mDownloadCache = new HashMap<>();

    private Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager mDownloadManager;

    public interface DownloadCompleteListener {
        void onDownloadComplete(String path);
    }

    public static final String SPLIT = "##";

    private static MusicDownload mInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MusicDownload getInstance() {
        if (mInstance == null) {
            mInstance = new MusicDownload();
        }
        return mInstance;
    }

    private MusicDownload() {
        mDownloadManager = (DownloadManager) ApplicationImp.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * @param author   音乐作者
     * @param name     音乐名称
     * @param musicId  音乐id
     * @param url      下载的音乐Url
     * @param listener 下载完成后的回调接口
     * @return 返回添加任务的状态
     */
    public long download(String author, String name, String musicId, String url,
                         DownloadCompleteListener listener) {
        // Returns the DownloadManager id; DOWNLOAD_FAILED (-1) when the URL is empty, no cache
        // directory exists or enqueueing throws; or DOWNLOAD_FINISHED (-2) when the file already
        // exists.
        long mDownId = -1;
        if (TextUtils.isEmpty(url)) {
            return mDownId;
        }
        File mDestFile = getDownloadFile(name, author, musicId, url);
        if (mDestFile == null) {
            return mDownId;
        }
        //如果文件以及存在，那么就不再下载
        if (mDestFile.exists()) {
            onFinish(listener, mDestFile.getAbsolutePath());
            return DOWNLOAD_FINISHED;
        }
        try {
            Uri mUri = Uri.parse(url);
            DownloadManager.Request mRequest = new DownloadManager.Request(mUri);
            mRequest.setDestinationUri(Uri.fromFile(mDestFile));
            mRequest.allowScanningByMediaScanner();
            // No system notification is shown; completion is reported only through the broadcast
            // handled below.
            mRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            mDownId = mDownloadManager.enqueue(mRequest);
        } catch (Exception e) {
            return -1;
        }
        CacheData mData = new CacheData();
        mData.listener = listener;
        mData.path = mDestFile.getAbsolutePath();
        // Stored after enqueue returns; each completion broadcast is matched against this map.
        mDownloadCache.put(mDownId, mData);
        return mDownId;
    }

    /**
     * 删除下载任务
     *
     * @param downId 下载任务id
     */
    public void stopDownload(long downId) {
        // Because the map entry is dropped, a later broadcast for this id finds nothing and calls
        // no listener.
        mDownloadCache.remove(downId);
        mDownloadManager.remove(downId);
    }

    /**
     * 广播receiver,接收下载完成或失败的通知
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast also arrives for failed downloads; the path is passed only when the file is there.
            // Ids not in the map are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            CacheData mData = mDownloadCache.remove(id);
            if (mData != null && new File(mData.path).exists()) {
                onFinish(mData.listener, mData.path);
            }
        }
    };

    /**
     * Must be called before downloads can report completion.
     */
    public void register() {
        ApplicationImp.getInstance().registerReceiver(mReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Also removes from DownloadManager every download still held in the map, while the map itself
     * is kept. Exceptions, such as unregistering a receiver that was never registered, are
     * swallowed.
     */
    public void unRegister() {
        try {
            ApplicationImp.getInstance().unregisterReceiver(mReceiver);
            for (Map.Entry<Long, CacheData> entry : mDownloadCache.entrySet()) {
                mDownloadManager.remove(entry.getKey());
            }
        } catch (Exception e) {
            //ignore
        }
    }

    class CacheData {
        DownloadCompleteListener listener;
        String path;
    }

    public static final long DOWNLOAD_FAILED = -1;
    public static final long DOWNLOAD_FINISHED = -2;

    /**
     * @param name    音乐名称
     * @param author  音乐作者
     * @param musicId 音乐id
     * @param url     下载的音乐Url
     * @return 返回待下载的文件
     */
    public File getDownloadFile(String name, String author, String musicId, String url) {
        File mCacheDir = getMusicCacheDir();
        if (mCacheDir == null) return null;
        // Example: author A, id 7 and name N hash the string "A##7##N##", and that integer is put
        // in front of the last URL segment. A URL ending in /x/song.mp3 gives <hash>song.mp3;
        // everything after the last slash is kept.
        String fileName = (author + SPLIT + musicId + SPLIT + name + SPLIT).hashCode()
                + url.substring(url.lastIndexOf("/") + 1);
        return new File(mCacheDir, fileName);
    }

    /**
     * Changing this value makes getMusicCacheDir delete the whole music folder once and then
     * record the new value.
     */
    private static final int FILE_FORMAT_VERSION = 1;

    public File getMusicCacheDir() {
        File file = ApplicationImp.getInstance().getExternalCacheDir();
        if (file == null) return null;
        File musicDir = new File(file.getAbsolutePath() + File.separator + "music");
        // On first run the stored value defaults to 0, which differs from 1, so the folder is
        // cleared and the version saved.
        int version = SharedPreferenceUtil.getIntData("music_file_version", 0);
        if (version != FILE_FORMAT_VERSION) {
            if (musicDir.exists()) {
                FileUtil.deleteFolder(musicDir);
            }
            SharedPreferenceUtil.saveIntData("music_file_version", FILE_FORMAT_VERSION);
        }
        if (musicDir != null && !musicDir.exists()) {
            musicDir.mkdirs();
        }
        return musicDir;
    }

    /**
     * Always posted to the main-thread handler, even from the main thread, so the callback runs
     * after the current call returns.
     */
    private void onFinish(final DownloadCompleteListener listener, final String path) {
        if (listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDownloadComplete(path);
                }
            });
        }
    }
}
