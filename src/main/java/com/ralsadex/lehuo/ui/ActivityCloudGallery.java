/*
 * Shows the user's cloud albums in a grid, first from the local database and then from the server,
 * and lets the user open an album, create one, or enter a delete mode to pick and remove several.
 * The in-memory list cloudGalleries backs the adapter and is replaced or edited by the database
 * load, the server reply, deletions and broadcasts. dels holds the grid positions picked for
 * deletion, and delAble switches between browse mode (0) and delete mode (1). initListeners relies
 * on the adapter, dialog and receiver built in initParams and the views found in initViews.
 * Broadcasts about album creation, cover changes and uploads keep rows and their progress bars
 * current without a full reload.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.GalleryHelper;
import com.ralsadex.lehuo.data.db.CloudGalleryDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.model.CloudGalleryBean.CloudGallery;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.ui.adapter.CloudGrlleryAdapter;
import com.ralsadex.lehuo.ui.adapter.CloudGrlleryAdapter.ViewHolder;
import com.ralsadex.lehuo.ui.dialog.DialogConfirm;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.widget.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivityCloudGallery extends ActivityBase implements android.view.View.OnClickListener {
    private View iv_back;
    public static final int REQUES_CODE_CREATE_GALLERY = 1;
    /**
     * Extra key for a serialized CloudGallery, used both when opening the detail screen and when
     * reading the create and cover broadcasts.
     */
    public static final String KEY_CLOUD_GALLERY = "cloud_gallery";
    private MyGridView gv_cloud_album;
    private CloudBroadCastReciver createCloudReciver;
    /**
     * Holds positions in cloudGalleries, not album ids. The adapter is given this same list
     * instance.
     */
    private List<Integer> dels = new ArrayList<Integer>();
    private CloudGrlleryAdapter cloudGrlleryAdapter;
    private View iv_create_gallery;
    private View tv_del_gallery;
    private View rl_nodata;
    /**
     * 0 means browse mode and 1 means delete mode. The value is passed to the adapter on every
     * update.
     */
    private int delAble;
    private View btn_create_cloud;
    private CloudGalleryDAO cloudGalleryDAO;
    private List<CloudGallery> cloudGalleries = new ArrayList<CloudGallery>();
    private DialogConfirm dialogConfirm;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_cloud_galldery);
        GalleryHelper.loadGalleryData(true, null);
    }

    @Override
    protected void initParams() {
        super.initParams();
        cloudGalleryDAO = new CloudGalleryDAO();
        cloudGrlleryAdapter = new CloudGrlleryAdapter(cloudGalleries, getApplicationContext(), dels);
        createCloudReciver = new CloudBroadCastReciver();
        // OK closes the dialog and starts the deletion. Cancel only closes it, so the selection
        // and delete mode stay.
        dialogConfirm = new DialogConfirm(this, new DialogConfirm.OnClickListener() {
            public void onOk() {
                dialogConfirm.dismiss();
                delCloudGallery();
            }

            public void onCancel() {
                dialogConfirm.dismiss();
            }
        }, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        gv_cloud_album = (MyGridView) findViewById(R.id.gv_cloud_album);
        iv_back = findViewById(R.id.iv_back);
        iv_create_gallery = findViewById(R.id.iv_create_gallery);
        tv_del_gallery = findViewById(R.id.tv_del_gallery);
        rl_nodata = findViewById(R.id.rl_nodata);
        btn_create_cloud = findViewById(R.id.btn_create_cloud);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        iv_back.setOnClickListener(this);
        iv_create_gallery.setOnClickListener(this);
        tv_del_gallery.setOnClickListener(this);
        // The adapter is attached before the load starts, so the first update has a grid to draw
        // into.
        gv_cloud_album.setAdapter(cloudGrlleryAdapter);
        btn_create_cloud.setOnClickListener(this);
        registerReciver();
        // Reads the database first. The server request is made only after the cached list is
        // shown.
        getCloudGalleryDatas();
        setItemListener();
    }

    // 将项目的长按，单击事件提取出来
    private void setItemListener() {
        // A long press only switches into delete mode when in browse mode. It returns false, so
        // the event is not reported as consumed.
        gv_cloud_album.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (delAble == 0) {
                    addAdapterAnimation(parent);
                    delAble = 1;
                    setDelStatus();
                }
                return false;
            }
        });

        gv_cloud_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                  @Override
                                                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                      // position indexes cloudGalleries directly, so this
                                                      // list must be the one the adapter is showing.
                                                      CloudGallery cloudGallery = cloudGalleries.get(position);
                                                      if (delAble == 0) {
                                                          Intent intent = new Intent(getApplicationContext(), ActivityCloudAlbumDetail.class);
                                                          intent.putExtra(KEY_CLOUD_GALLERY, cloudGallery);
                                                          startActivity(intent);
                                                      } else {
                                                          // In delete mode, the album whose id matches the one
                                                          // the upload service reports as uploading cannot be
                                                          // selected. A toast says it is uploading photos.
                                                          if (AlbumUploadService.getUpLoadingAlbumId() != null
                                                                  && cloudGallery.getAlbumId() == AlbumUploadService.getUpLoadingAlbumId()) {
                                                              Toast.makeText(getApplicationContext(), "此相册正在上传照片,不能删除", Toast.LENGTH_SHORT).show();
                                                              return;
                                                          }
                                                          // Toggles selection and the tick icon.
                                                          // Integer.valueOf makes remove() drop the value
                                                          // rather than the index. For example, with dels [5,
                                                          // 3], tapping position 3 removes the 3, whereas
                                                          // remove(3) as an index would throw.
                                                          if (dels.contains(position)) {
                                                              dels.remove(Integer.valueOf(position));
                                                              view.findViewById(R.id.iv_del_select).setVisibility(View.INVISIBLE);
                                                          } else {
                                                              dels.add(position);
                                                              view.findViewById(R.id.iv_del_select).setVisibility(View.VISIBLE);
                                                          }

                                                      }
                                                  }

                                              }
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon first leaves delete mode, and only finishes the screen from browse
            // mode, matching onBackPressed.
            case R.id.iv_back:
                if (delAble == 1) {
                    delAble = 0;
                    setDelStatus();
                } else {
                    finish();
                }
                break;
            case R.id.tv_del_gallery:
                // Deletion needs at least one selected album. With none, a toast is shown and no
                // dialog opens.
                if (dels.size() > 0) {
                    dialogConfirm.setContent("确定删除吗？");
                    dialogConfirm.setProfile("取消", "删除");
                    dialogConfirm.show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.story_none_del_item), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_create_gallery:
                // Both create buttons open the same album editor and record the same analytics
                // event.
                Intent intent = new Intent(this, ActivityUpdateAlbum.class);
                startActivity(intent);
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "36");
                break;
            case R.id.btn_create_cloud:
                Intent in = new Intent(this, ActivityUpdateAlbum.class);
                startActivity(in);
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "36");
                break;
            default:
                break;
        }
    }

    private void addAdapterAnimation(AdapterView<?> parent) {
        // Every visible cell gets the same shake. CycleInterpolator(10) repeats the motion ten
        // times over the animation's duration.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animal);
        anim.setInterpolator(new CycleInterpolator(10));
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            // Clearing first restarts the shake on a cell that is still moving.
            childView.clearAnimation();
            childView.startAnimation(anim);
        }
    }

    /**
     * Leaving delete mode also empties dels, so re-entering it always starts with nothing
     * selected.
     */
    private void setDelStatus() {
        if (delAble == 1) {
            iv_create_gallery.setVisibility(View.GONE);
            tv_del_gallery.setVisibility(View.VISIBLE);
        } else {
            iv_create_gallery.setVisibility(View.VISIBLE);
            tv_del_gallery.setVisibility(View.GONE);
            dels.clear();
        }
        cloudGrlleryAdapter.setDelStatus(delAble);
    }

    /**
     * Exactly one of the placeholder and the grid is visible after each call.
     */
    private void setNoDataStatus(boolean isNoData) {
        if (isNoData) {
            rl_nodata.setVisibility(View.VISIBLE);
            gv_cloud_album.setVisibility(android.view.View.GONE);
        } else {
            rl_nodata.setVisibility(View.GONE);
            gv_cloud_album.setVisibility(View.VISIBLE);
        }
    }

    private void delCloudGallery() {
        showProgressDialog(false, null);
        String albumIds = "";
        // Joins the selected album ids with commas in selection order. For example, dels [2, 0]
        // with ids 17 and 4 gives "17,4". The last id is appended without a comma, so there is no
        // trailing separator.
        for (int i = 0; i < dels.size(); i++) {
            if (i != dels.size() - 1) {
                albumIds = albumIds + cloudGalleries.get(dels.get(i)).getAlbumId() + ",";
            } else {
                albumIds = albumIds + cloudGalleries.get(dels.get(i)).getAlbumId();
            }
        }
        // Only a server success changes local data. The database rows are removed first, and the
        // list is then reread from the database.
        HTTPManager.deletealbum(albumIds, new HTTPCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (ActivityCloudGallery.this == null || isFinishing()) {
                    return;
                }

                // The positions in dels point into the old list, so they must be resolved before
                // cloudGalleries is replaced on the next step.
                for (int i = 0; i < dels.size(); i++) {
                    cloudGalleryDAO.delCloudGalleryById(cloudGalleries.get(dels.get(i)).getAlbumId());
                }
                cloudGalleries = cloudGalleryDAO.getCloudGalleryLists();
                dels.clear();
                // Returns to browse mode. setDelStatus then clears dels again and restores the
                // create icon.
                delAble = 0;
                setNoDataStatus(cloudGalleries.size() == 0);
                setDelStatus();
                cloudGrlleryAdapter.update(cloudGalleries, delAble);
                dismissProgressDialog();
                Toast.makeText(getApplicationContext(), getString(R.string.story_del_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                if (ActivityCloudGallery.this == null || isFinishing()) {
                    return;
                }

                // On failure the selection and delete mode are kept, so the user can try again.
                dismissProgressDialog();
                Toast.makeText(getApplicationContext(), getString(R.string.story_del_faild), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getCloudGalleryDatas() {

        // The database read runs off the main thread. onPostExecute then shows that cached list on
        // the main thread.
        new AsyncTask<Object, Integer, List<CloudGallery>>() {
            @Override
            protected List<CloudGallery> doInBackground(Object... params) {
                cloudGalleries = cloudGalleryDAO.getCloudGalleryLists();
                return cloudGalleries;
            }

            protected void onPostExecute(List<CloudGallery> result) {
                super.onPostExecute(result);
                cloudGrlleryAdapter.update(cloudGalleries, delAble);
                getCloudGalleryDatsOnNet();
            }

        }.execute();
    }

    private void getCloudGalleryDatsOnNet() {
        HTTPManager.getCloudAlbumlist(1, 1000, new HTTPCallback<CloudGalleryBean>() {

            @Override
            public void onSuccess(CloudGalleryBean result) {
                if (ActivityCloudGallery.this == null || isFinishing()) {
                    return;
                }

                // The server list replaces the in-memory list and is written to the database. An
                // empty reply shows the placeholder.
                cloudGalleries = result.getList();
                cloudGalleryDAO.insertCloudGalleryLists(cloudGalleries);
                cloudGrlleryAdapter.update(cloudGalleries, delAble);
                if (cloudGalleries.size() == 0) {
                    setNoDataStatus(true);
                }

            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                if (ActivityCloudGallery.this == null || isFinishing()) {
                    return;
                }

                LogUtil.e("zc", "faild" + cloudGalleries);
                // Falls back on whatever the database load put into cloudGalleries. The
                // placeholder is shown only when that list is empty too.
                if (cloudGalleries.size() == 0) {
                    setNoDataStatus(true);
                } else {
                    setNoDataStatus(false);
                    cloudGrlleryAdapter.update(cloudGalleries, delAble);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initListeners.
        unregisterReceiver(createCloudReciver);
    }

    private void registerReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralsadex.lehuo.album.update.cover");
        filter.addAction("create_cloud_action");
        filter.addAction("com.ralsadex.lehuo.album.upload.progress");
        filter.addAction("com.ralsadex.lehuo.album.upload.stop");
        filter.addAction("com.ralsadex.lehuo.album.upload.finish");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(createCloudReciver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(createCloudReciver, filter);
        }
    }

    /**
     * Dispatches on the action: create and cover change the list and database, while upload
     * progress, stop and finish only touch visible progress bars.
     */
    private class CloudBroadCastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (TextUtils.equals(action, "create_cloud_action")) {
                CloudGallery cloudGallery = (CloudGallery) data.getSerializableExtra(KEY_CLOUD_GALLERY);
                if (cloudGallery == null) {
                    return;
                }
                // For a known id, the matching in-memory entry is replaced and the database row
                // updated. If no in-memory entry matches, nothing changes.
                if (cloudGalleryDAO.existIdGallery(cloudGallery.getAlbumId())) {
                    for (int i = 0; i < cloudGalleries.size(); i++) {
                        if (cloudGalleries.get(i).getAlbumId() == cloudGallery.getAlbumId()) {
                            cloudGalleries.set(i, cloudGallery);
                            cloudGalleryDAO.updataCloudGallery(cloudGallery);
                            cloudGrlleryAdapter.update(cloudGalleries, delAble);
                            LogUtil.e("zc", "" + (cloudGallery));
                            break;
                        }
                    }
                } else {
                    // A new album is put at the front so it appears first. The placeholder is
                    // hidden and the whole list is written to the database.
                    cloudGalleries.add(0, cloudGallery);
                    if (cloudGalleries.size() > 0) {
                        setNoDataStatus(false);
                        cloudGalleryDAO.insertCloudGalleryLists(cloudGalleries);
                        cloudGrlleryAdapter.update(cloudGalleries, delAble);
                    }
                }
            } else if (TextUtils.equals(action, "com.ralsadex.lehuo.album.update.cover")) {
                LogUtil.e("zc", "cover success");
                CloudGallery cloudGallery = (CloudGallery) data.getSerializableExtra(KEY_CLOUD_GALLERY);
                if (cloudGallery == null) {
                    return;
                }
                // Only the cover picture is copied into the in-memory entry, but the received
                // object is what gets saved to the database.
                for (int i = 0; i < cloudGalleries.size(); i++) {
                    if (cloudGalleries.get(i).getAlbumId() == cloudGallery.getAlbumId()) {
                        cloudGalleries.get(i).setCoverpic(cloudGallery.getCoverpic());
                        cloudGalleryDAO.updataCloudGallery(cloudGallery);
                        cloudGrlleryAdapter.update(cloudGalleries, delAble);
                        LogUtil.e("zc", "" + (cloudGallery));
                        break;
                    }
                }
            } else if (TextUtils.equals(action, "com.ralsadex.lehuo.album.upload.progress")) {
                // -1 stands for a missing album id and the broadcast is then ignored. progress
                // defaults to 5 when the extra is absent.
                long id = data.getLongExtra("albumId", -1);
                int progress = data.getIntExtra("progress", 5);
                if (id != -1) {
                    // Only cells currently attached to the grid are searched. Each one carries its
                    // album id as a tag keyed by R.string.app_name, and its ViewHolder as the
                    // plain tag.
                    int childCount = gv_cloud_album.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = gv_cloud_album.getChildAt(i);
                        if ((Long) child.getTag(R.string.app_name) == id) {
                            ViewHolder viewHolder = (ViewHolder) child.getTag();
                            viewHolder.progressBar.setProgress(progress);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }

            } else if (TextUtils.equals(action, "com.ralsadex.lehuo.album.upload.stop") || TextUtils.equals(action, "com.ralsadex.lehuo.album.upload.finish")) {
                // Stop and finish are handled alike: the bar of the matching visible cell is
                // hidden.
                long id = data.getLongExtra("albumId", -1);
                if (id != -1) {
                    int childCount = gv_cloud_album.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = gv_cloud_album.getChildAt(i);
                        if ((Long) child.getTag(R.string.app_name) == id) {
                            ViewHolder viewHolder = (ViewHolder) child.getTag();
                            viewHolder.progressBar.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves delete mode instead of closing the screen, in the same way as the back icon.
        if (delAble == 1) {
            delAble = 0;
            setDelStatus();
        } else {
            super.onBackPressed();
        }
    }
}
