/*
 * Callback through which a download thread reports a progress value.
 */
package com.ralsadex.lehuo.interfaces;

public interface IDLThreadListener {
	public void onThreadProgress(int progress);
}
