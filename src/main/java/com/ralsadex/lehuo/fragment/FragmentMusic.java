/*
 * Shows one tab's list of music in a load-more list view, and starts a download when a row is
 * tapped. For the local type id the rows come from files in the music cache directory, parsed from
 * their names; otherwise they come from paged HTTP requests. Each call to loadMusic appends the
 * next page to mData. The list view asks canLoadMore, then calls loadData, which runs loadMusic
 * again. A tap hands the song to MusicDownload and records it on ActivityMusic. When the download
 * finishes, onDownloadComplete passes the path on and moves the select mark to that row if it
 * belongs to this tab.
 */
package com.ralsadex.lehuo.fragment;

import android.graphics.Color;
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
import java.io.FileFilter;
import java.util.ArrayList;

public class FragmentMusic extends Fragment implements AdapterView.OnItemClickListener, MusicDownload.DownloadCompleteListener, ListViewForLoadMore.LoadMoreListener{

    // Music type id of the locally downloaded music list
    private static final int LOCAL_MUSIC_TYPE_ID = -101;

    private ListViewForLoadMore mListView;
    private MusicAdapter mAdapter;
    /**
     * Index into mData of the row that shows the progress indicator; -1 means no row shows it.
     */
    private int mDownloadingPostion = -1;
    /**
     * Index into mData of the row that shows the select mark; -1 means no row shows it.
     */
    private int mSelectPostion = -1;
    private ArrayList<Music> mData = new ArrayList<>();
    /**
     * Only used to slice the local file list into pages.
     */
    private int mPageSize = 10;
    /**
     * Number of the last page asked for. It is raised before each load, so the first load asks for
     * page 1, and lowered again when an HTTP request fails.
     */
    private int mPageNo;
    private GifView mProgress;
    private int mMusicTypeId;
    /**
     * Makes onScrollBottom show the no-network toast at most once per fragment instance.
     */
    private boolean mHasShowedNoNetwork;
    /**
     * Set when loading starts (local) or when the first answer arrives (HTTP), so a view created
     * later can show the list at once.
     */
    private boolean mFirstLoadFinish;
    /**
     * Total from the server, or the count of matching cache files; canLoadMore stops paging once
     * mData reaches it.
     */
    private int mTotalMusicCount;
    /**
     * This fragment's tab index, compared with SelectMusic.pageIndex to decide whether the last
     * selection belongs to this list.
     */
    private int mPageIndex;

    public FragmentMusic() {
    }

