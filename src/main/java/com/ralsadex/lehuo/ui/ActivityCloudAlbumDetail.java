/*
 * Shows one cloud album as a header (title, description and cover) above a grid of its media,
 * three tiles to each list row. Items cached in the local database are shown first, then page 1
 * from the server replaces them and the cache, and later pages are appended when the list asks for
 * more. A long press switches to delete mode: taps mark tiles into mDeleteList, the top label
 * turns into the delete action, and a confirmed delete calls the server and then prunes the cache
 * and mData. Picked media go to the upload service and the screen closes, while broadcasts for a
 * finished upload or a new cover refresh the list or the cover.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.CloudAlbumMediaDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.model.CloudMedaiItemBean;
import com.ralsadex.lehuo.model.CloudMediaListBean;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.ui.anim.AnimateFirstDisplayListener;
import com.ralsadex.lehuo.ui.dialog.DialogConfirm;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.ListViewForLoadMore;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 云相册界面
 */
public class ActivityCloudAlbumDetail extends ActivityBase implements View.OnClickListener {

    /**
     * Extra key under which the current album is attached to the intent that starts the upload
     * service.
     */
    public static String KEY_ALBUM = "upload_album";
    /**
     * Boolean extra; when true, onCreate opens the media picker at once.
     */
    public static String KEY_FROM_CREATE = "from_create";
    /**
     * Request codes that let onActivityResult tell the picker result from the album edit result.
     */
    private static final int REQUEST_SELECT_MEDIA = 101;
    private static final int REQUEST_EDIT_ALBUM = 201;
    /** 删除按钮和添加按钮 */
    private TextView mFTV_LoadOrDelete;
    private Button mBtn_UploadPhoto;
    /** 退出按钮 */
    private ImageView mIV_BackList;
    private Context mContext = this;
    /** 是否处于删除状态 */
    private boolean isDlete = false;
    /** 无内容时的提示 */
    private LinearLayout mLL_noContent;
    /** 头部 */
    private View mHeaderView;
    private ImageView mIV_cover;
    private TextView mFTV_AlbumName;
    private TextView mFTV_AlbumDepict;
    private LinearLayout mLL_EditAlbum;
    /** 删除列表的媒体 */
    private ArrayList<CloudMedaiItemBean> mDeleteList = new ArrayList<CloudMedaiItemBean>();
    /** 数据库 */
    private CloudAlbumMediaDAO mCloudMediaDao;
    /** 数据的model */
    private ArrayList<CloudMedaiItemBean> mData = new ArrayList<CloudMedaiItemBean>();
    /** 加载更多 */
    private ListViewForLoadMore mLoadMoreListView;
    /**
     * Its rows read mData directly, so addData and notifyDataSetChanged on it are how list changes
     * reach the screen.
     */
    private ListAdapter mListAdapter;
    /**
     * Starts as the number of cached items, is overwritten by the server total on each successful
     * page, and is lowered after a delete; load-more stops once it equals mData.size().
     */
    private int mTotalCount = 0;
    /**
     * Next page to request; reset to 1 for a full reload and incremented only after a successful
     * response, so a failed page is asked for again with the same number.
     */
    private int pageNo = 1;
    /** 移除媒体 */
    private DialogConfirm mDialogConfirm;
    /** 加载图片 */
    AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();
    /** 相册MODEL */
    private CloudGalleryBean.CloudGallery mCloudGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudalbum_detail);

        // Both actions go to the same receiver, which tells them apart by the action string.
        IntentFilter filter_upload_finish = new IntentFilter("com.ralsadex.lehuo.album.upload.finish");
        IntentFilter filter_upload_cover = new IntentFilter("com.ralsadex.lehuo.album.update.cover");
        // The export flag constant exists from API 33; with it the receiver is registered as not
        // exported to other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUploadFinishReceiver, filter_upload_finish, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mUploadFinishReceiver, filter_upload_cover, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mUploadFinishReceiver, filter_upload_finish);
            registerReceiver(mUploadFinishReceiver, filter_upload_cover);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // When arriving straight from album creation the picker opens at once, and its result
            // comes back under REQUEST_SELECT_MEDIA.
            boolean fromCreate = intent.getBooleanExtra(KEY_FROM_CREATE, false);
            if (fromCreate) {
                ActivityAlbum.startWithUpload(this, REQUEST_SELECT_MEDIA);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mUploadFinishReceiver);
    }

    /**
     * The cloud_gallery extra is required here, since mCloudGallery is dereferenced right after it
     * is read.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void initViews() {
        mIV_BackList = (ImageView) findViewById(R.id.iv_back);
        mFTV_LoadOrDelete = (TextView) findViewById(R.id.ftv_loadOrDelete);
        mBtn_UploadPhoto = (Button) findViewById(R.id.btn_uploadPhoto);
        mLL_noContent = (LinearLayout) findViewById(R.id.LL_noContent);

        /** 头部 */
        mHeaderView = View.inflate(this, R.layout.item_cloudalbum_detail_head, null);
        mFTV_AlbumName = (TextView) mHeaderView.findViewById(R.id.ftv_album_name);
        mFTV_AlbumDepict = (TextView) mHeaderView.findViewById(R.id.ftv_album_depict);
        mIV_cover = (ImageView) mHeaderView.findViewById(R.id.iv_cover);
        mLL_EditAlbum = (LinearLayout) mHeaderView.findViewById(R.id.ll_editAlbum);
        /** 相册信息初始化 */
        mCloudGallery = (CloudGalleryBean.CloudGallery) this.getIntent().getSerializableExtra("cloud_gallery");
        mFTV_AlbumName.setText(mCloudGallery.getTitle());
        if (TextUtils.isEmpty(mCloudGallery.getDescription())) {
            mFTV_AlbumDepict.setText(this.getResources().getString(R.string.cloudalbum_defaultDepict));
        } else {
            mFTV_AlbumDepict.setText(mCloudGallery.getDescription());
        }
        ImageManager.getImageLoader(mContext).displayImage(mCloudGallery.getCoverpic(),
                mIV_cover, ImageManager.getCommonOption(null, R.drawable.albums_conver_bg_nophoto, R.drawable.albums_conver_bg_nophoto, R.drawable.albums_conver_bg_nophoto),
                new AnimateFirstDisplayListener());

        mLoadMoreListView = (ListViewForLoadMore) findViewById(R.id.lv_loadMore);
        mLoadMoreListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The header takes the first list position, which is why the shake loop in setPhoto
        // offsets by the header count.
        mLoadMoreListView.addHeaderView(mHeaderView);
        mListAdapter = new ListAdapter();
        mLoadMoreListView.setAdapter(mListAdapter);
        // 从数据库加载数据
        mCloudMediaDao = CloudAlbumMediaDAO.getInstance();
        // Cached rows show immediately so the screen is not blank during the request; mTotalCount
        // is set to their count, so canLoadMore stays false until the server reports the real
        // total.
        ArrayList<CloudMedaiItemBean> tempData = mCloudMediaDao.queryMediaByAlbumName(mCloudGallery.getAlbumId());
        if (tempData != null && tempData.size() > 0) {
            mListAdapter.addData(tempData);
            mTotalCount = tempData.size();
            mLL_noContent.setVisibility(View.GONE);
        } else {
            mLL_noContent.setVisibility(View.VISIBLE);
        }
        // 从网络加载数据
        loadDataFromNet();

        LogUtil.e("jdoe:", mCloudGallery.toString());
    }

    @Override
    protected void initListeners() {
        mIV_BackList.setOnClickListener(this);
        mFTV_LoadOrDelete.setOnClickListener(this);
        mBtn_UploadPhoto.setOnClickListener(this);
        mLL_EditAlbum.setOnClickListener(this);
        mLoadMoreListView.setLoadMoreListener(new ListViewForLoadMore.LoadMoreListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScrollBottom(AbsListView view) {

            }

            @Override
            public void loadData() {
                ActivityCloudAlbumDetail.this.loadDataFromNet();
            }

            @Override
            public boolean canLoadMore() {
                // Load-more is blocked in delete mode, once all items counted by mTotalCount are
                // loaded, or without a network; for example a total of 45 with 42 loaded still
                // allows it.
                return !isDlete && mTotalCount != mData.size() && Util.isNetworkConnected(mContext);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // In delete mode the back icon only leaves that mode instead of closing the
                // screen.
                if (isDlete) {
                    restoreStauts();
                } else {
                    finish();
                }
                break;
            case R.id.ftv_loadOrDelete:
                // The label text doubles as the mode flag: it holds the add-photo string normally
                // and the delete string after a long press, so comparing it picks between opening
                // the picker and deleting.
                String topTxt = mFTV_LoadOrDelete.getText().toString().trim();
                if (mContext.getResources().getString(R.string.cloudalbum_addPhoto).equals(topTxt)) {
                    // While the upload service reports an upload in progress, no new picker is
                    // opened.
                    if (AlbumUploadService.isUploading) {
                        Toast.makeText(mContext, getResources().getString(R.string.cloudalbum_isUploading), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    ActivityAlbum.startWithUpload(this, REQUEST_SELECT_MEDIA);
                    MobclickAgent.onEvent(ApplicationImp.getInstance(), "38");
                } else {
                    deleteData();
                }
                break;
            case R.id.btn_uploadPhoto:
                if (AlbumUploadService.isUploading) {
                    Toast.makeText(mContext, getResources().getString(R.string.cloudalbum_isUploading), Toast.LENGTH_SHORT).show();
                    break;
                }
                ActivityAlbum.startWithUpload(this, REQUEST_SELECT_MEDIA);
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "38");
                break;
            case R.id.ll_editAlbum:
                // The edited album returns under the same extra key and is applied in
                // onActivityResult.
                Intent editAlbum = new Intent(mContext, ActivityUpdateAlbum.class);
                editAlbum.putExtra("cloud_gallery", mCloudGallery);
                this.startActivityForResult(editAlbum, REQUEST_EDIT_ALBUM);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, or results without data, are ignored for both request codes.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_SELECT_MEDIA) {
                // The picker's result intent is reused as the service intent with the album added,
                // so the service receives whatever extras the picker returned together with the
                // target album; this screen then closes.
                data.putExtra(KEY_ALBUM, mCloudGallery);
                data.setClass(ActivityCloudAlbumDetail.this, AlbumUploadService.class);
                startService(data);
                finish();
            }
            if (requestCode == REQUEST_EDIT_ALBUM) {
                // Only the text fields are refreshed here; the cover image changes through the
                // update.cover broadcast.
                mCloudGallery = (CloudGalleryBean.CloudGallery) data.getSerializableExtra("cloud_gallery");
                mFTV_AlbumName.setText(mCloudGallery.getTitle());
                if (TextUtils.isEmpty(mCloudGallery.getDescription())) {
                    mFTV_AlbumDepict.setText(this.getResources().getString(R.string.cloudalbum_defaultDepict));
                } else {
                    mFTV_AlbumDepict.setText(mCloudGallery.getDescription());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back icon: leave delete mode first, close only outside it.
        if (isDlete) {
            restoreStauts();
        } else {
            finish();
        }
    }

    /**
     * 恢复状态（删除状态）
     */
    private void restoreStauts() {
        // isDlete is cleared before the rebind so setPhoto hides every mark; resetting the label
        // also switches the label click back to opening the picker.
        isDlete = false;
        mListAdapter.notifyDataSetChanged();
        mDeleteList.clear();
        mFTV_LoadOrDelete.setText(getResources().getString(R.string.cloudalbum_addPhoto));
    }

    /**
     * 从网络加载数据
     */
    private void loadDataFromNet() {
        // Requests page pageNo of this album; the callbacks update the list, the cache and the
        // paging state.
        HTTPManager.getCloudMediaList(mCloudGallery.getAlbumId(), 21, pageNo, new HTTPCallback<CloudMediaListBean>() {

            @Override
            public void onSuccess(CloudMediaListBean result) {
                // Results that arrive after the screen has started finishing are dropped so no
                // views are touched.
                if (ActivityCloudAlbumDetail.this == null || ActivityCloudAlbumDetail.this.isFinishing()) {
                    return;
                }
                mTotalCount = result.getTotalCount();
                ArrayList<CloudMedaiItemBean> tempData = result.getList();
                // Page 1 is a full reload (first load, after an upload or after a delete) and
                // replaces everything shown, cached items included; notifying right after clear
                // keeps removed rows off screen when the new page is empty, because addData does
                // nothing for a null or empty list.
                if (pageNo == 1) {
                    if (tempData != null && tempData.size() > 0) {
                        mLL_noContent.setVisibility(View.GONE);
                    } else {
                        mLL_noContent.setVisibility(View.VISIBLE);
                    }
                    mData.clear();
                    mListAdapter.notifyDataSetChanged();
                    mListAdapter.addData(tempData);
                    // 存到数据库并删除旧数据
                    mCloudMediaDao.insertAndDeleteOld(mCloudGallery.getAlbumId(), tempData);
                } else {
                    // Later pages are appended after the items already loaded.
                    mListAdapter.addData(tempData);
                }
                // Lets the list ask for further pages again.
                mLoadMoreListView.loadMoreFinish();
                pageNo++;
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                if (ActivityCloudAlbumDetail.this == null || ActivityCloudAlbumDetail.this.isFinishing()) {
                    return;
                }
                // pageNo is left unchanged, so the next load-more requests the same page.
                mLoadMoreListView.loadMoreFinish();
                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 删除数据
     */
    private void deleteData() {
        // The dialog only appears when at least one tile is marked, which guarantees
        // delDataFromlocalAndNet a non-empty list.
        if (mDeleteList != null && mDeleteList.size() > 0) {
            mDialogConfirm = new DialogConfirm(mContext, new DialogConfirm.OnClickListener() {
                @Override
                public void onOk() {
                    mDialogConfirm.dismiss();
                    delDataFromlocalAndNet();
                }

                @Override
                public void onCancel() {
                    mDialogConfirm.dismiss();
                }
            }, false);
            mDialogConfirm.setContent("确定删除吗？");
            mDialogConfirm.setProfile("取消", "删除");
            mDialogConfirm.show();
        } else {
            Toast.makeText(mContext, "请选择删除项", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins the marked items' content ids with commas and drops the trailing one, so ids 5 and 9
     * become "5,9". Needs a non-empty mDeleteList, which deleteData checks; with nothing marked
     * deleteCharAt(-1) would throw.
     */
    private void delDataFromlocalAndNet() {
        StringBuilder strBuilder = new StringBuilder();
        for (CloudMedaiItemBean item : mDeleteList) {
            strBuilder.append(item.getContentId()).append(",");
        }
        strBuilder.deleteCharAt(strBuilder.length() - 1);
        // The progress dialog is closed in both callbacks.
        showProgressDialog();
        HTTPManager.deleteMediaFormCloud(mCloudGallery.getAlbumId(), strBuilder.toString(), new HTTPCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (ActivityCloudAlbumDetail.this == null || ActivityCloudAlbumDetail.this.isFinishing()) {
                    return;
                }

                // 从本地数据库移除掉删除项
                mCloudMediaDao.deleteMedia(mDeleteList);
                // mDeleteList is still needed here and is cleared only after the cache, mData and
                // the count have all been updated.
                mData.removeAll(mDeleteList);
                // Example: 30 loaded of 45, 3 deleted, leaves 27 loaded of 42, so page 1 is
                // reloaded; with all 45 loaded the count falls to 42 and equals mData.size(), so
                // nothing is reloaded.
                mTotalCount -= mDeleteList.size();
                // later pages moved up on the server, so paging starts again from the first page
                if (mTotalCount > mData.size()) {
                    pageNo = 1;
                    loadDataFromNet();
                }
                // Brings back the empty hint when the last item was deleted.
                if (mData == null || mData.size() <= 0) {
                    mLL_noContent.setVisibility(View.VISIBLE);
                }
                mListAdapter.notifyDataSetChanged();
                mDeleteList.clear();
                // 恢复
                restoreStauts();
                dismissProgressDialog();
                Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                if (ActivityCloudAlbumDetail.this == null || ActivityCloudAlbumDetail.this.isFinishing()) {
                    return;
                }
                // On failure nothing is removed locally; the selection is dropped and delete mode
                // is left.
                restoreStauts();
                dismissProgressDialog();
                Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Positions are rows of three items from mData, not single items; the header view is managed
     * by the ListView and not counted here.
     */
    private class ListAdapter extends BaseAdapter {
        private DisplayMetrics mMetrics = new DisplayMetrics();

        public ListAdapter() {
            // Screen metrics are read once and used for every tile size.
            ActivityCloudAlbumDetail.this.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        }

        /**
         * Appends a page and redraws; a null or empty page is ignored and triggers no redraw.
         */
        public void addData(ArrayList<CloudMedaiItemBean> data) {
            if (data != null && data.size() > 0) {
                mData.addAll(data);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            int size = mData.size();
            // Rows needed for mData: 7 items give ceil(7 / 3.0) = 3 rows, the last holding one
            // tile; no items give 0 rows.
            return (int) Math.ceil(size / 3.0f);
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled with the holder made at inflation; setValueViewHolder rebinds all
            // three tiles on every call, so no stale images, marks or handlers remain.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_cloudalbum_detail_content, null);
                initViewHolder(viewHolder, convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            setValueViewHolder(viewHolder, position);
            return convertView;
        }

        private void initViewHolder(ViewHolder holder, View view) {
            if (holder == null) {
                holder = new ViewHolder();
            }
            holder.layout_small1 = view.findViewById(R.id.layout_small1);
            holder.layout_small2 = view.findViewById(R.id.layout_small2);
            holder.layout_small3 = view.findViewById(R.id.layout_small3);
            // Tiles are made square with side getSmallWidth; the third tile is given params2, the
            // same params object as the second.
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.layout_small1.getLayoutParams();
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.layout_small2.getLayoutParams();
            params1.width = getSmallWidth();
            params1.height = getSmallWidth();
            params2.width = getSmallWidth();
            params2.height = getSmallWidth();

            holder.layout_small1.setLayoutParams(params1);
            holder.layout_small2.setLayoutParams(params2);
            holder.layout_small3.setLayoutParams(params2);
        }

        private void setValueViewHolder(ViewHolder holder, int position) {
            int size = mData.size();
            // Row p shows items 3p, 3p+1 and 3p+2, and hides slots past the end; with 7 items, row
            // 2 shows item 6 and hides the slots for 7 and 8.
            if (position * 3 < size) {
                setPhoto(holder.layout_small1, position * 3);
                holder.layout_small1.setVisibility(View.VISIBLE);
            } else {
                holder.layout_small1.setVisibility(View.GONE);
            }
            if (position * 3 + 1 < size) {
                setPhoto(holder.layout_small2, position * 3 + 1);
                holder.layout_small2.setVisibility(View.VISIBLE);
            } else {
                holder.layout_small2.setVisibility(View.GONE);
            }
            if (position * 3 + 2 < size) {
                setPhoto(holder.layout_small3, position * 3 + 2);
                holder.layout_small3.setVisibility(View.VISIBLE);
            } else {
                holder.layout_small3.setVisibility(View.GONE);
            }
        }

        private void setPhoto(View view, int index) {
            // The item is captured for the handlers set below; they are replaced at each bind, so
            // a recycled tile always acts on the item it currently shows.
            final CloudMedaiItemBean item = mData.get(index);
            if (item != null) {
                ImageView iv_bg = (ImageView) view.findViewById(R.id.iv_cloudalbum_bg);
                ImageManager.getImageLoader(mContext).displayImage(item.getCoverPic(),
                        iv_bg, ImageManager.getCommonOption(null, null, null, null), animateFirstDisplayListener);
                ImageView iv_type = (ImageView) view.findViewById(R.id.iv_cloudalbum_type);
                // Content type 1 hides the type badge; any other value shows it.
                if (item.getContentType() == 1) {
                    iv_type.setVisibility(View.GONE);
                } else {
                    iv_type.setVisibility(View.VISIBLE);
                }
                final ImageView iv_status = (ImageView) view.findViewById(R.id.iv_cloudalbum_status);
                // The selection mark follows mDeleteList on every bind; the click below toggles it
                // and keeps mDeleteList in step with it.
                iv_status.setVisibility(isDlete && mDeleteList.contains(item) ? View.VISIBLE : View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks are toggled only in delete mode; outside it a tap just keeps the
                        // mark hidden.
                        if (isDlete) {
                            if (iv_status.getVisibility() == View.GONE) {
                                iv_status.setVisibility(View.VISIBLE);
                                mDeleteList.add(item);
                            } else {
                                iv_status.setVisibility(View.GONE);
                                mDeleteList.remove(item);
                            }
                        } else {
                            iv_status.setVisibility(View.GONE);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // In delete mode a long press changes nothing and returns true, consuming
                        // it. When it turns delete mode on it returns false, so the framework
                        // still delivers the click on release, and with isDlete now true that
                        // click marks the pressed tile.
                        boolean isLongTrue = false;
                        if (!isDlete) {
                            // One animation object, repeated ten cycles by the interpolator, is
                            // shared by every tile that shakes.
                            Animation animShake = AnimationUtils.loadAnimation(mContext, R.anim.shake_animal);
                            animShake.setInterpolator(new CycleInterpolator(10.0f));
                            // Shakes every tile in the visible rows, skipping header views still
                            // on screen; clearAnimation first lets the shake restart on tiles that
                            // are still moving.
                            for (int i = Math.max(0, mLoadMoreListView.getHeaderViewsCount() - mLoadMoreListView.getFirstVisiblePosition()); i < mLoadMoreListView.getChildCount(); i++) {
                                // Each row child is a LinearLayout holding the tiles; with one
                                // header, the loop starts at child 1 while the list is at the top
                                // and at child 0 once the header has scrolled off.
                                LinearLayout listItem = (LinearLayout) mLoadMoreListView.getChildAt(i);
                                for (int j = 0; j < listItem.getChildCount(); j++) {
                                    View childView = listItem.getChildAt(j);
                                    childView.clearAnimation();
                                    childView.startAnimation(animShake);
                                }
                            }
                            isLongTrue = true;
                            // Switching the label makes the next label click call deleteData
                            // instead of opening the picker.
                            mFTV_LoadOrDelete.setText(mContext.getResources().getString(R.string.cloudalbum_delPhoto));
                            isDlete = true;
                        }
                        return !isLongTrue;
                    }
                });
            }
        }

        // 3个格子
        class ViewHolder {
            View layout_small1;
            View layout_small2;
            View layout_small3;
        }

        // 先得到一个小的格子的宽度（高度和宽度一样）
        private int getSmallWidth() {
            // listview的两边 8dp
            int listviewHorizon = (int) Util.getPixelsFromDp(ActivityCloudAlbumDetail.this, 8);
            // 两个空格间隔的dp
            int spacings = (int) Util.getPixelsFromDp(ActivityCloudAlbumDetail.this, 7);
            // If the two conversions give 24 and 21 pixels on a 1080-pixel-wide screen: 1080 - 48
            // - 42 = 990, so each tile is 330 pixels; integer division drops any remainder.
            int widthConsumed = mMetrics.widthPixels - (listviewHorizon * 2) - spacings * 2;
            return widthConsumed / 3;
        }
    }

    /**
     * Registered for both actions in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mUploadFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.ralsadex.lehuo.album.upload.finish".equals(action)) {
                    // New uploads may be anywhere in the list, so it reloads from page 1.
                    pageNo = 1;
                    loadDataFromNet();
                } else if ("com.ralsadex.lehuo.album.update.cover".equals(action)) {
                    CloudGalleryBean.CloudGallery cloudGallery = (CloudGalleryBean.CloudGallery) intent.getSerializableExtra("cloud_gallery");
                    // Only a broadcast for this album's id changes the cover; only the image is
                    // updated, while mCloudGallery keeps its earlier cover value.
                    if (cloudGallery != null && cloudGallery.getAlbumId() == mCloudGallery.getAlbumId()) {
                        LogUtil.e("jd", cloudGallery.toString());
                        ImageManager.getImageLoader(mContext).displayImage(cloudGallery.getCoverpic(),
                                mIV_cover, ImageManager.getCommonOption(null, R.drawable.albums_conver_bg_nophoto, R.drawable.albums_conver_bg_nophoto, R.drawable.albums_conver_bg_nophoto),
                                animateFirstDisplayListener);
                    }

                }
            }

        }
    };
}
