/*
 * Shows the user's stories in a grid and lets them pick stories to delete. loadData reads the
 * StoryListDAO cache on a background thread and fills storys and the adapter. If a network is
 * present, it then asks the server for page pageNo. This fragment is the HTTP callback for that
 * page and for later pages that the adapter asks for through onLoadMoreData. storys holds what the
 * grid shows, and willDelPositions holds indices into storys picked in edit mode. editStatus is
 * static, so all instances share it. A long press enters edit mode; delStory opens a confirm
 * dialog, and onOk sends the chosen ids and then removes them from the cache and from storys.
 */
package com.ralsadex.lehuo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.ralsadex.lehuo.adapter.StoryListAdapter;
import com.ralsadex.lehuo.daos.StoryListDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.ui.ActivityMyStory;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.DialogConfirm;
import com.ralsadex.lehuo.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMyStory extends Fragment implements HTTPCallback<StoryListBean>, StoryListAdapter.OnLoadMoreDataListener {

    /**
     * Set by getInstatnce, which makes a new fragment on every call rather than returning an
     * existing one.
     */
    private static FragmentMyStory instance;
    private DialogConfirm dialogConfirm;

    public synchronized static FragmentMyStory getInstatnce() {
        instance = new FragmentMyStory();
        return instance;
    }

    private Context mContext;
    private View ll_content;
    private MyGridView gv_story_list;
    private View no_story;
    private View rl_create;

    private StoryListAdapter storyListAdapter;
    private StoryListDAO storyListDAO;
    private List<StoryListItemBean> storys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mContext is already set when the adapter and the dialog are
        // built.
        initParams();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_mystory, null);
        initView(view);
        initListeners();
        // Runs on every view creation, so a rebuilt view reloads from the local cache.
        loadData();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    final private int pageSize = 10;
    /**
     * Next page to request, starting at 1. Requests use pageNo++, and onFailure lowers it again.
     * netChange treats 1 as "no request sent yet".
     */
    private int pageNo = 1;

    public void initParams() {
        // willDelPositions is set by its field initializer at construction, so it is not null
        // here.
        storyListAdapter = new StoryListAdapter(new ArrayList<StoryListItemBean>(), mContext, this, willDelPositions);
        storyListDAO = StoryListDAO.getInstance();
        storys = new ArrayList<StoryListItemBean>();
        dialogConfirm = new DialogConfirm(mContext, new DialogConfirm.OnClickListener() {
            @Override
            public void onOk() {
                ((ActivityMyStory) getActivity()).showDialog();
                // Joins the picked ids with commas and no trailing comma, in pick order. For
                // example, picked positions [0, 2] holding ids 5 and 9 give "5,9".
                String stoyrIds = "";
                for (int i = 0; i < willDelPositions.size(); i++) {
                    if (i != willDelPositions.size() - 1) {
                        stoyrIds += storys.get(willDelPositions.get(i)).storyId + ",";
                    } else {
                        stoyrIds += storys.get(willDelPositions.get(i)).storyId;
                    }
                }

                HTTPManager.delStoryByIds(stoyrIds, new HTTPCallback<Object>() {

                    @Override
                    public void onSuccess(Object result) {
                        closeDialog();
                        if (getActivity() == null || getActivity().isFinishing()) {
                            // editStatus is static, so it is reset even when the activity is gone;
                            // otherwise the next instance would start in edit mode.
                            editStatus = UNEDITABLE;
                            return;
                        }
                        // Local rows are removed one by one, and the same stories are removed
                        // from storys so every loaded page is kept.
                        List<StoryListItemBean> deleted = new ArrayList<StoryListItemBean>();
                        // Stories are first collected into deleted and then removed by object.
                        // Removing from storys by index inside this loop would shift the later
                        // picked positions.
                        for (int i = 0; i < willDelPositions.size(); i++) {
                            storyListDAO.delMyStoryById(storys.get(willDelPositions.get(i)).storyId);
                            deleted.add(storys.get(willDelPositions.get(i)));
                        }
                        Toast.makeText(mContext, getString(R.string.story_del_success), Toast.LENGTH_SHORT).show();

                        storys.removeAll(deleted);
                        editStatus = UNEDITABLE;
                        ((ActivityMyStory) getActivity()).storyEditable(false);

                        // If nothing is left, show the empty placeholder and hide the grid and the
                        // create view.
                        if (storys.size() == 0) {
                            ll_content.setVisibility(View.GONE);
                            gv_story_list.setVisibility(View.GONE);
                            rl_create.setVisibility(View.GONE);
                            no_story.setVisibility(View.VISIBLE);
                        }
                        // Redraws the full list as page 1. The picked positions are then cleared,
                        // because they no longer match the shrunk list.
                        storyListAdapter.update(storys, 1, editStatus);
                        willDelPositions.clear();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        closeDialog();
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(mContext, getString(R.string.story_del_faild), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancel only closes the dialog; the picked stories stay picked.
                dialogConfirm.dismiss();
            }
        }, false);
    }

    private void initView(View parent) {
        ll_content = parent.findViewById(R.id.ll_content);
        no_story = parent.findViewById(R.id.no_story);
        gv_story_list = (MyGridView) parent.findViewById(R.id.gv_story_list);
        rl_create = parent.findViewById(R.id.rl_create);
    }

    public static final byte UNEDITABLE = 0;
    public static final byte EDITABLE = 1;
    /**
     * Static, so a later instance starts with whatever mode the previous one left.
     */
    public static byte editStatus = UNEDITABLE;
    private boolean mHasNetwork;

    public void initListeners() {
        // Network state when the view is built; netChange uses it to load page 1 when the network
        // arrives later.
        mHasNetwork = Util.isNetworkConnected(mContext);
        ((ActivityMyStory) getActivity()).registerNetChange();
        gv_story_list.setAdapter(storyListAdapter);
        gv_story_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // A long press only enters edit mode: it shakes the visible cells and clears
                // earlier picks. In edit mode a long press does nothing.
                if (editStatus == UNEDITABLE) {
                    Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake_animal);
                    shake.setInterpolator(new CycleInterpolator(10));
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View chidView = parent.getChildAt(i);
                        chidView.clearAnimation();
                        chidView.startAnimation(shake);
                    }
                    editStatus = EDITABLE;
                    willDelPositions.clear();
                    ((ActivityMyStory) getActivity()).storyEditable(true);
                    storyListAdapter.update(storys, 1, editStatus);
                    return false;
                }
                return false;
            }
        });

        gv_story_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index one past the last story is an extra adapter cell, not a story, so it
                // is ignored.
                if (position == storys.size()) {
                    return;
                } else {
                    StoryListItemBean storyBean = storys.get(position);
                    if (editStatus == UNEDITABLE) {
                        Intent intent = new Intent(mContext, ActivityWeb.class);
                        intent.putExtra("story", storyBean);
                        startActivity(intent);
                    } else {
                        View iv_del_select = view.findViewById(R.id.iv_del_select);
                        // Whether a story is picked is read from its mark's visibility. The cast
                        // to Integer makes remove drop that value rather than the element at that
                        // index.
                        if (iv_del_select.getVisibility() == View.VISIBLE) {
                            iv_del_select.setVisibility(View.GONE);
                            willDelPositions.remove((Integer) position);
                        } else {
                            iv_del_select.setVisibility(View.VISIBLE);
                            willDelPositions.add(position);
                        }
                    }
                }
            }
        });
    }

    /**
     * Positions in storys picked for deletion, in the order they were picked.
     */
    List<Integer> willDelPositions = new ArrayList<>();

    private void loadData() {
        ((ActivityMyStory) getActivity()).showDialog();
        new AsyncTask<String, Integer, List<StoryListItemBean>>() {

            @Override
            protected List<StoryListItemBean> doInBackground(String... params) {
                // The cache is read off the main thread; the result is applied in onPostExecute.
                return storyListDAO.getMyStoryList();
            }

            @Override
            protected void onPostExecute(List<StoryListItemBean> lists) {
                //本地存在数据
                //刷新数据视图
                //拉取网络数据
                storys.clear();
                storys.addAll(lists);
                if (lists.size() > 0) {
                    LogUtil.e("position", "==http:lists.size() > 0");
                    ll_content.setVisibility(View.VISIBLE);
                    gv_story_list.setVisibility(View.VISIBLE);
                    no_story.setVisibility(View.GONE);
                    // The cached list is shown as one complete page, and page 1 from the network
                    // then replaces it in onSuccess.
                    storyListAdapter.setIfHasNoMoreData(true);
                    storyListAdapter.update(lists, 1);
                    closeDialog();
                    if (Util.isNetworkConnected(mContext)) {
                        // Sends the current page and moves pageNo on, so this first request asks
                        // for page 1.
                        HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
                    }
                } else {//数据不存在
                    //1.1 网络可用下 请求数据
                    //1.2 网络不可用 提示无数据
                    LogUtil.e("position", "==http:lists.size() < 0");
                    // With no cache, the server is asked only when a network is present; otherwise
                    // the empty placeholder is shown.
                    if (Util.isNetworkConnected(mContext)) {
                        HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
                    } else {
                        closeDialog();
                        paintViewInNoNet();
                    }
                }
            }
        }.execute();
    }

    private boolean mIsLoadingMore;

    public FragmentMyStory() {
        mIsLoadingMore = false;
    }

    @Override
    public void onLoadMoreData() {
        // Blocks a second request while one is pending; both callbacks clear the flag.
        if (!mIsLoadingMore) {
            HTTPManager.getStoryList(pageSize, pageNo++, this);
            mIsLoadingMore = true;
        }
    }

    private void paintViewInNoNet() {
        // The placeholder replaces the grid only when nothing is loaded, so cached stories stay
        // visible.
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
        if (result.totalCount > 0) {
            ll_content.setVisibility(View.VISIBLE);
            gv_story_list.setVisibility(View.VISIBLE);
            no_story.setVisibility(View.GONE);
            // The no-more-data flag is set on the last page, for example page 3 of 3.
            if (result.pageNo >= result.totalPage) {
                storyListAdapter.setIfHasNoMoreData(true);
            } else {
                storyListAdapter.setIfHasNoMoreData(false);
            }
            storyListAdapter.update(result.list, result.pageNo);

            // Page 1 replaces storys and is written to the cache. Later pages are appended to
            // storys but not cached.
            if (result.pageNo == 1) {
                storys.clear();
                storys.addAll(result.list);
                storyListDAO.insertMyStorys(result.list);
            } else {
                storys.addAll(result.list);
            }


        } else {
            // When the server reports no stories, the local cache is emptied as well.
            storys.clear();
            storyListDAO.delMyStoryList();
            ll_content.setVisibility(View.GONE);
            gv_story_list.setVisibility(View.GONE);
            no_story.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Undoes the pageNo++ of the failed request so it can be asked for again.
        --pageNo;
        mIsLoadingMore = false;
        closeDialog();
        // Error codes below 1000 show the empty placeholder, but only when no stories are loaded.
        if (errorCode < 1000) {
            if (storys.size() == 0) {
                paintViewInNoNet();
            }
        }
        Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        storys.clear();
        super.onDestroy();
    }

    /**
     * Leaves edit mode without deleting and redraws the grid without pick marks.
     */
    public void backFromDelete() {
        editStatus = FragmentMyStory.UNEDITABLE;
        willDelPositions.clear();
        ((ActivityMyStory) getActivity()).storyEditable(false);
        storyListAdapter.update(storys, 1, editStatus);
    }


    public void delStory() {
        // The confirm dialog opens only when at least one story is picked.
        if (willDelPositions.size() > 0) {
            dialogConfirm.setContent("确定删除吗？");
            dialogConfirm.setProfile("取消", "删除");
            dialogConfirm.show();
        } else {
            Toast.makeText(mContext,getString(R.string.story_none_del_item),Toast.LENGTH_SHORT).show();
        }
    }

    public void netChange() {
        // Requests page 1 only if nothing has been requested yet and there was no network when the
        // view was built.
        if (pageNo == 1) {
            if (!mHasNetwork) {
                ll_content.setVisibility(View.VISIBLE);
                gv_story_list.setVisibility(View.VISIBLE);
                no_story.setVisibility(View.GONE);
                LogUtil.e("loaddata", "NetReceiver");
                HTTPManager.getStoryList(pageSize, pageNo++, FragmentMyStory.this);
            }
        }
    }

    public void newIntentLoad() {
        // Resets paging and edit state before reloading, so loadData asks for page 1 again.
        pageNo = 1;
        editStatus = FragmentMyStory.UNEDITABLE;
        willDelPositions.clear();
        ((ActivityMyStory) getActivity()).storyEditable(false);
        LogUtil.e("loaddata", "newIntentLoad");
        loadData();
    }

    private void closeDialog() {
        // Closes the dialog only while the host activity is alive; callbacks can arrive after it
        // has finished.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((ActivityMyStory) getActivity()).closeDialog();
        }
    }
}