    /**
     * These two values are also written in onSaveInstanceState, so a fragment rebuilt through the
     * no-arg constructor can restore them in onCreate.
     */
    public FragmentMusic(int musicTypeId, int pageIndex) {
        mMusicTypeId = musicTypeId;
        mPageIndex = pageIndex;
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
            // If a key is missing, the value already in the field is kept as the default.
            mMusicTypeId = savedInstanceState.getInt("musicTypeId", mMusicTypeId);
            mPageIndex = savedInstanceState.getInt("pageIndex", mPageIndex);
        }
        // Loading starts before any view exists. The mAdapter null checks in loadMusic skip the
        // refresh in that case, and the adapter created later reads mData directly.
        loadMusic();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_music, null);
        mListView = (ListViewForLoadMore) view.findViewById(R.id.music_list);
        mListView.setOnItemClickListener(this);
        mListView.setLoadMoreListener(this);
        mAdapter = new MusicAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setFooterTxtColor(Color.parseColor("#ffffff"));
        mProgress = (GifView) view.findViewById(R.id.progress_bar);
        // Data may already be present, for example for the local list or a view rebuilt for a tab.
        // If so, show the list now; otherwise the spinner stays until the HTTP callback.
        if (mFirstLoadFinish) {
            mListView.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        }
        return view;
    }
    
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This position is the load-more footer. For example, with 1 header and 10 songs the
        // footer is position 11.
        if (position == mData.size() + mListView.getHeaderViewsCount()) {
            return;
        }
        position = position - mListView.getHeaderViewsCount();
        // Tapping the row that is already downloading does nothing, so no second download starts.
        if (position == mDownloadingPostion) {
            return;
        }
        long downloadId = MusicDownload.getInstance().download(mData.get(position).getAuthor(), mData.get(position).getTitle(), mData.get(position).getMusicId() + "", mData.get(position).getUrl(), this);
        ActivityMusic.SelectMusic selectMusic = new ActivityMusic.SelectMusic();
        selectMusic.downloadId = downloadId;
        selectMusic.listPosition = position;
        selectMusic.music = mData.get(position);
        selectMusic.pageIndex = mPageIndex;
        ((ActivityMusic) getActivity()).setLastSelectMusic(selectMusic);
        // Marks the row as downloading and clears the select mark until onDownloadComplete runs.
        setStatus(position, -1);
    }



    @Override
    public void onDownloadComplete(String path) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ((ActivityMusic) getActivity()).onDownloadComplete(path);
        ActivityMusic.SelectMusic selectMusic = ((ActivityMusic) getActivity()).getLastSelectMusic();
        // Restore the select mark only if the last selection was made in this tab; otherwise both
        // marks are cleared here.
        if (selectMusic != null && selectMusic.pageIndex == mPageIndex) {
            setStatus(-1, selectMusic.listPosition);
        } else {
            setStatus(-1, -1);
        }
    }
    
    
    /**
     * Stores both indices and redraws the rows; passing -1 hides that mark on every row.
     */
    public void setStatus(int downloadingPosition, int selectPosition) {
        mDownloadingPostion = downloadingPosition;
        mSelectPostion = selectPosition;
        mAdapter.notifyDataSetChanged();
    }
    
    
    
    class MusicAdapter extends BaseAdapter {
        
        public MusicAdapter() {
        }
        
        
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Music; rows are read from mData by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.music_item, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.author = (TextView) convertView.findViewById(R.id.author);
                viewHolder.select = convertView.findViewById(R.id.select);
                viewHolder.progress = convertView.findViewById(R.id.progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(mData.get(position).getTitle());
            viewHolder.author.setText(mData.get(position).getAuthor());
            // Both branches set visibility because a reused view keeps the state of its previous
            // row. INVISIBLE keeps the layout space.
            if (position == mDownloadingPostion) {
                viewHolder.progress.setVisibility(View.VISIBLE);
            } else {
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
            public TextView name;
            public TextView author;
            public View select;
            public View progress;
        }        
    }
    
    
    /**
     * Appends the next page to mData. Local pages are sliced from the cache files; remote pages
     * arrive in the HTTP callback.
     */
    private void loadMusic() {
        if (mMusicTypeId == LOCAL_MUSIC_TYPE_ID) {
            mFirstLoadFinish = true;
            File folder = MusicDownload.getInstance().getMusicCacheDir();
            // Without a cache directory nothing loads and mPageNo stays unchanged.
            if (folder == null) {
                return;
            }
            mPageNo ++;
            File[] files = folder.listFiles(new FileFilter() {
                
                @Override
                public boolean accept(File file) {
                    // Keeps only names that contain both a dot and "##".
                    return file.getName().contains(".") && file.getName().contains("##");
                }
            });
            if (files != null) {
                mTotalMusicCount = files.length;
                // Takes mPageSize files per call. For example, with 23 files page 1 reads indices
                // 0–9, page 2 reads 10–19 and page 3 reads 20–22.
                for (int i = (mPageNo - 1) * mPageSize; i < mTotalMusicCount && i < mPageNo * mPageSize; i++) {
                    // A name with too few "##" fields or a non-numeric id throws here, and that
                    // file is skipped.
                    try {
                        // File name format: author##id##title##...
                        String fileName = files[i].getName();
                        // For example, "a##7##song##x.mp3" becomes "a##7##song##x", giving author
                        // a, id 7 and title song. The URL comes from the full name's fourth field,
                        // giving "/x.mp3".
                        fileName = fileName.split("\\.")[0];
                        String id = fileName.split("##")[1];
                        String title = fileName.split("##")[2];
                        String author = fileName.split("##")[0];
                        Music music = new Music();
                        music.setMusicId(Integer.parseInt(id));
                        music.setTitle(title);
                        music.setAuthor(author);
                        music.setUrl("/" + files[i].getName().split("##")[3]);
                        mData.add(music);
                    } catch(Exception e) {
                    }
                }
                // Only when the view exists: redraw the rows and end the footer's loading state.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    mListView.loadMoreFinish();
                }
            }
        } else {
            // Raised before the request; onFailure lowers it so the next loadData asks for the
            // same page again.
            ++ mPageNo;
            HTTPManager.getMusicList(mPageNo, mMusicTypeId, new HTTPCallback<MusicList>(){

                @Override
                public void onSuccess(MusicList musiclist) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    // On success and on failure alike, the list is shown and the spinner hidden.
                    mFirstLoadFinish = true;
                    mListView.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    mTotalMusicCount = musiclist.getTotalCount();
                    mData.addAll(musiclist.getList());
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                        mListView.loadMoreFinish();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    mFirstLoadFinish = true;
                    mListView.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    // Undoes the increment made before the request.
                    --mPageNo;
                    if (mListView != null) {
                        mListView.loadMoreFinish();
                    }
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }



    @Override
    public boolean canLoadMore() {
        // The total comes from the server or the file count; loading stops once mData reaches it.
        // The local list needs no network.
        return (mMusicTypeId == LOCAL_MUSIC_TYPE_ID || Util.isNetworkConnected(getActivity()))
                && (mData.size() < mTotalMusicCount);
    }



    @Override
    public void loadData() {
        // Called by the list view after canLoadMore returns true.
        loadMusic();
    }



    @Override
    public void onScrollBottom(AbsListView view) {
        // The local list never shows the no-network toast. For remote lists it is shown at most
        // once.
        if (mMusicTypeId == LOCAL_MUSIC_TYPE_ID) {
            return;
        } else if (mHasShowedNoNetwork) {
            return;
        }
        if (!Util.isNetworkConnected(getActivity())) {
            mHasShowedNoNetwork = true;
            Toast.makeText(getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
