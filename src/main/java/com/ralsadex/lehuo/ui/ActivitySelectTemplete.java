/*
 * Shows the template list in a grid, starts or resumes template downloads, and opens the album
 * picker once a template is downloaded. initParams loads the templates from DBControl and builds
 * the adapter, and initListeners binds that adapter to the grid and restarts each download already
 * in progress. Each download is started with mHandler and a key made of the template id plus
 * "&selecttemplete", and every key is collected in keys. The handler updates the matching visible
 * cell, and the keys are handed to removeHandler when a template is opened and in onDestroy.
 */
package com.ralsadex.lehuo.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.ui.adapter.SelectTempleteAdapter;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectTemplete extends ActivityBase implements AdapterView.OnItemClickListener,View.OnClickListener{
    /**
     * Replaced in initParams by the list from queryTaskInfos. Grid positions index straight into
     * this list.
     */
    private List<TempleteTaskInfo> mTempleteTaskInfos = new ArrayList<TempleteTaskInfo>();
	private SelectTempleteAdapter selectTempleteAdapter;
	private GridView gv_templete;
	private Context mContext; 
	/**
	 * Every key this screen has passed to startDownload. Entries are only ever added, never
	 * removed.
	 */
	private List<String> keys = new ArrayList<String>();
	private ImageView iv_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_templete);
	}
	@Override
	protected void initParams() {
		super.initParams();
		mContext = getApplicationContext();
	    mTempleteTaskInfos = DBControl.getInstance().queryTaskInfos();
		selectTempleteAdapter = new SelectTempleteAdapter(mTempleteTaskInfos, mContext);
	}
	/**
	 * Reattaches this screen's handler to each template whose download is still running, so its
	 * progress messages reach this grid.
	 */
	private void checkDownloading() {
		for (TempleteTaskInfo th : mTempleteTaskInfos) {
			if (th.isDownLoading()) {
				LogUtil.e("zc", "=== isdowning");
				String key = th.getTemplateId() + "&selecttemplete";
				keys.add(key);
				th.startDownload(mContext, mHandler, key); 
			}
		}
	}
	@Override
	protected void initViews() {
		super.initViews();
		gv_templete = (GridView) findViewById(R.id.gv_templete);
		iv_back = (ImageView) findViewById(R.id.iv_back);
	}
	@Override
	protected void initListeners() {
		// Needs initParams to have built the adapter and initViews to have found the views.
		// checkDownloading runs last, so progress messages find the grid already bound.
		super.initListeners();
		gv_templete.setAdapter(selectTempleteAdapter);
		gv_templete.setOnItemClickListener(this);
		iv_back.setOnClickListener(this);
		checkDownloading();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final TempleteTaskInfo mTaskInfo = mTempleteTaskInfos.get(position);
		// A downloaded template opens the album picker with its id and image count. A template
		// still downloading ignores the click, and any other template starts its download.
		if (mTaskInfo.isDownLoad()) {
			mTaskInfo.removeHandler(keys);
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "3");
			ActivityAlbum.startWithTemplete(this, mTaskInfo.getTemplateId(), mTaskInfo.getImageCount());
		} else {
			if (!mTaskInfo.isDownLoading()) {
				String key = mTaskInfo.getTemplateId() + "&selecttemplete";
				keys.add(key);
				mTaskInfo.startDownload(mContext, mHandler, key); 
			}
		}
		
		
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread, so every view update here runs on the UI thread. Each message carries
	 * its TempleteTaskInfo in obj.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int childcount = gv_templete.getChildCount();
			SelectTempleteAdapter.ViewHolder mHolder = null;
			TempleteTaskInfo mTaskInfo = (TempleteTaskInfo) msg.obj;
			// Only cells currently laid out are searched. If the template's cell is off screen,
			// mHolder stays null and only the model changes.
			for (int i = 0; i < childcount; i ++) {
				View view = gv_templete.getChildAt(i);
				if (view.getTag(R.string.auth_faild) == mTaskInfo.getTemplateId()) {
					mHolder = (SelectTempleteAdapter.ViewHolder) view.getTag();
					break;
				}
			}
			switch (msg.what) {
			// Stop and error share one branch: progress is reset to 0 and the whole grid is
			// redrawn from the model.
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_STOP:
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR:
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				mTaskInfo.progress = 0;
				selectTempleteAdapter.notifyDataSetChanged();
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_FINISH: 
				
				if (mHolder != null) {
					mHolder.rl_progress.setVisibility(View.GONE);
					mHolder.progress.setVisibility(View.GONE);
					mHolder.iv_download.setVisibility(View.GONE);
					mHolder.progress.setProgress(0);
				}
					break;
			case TempleteTaskInfo.MSG_DOWNLOAD_PROGRESS:
				LogUtil.e("zc", "==  PROGRESS" + mTaskInfo.progress);
				if (mHolder != null ) {
					// Progress of 3 or less is not drawn; the model is raised to 3 instead. For
					// example, a report of 2 leaves the bar as it is and stores 3, while a report
					// of 40 moves the bar to 40.
					if (mTaskInfo.progress > 3) {
						mHolder.progress.setProgress(mTaskInfo.progress);
					} else {
						mTaskInfo.setProgress(3);
					}
				}
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_START: 
			
				if (mHolder != null) {
					mHolder.rl_progress.setVisibility(View.VISIBLE);
					mHolder.progress.setVisibility(View.VISIBLE);
					mHolder.iv_download.setVisibility(View.GONE);
						int progress = mTaskInfo.getDownloadingProgress();
						// A start at progress 0 draws 3 at once, so the bar is visibly non-empty.
						if (progress < 3) { 
							progress = 3;
							mTaskInfo.setProgress(3);
						}
						 
						mHolder.progress.setProgress(progress);
					 
				}
				
				
				break;
			}
		}
	
	};
	
	@Override
	protected void onDestroy() {
		for (TempleteTaskInfo th : mTempleteTaskInfos) {
			th.removeHandler(keys);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;

		default:
			break;
		}
	}
}
