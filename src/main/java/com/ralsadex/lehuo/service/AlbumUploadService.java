/*
 * Uploads a batch of local photos and videos into a cloud album, one file at a time, and reports
 * progress through broadcasts. onStartCommand builds an UploadTask from the intent, but only on
 * Wi-Fi. The task's constructor sizes each file, adding a thumbnail for each video, and upload()
 * then chains itself: every HTTP success or failure callback moves on to the next index until the
 * list runs out, and uploadFinish then resets the shared static state. Other components read
 * isUploading, albumId and progress through static members, and a logout broadcast stops the
 * chain.
 */
package com.ralsadex.lehuo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ralsadex.lehuo.http.CustomMultipartEntity;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.model.CloudMedaiItemBean;
import com.ralsadex.lehuo.ui.ActivityCloudAlbumDetail;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.MediaFile;
import com.ralsadex.lehuo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AlbumUploadService extends Service {

    /**
     * Set true by the UploadTask constructor and cleared on finish or logout; volatile so every
     * thread sees the latest write.
     */
    public static volatile boolean isUploading = false;
    public static final String BROADCAST_UPLOAD_PROGRESS = "com.ralsadex.lehuo.album.upload.progress";
    public static final String BROADCAST_UPLOAD_STOP = "com.ralsadex.lehuo.album.upload.stop";
    public static final String BROADCAST_UPDATE_COVER = "com.ralsadex.lehuo.album.update.cover";
    public static final String BROADCAST_UPLOAD_FINISH = "com.ralsadex.lehuo.album.upload.finish";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_ALBUM_PROGRESS = "progress";

    /**
     * Album currently being uploaded, or null when idle.
     */
    private static volatile Long albumId = null;
    /**
     * Percentage shown to listeners; it is reset to 5 after a finish or stop, and setProgress only
     * raises it, so broadcast values never go down during one upload.
     */
    private static volatile int progress = 5;

    public static Long getUpLoadingAlbumId() {
        return albumId;
    }

    public static int getProgress() {
        return progress;
    }

    /**
     * Reacts only while an upload runs. A "loginbroadcast" whose "login" extra is false or missing
     * sends the stop broadcast while albumId still holds the album, then marks the task stopped
     * and clears the static state.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && isUploading && "loginbroadcast".equals(intent.getAction())) {
                boolean loginStatus = intent.getBooleanExtra("login", false);
                if (!loginStatus && isUploading) {
                    sendStopBroadcast();
                    mUploadTask.mStop = true;
                    isUploading = false;
                    albumId = null;
                }
            }
        }
    };

    private UploadTask mUploadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 33 a runtime receiver must declare its export state; NOT_EXPORTED keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, new IntentFilter("loginbroadcast"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, new IntentFilter("loginbroadcast"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without Wi-Fi only a toast is shown and nothing is queued; with Wi-Fi each start
            // replaces mUploadTask with a new task.
            if (!Util.isWifiConnected(this)) {
                Toast.makeText(this, "请在wifi环境下上传文件", Toast.LENGTH_SHORT).show();
            } else {
                mUploadTask = new UploadTask(intent);
                mUploadTask.upload();
            }
        }
        // NOT_STICKY: if the process is killed, the service is not recreated until it is started
        // again explicitly.
        return START_NOT_STICKY;
    }

    private void sendProgressBroadcast() {
        Intent intent = new Intent(BROADCAST_UPLOAD_PROGRESS);
        intent.putExtra(KEY_ALBUM_ID, albumId);
        intent.putExtra(KEY_ALBUM_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void sendStopBroadcast() {
        Intent intent = new Intent(BROADCAST_UPLOAD_STOP);
        intent.putExtra(KEY_ALBUM_ID, albumId);
        sendBroadcast(intent);
    }

    private void sendFinishBroadcast() {
        Intent intent = new Intent(BROADCAST_UPLOAD_FINISH);
        intent.putExtra(KEY_ALBUM_ID, albumId);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destruction always announces a stop, even after a finished upload, when albumId is
        // already null.
        sendStopBroadcast();
        unregisterReceiver(mReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds one batch: its path list, per-item byte sizes, video thumbnails and running counters
     * that drive the progress percentage.
     */
    class UploadTask {

        private ArrayList<String> mData;

        /**
         * Thumbnail file for each video index, null for other entries; it is sent along with the
         * media file.
         */
        private File[] mCoverPics;
        private CloudGalleryBean.CloudGallery mAlbum;
        private boolean mStop;
        /**
         * Sum of the sizes of all existing files plus their thumbnails; the denominator of the
         * percentage.
         */
        private long mTotalFileLength;
        private long[] mSingleTaskFileLength;
        /**
         * Bytes of items already finished, whether they succeeded or failed.
         */
        private long mTotalFinishedTransferred;
        /**
         * Estimated bytes sent so far for the current item; reset to 0 when it ends.
         */
        private long mSingleTransferred;
        /**
         * Starts at -1 because upload() increments before reading, so the first call handles index
         * 0.
         */
        private int mCurrentUploadIndex = -1;
        private int mSuccessCount = 0;

        /**
         * A missing file keeps length 0 and adds nothing to the total, but it still counts as an
         * entry.
         */
        public UploadTask(Intent intent) {
            isUploading = true;
            Toast.makeText(AlbumUploadService.this, "开始为您上传...", Toast.LENGTH_SHORT).show();
            mAlbum = (CloudGalleryBean.CloudGallery) intent
                    .getSerializableExtra(ActivityCloudAlbumDetail.KEY_ALBUM);
            mData = intent.getStringArrayListExtra("select_pic");
            mSingleTaskFileLength = new long[mData.size()];
            mCoverPics = new File[mData.size()];
            albumId = mAlbum.getAlbumId();
            sendProgressBroadcast();

            for (int i = 0; i < mData.size(); i++) {
                String path = mData.get(i);
                File file = new File(path);
                if (file.exists()) {
                    mSingleTaskFileLength[i] = file.length();
                    if (MediaFile.isVideoFileType(path)) {
                        // The cache key is the path's hashCode as a decimal string. A cached file
                        // is reused; otherwise a MINI_KIND frame is extracted and saved under the
                        // same key.
                        mCoverPics[i] = getCacheFile("" + path.hashCode());
                        if (mCoverPics[i] == null) {
                            Bitmap bitmap = BitmapUtil.getOriginVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                            mCoverPics[i] = saveBitmapToFile(bitmap, "" + path.hashCode());
                        }
                        // The thumbnail is uploaded with the video, so its bytes count toward that
                        // item's size.
                        if (mCoverPics[i].exists()) {
                            mSingleTaskFileLength[i] += mCoverPics[i].length();
                        }
                    }
                    mTotalFileLength += mSingleTaskFileLength[i];
                }
            }
        }

        /**
         * Each call handles one index. A missing file is skipped by recursing at once; otherwise
         * the next call comes from the HTTP callback. mStop is checked first, so a stop takes
         * effect at the next item boundary and no finish broadcast is sent.
         */
        void upload() {
            if (mStop) {
                progress = 5;
                return;
            }
            mCurrentUploadIndex++;
            if (mCurrentUploadIndex >= mData.size()) {
                uploadFinish();
                return;
            }
            String path = mData.get(mCurrentUploadIndex);
            File file = new File(path);
            if (!file.exists()) {
                upload();
                return;
            }

            HTTPManager.uploadAlbum(mAlbum.getAlbumId(), file,
                    mCoverPics[mCurrentUploadIndex],
                    new HTTPCallback<CloudMedaiItemBean>() {
                        @Override
                        public void onSuccess(CloudMedaiItemBean result) {
                            LogUtil.e("qlc", mData.get(mCurrentUploadIndex) + " upload finish");
                            // A non-null result's cover picture becomes the album cover, and the
                            // updated album is broadcast.
                            if (result != null) {
                                mAlbum.setCoverpic((result.getCoverPic()));
                                Intent intent = new Intent(BROADCAST_UPDATE_COVER);
                                intent.putExtra("cloud_gallery", mAlbum);
                                sendBroadcast(intent);
                            }
                            mSuccessCount++;
                            // The item's full size counts as done on success and on failure alike,
                            // so progress still reaches 100 when some files fail; only success
                            // raises mSuccessCount.
                            mTotalFinishedTransferred += mSingleTaskFileLength[mCurrentUploadIndex];
                            mSingleTransferred = 0;
                            setProgress();
                            upload();
                        }

                        @Override
                        public void onFailure(int code, String errorMsg) {
                            LogUtil.e("qlc", mData.get(mCurrentUploadIndex) + " upload fail");
                            mTotalFinishedTransferred += mSingleTaskFileLength[mCurrentUploadIndex];
                            mSingleTransferred = 0;
                            setProgress();
                            upload();
                        }
                    }, new CustomMultipartEntity.ProgressListener() {
                        @Override
                        public void transferred(int num) {
                            // num is a percentage: a 2,000,000-byte item at num 40 counts as
                            // 800,000 bytes sent.
                            mSingleTransferred = mSingleTaskFileLength[mCurrentUploadIndex] * num / 100;
                            setProgress();
                        }

                        @Override
                        public boolean isConnected() {
                            return true;
                        }
                    });
        }

        /**
         * Computed in long arithmetic. Example: 4,000,000 bytes finished plus 800,000 in flight
         * out of 10,000,000 gives 48. A broadcast goes out only when the value rises above
         * progress, so values at or below the starting 5 are never sent.
         */
        private void setProgress() {
            if (!mStop) {
                int value = (int) ((mTotalFinishedTransferred + mSingleTransferred) * 100
                        / mTotalFileLength);
                if (value > progress) {
                    progress = value;
                    sendProgressBroadcast();
                }
            }
        }

        /**
         * The finish broadcast goes out before albumId is cleared, so it still carries the id.
         * With 5 entries and 3 successes the toast reads "3个文件上传成功,2个文件上传失败"; missing files count
         * among the failures.
         */
        private void uploadFinish() {
            sendFinishBroadcast();
            isUploading = false;
            albumId = null;
            progress = 5;
            String msg;
            if (mSuccessCount == mData.size()) {
                msg = "上传完成";
            } else {
                msg = mSuccessCount + "个文件上传成功,"
                        + (mData.size() - mSuccessCount) + "个"
                        + "文件上传失败";
            }
            Toast.makeText(AlbumUploadService.this, msg, Toast.LENGTH_LONG)
                    .show();
        }

        /**
         * Returns the loader's file for the key only if it exists on disk, and null otherwise,
         * which makes the caller generate a thumbnail.
         */
        private File getCacheFile(String uri) {
            LocalImageLoader loader = LocalImageLoader.getInstance();
            File file = loader.getBitmapFile(uri);
            if (file != null && file.exists()) {
                return file;
            }
            return null;
        }

        /**
         * Compresses to JPEG at quality 80 in memory, then writes the bytes to the loader's file
         * for name. Closing a ByteArrayOutputStream does not affect toByteArray.
         */
        private File saveBitmapToFile(Bitmap bmp, String name) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = baos.toByteArray();
            File file = LocalImageLoader.getInstance().getBitmapFile(name);
            FileUtil.saveBytesToFile(bytes, file);
            return file;
        }
    }
}
