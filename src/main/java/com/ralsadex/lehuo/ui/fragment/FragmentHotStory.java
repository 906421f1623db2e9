/*
 * Shows the hot story feed under a header holding up to six hot tags and a preview of the user's
 * own stories. On view creation it first fills tags, hot stories and own stories from local DAOs
 * on background tasks; each of those callbacks then starts the matching network request, whose
 * success replaces what the cache showed and rewrites the cache. The hot list pages through
 * pageNo, pull-to-refresh resetting it to 1 and load-more appending. Tag requests are limited to
 * one per five minutes through a saved timestamp, and network callbacks return early once the
 * activity is gone or finishing.
 */
package com.ralsadex.lehuo.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.StoryListDAO;
import com.ralsadex.lehuo.data.db.TagDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.ui.ActivityMain;
import com.ralsadex.lehuo.ui.ActivityMyStory;
import com.ralsadex.lehuo.ui.ActivitySelectTemplete;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.ui.adapter.HotStoryAdapter;
import com.ralsadex.lehuo.ui.adapter.HotTagAdapter;
import com.ralsadex.lehuo.ui.other.StoryHeader;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.ListViewForLoadMore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class FragmentHotStory extends Fragment implements ListViewForLoadMore.RefreshListener,
		ListViewForLoadMore.LoadMoreListener {
	private View headView;

	private LinearLayout mLL_containers;
	private ListViewForLoadMore mListView;

	private StoryHeader mMyStory;
	private View ll_my_more_story;
	private View tv_my_story;

	private View ll_net_error;
	private View rl_net_error;
	private TextView tv_no_data;

	private HotStoryAdapter mHotStoryAdapter;
	private HotTagAdapter mTagAdapter;

	private StoryListDAO dao;

	private DisplayMetrics mMetrics = new DisplayMetrics();

	/**
	 * Items requested per hot-story page.
	 */
	private final int pageSize = 15;
	/**
	 * Next page to request; loadHotData reads and advances it, and a failed request steps it back.
	 */
	private int pageNo = 1;
	private TagDAO tagDAO;
	protected List<Tag> tagList;
	/**
	 * Total hot stories the server reported in its latest reply, compared with the loaded count in
	 * canLoadMore.
	 */
	private int mTotleCount = 0;
	/**
	 * Hot stories from the cache or the latest first-page reply; when it is empty after a failed
	 * request the network error row is shown.
	 */
	private List<StoryListItemBean> hot_storys = new ArrayList<StoryListItemBean>();

	public static FragmentHotStory getInstatnce() {
		return new FragmentHotStory();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hot_story, null);
		// Params come before views because initView hands tagList to the tag adapter.
		initParams();
		initView(v);
		initListener();
		return v;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Loading starts here, after onCreateView has wired every view the callbacks touch.
		loadStoryData();
	}

	private void initParams() {
		dao = StoryListDAO.getInstance();
		tagDAO = TagDAO.getInstance();
		tagList = new ArrayList<>();
	}

	private void initView(View v) {
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.head_of_hotstory, null);
		rl_net_error = headView.findViewById(R.id.rl_net_error);
		ll_net_error = headView.findViewById(R.id.ll_net_error);
		mMyStory = (StoryHeader) headView.findViewById(R.id.gv_my_story);
		tv_no_data = (TextView) headView.findViewById(R.id.tv_no_data);
		ll_my_more_story = headView.findViewById(R.id.ll_my_more_story);
		tv_my_story = headView.findViewById(R.id.tv_my_story);
		mLL_containers = (LinearLayout) headView.findViewById(R.id.ll_containers);
		mTagAdapter = new HotTagAdapter(getActivity(), mLL_containers, tagList);

		mListView = (ListViewForLoadMore) v.findViewById(R.id.hot_story);
		mListView.setRefreshListener(this);
		mListView.setLoadMoreListener(this);
		mHotStoryAdapter = new HotStoryAdapter(getActivity());
		mListView.setAdapter(mHotStoryAdapter);
		mListView.addHeaderView(headView);
	}

	private void initListener() {

		mMyStory.setOnItemClickListener(new StoryHeader.OnItemClickListener() {
			@Override public void onItemClickListener(StoryListItemBean story) {
				Intent intent = new Intent(getActivity(), ActivityWeb.class);
				intent.putExtra("story", story);
				startActivity(intent);
			}
		});

		tv_no_data.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				MobclickAgent.onEvent(ApplicationImp.getInstance(), "29");
				startActivity(new Intent(getActivity(), ActivitySelectTemplete.class));
			}
		});

		ll_my_more_story.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Not logged in: the login dialog opens and only a result code of 200 goes on to
				// the own-story screen; logged in: that screen opens directly. The analytics event
				// is sent in both branches as soon as the click is handled.
				if (UserUtils.isUnLogin()) {
					LoginControl loginNewControl = new LoginControl(getActivity(), new LoginControl.OnGetInfoResult() {

						@Override public void onstartLogin(SHARE_MEDIA arg0) {
						}

						@Override public void onStartGetUserInfo() {
						}

						@Override public void onStartAppComplate() {
						}

						@Override public void onStartAPP() {
						}

						@Override public void onResult(int resultCode) {
							if (200 == resultCode) {
								Intent intent = new Intent(getActivity(), ActivityMyStory.class);
								((ActivityMain) getActivity()).startActivityForResult(intent, ((ActivityMain) getActivity()).REQUEST_MY_STORY_CODE);
							}
						}
					});
					loginNewControl.showLoginDialog();
				} else {
					Intent intent = new Intent(getActivity(), ActivityMyStory.class);
					((ActivityMain) getActivity()).startActivityForResult(intent, ((ActivityMain) getActivity()).REQUEST_MY_STORY_CODE);
				}

				MobclickAgent.onEvent(ApplicationImp.getInstance(), "33");
			}
		});

		ll_net_error.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((ActivityMain) getActivity()).showDialog();
				rl_net_error.setVisibility(View.GONE);
				// Reset to the first page so the reload replaces the list instead of appending.
				pageNo = 1;
				loadHotData(true);
				loadMyData();
				loadTagNetData();
			}
		});
	}

	/**
	 * 加载本地数据
	 */
	private void loadStoryData() {
		// Each cache task starts its network request when done, so local data shows first and is
		// then replaced.
		loadTagCacheData();
		loadHotCacheData();
		loadMyCacheData();
	}

	private void loadTagCacheData() {
		new AsyncTask<String, Integer, List<Tag>>() {
			@Override protected List<Tag> doInBackground(String... params) {
				return tagDAO.queryAllTags();
			}

			@Override protected void onPostExecute(List<Tag> list) {
				// The break after index 5 keeps at most six tags; ten cached tags, for example,
				// add only indexes 0 to 5.
				for (int i = 0; i < list.size(); i++) {
					tagList.add(list.get(i));
					if (i == 5) {
						break;
					}
				}
				mTagAdapter.updateData(tagList);
				loadTagNetData();
			}
		}.execute();
	}

	private void loadTagNetData() {
		long thisTime = System.currentTimeMillis();
		long lastTime = SharedPreferenceUtil.getLongData("FragmentHotStory_time", 0);
		// Minutes since the last saved fetch: a fetch 3 minutes ago gives 3 and skips the request,
		// 7 minutes gives 7 and sends it. A stored 0 means no fetch has been saved yet.
		long time = (thisTime - lastTime) / 1000 / 60;
		if ((lastTime <= 0) || (time >= 5)) {
			HTTPManager.getHotTagList(new HTTPCallback<ArrayList<Tag>>() {
				@Override public void onSuccess(ArrayList<Tag> result) {
					if ((getActivity() == null) || getActivity().isFinishing()) {
						return;
					}
					if (result != null && result.size() > 0) {
						tagList.clear();
						for (int i = 0; i < result.size(); i++) {
							tagList.add(result.get(i));
							if (i == 5) {
								break;
							}
						}
						// The database keeps the full reply even though only six tags are shown.
						TagDAO.getInstance().deleteAllTags();
						TagDAO.getInstance().insertTags(result);
						mTagAdapter.updateData(tagList);
					}
					// Saved even when the reply was empty, so an empty answer still holds off the
					// next request for five minutes.
					SharedPreferenceUtil.saveLongData("FragmentHotStory_time", thisTime);
				}

				@Override public void onFailure(int errorCode, String msg) {
					if ((getActivity() == null) || (getActivity().isFinishing())) {
						return;
					}
				}
			});
		}
	}

	private void loadHotCacheData() {
		new AsyncTask<String, Integer, List<StoryListItemBean>>() {
			@Override protected List<StoryListItemBean> doInBackground(String... params) {
				return dao.getHotStoryList();
			}

			@Override protected void onPostExecute(List<StoryListItemBean> list) {
				// With cached items in hot_storys, a later network failure will not show the error
				// row.
				hot_storys.addAll(list);
				mHotStoryAdapter.setData(list);
				pageNo = 1;
				// Page 1 with refresh replaces the cached rows in the adapter with fresh ones.
				loadHotData(true);
			}
		}.execute();
	}

	public void loadMyCacheData() {
		new AsyncTask<String, Integer, List<StoryListItemBean>>() {
			@Override protected List<StoryListItemBean> doInBackground(String... params) {
				return dao.getMyStoryListWith3counts();
			}

			@Override protected void onPostExecute(List<StoryListItemBean> list) {
				// The network request starts before the cached rows are shown; its reply, arriving
				// later, overwrites them.
				loadMyData();
				if ((list == null) || (list.size() == 0)) {
					tv_no_data.setVisibility(View.VISIBLE);
					mMyStory.setVisibility(View.GONE);
				} else {
					tv_no_data.setVisibility(View.GONE);
					mMyStory.setVisibility(View.VISIBLE);
					mMyStory.setData(list);
				}
			}
		}.execute();
	}

	public void loadMyData() {
		HTTPManager.getStoryList(3, 1, new HTTPCallback<StoryListBean>() {
			@Override public void onSuccess(StoryListBean result) {
				if ((getActivity() == null) || getActivity().isFinishing()) {
					return;
				}

				ll_my_more_story.setVisibility(View.VISIBLE);
				tv_my_story.setVisibility(View.VISIBLE);
				// An empty reply swaps the preview for the create-story prompt; only a non-empty
				// list is cached and shown.
				if ((result.list == null) || (result.list.size() == 0)) {
					tv_no_data.setVisibility(View.VISIBLE);
					mMyStory.setVisibility(View.GONE);
				} else {
					tv_no_data.setVisibility(View.GONE);
					dao.insertMyStorysWith3(result.list);
					mMyStory.setVisibility(View.VISIBLE);
					mMyStory.setData(result.list);
				}
			}

			@Override public void onFailure(int errorCode, String msg) {
				if ((getActivity() == null) || (getActivity().isFinishing())) {
					return;
				}
			}
		});
	}

	private void loadHotData(final boolean isRefresh) {
		// Post-increment sends the current page and advances at once, so pageNo 1 sends 1 and
		// leaves 2, and a load-more started before this reply already asks for the next page.
		HTTPManager.getHotStoryList(pageSize, pageNo++, new HTTPCallback<StoryListBean>() {
			@Override public void onSuccess(StoryListBean result) {

				if ((getActivity() == null) || getActivity().isFinishing()) {
					return;
				}
				mTotleCount = result.totalCount;
				// Only the first page replaces hot_storys and the stored hot list; later pages go
				// to the adapter only.
				if (result.pageNo == 1) {
					hot_storys = result.list;
					StoryListDAO.getInstance().saveAndDeleteOldHotStory(result.list);
				}

				if (isRefresh) {
					mHotStoryAdapter.setData(result.list);
				} else {
					mHotStoryAdapter.addData(result.list);
				}

				// Both finish calls run whichever of refresh or load-more started the request, so
				// either spinner stops.
				mListView.refreshFinish();
				mListView.loadMoreFinish();

				((ActivityMain) getActivity()).closeDialog();
			}

			@Override public void onFailure(int errorCode, String msg) {
				if ((getActivity() == null) || (getActivity().isFinishing())) {
					return;
				}
				// Undoes the increment so the next attempt asks for the same page again.
				pageNo--;
				mListView.refreshFinish();
				mListView.loadMoreFinish();
				// The error row only appears when no hot stories are held at all, so a failed
				// load-more keeps the list visible.
				if (hot_storys.size() == 0) {
					rl_net_error.setVisibility(View.VISIBLE);
				}
				((ActivityMain) getActivity()).closeDialog();
			}
		});
	}

	@Override public void onRefresh() {
		/**刷新数据*/
		pageNo = 1;
		loadHotData(true);
		loadTagNetData();
		loadMyData();
	}

	@Override public boolean canLoadMore() {
		// More pages exist while the adapter holds fewer items than the reported total and the
		// device is online; 30 of 42 loaded gives true, 45 of 45 gives false.
		if ((mHotStoryAdapter.getData().size()) < mTotleCount && Util.isNetworkConnected(getActivity())) {
			return true;
		}
		return false;
	}

	@Override public void loadData() {
		// Appends the page pageNo now points to.
		loadHotData(false);
	}

	@Override public void onScrollBottom(AbsListView view) {}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**退出登录后设置界面*/
	public void setLogoutView() {
		// Hides the own-story preview and shows the create prompt without any request.
		mMyStory.setVisibility(View.GONE);
		tv_no_data.setVisibility(View.VISIBLE);
	}
}
