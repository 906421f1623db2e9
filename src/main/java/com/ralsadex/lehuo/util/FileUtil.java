/*
 * Static file helpers for naming, creating, deleting, copying, writing, reading and searching
 * files. Creation and directory-relative deletion go through makeDir so the directory exists
 * first, and deleteFile passes directories to the recursive deleteFolder. I/O errors are printed
 * and swallowed, so callers get a File handle, an empty string or null instead of an exception and
 * must check the result themselves.
 */
package com.ralsadex.lehuo.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtil {

    /**
     * Returns the text after the last slash: a/b/c.png gives c.png, and a trailing slash gives an
     * empty string. With no slash, lastIndexOf gives -1, so the whole string comes back; any query
     * part is kept.
     */
    public static String getFileNameFromUrl(String url) {

        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Returns its argument unchanged.
     */
    public static String getFileNameFromAssets(String filename) {
        return filename;
    }

    /**
     * Returns the File whether or not mkdirs succeeded; callers that need the directory should
     * check that it exists.
     */
    public static File makeDir(String dirPath){
        File dir = new File(dirPath);
        if (!FileUtil.isExist(dir)) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Creates the directory if it is missing before deleting inside it, so a call for an absent
     * directory leaves an empty one behind.
     */
    public static File deleteFile(String dirPath, String filename) {

        File dir = makeDir(dirPath);

        File file = new File(dir, filename);
        if (isExist(file)) {
            if (file.isDirectory()) {
                deleteFolder(file);
            } else {
                file.delete();
            }
        }

        return file;
    }

    /**
     * A null or empty path returns null without touching the filesystem.
     */
    public static File deleteFile(String filepath) {

        File file = null;

        if (TextUtils.isEmpty(filepath)) {
            return file;
        }

        file = new File(filepath);
        if (isExist(file)) {
            if (file.isDirectory()) {
                deleteFolder(file);
            } else {
                file.delete();
            }
        }

        return file;
    }

    /**
     * Deletes depth first: children go before their directory because File.delete fails on a
     * non-empty directory. If listFiles returns null, the directory delete is still attempted.
     */
    public static void deleteFolder(File file) {

        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < childFiles.length; i++) {
                    deleteFolder(childFiles[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * An existing file is left as it is, not truncated. If createNewFile throws, the error is
     * printed and the File is returned anyway.
     */
    public static File createFile(String dirPath, String filename) {

        File dir = makeDir(dirPath);

        File file = new File(dir, filename);
        if (!isExist(file)) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public static boolean isExist(File file) {

        if (file == null) {
            return false;
        }

        return file.exists();
    }

    /**
     * Opening dest with FileOutputStream creates or truncates it. transferTo then copies from
     * position 0 for the source size as read at that moment.
     */
    public static void fileCopy(File src, File dest) {
        FileInputStream input = null;
        FileOutputStream output = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dest);
            inChannel = input.getChannel();
            outChannel = output.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (inChannel != null) {
                    inChannel.close();
                }

                if (output != null) {
                    output.close();
                }

                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Overwrites the file. Closing the buffered stream flushes it before fos is closed.
     */
    public static void saveBytesToFile(byte[] bytes, File file) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * readLine strips line terminators, so lines are joined with nothing between them: a, newline,
     * b reads as ab. A missing or unreadable file gives an empty or partial string.
     */
    public static String readStringFile(File file) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String temp;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /**
     * Searches depth first and returns the absolute path of the first non-directory entry whose
     * name equals targetName, or null if none does. Directory names are never matched, and the
     * visiting order follows File.list, which has no guaranteed order.
     */
    public static String getFilePath(File file,String targetName){

        if(file.isDirectory()){
            final String[] files = file.list();
            if (files!=null){
                for (int i = 0; i < files.length; i++) {
                    String filepath = getFilePath(new File(file, files[i]),targetName);
                    if(filepath!=null){
                        return filepath;
                    }
                }
            }
        }else{
            if(TextUtils.equals(targetName,file.getName())){
                return file.getAbsolutePath();
            }
        }
        return null;
    }


}
