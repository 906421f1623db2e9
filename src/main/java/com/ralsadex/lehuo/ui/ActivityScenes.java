/*
 * Builds a category-tabbed pager of templates loaded from the local database. initParams reads all
 * template task infos, orders them with downloaded ones first, and adds a "全部" category holding
 * them ahead of the stored categories. It then creates one FragmentScenes per category.
 * initListeners links the horizontal category strip and the pager so that selecting either updates
 * the other. It then starts TempleteTask, which fills each info's sceneList off the main thread
 * and only afterwards attaches the pager adapter.
 */
package com.ralsadex.lehuo.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.model.TempleteCategory;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.ui.adapter.CustomPagerAdapter;
import com.ralsadex.lehuo.ui.adapter.TempleteCategoryAdapter;
import com.ralsadex.lehuo.ui.fragment.FragmentScenes;
import com.ralsadex.lehuo.widget.HorizontalListView;
import com.ralsadex.lehuo.widget.MyScenesViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityScenes extends ActivityBase implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private List<TempleteTaskInfo> mTempleteTaskInfos = new ArrayList<TempleteTaskInfo>();
	private List<TempleteCategory> categorys = new ArrayList<TempleteCategory>();
	private View tv_cancle;
	private View back;
	private CustomPagerAdapter myPagerAdapter;
	public ScenesDAO scenesDAO;
	/**
	 * Timestamp used only by the elapsed-time prints. It is reset after each print, so every print
	 * measures from the previous mark.
	 */
	private Long time;
	public static final String SELECT_SCENES_PARAMS_KEY = "scenes_key";
	public static final int SELECT_SCENES_REQUEST_CODE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenes);
	}

	private int mSelectPage;

	private TempleteCategoryAdapter templeteCategoryAdapter;
	HorizontalListView category_list;
	MyScenesViewPager viewPager;
	private ArrayList<Fragment> viewpageData = new ArrayList<Fragment>();

	/**
	 * Returns the strip scroll offset that centres the selected page's category, assuming every
	 * item is as wide as the first child. Example: with items 100 wide, a strip 500 wide and page
	 * 3, the result is 3*100 - (500-100)/2 = 100.
	 */
	private int getSelectItemPostion() {
		View view = category_list.getChildAt(0);
		int width = view.getWidth();
		int screenWidth = category_list.getWidth();
		return mSelectPage * width - (screenWidth - width) / 2;
	}

	@Override
	protected void initParams() {
		scenesDAO = new ScenesDAO();
		time = System.currentTimeMillis();
		mTempleteTaskInfos = (ArrayList<TempleteTaskInfo>) DBControl.getInstance().queryTaskInfos();

		List<TempleteTaskInfo> infosDownloaded = new ArrayList<TempleteTaskInfo>();
		List<TempleteTaskInfo> infosUnDownloaded = new ArrayList<TempleteTaskInfo>();

		// Stable partition: templates whose isTempleteFolderOK is true go first and the rest
		// after, each group keeping its query order. The list is then refilled in place.
		for (TempleteTaskInfo info : mTempleteTaskInfos) {
			if (info.isTempleteFolderOK()) {
				infosDownloaded.add(info);
			} else {
				infosUnDownloaded.add(info);
			}
		}
		mTempleteTaskInfos.clear();
		mTempleteTaskInfos.addAll(infosDownloaded);
		mTempleteTaskInfos.addAll(infosUnDownloaded);

		// Must run after the reordering so the "全部" category receives the ordered list. It must
		// also run before initPagerDate, which builds one fragment per entry in categorys.
		loadTempleteCategoryOnDB();
		templeteCategoryAdapter = new TempleteCategoryAdapter(categorys, this);
		initPagerDate();
	}

	public int getCurrentIndex() {
		return currentPosition;
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("time=" + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

	}

	@Override
	protected void initViews() {
		this.viewPager = (MyScenesViewPager) findViewById(R.id.viewpager);
		this.category_list = (HorizontalListView) findViewById(R.id.category_list);
		this.tv_cancle = findViewById(R.id.tv_cancle);
		this.back = findViewById(R.id.back);
	}

	public int currentPosition;

	@Override
	protected void initListeners() {
		super.initListeners();
		category_list.setAdapter(templeteCategoryAdapter);
		category_list.setOnItemClickListener(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// mSelectPage feeds getSelectItemPostion, so it is set before the strip scrolls.
				mSelectPage = position;
				templeteCategoryAdapter.setSelectItem(mSelectPage);
				category_list.scrollTo(getSelectItemPostion());
				FragmentScenes scenes = (FragmentScenes) viewpageData
						.get(position);
				// viewpageData is indexed like categorys, so position maps straight to that
				// category's fragment.
				scenes.checkoutDownloading();
				currentPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		tv_cancle.setOnClickListener(this);
		back.setOnClickListener(this);

		// The dialog stays up until TempleteTask.onPostExecute dismisses it.
		showProgressDialog();
		new TempleteTask().execute();
	}

	/**
	 * Fragment i gets category i's task infos and its index, which keeps viewpageData aligned with
	 * categorys. The adapter is built here but attached to the pager only after scene loading
	 * finishes.
	 */
	private void initPagerDate() {
		for (int i = 0; i < categorys.size(); i++) {
			viewpageData.add(new FragmentScenes(categorys.get(i)
					.getTempleteTaskInfos(), i));
		}

		System.out.println("time3=" + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		myPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(),
				viewpageData);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.category_list) {
			mSelectPage = position;
			templeteCategoryAdapter.setSelectItem(mSelectPage);
			// Changing the page also fires onPageSelected, which scrolls the strip and updates
			// currentPosition.
			viewPager.setCurrentItem(mSelectPage);
		}
	}

	/**
	 * 从数据库加载本地模板分类
	 */
	private void loadTempleteCategoryOnDB() {
		DBControl dbControl = DBControl.getInstance();

		categorys.clear();
		List<TempleteCategory> templeteCategories = dbControl
				.queryTempleteCategories();

		// The synthetic "全部" category is always index 0, so stored categories start at page 1.
		TempleteCategory templeteCategory = new TempleteCategory("全部");
		templeteCategory.setTempleteTaskInfos(mTempleteTaskInfos);
		categorys.add(templeteCategory);
		categorys.addAll(templeteCategories);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.tv_cancle:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		cleanHandler();
		super.onDestroy();
	}

	private void cleanHandler() {
		// Relies on viewpageData holding one fragment per category, as built by initPagerDate.
		for (int i = 0; i < categorys.size(); i++) {
			FragmentScenes scenes = (FragmentScenes) viewpageData.get(i);
			scenes.cleanHandler();
		}
	}

	public void showProgress() {
		showProgressDialog();
	}

	public void dismissProgress() {
		dismissProgressDialog();
	}

	class TempleteTask extends AsyncTask<String, Integer, List<TempleteCategory>> {
		@Override
		protected List<TempleteCategory> doInBackground(String... params) {
			// Runs on a background thread and sets each template's sceneList from ScenesDAO by
			// template id. An info listed under more than one category is queried once per
			// listing.
			for (int j = 0; j < categorys.size(); j++) {
				for (int i = 0; i < categorys.get(j).getTempleteTaskInfos()
						.size(); i++) {
					categorys
							.get(j)
							.getTempleteTaskInfos()
							.get(i).sceneList = scenesDAO
									.getScenesByTemplateId(categorys
											.get(j).getTempleteTaskInfos()
											.get(i).getTemplateId());
				}
			}

			return categorys;
		}

		@Override
		protected void onPostExecute(List<TempleteCategory> result) {
			super.onPostExecute(result);
			// Because the adapter is attached only here, the pages appear only after every
			// sceneList has been filled.
			viewPager.setAdapter(myPagerAdapter);
			dismissProgressDialog();
		}

	}
}
