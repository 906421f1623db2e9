/*
 * Shows the user's stories in a grid and lets the user pick stories to delete. The grid is filled
 * first from the StoryListDAO cache, then page by page from HTTPManager.getStoryList. The fragment
 * is the callback for list requests: page 1 replaces the in-memory list and the cache, later pages
 * are appended. pageNo is advanced when a request is sent and stepped back when one fails. A long
 * press sets the static editStatus to 1, taps then toggle indices in willDelPositions, and
 * delStory opens a confirmation dialog. Its OK handler deletes the chosen ids on the server, then
 * locally, then reloads page 1.
 */
package com.ralsadex.lehuo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryListDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.ui.ActivityMyStory;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.ui.adapter.StoryListAdapter;
import com.ralsadex.lehuo.ui.dialog.DialogConfirm;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMyStory extends Fragment implements HTTPCallback<StoryListBean>, StoryListAdapter.OnLoadMoreDataListener {
    /**
     * Holds the fragment last built by getInstatnce; onDestroy clears it only if it still refers
     * to this fragment.
     */
    private static FragmentMyStory instance;
    private Context mContext;

    private View ll_content, no_story, rl_create;
    private MyGridView gv_story_list;

    private StoryListAdapter storyListAdapter;
    private DialogConfirm dialogConfirm;
    private StoryListDAO storyListDAO;

    /**
     * Stories in grid order; the indices in willDelPositions point into this list.
     */
    private List<StoryListItemBean> storys;
    private final int pageSize = 10;// 固定每页显示记录数
    /**
     * Next page to request; each getStoryList call here post-increments it.
     */
    private int pageNo = 1;// 初始页码为1
    /**
     * Indices into storys that are marked for deletion; the same list object is handed to
     * StoryListAdapter.
     */
    List<Integer> willDelPositions = new ArrayList<Integer>();
    /**
     * Stops onLoadMoreData from sending a second request before the first one answers.
     */
    private boolean mIsLoadingMore = false;

    /**
     * Connectivity is sampled once, in initListeners; netChange uses it to tell whether the first
     * load was skipped.
     */
    private boolean mHasNetwork;

    /**
     * Builds a new fragment on every call; the static field only remembers the latest one.
     */
    public static synchronized FragmentMyStory getInstatnce() {
        instance = new FragmentMyStory();
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already set mContext, which the adapter and the dialog built here need.
        initParams();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_mystory,
                null);
        initView(view);
        initListeners();
        // Loading starts with each new view, after initListeners has given the grid its adapter.
        loadData();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    public void initParams() {
        storyListAdapter = new StoryListAdapter(new ArrayList<StoryListItemBean>(), mContext, this,
                willDelPositions);
        storyListDAO = StoryListDAO.getInstance();
        storys = new ArrayList<StoryListItemBean>();

        dialogConfirm = new DialogConfirm(mContext, new DialogConfirm.OnClickListener() {
            @Override
            public void onOk() {
                ((ActivityMyStory) getActivity()).showDialog();
                // Builds a comma-separated id list in selection order; for example, positions 2
                // then 0 holding ids 42 and 11 give "42,11".
                String stoyrIds = "";
                for (int i = 0; i < willDelPositions.size(); i++) {
                    if (i != willDelPositions.size() - 1) {
                        stoyrIds = stoyrIds + storys.get(willDelPositions.get(i)).storyId + ",";
                    } else {
                        stoyrIds = stoyrIds + storys.get(willDelPositions.get(i)).storyId;
                    }
                }
                HTTPManager.delStoryByIds(stoyrIds,
                        new HTTPCallback<Object>() {
                            @Override
                            public void onFailure(int errorCode, String msg) {
                                FragmentMyStory.this.closeDialog();
                                // A reply that arrives after the fragment is detached only closes
                                // the dialog.
                                if (getActivity() == null) {
                                    return;
                                }
                                //如果删除失败则弹出土丝提示“删除失败”
                                //并且保持列表结构不变
                                Toast.makeText(mContext, getString(R.string.story_del_faild),
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Object result) {
                                FragmentMyStory.this.closeDialog();
                                if (getActivity() == null) {
                                    editStatus = 0;
                                    return;
                                }
                                //如果删除成功
                                //删除本地数据库
                                for (int i = 0; i < willDelPositions.size(); i++) {
                                    storyListDAO.delMyStoryById(storys.get(willDelPositions.get(i)).storyId);
                                }
                                Toast.makeText(mContext, getString(R.string.story_del_success), Toast.LENGTH_SHORT).show();

                                //刷新列表
                                storys.clear();
                                // Rebuilds the list from the cache, then asks the server for page
                                // 1 again. pageNo ends at 2, so the next load-more asks for page
                                // 2.
                                storys.addAll(storyListDAO.getMyStoryList());
                                pageNo = 1;
                                editStatus = 0;
                                ((ActivityMyStory) getActivity()).storyEditable(false);
                                //如果已经一点都没有了，就显示“没有故事”界面
                                if (storys.size() == 0) {
                                    ll_content.setVisibility(View.GONE);
                                    gv_story_list.setVisibility(View.GONE);
                                    rl_create.setVisibility(View.GONE);
                                    no_story.setVisibility(View.VISIBLE);
                                }
                                storyListAdapter.update(storys, 1, editStatus);
                                HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
                                willDelPositions.clear();
                            }
                        });
            }

            @Override
            public void onCancel() {
                dialogConfirm.dismiss();
            }

        }, false);
    }

    private void initView(View view) {
        ll_content = view.findViewById(R.id.ll_content);
        no_story = view.findViewById(R.id.no_story);
        gv_story_list = (MyGridView) view.findViewById(R.id.gv_story_list);
        rl_create = view.findViewById(R.id.rl_create);
    }

    public void initListeners() {
        mHasNetwork = Util.isNetworkConnected(mContext);
        ((ActivityMyStory) getActivity()).registerNetChange();
        gv_story_list.setAdapter(storyListAdapter);
        //长按编辑删除故事内容
        gv_story_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                // A long press only enters edit mode; while already editing it does nothing.
                if (editStatus == 0) {
                    // 抖动动画补间动画实现
                    Animation shake = AnimationUtils.loadAnimation(mContext,
                            R.anim.shake_animal);
                    // The shake runs for ten cycles on each visible child.
                    shake.setInterpolator(new CycleInterpolator(10));
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View childView = parent.getChildAt(i);
                        childView.clearAnimation();
                        childView.startAnimation(shake);
                    }
                    // 设置成可编辑状态
                    editStatus = 1;
                    willDelPositions.clear();
                    ((ActivityMyStory) getActivity()).storyEditable(true);
                    storyListAdapter.update(storys, 1, editStatus);
                }
                return false;
            }
        });
        //点击进入故事详情
        gv_story_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Taps on the cell just past the last story are ignored.
                if (position != storys.size()) {
                    final StoryListItemBean story = storys.get(position);
                    if (editStatus == 0) {
                        Intent intent = new Intent(mContext, ActivityWeb.class);
                        intent.putExtra("story", story);
                        FragmentMyStory.this.startActivity(intent);
                    } else {
                        View iv_select = view.findViewById(R.id.iv_del_select);
                        if (iv_select.getVisibility() == View.VISIBLE) {
                            iv_select.setVisibility(View.GONE);
                            // The Integer cast makes remove drop the value equal to position
                            // rather than the element at that index.
                            willDelPositions.remove((Integer) position);
                        } else {
                            iv_select.setVisibility(View.VISIBLE);
                            // Selection state lives both in the icon's visibility and in
                            // willDelPositions, so the two are always toggled together.
                            willDelPositions.add(position);
                        }
                    }
                }
            }
        });

    }

    /**
     * 加载数据，先从本地数据库中加载缓存的数据并展示，然后再在http请求正确返回后更新展示
     */
    private void loadData() {

        ((ActivityMyStory) getActivity()).showDialog();

        //从本地加载缓存
        new AsyncTask<String, Integer, List<StoryListItemBean>>() {

            @Override
            protected List<StoryListItemBean> doInBackground(String... params) {

                // Runs off the main thread; onPostExecute then updates the views on the main
                // thread.
                return storyListDAO.getMyStoryList();
            }

            @Override
            protected void onPostExecute(List<StoryListItemBean> lists) {
                //刷新故事列表
                storys.clear();
                storys.addAll(lists);
                if (lists.size() > 0) {
                    ll_content.setVisibility(View.VISIBLE);
                    gv_story_list.setVisibility(View.VISIBLE);
                    no_story.setVisibility(View.GONE);

                    // Cached content is marked as having no more data; onSuccess later sets this
                    // from the server's page count.
                    storyListAdapter.setIfHasNoMoreData(true);
                    storyListAdapter.update(lists, 1);
                    closeDialog();
                    if (Util.isNetworkConnected(mContext)){
                        // With the cache already shown and the dialog closed, the network page
                        // refreshes the grid; offline, the cache stays as it is.
                        HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
                    }
                } else {
                    LogUtil.e("position", "==http:lists.size() < 0");
                    //向服务器发出请求，加载第一页
                    if (Util.isNetworkConnected(mContext)) {
                        // With an empty cache and no network, the empty view is shown instead.
                        HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
                    }else {
                        closeDialog();
                        paintViewInNoNet();
                    }
                }
            }
        }.execute();
    }

    /**
     * 加载更多故事
     */
    @Override
    public void onLoadMoreData() {
        // A request is sent only if none is pending; the flag is cleared in both onSuccess and
        // onFailure.
        if (!mIsLoadingMore) {
            HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
            mIsLoadingMore = true;
        }
    }

    /**
     * 在没有网络时候展示界面，显示网络故障界面
     */
    private void paintViewInNoNet() {
        // Switches to the empty view only when nothing is listed, so cached stories stay visible
        // offline.
        if (storys == null || storys.size() == 0) {
            ll_content.setVisibility(View.GONE);
            gv_story_list.setVisibility(View.GONE);
            no_story.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSuccess(StoryListBean result) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mIsLoadingMore = false;
        ((ActivityMyStory) getActivity()).closeDialog();
        //总数大于0
        if (result.totalCount > 0) {
            ll_content.setVisibility(View.VISIBLE);
            gv_story_list.setVisibility(View.VISIBLE);
            no_story.setVisibility(View.GONE);

            // More pages are offered only while the returned page is below the total page count;
            // for example, page 2 of 3 allows more, but page 3 of 3 does not.
            if (result.pageNo >= result.totalPage) {
                storyListAdapter.setIfHasNoMoreData(true);
            } else {
                storyListAdapter.setIfHasNoMoreData(false);
            }
            //刷新故事列表
            storyListAdapter.update(result.list, result.pageNo);

            //如果是第1页的话，存入本地数据库，并更新数据源
            if (result.pageNo == 1) {
                storys.clear();
                storys.addAll(result.list);
                storyListDAO.insertMyStorys(result.list);
            } else {
                storys.addAll(result.list);
            }

        } else {
            //没有故事
            storys.clear();
            // A zero total empties the cache too, so stale stories are not shown on the next
            // start.
            storyListDAO.delMyStoryList();

            ll_content.setVisibility(View.GONE);
            gv_story_list.setVisibility(View.GONE);
            no_story.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 请求失败时的处理
     */
    @Override
    public void onFailure(int errorCode, String msg) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Undoes the post-increment so the failed page is requested again.
        pageNo--;// 请求失败
        mIsLoadingMore = false;

        closeDialog();
        // Only error codes below 1000 can switch an empty list to the empty view; every failure
        // shows its message.
        if (errorCode < 1000) {
            if (storys.size() == 0) {
                paintViewInNoNet();
            }
        }
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    //关闭dialog
    private void closeDialog() {
        // Ignores dialog requests that arrive after the activity is gone or closing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ((ActivityMyStory) getActivity()).closeDialog();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        storys.clear();
        super.onDestroy();
    }

    /**
     * Leaves edit mode without deleting, drops all marks and redraws the grid in normal mode.
     */
    public void backFromDelete() {
        editStatus = 0;
        willDelPositions.clear();
        ((ActivityMyStory) getActivity()).storyEditable(false);
        storyListAdapter.update(storys, 1, editStatus);
    }

    public void delStory() {
        // The dialog opens only when at least one story is marked; otherwise a toast is shown.
        if (willDelPositions.size() > 0) {
            //弹出警告框
            dialogConfirm.setContent("确定删除吗？");
            dialogConfirm.setProfile("取消", "删除");
            dialogConfirm.show();
        } else {
            Toast.makeText(mContext, getString(R.string.story_none_del_item),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void netChange() {
        //故事未加载,并且之前没有网络
        if (pageNo == 1 && !mHasNetwork) {
            ll_content.setVisibility(View.VISIBLE);
            gv_story_list.setVisibility(View.VISIBLE);
            no_story.setVisibility(View.GONE);
            LogUtil.e("loaddata", "NetReceiver");
            HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
        }
    }

    public void newIntentLoad() {
        // Resets paging and edit mode before reloading the cache and page 1.
        pageNo = 1;
        editStatus = 0;
        willDelPositions.clear();
        ((ActivityMyStory) getActivity()).storyEditable(false);
        LogUtil.e("loaddata", "newIntentLoad");
        loadData();
    }

    /**
     * 0 means normal browsing and 1 means delete-selection mode; being static, it is shared by
     * every instance and outlives any one of them.
     */
    public static byte editStatus = 0;
}
