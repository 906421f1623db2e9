/*
 * Shows one category of music as a paged list and downloads the track the user taps. For category
 * -101 each page is read synchronously from MusicDAO, and records whose file no longer exists are
 * dropped; for any other category pages arrive asynchronously from HTTPManager.getMusicList.
 * ListViewForLoadMore drives paging through canLoadMore and loadData, both of which depend on
 * mData and mTotalMusicCount. A tap starts a MusicDownload and hands the choice to ActivityMusic.
 * The completion callback stores the track in MusicDAO and moves the markers through setStatus,
 * which the adapter reads on every redraw.
 */
package com.ralsadex.lehuo.ui.fragment;

import android.app.DownloadManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.MusicDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.MusicDownload;
import com.ralsadex.lehuo.model.Music;
import com.ralsadex.lehuo.model.MusicList;
import com.ralsadex.lehuo.ui.ActivityMusic;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.GifView;
import com.ralsadex.lehuo.widget.ListViewForLoadMore;

import java.io.File;
import java.util.ArrayList;

public class FragmentMusic extends Fragment implements AdapterView.OnItemClickListener,
        MusicDownload.DownloadCompleteListener, ListViewForLoadMore.LoadMoreListener {
    
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    
    /**
     * Both are indices into mData, not list positions that count headers, and -1 means no row;
     * getView compares each row against them.
     */
    private int mDownloadingPostion = -1;// 正在下载第几个音乐
    private int mSelectPostion = -1;// 选中第几个音乐
    
    private ArrayList<Music> mData = new ArrayList<Music>();
    /**
     * Last page requested. It is advanced before each load, and for network loads it is stepped
     * back on failure so the same page is asked for again.
     */
    private int mPageNo; // 加载到第几页
    private int mPageSize = 10; // 每页的大小
    private MusicAdapter mAdapter;
    
    public DownloadManager mDownloadManager;
    public long mDownloadId;
    
    private int mMusicTypeId;
    /**
     * Total number of tracks, from the server or from MusicDAO.queryCount. The local branch lowers
     * it for each stale record it deletes, so canLoadMore stops once every remaining record is
     * shown.
     */
    private int mTotalMusicCount;
    private ListViewForLoadMore mListView;
    
    private GifView mProgress;
    /**
     * Lets onCreateView hide the spinner when loading finished before the view existed. The local
     * category always hits this case, because it loads synchronously in onCreate.
     */
    private boolean mFirstLoadFinish; // 是否第一次加载结束
    private boolean mHasShowedNoNetwork;
    private int mPageIndex;
    
    public FragmentMusic() {
    }
    
    /**
     * These values survive recreation through onSaveInstanceState, because the system rebuilds
     * fragments with the no-argument constructor.
     */
    public FragmentMusic(int musicTypeId, int pageIndex) {
        this.mMusicTypeId = musicTypeId;
        this.mPageIndex = pageIndex;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("musicTypeId", mMusicTypeId);
        outState.putInt("pageIndex", mPageIndex);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mMusicTypeId = savedInstanceState.getInt("musicTypeId", mMusicTypeId);
            mPageIndex = savedInstanceState.getInt("pageIndex", mPageIndex);
        }
        // Runs before onCreateView, so loadMusic has to tolerate a null adapter and list view.
        loadMusic();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music,
                null);
        mListView = (ListViewForLoadMore) v.findViewById(R.id.music_list);
        mListView.setOnItemClickListener(this);
        mListView.setLoadMoreListener(this);
        
        mAdapter = new MusicAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setFooterTxtColor(Color.parseColor("#ffffff"));
        
        mProgress = (GifView) v.findViewById(R.id.progress_bar);
        if (mFirstLoadFinish) {
            mListView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
        
        return v;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores the position just past the last music row, where the list's footer sits; header
        // rows are subtracted to get an index into mData.
        if (position != mData.size() + mListView.getHeaderViewsCount()) {
            int pos = position - mListView.getHeaderViewsCount();
            // Tapping the row that is already downloading does nothing.
            if (pos != mDownloadingPostion) {
                
                mDownloadId = MusicDownload.getInstance().download(
                        mData.get(pos).getAuthor(), mData.get(pos).getName(), mData.get(pos)
                                .getMusicId() + "", mData.get(pos).getUrl(), this);
                // A result of -1 means the download could not start, and the selection is then
                // left unchanged.
                if (mDownloadId == -1) {
                    Toast.makeText(getActivity(), "下载音乐失败", Toast.LENGTH_SHORT).show();
                } else {
                    // The activity keeps the last choice across all pages, and pageIndex records
                    // which fragment it came from.
                    ActivityMusic.SelectMusic selectMusic = new ActivityMusic.SelectMusic();
                    selectMusic.downloadId = mDownloadId;
                    selectMusic.listPosition = pos;
                    selectMusic.music = mData.get(pos);
                    selectMusic.pageIndex = mPageIndex;
                    ((ActivityMusic)getActivity()).setLastSelectMusic(selectMusic);
                    // Shows the progress indicator on the tapped row and hides the selection
                    // marker until the download finishes.
                    setStatus(pos, -1);
                }
            }
        }
    }
    
    @Override
    public void onDownloadComplete(String path) {
        // Skips all work once the host activity is gone or closing, since the callback can arrive
        // late.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((ActivityMusic)getActivity()).onDownloadComplete(path);

            
            ActivityMusic.SelectMusic selectMusic = ((ActivityMusic)getActivity()).getLastSelectMusic();
            // The finished track is inserted only when no record with its id exists yet, so
            // repeated downloads do not duplicate it.
            Music music = MusicDAO.getInstance().queryMusicById(selectMusic.music.getMusicId());
            if (music == null) { // 数据库中还没有记录
                MusicDAO.getInstance().insertMusic(selectMusic.music);
            }
            // If the selection came from another page, this fragment clears both markers instead
            // of marking a row.
            if (selectMusic != null && selectMusic.pageIndex == mPageIndex) {
                setStatus(-1, selectMusic.listPosition);
            } else {
                setStatus(-1, -1);
            }
        }
    }
    
    /**
     * Either argument may be -1 to clear that marker; the redraw is needed because getView reads
     * both fields.
     */
    public void setStatus(int downloadingPostion, int selectPostion) {
        this.mDownloadingPostion = downloadingPostion;
        this.mSelectPostion = selectPostion;
        mAdapter.notifyDataSetChanged();
    }
    
    private void loadMusic() {
        // -101 表示已下载的本地音乐分类
        if (mMusicTypeId == -101) {
            mFirstLoadFinish = true;
            File musicDir = MusicDownload.getInstance().getMusicCacheDir();
            if (musicDir != null) {
                mPageNo++;
                mTotalMusicCount = MusicDAO.getInstance().queryCount();
                int deleted;
                // Deleting rows shifts later rows into this page, so the page is read again,
                // skipping rows already added, until no row is deleted.
                do {
                    deleted = 0;
                    ArrayList<Music> list = MusicDAO.getInstance().queryMusicByPage(
                            mPageNo, mPageSize);
                    // Skips rows of this page that are already in mData. Example with page size 10
                    // on page 2: the first pass starts with 10 rows in mData, so skip is 0 and
                    // rows 10 to 19 are read. If 3 are stale, 7 are added and mData holds 17. The
                    // second pass rereads page 2, now shifted up by 3, and starts at index 17 - 10
                    // = 7.
                    int skip = mData.size() - (mPageNo - 1) * mPageSize;
                    for (int i = Math.max(skip, 0); i < list.size(); i++) {
                        Music m = list.get(i);
                        // A record is kept only if the file MusicDownload derives from its name,
                        // author, id and url exists.
                        File downloadFile = MusicDownload.getInstance().getDownloadFile(m.getName(), m.getAuthor(), m.getMusicId()+"", m.getUrl());
                        if (!downloadFile.exists()) { // 文件不存在
                            MusicDAO.getInstance().deleteMusic(m.getMusicId());
                            deleted++;
                            mTotalMusicCount--;
                        } else {
                            mData.add(m);
                        }
                    }
                } while (deleted > 0);
                // mAdapter is still null when this runs from onCreate before the view exists.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    mListView.loadMoreFinish();
                }
            }
        } else {
            // Pre-increments the page number; onFailure undoes the increment.
            HTTPManager.getMusicList(++mPageNo, mMusicTypeId,
                    new HTTPCallback<MusicList>() {
                        
                        @Override
                        public void onSuccess(MusicList result) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                mFirstLoadFinish = true;

                                // mListView is null if the reply arrives before onCreateView;
                                // mFirstLoadFinish, set above, then lets onCreateView show the
                                // list.
                                if (mListView != null) {
                                    mListView.setVisibility(View.VISIBLE);
                                    mProgress.setVisibility(View.GONE);
                                }
                                // Every reply replaces the total with the server's figure, and its
                                // rows are appended to mData.
                                mTotalMusicCount = result.getTotalCount();
                                mData.addAll(result.getList());
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                    mListView.loadMoreFinish();
                                }
                            }
                        }
                        
                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                mFirstLoadFinish = true;
                                
                                mPageNo--;
                                if (mListView != null) {
                                    mListView.loadMoreFinish();
                                    mListView.setVisibility(View.VISIBLE);
                                    mProgress.setVisibility(View.GONE);
                                }
                                Toast.makeText(getActivity(), errorMsg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
    
    class MusicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mData.size();
        }
        
        @Override
        public Object getItem(int position) {
            // Returns the position itself; click handling reads tracks from mData directly.
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses recycled rows through the ViewHolder kept in the tag, so findViewById runs
            // only for newly inflated rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.music_item, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.author = (TextView) convertView.findViewById(R.id.author);
                viewHolder.select = convertView.findViewById(R.id.select);
                viewHolder.progress = convertView.findViewById(R.id.progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(mData.get(position).getName());
            viewHolder.author.setText(mData.get(position).getAuthor());
            if (position == mDownloadingPostion) {
                viewHolder.progress.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same size when the markers
                // toggle.
                viewHolder.progress.setVisibility(View.INVISIBLE);
            }
            if (position == mSelectPostion) {
                viewHolder.select.setVisibility(View.VISIBLE);
            } else {
                viewHolder.select.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        
        class ViewHolder {
            TextView name;
            TextView author;
            View select;
            View progress;
        }
    }

    @Override
    public boolean canLoadMore() {
        // Loading stops when mData reaches the total; for the local category that total shrinks as
        // stale records are deleted.
        return mData.size() < mTotalMusicCount;
    }

    @Override
    public void loadData() {
        loadMusic();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    @Override
    public void onScrollBottom(AbsListView view) {
        // Warns about a missing network at most once per fragment instance, and never for the
        // local category, which loads from the database.
        if (mMusicTypeId != -101 && !mHasShowedNoNetwork && !Util.isNetworkConnected(getActivity())) {
            mHasShowedNoNetwork = true;
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

}
