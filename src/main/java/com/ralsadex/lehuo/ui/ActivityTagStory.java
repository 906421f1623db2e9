/*
 * Shows the stories under one tag in a pull-to-zoom list whose header carries the tag's image,
 * story and view counts, name and description. The Tag arrives as the "tag_hot" intent extra.
 * Cached stories for that tag are read from StoryListDAO into storyLists, the same list the
 * TagStoryAdapter displays, and the first network page then replaces them.
 * getStoryListByTagFromNet is the one fetch path for the first load, pull-to-refresh, load-more
 * and the network-error retry, and it keeps pageNo and hasMoreData in step with the server's
 * paging. Scroll callbacks fade in a floating title bar as the header scrolls away.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryListDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.ui.adapter.TagStoryAdapter;
import com.ralsadex.lehuo.ui.anim.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.GifView;
import com.ralsadex.lehuo.widget.PullToZoomListView;

import java.util.ArrayList;
import java.util.List;

public class ActivityTagStory extends ActivityBase implements
		TagStoryAdapter.OnTagItemClickListener, View.OnClickListener,
		PullToZoomListView.OnAlphaChangeLister {
	PullToZoomListView mtagZoomListView;
	private GifView progress;
	private TagStoryAdapter mTagStoryAdapter;
	/**
	 * The adapter is built on this exact list object, so the fetch code mutates it with
	 * clear/addAll instead of reassigning it; a new list would leave the adapter showing the old
	 * one.
	 */
	private List<StoryListItemBean> storyLists = new ArrayList<StoryListItemBean>();
	private StoryListDAO storyListDAO;
	private Tag tag;
	private int pageSize = 15;
	/**
	 * Next page to request: the fetch sends the current value and post-increments it, so after
	 * page 1 is requested it holds 2.
	 */
	private int pageNo = 1;
	/**
	 * Set false once the last page arrives; canLoadMore checks it to stop further load-more calls.
	 */
	private boolean hasMoreData = true;
	private RelativeLayout rl_head_float;
	private View iv_back;
	private RelativeLayout rl_net_error;
	private LinearLayout ll_net_error;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_tag_story);
		// The progress dialog only appears when the DB cache gave nothing to show.
		if (null == storyLists || storyLists.size() == 0) {
			showProgressDialog();
		}
		// tag must already be set (initParams assigns it) or getTagId throws here.
		getStoryListByTagFromNet(tag.getTagId(), true);
	}

	private void getStoryListByTagFromNet(int tagId, final boolean isRefresh) {
		if (isRefresh) {
			// 重置pageNo为1
			pageNo = 1;
		}
		HTTPManager.getTagStoryList(tagId, pageSize, pageNo++,
				new HTTPCallback<StoryListBean>() {

					@Override
					public void onSuccess(StoryListBean result) {
						dismissProgressDialog();
						mtagZoomListView.setRefreshStatus(false);
						if (this == null || isFinishing()) {
							return;
						}

						// Example: totalPage 3 and pageNo 3 ends paging; pageNo 2 keeps it open.
						if (result.pageNo == result.totalPage) {
							hasMoreData = false;
						} else {
							hasMoreData = true;
						}
						// With totalCount 0 the list is left as it was, so cached stories stay
						// visible.
						if (result.totalCount > 0) {
							// Page 1 is a refresh: it replaces the list and rewrites the DB cache.
							// Later pages are only appended in memory, not cached.
							if (result.pageNo == 1) {
								storyLists.clear();
								storyLists.addAll(result.list);
								// 存入数据库
								storyListDAO.insertTagStorys(result.list, tag
										.getTagId());
							} else {
								storyLists.addAll(result.list);
							}
							mTagStoryAdapter.update();

						}
						mtagZoomListView.loadMoreFinish();
						if (progress.getVisibility() == View.VISIBLE) {
							progress.setVisibility(View.GONE);
							progress.setStop();
						}
					}

					@Override
					public void onFailure(int code, String errorMsg) {
						dismissProgressDialog();
						setNetViewVisible();
						// Undoes the post-increment so the next load-more asks for the same page
						// again.
						pageNo--;
						hasMoreData=true;
						mtagZoomListView.setRefreshStatus(false);
						mtagZoomListView.loadMoreFinish();
						if (progress.getVisibility() == View.VISIBLE) {
							progress.setVisibility(View.GONE);
							progress.setStop();
						}

					}
				});
	}

	/**
	 * The full-screen error view appears only when there is nothing, cached or loaded, to show.
	 */
	protected void setNetViewVisible() {
		if (null != storyLists && storyLists.size() != 0) {
			rl_net_error.setVisibility(View.GONE);
		} else {
			rl_net_error.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initParams() {
		super.initParams();
		tag = (Tag) getIntent().getSerializableExtra("tag_hot");
		storyListDAO = StoryListDAO.getInstance();
		// The cached list becomes storyLists before the adapter is created, so the screen can show
		// stories before the network answers.
		storyLists = storyListDAO.getTagStoryListByTagId(tag.getTagId());
		mTagStoryAdapter = new TagStoryAdapter(this, storyLists);

	}

	@Override
	protected void initViews() {
		super.initViews();
		mtagZoomListView = (PullToZoomListView) findViewById(R.id.lv_tag_story);
		rl_head_float = (RelativeLayout) findViewById(R.id.rl_head_float);
		progress = (GifView) findViewById(R.id.progress);
		iv_back = findViewById(R.id.iv_back);
		rl_net_error = (RelativeLayout) findViewById(R.id.rl_net_error);
		ll_net_error = (LinearLayout) findViewById(R.id.ll_net_error);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		ll_net_error.setOnClickListener(this);
		mtagZoomListView.setOnHeadHidListener(new PullToZoomListView.OnCallBackListener() {

			@Override
			public void stopRefresh() {
				if (progress.getVisibility() == View.VISIBLE) {
					progress.setVisibility(View.GONE);
					progress.setStop();
				}
			}

			@Override
			public void startRefresh() {
				if (Util.isNetworkConnected(getApplicationContext())) {
					// Checking that progress is GONE keeps a second refresh from starting while
					// one is in flight; both fetch callbacks hide it again.
					if (progress.getVisibility() == View.GONE) {
						progress.setVisibility(View.VISIBLE);
						progress.setStart();
						getStoryListByTagFromNet(tag.getTagId(), true);
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_network), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void show() {

			}

			@Override
			public void hide() {
			}
		});
		mTagStoryAdapter.setOnItemClick(this);
		mtagZoomListView.setAdapter(mTagStoryAdapter);
		mtagZoomListView.getHeaderView()
				.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageManager.getImageLoader(this).displayImage(
				tag.getImage(),
				mtagZoomListView.getHeaderView(),
				ImageManager.getCommonOption(null,
						R.drawable.bg_default_loading,
						R.drawable.bg_default_loading,
						R.drawable.bg_default_loading),
				new AnimateFirstDisplayListener());
		// 头部信息
		mtagZoomListView.setStoryCount(tag.getStoryCount());
		mtagZoomListView.setSeeCount(tag.getViewCount());
		mtagZoomListView.setTagTitle(tag.getName());
		tv_title.setText(tag.getName());
		mtagZoomListView.setTagDescript(tag.getDescription());
		iv_back.setOnClickListener(this);
		mtagZoomListView.setOnClickStorySeeCount(this);
		mtagZoomListView.setOnClickStoryCount(this);

		mtagZoomListView.setLoadMoreListener(new PullToZoomListView.OnLoadMoreListener() {

			@Override
			public void loadMore() {
				getStoryListByTagFromNet(tag.getTagId(), false);
			}

			@Override
			public boolean canLoadMore() {
				// Load-more fires only with a connection and while the server reported more pages.
				return Util.isNetworkConnected(getApplicationContext())
						&& hasMoreData;
			}
		});
		mtagZoomListView.setAlphaListern(this);
	}

	@Override
	public void onItemclick(int position) {
		Intent intent = new Intent(this, ActivityWeb.class);
		// position indexes storyLists directly, so it must match the adapter's item order.
		intent.putExtra("story", storyLists.get(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_net_error:
			// Retrying hides the error view and reloads from page 1.
			if (Util.isNetworkConnected(this.getApplicationContext())) {
				showProgressDialog();
				rl_net_error.setVisibility(View.GONE);
				getStoryListByTagFromNet(tag.getTagId(), true);
			} else {
				Toast.makeText(this.getApplicationContext(),
						getString(R.string.no_network), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onAlphaChange(int alphaValue, int currentTop) {
		LogUtil.e("zc", "currentTop =" + currentTop);
		// currentTop is converted to dp, and three ranges apply: from -150 to -100 the bar fades,
		// above -100 it is hidden, below -150 it is fully opaque.
		if (Util.px2dip(this.getApplicationContext(), (currentTop)) >= -150
				&& Util.px2dip(this.getApplicationContext(), (currentTop)) <= -100) {
			rl_head_float.setVisibility(View.VISIBLE);
			// Maps the 50 dp band onto 0..255. Example: -125 dp gives diff 25, sub 6375 and alpha
			// 127, about half opaque; -150 dp gives 255.
			int diff = (-Util.px2dip(getApplicationContext(), currentTop)) - 100;
			LogUtil.e("zc", "diff =" + diff);
			int sub = Math.abs(diff) * 255;
			int alpha = sub / 50;
			LogUtil.e("zc", "alpha =" + alpha);
			tv_title.setTextColor(Color.argb(alpha, 0, 0, 0));
			rl_head_float.setAlpha(alpha / 255f);
			rl_head_float.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
		} else if (Util.px2dip(this.getApplicationContext(), (currentTop)) > -100) {
			rl_head_float.setVisibility(View.GONE);
		} else if (Util.px2dip(this.getApplicationContext(), (currentTop)) < -150) {
			rl_head_float.setVisibility(View.VISIBLE);
			rl_head_float.setAlpha(1f);
			tv_title.setTextColor(Color.argb(255, 0, 0, 0));
			// Past the fade band the plain white is swapped for the title bar drawable.
			rl_head_float.setBackgroundResource(R.drawable.bg_title_bar);
		}

	}

	@Override
	public void onScrollError() {
		// Falls back to the fully shown title bar state.
		rl_head_float.setVisibility(View.VISIBLE);
		tv_title.setTextColor(Color.argb(255, 0, 0, 0));
		rl_head_float.setBackgroundResource(R.drawable.bg_title_bar);
		rl_head_float.setAlpha(188);
	}
}
