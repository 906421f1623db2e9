/*
 * Unpacks a font archive bundled in the app's assets into a cache directory, lists the extracted
 * font file names and builds Typeface objects from them. loadFont does this work on a background
 * thread. While a run is in progress, later callers are queued under the callbacks lock, and
 * finish hands every caller the same list. Results are posted to the main thread through the
 * main-looper Handler. A stored FONT_AVAILABLE flag plus a non-empty font directory lets later
 * calls skip extraction; the flag is cleared before extracting and set only after unzipping
 * succeeds.
 */
package com.ralsadex.lehuo.manage;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class FontManager {

    /**
     * Preference key whose true value marks that the archive was fully extracted; it is cleared
     * before each extraction attempt.
     */
    public static final String FONT_AVAILABLE = "font_available";

    private static FontManager mFontManager;

    /**
     * Lazily creates the single shared instance, so isDoing and the callback queue are shared by
     * every caller.
     */
    public static FontManager getInstance() {
        if (mFontManager == null) {
            mFontManager = new FontManager();
        }
        return mFontManager;
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a load until finish clears it; read and written under the callbacks
     * lock.
     */
    private boolean isDoing;
    /**
     * Callbacks that arrived while a load was running; finish drains and empties this list.
     */
    private ArrayList<FontCallback> callbacks = new ArrayList<>();

    /**
     * If a load is running, the callback is only queued and receives that run's result. Otherwise
     * this call starts the worker, and its callback is passed straight to finish rather than
     * through the queue.
     */
    public void loadFont(final Context context, final FontCallback callback) {
        synchronized (callbacks) {
        if (isDoing) {
            callbacks.add(callback);
        } else {
            isDoing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isAvailable = SharedPreferenceUtil.getBooleanData(FONT_AVAILABLE);
                    ArrayList<String> fontList = getFontList(context);
                    // The flag alone is not enough: the extracted directory must also list at
                    // least one file, otherwise extraction runs again.
                    if (isAvailable && fontList != null && fontList.size() > 0) {
                        finish(callback, fontList);
                    } else {
                        // Cleared first so that a failed or interrupted extraction leaves the flag
                        // false and the next call retries.
                        SharedPreferenceUtil.saveBooleanData(FONT_AVAILABLE, false);
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = context.getAssets().open("fonts/fonts.zip");
                            // upZipFile is given a File, so the asset stream is first copied to
                            // fonts.zip under the font path.
                            File zipFile = FileUtil.createFile(getFontPath(context), "fonts.zip");
                            fos = new FileOutputStream(zipFile);
                            int len;
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            while (true) {
                                len = is.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                fos.write(buffer, 0, len);
                            }
                            is.close();
                            fos.close();
                            ZipUtils.upZipFile(zipFile, getFontPath(context));
                            // The temporary archive is removed after unpacking; the names are then
                            // read back from the fonts subdirectory under the font path.
                            zipFile.delete();
                            ArrayList<String> data = getFontList(context);
                            SharedPreferenceUtil.saveBooleanData(FONT_AVAILABLE, true);
                            finish(callback, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(fos);
                            // On any failure every waiting caller gets an empty list, and
                            // FONT_AVAILABLE stays false.
                            finish(callback, new ArrayList<String>());
                        }
                    }
                }
            }).start();
        }
        }
    }

    /**
     * Posts to the starter's callback first, then to each queued one with the same list. The queue
     * is cleared and isDoing reset in one locked step, so a caller blocked in loadFont meanwhile
     * starts a new run instead of waiting on a queue that will never be drained.
     */
    private void finish(FontCallback callback, ArrayList<String> data) {
        sendCallback(callback, data);
        synchronized (callbacks) {
            for (FontCallback queued : callbacks) {
                sendCallback(queued, data);
            }
            callbacks.clear();
            isDoing = false;
        }
    }

    /**
     * Posts onFinish to the main looper, so callbacks run on the UI thread and not on the worker.
     */
    private void sendCallback(final FontCallback callback, final ArrayList<String> data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(data);
            }
        });
    }

    /**
     * Uses the external cache dir when external storage is mounted, otherwise the internal cache
     * dir, and appends /font. If the chosen dir is null, it falls back to the external storage
     * root plus /<package name>/font; for example, a cache dir of /x/cache gives /x/cache/font.
     */
    private String getFontPath(Context context) {
        File parent = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            parent = context.getExternalCacheDir();
        } else {
            parent = context.getCacheDir();
        }
        String path = null;
        if (parent == null) {
            path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + context.getPackageName()
                    + "/font";
        } else {
            if (!parent.exists()) {
                parent.mkdirs();
            }
            path = parent.getAbsolutePath() + "/font";
            if (TextUtils.isEmpty(path)) {
                path = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/" + context.getPackageName()
                        + "/font";
            }
        }
        return path;
    }

    /**
     * Returns the names of the entries in <font path>/fonts, or an empty list when the directory
     * is missing or cannot be listed; it never returns null.
     */
    private ArrayList<String> getFontList(Context context) {
        ArrayList<String> fontList = new ArrayList<>();
        File dir = new File(getFontPath(context) + "/fonts");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    fontList.add(name);
                }
            }
        }
        return fontList;
    }

    /**
     * font is a name as returned by getFontList. Typeface.DEFAULT is returned, without trying to
     * load, when the file is missing, unreadable or zero-length.
     */
    public Typeface getTypeface(Context context, String font) {
        String path = getFontPath(context) + "/fonts/" + font;
        File f = new File(path);
        Typeface typeface;
        if (!FileUtil.isExist(f) || !f.canRead() || f.length() <= 0) {
            typeface = Typeface.DEFAULT;
        } else {
            typeface = Typeface.createFromFile(path);
        }
        return typeface;
    }

    /**
     * Receives the font names on the main thread; an empty list means extraction failed or
     * produced no files.
     */
    public interface FontCallback {
        void onFinish(ArrayList<String> fontList);
    }
}
