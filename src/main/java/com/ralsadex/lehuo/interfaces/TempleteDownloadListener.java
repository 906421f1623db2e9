/*
 * Callbacks fired across one template download: start, progress value, success, and error with a
 * message.
 */
package com.ralsadex.lehuo.interfaces;

import com.ralsadex.lehuo.model.TempleteTaskInfo;

public interface TempleteDownloadListener {

	void onStart(TempleteTaskInfo taskInfo);

	void onProgress(TempleteTaskInfo taskInfo,int progress);

	void onSuccess(TempleteTaskInfo taskInfo);

	void onError(TempleteTaskInfo taskInfo,String error);
}
