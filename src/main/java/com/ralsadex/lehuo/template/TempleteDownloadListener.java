/*
 * Callbacks for one template's download lifecycle; TempleteView calls them from its message
 * handler.
 */
package com.ralsadex.lehuo.template;

import com.ralsadex.lehuo.model.TempleteTaskInfo;

public interface TempleteDownloadListener {
	void onStart(TempleteTaskInfo info);
	void onProgress(TempleteTaskInfo info,int progress);
	void onSuccess(TempleteTaskInfo info);
	void onError(TempleteTaskInfo info,String errorMsg);
}
