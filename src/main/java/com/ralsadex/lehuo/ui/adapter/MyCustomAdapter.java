/*
 * Wraps a list of template task infos and creates one ScenesAdapterView per getView call,
 * remembering every one it creates. Because it keeps them all, checkDownloading, setOnItemClick
 * and cleanHandler can reach each built view at once. It does not extend an Android adapter;
 * callers ask for a view by position and must keep position below getSize.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.ScenesAdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * templete adapter
 * 
 */
public class MyCustomAdapter {
	private List<TempleteTaskInfo> templeteTaskInfos = new ArrayList<TempleteTaskInfo>();
	/**
	 * Every view built by getView is kept here so that calls can be sent to each of them.
	 */
	private List<ScenesAdapterView> scenesAdapterViews = new ArrayList<ScenesAdapterView>();
	private LayoutInflater inflater;
	private Context mContext;
	private int mPageIndex;
	ScenesAdapterView.OnScenesItemClieckListener onScenesItemClieckListener;

	public MyCustomAdapter(int pageIndex, List<TempleteTaskInfo> infos,
			Context context) {

		this.mContext = context;
		this.templeteTaskInfos = infos;
		this.inflater = LayoutInflater.from(context);
		mPageIndex = pageIndex;
	}

	public int getSize() {
		return templeteTaskInfos != null ? templeteTaskInfos.size() : 0;
	}

	/**
	 * The context argument is not used; mContext from the constructor is passed on. Each call
	 * appends to scenesAdapterViews, so building the same position twice leaves both instances
	 * reachable by the later calls.
	 */
	public View getView(int position, Context context) {

		View view = inflater.inflate(R.layout.scenes_view, null);
		ScenesAdapterView scenesAdapterView = new ScenesAdapterView(view,
				templeteTaskInfos.get(position), mContext,
				position, mPageIndex);
		scenesAdapterView.buildView();
		// Covers views built after setOnItemClick; views built before it get the listener from
		// setOnItemClick itself.
		if (onScenesItemClieckListener != null) {
			scenesAdapterView.setOnItemClickListener(onScenesItemClieckListener);
		}
		scenesAdapterViews.add(scenesAdapterView);
		return view;

	}

	public void checkDownloading() {
		for (ScenesAdapterView element : scenesAdapterViews) {
			element.checkDownload();
		}
	}

	/**
	 * The listener is applied to views already built; getView passes it on to views built later.
	 */
	public void setOnItemClick(ScenesAdapterView.OnScenesItemClieckListener onScenesItemClieckListener) {
		this.onScenesItemClieckListener = onScenesItemClieckListener;
		for (ScenesAdapterView item : scenesAdapterViews) {
			item.setOnItemClickListener(onScenesItemClieckListener);
		}
	}
	
	public void cleanHandler(){
		for (ScenesAdapterView element : scenesAdapterViews) {
			element.cleanHandler();
		}
	}

}
