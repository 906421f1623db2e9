package com.ralsadex.lehuo.template;

/**
 * 用于获取下载线程的进度
 */
public interface IDLThreadListener {
    /**
     * 用于获取下载线程的进度
     * @param progress
     */
    public void onThreadProgress(int progress);
}
