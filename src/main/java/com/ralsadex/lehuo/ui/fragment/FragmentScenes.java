/*
 * Shows one page of scene templates in a custom linear layout and returns the tapped scene to the
 * calling activity as its result. The list and page index given to the constructor feed the
 * adapter, which is built in onCreateView and bound to the layout there. Only page 0 also asks the
 * adapter to check downloads when its view is created. The nested task fills each template's scene
 * list from the database off the UI thread. It then rebinds the adapter and posts a message that
 * dismisses the host activity's progress.
 */
package com.ralsadex.lehuo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.ScenesAdapterView;
import com.ralsadex.lehuo.ui.ActivityScenes;
import com.ralsadex.lehuo.ui.adapter.MyCustomAdapter;
import com.ralsadex.lehuo.widget.ScenesLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentScenes extends Fragment implements ScenesAdapterView.OnScenesItemClieckListener {

	private ScenesLinearLayout scenesLinearLayout;
	private List<TempleteTaskInfo> templeteTaskInfos = new ArrayList<TempleteTaskInfo>();
	private MyCustomAdapter myCustomAdapter;
	protected ScenesDAO scenesDAO;
	private Context mContext;
	int mPageIndex;

	/**
	 * The message comes from TempleteTask.onPostExecute 10 ms after loading; the cast means the
	 * host activity must be an ActivityScenes.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			((ActivityScenes)getActivity()).dismissProgress();
		}
		
	};

	public FragmentScenes(List<TempleteTaskInfo> templeteTaskInfos, int page) {
		// The caller's list is kept as given, so TempleteTask writes scene lists into the caller's
		// own items.
		this.templeteTaskInfos = templeteTaskInfos;
		this.mPageIndex = page;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mContext must be set before onCreateView, because initParms hands it to the adapter.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_scenes, null);

		// Order matters: initView finds scenesLinearLayout and initParms builds myCustomAdapter,
		// and initListener needs both.
		initParms();
		initView(view);
		initListener();

		if (mPageIndex == 0) {
			checkoutDownloading();
		}

		return view;
	}

	private void initParms() {
		scenesDAO = new ScenesDAO();
		myCustomAdapter = new MyCustomAdapter(mPageIndex, templeteTaskInfos,
				mContext);
	}

	private void loadData() {
	}

	public void checkoutDownloading() {
		// Does nothing if called before onCreateView has built the adapter.
		if (myCustomAdapter != null) {
			myCustomAdapter.checkDownloading();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void cleanHandler() {
		if (myCustomAdapter != null) {
			myCustomAdapter.cleanHandler();
		}
	}

	// 加载控件
	private void initView(View parent) {
		scenesLinearLayout = (ScenesLinearLayout) parent
				.findViewById(R.id.scenes_linear_layout);
	}

	// 绑定适配器和点击监听
	private void initListener() {
		scenesLinearLayout.setAdapter(myCustomAdapter);
		scenesLinearLayout.setOnItemClick(this);
	}

	@Override
	public void onItemClick(View view, int parentPosition, int position,
			long id, Object object) {
		TempleteTaskInfo itemInfo = ((TempleteTaskInfo) object);
		Intent data = new Intent();
		// The object is a template; position indexes its sceneList, which must already hold that
		// entry.
		data.putExtra("scenes_key", itemInfo.sceneList.get(position));
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * 模板异步加载任务
	 */
	class TempleteTask extends AsyncTask<String, Integer, List<TempleteTaskInfo>> {
		@Override
		protected List<TempleteTaskInfo> doInBackground(String... arg0) {
			for (int i = 0; i < templeteTaskInfos.size(); i++) {
				// Each template's scene list is replaced in place, and the same list is returned.
				templeteTaskInfos.get(i).sceneList = scenesDAO.getScenesByTemplateId(templeteTaskInfos.get(i).getTemplateId());
			}
			return templeteTaskInfos;
		}

		@Override
		protected void onPostExecute(List<TempleteTaskInfo> result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessageDelayed(0, 10);
			scenesLinearLayout.setAdapter(myCustomAdapter);
			scenesLinearLayout.setOnItemClick(FragmentScenes.this);
		}
	}

}
