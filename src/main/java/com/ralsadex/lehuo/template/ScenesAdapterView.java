/*
 * Drives one template row in a list: a GridView of scene cells, a download button, a cover over
 * each cell and a progress bar, all bound to a TempleteTaskInfo. Construction finds the views and
 * sets the cover state, and buildView must be called afterwards to size the grid, attach the
 * adapter and wire the clicks. Downloading is delegated to TempleteTaskInfo.startDownload, which
 * is given this object's Handler and a key. Messages sent to that Handler carry the updated info
 * object and update the bar and cover on the handler's thread. When the template is not
 * downloading, checkDownload reloads the info from the database through an AsyncTask.
 */
package com.ralsadex.lehuo.template;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.ScenesDAO;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.ui.adapter.ScenesAdapter;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;

/**
 * 显示模板场景列表的GridView
 */
public class ScenesAdapterView implements AdapterView.OnItemClickListener{

    private GridView hor_list_scene_view;
    private ScenesAdapter scenesAdapter;
    private TempleteTaskInfo templeteTaskInfo;
    private ProgressBar progress;
    private Context mContext;
    private int parentIndex;
    private String mHandlerKey;
    private TextView tv_template_type;
    private View iv_download;

    public ScenesAdapterView(View view, Context context, int parentIndex) {
        this.mContext = context;
        this.parentIndex = parentIndex;
        initParms();
        initView(view);
    }

    /**
     * mPageIndex is set only after initView and is read only when the handler key is built in
     * startDownload.
     */
    public ScenesAdapterView(View view, TempleteTaskInfo templeteTaskInfo, Context context, int parentIndex, int pageIndex) {
        this.templeteTaskInfo = templeteTaskInfo;
        this.parentIndex = parentIndex;
        this.mContext = context;
        initParms();
        initView(view);
        this.mPageIndex = pageIndex;
    }

    /**
     * Until this runs the grid has no adapter, no computed height and no click handling.
     */
    public void buildView() {
        initListener();
    }

    private OnScenesItemClieckListener onScenesItemClieckListener;

    public void setOnItemClickListener(OnScenesItemClieckListener listener) {
        onScenesItemClieckListener = listener;
    }

    private void initView(View view) {
        hor_list_scene_view = (GridView) view.findViewById(R.id.hor_list_scene_view);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        tv_template_type = (TextView)view.findViewById(R.id.tv_template_type);
        iv_download = view.findViewById(R.id.iv_download);
        // Covers and the download button are shown only while the template has not been
        // downloaded.
        if (!templeteTaskInfo.isDownLoad()) {
            iv_download.setVisibility(View.VISIBLE);
            switchCoverVisible(true);
        } else {
            iv_download.setVisibility(View.GONE);
            switchCoverVisible(false);
        }
        progress.setProgress(0);
    }


    /**
     * The adapter is built only when a task info is present and is told at construction whether
     * the template is downloaded.
     */
    private void initParms() {
        if (templeteTaskInfo != null) {
            scenesAdapter = new ScenesAdapter(templeteTaskInfo.sceneList, mContext, templeteTaskInfo.isDownLoad());
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * this object. Each message replaces the held info with the object in msg.obj before the
     * switch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            templeteTaskInfo = (TempleteTaskInfo) msg.obj;
            switch (msg.what) {
                case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_FINISH://下载完成
                    progress.setProgress(0);
                    iv_download.setVisibility(View.GONE);
                    switchCoverVisible(false);
                    break;
                case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_STOP://下载失败
                // MSG_DOWNLOAD_UNZIP_ERROR is handled the same as MSG_DOWNLOAD_UNZIP_STOP.
                case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR:
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    // 设置进度
                    templeteTaskInfo.progress = 0;
                    progress.setProgress(templeteTaskInfo.progress);
                    break;
                case TempleteTaskInfo.MSG_DOWNLOAD_PROGRESS:
                    // Values of 3 or less are shown as 3 so a download that has just started stays
                    // visible; for example, 1 is drawn as 3.
                    if(templeteTaskInfo.progress >3){
                        progress.setProgress(templeteTaskInfo.progress);
                    }else{
                        progress.setProgress(3);
                    }
                    break;
                case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_START:
                    progress.setProgress(3);
                    break;
            }
        }
    };


    /**
     * 初始化事件绑定
     */
    private void initListener() {
        if (templeteTaskInfo != null) {
            tv_template_type.setText(templeteTaskInfo.name);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float cellHeightRatio = 1.6203704f;
        // Screen width minus 64dp is split across 3 columns. For example, 1080 px at density 3
        // gives (1080 − 192) / 3 = 296 px wide and (int)(296 × 1.6203704) = 479 px tall.
        float cellWidth =(displayMetrics.widthPixels - (int) Util.getPixelsFromDp(mContext, 64f)) / 3;
        int cellHeight = (int) (cellWidth * cellHeightRatio);
        // Rounds up to whole rows of 3; for example, 7 scenes gives (7 + 2) / 3 = 3 rows.
        int row = (scenesAdapter.getCount() + (3 - 1)) / 3;
        // Rows plus 8dp gaps between them; for example, 3 rows at density 3 gives 479 × 3 + 2 × 24
        // = 1485 px, so every cell fits without scrolling the grid.
        int heightGrid = cellHeight * row + (row - 1) * (int) Util.getPixelsFromDp(mContext, 8f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hor_list_scene_view.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = heightGrid;
        hor_list_scene_view.setLayoutParams(layoutParams);
        hor_list_scene_view.setAdapter(scenesAdapter);
        hor_list_scene_view.setOnItemClickListener(this);
        iv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a download for this template is running.
                if (!templeteTaskInfo.isDownLoading()) {
                    startDownload();
                }
            }
        });
    }

    private void startDownload() {
        // The key joins the template id and page index; cleanHandler later uses the same key to
        // detach this handler.
        mHandlerKey = templeteTaskInfo.getTemplateId() + "&" + mPageIndex + "/scenesview";
        templeteTaskInfo.startDownload(mContext, mHandler, mHandlerKey);
        int progressValue = templeteTaskInfo.getDownloadingProgress();
        progress.setProgress(progressValue<3?3:progressValue);
    }

    private int mPageIndex;

    /**
     * If a download is already running but this view has never registered its handler, it attaches
     * one. Otherwise it refreshes the info from the database.
     */
    public void checkDownload() {
        LogUtil.e("zc",  "templeteTaskinfo downloading:" + templeteTaskInfo.isDownLoading()
                        + " name=" + templeteTaskInfo.name);
        if (templeteTaskInfo.isDownLoading()) {
            if (TextUtils.isEmpty(mHandlerKey)) {
                startDownload();
            }
        } else {
            new TempleteTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        // Tapping any scene of a template that has not been downloaded starts the download instead
        // of opening the scene.
        if (!templeteTaskInfo.isDownLoad()) {
            startDownload();
        } else {
            if (onScenesItemClieckListener != null) {
                onScenesItemClieckListener.onItemClick(view, parentIndex, position, id, templeteTaskInfo);
            }
        }
    }

    /**
     * Changes only the cells currently laid out as children of the grid.
     */
    private void switchCoverVisible(boolean b) {
        int childCount = hor_list_scene_view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = hor_list_scene_view.getChildAt(i);
            ScenesAdapter.ViewHolder holder = (ScenesAdapter.ViewHolder) view.getTag();
            holder.view_conver.setVisibility(b ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Detaches this view's handler from the task info by the key stored in startDownload.
     */
    public void cleanHandler() {
        templeteTaskInfo.removeHandler(mHandlerKey);
    }

    public interface OnScenesItemClieckListener {
        void onItemClick(View view, int parentIndex, int position, long id, Object data);
    }

    class TempleteTask extends AsyncTask<String, Integer, TempleteTaskInfo> {
        /**
         * Captured when the task is created, so the id used for the reload is the one held at that
         * moment.
         */
        private final TempleteTaskInfo current = templeteTaskInfo;

        @Override
        protected TempleteTaskInfo doInBackground(String... params) {
            ScenesDAO scenesDAO = new ScenesDAO();
            // Loads the database copy of the task info and its scenes on a background thread;
            // onPostExecute replaces the held task info with it.
            TempleteTaskInfo info = DBControl.getInstance().queryTaskInfoById(current.getTemplateId());
            info.sceneList = scenesDAO.getScenesByTemplateId(info.getTemplateId());
            return info;
        }

        @Override
        protected void onPostExecute(TempleteTaskInfo templeteTaskInfo) {
            super.onPostExecute(templeteTaskInfo);
            // Only the held info changes; the adapter keeps the scene list it was built with.
            ScenesAdapterView.this.templeteTaskInfo = templeteTaskInfo;
            progress.setProgress(0);
            if (templeteTaskInfo.isDownLoad()) {
                iv_download.setVisibility(View.GONE);
                switchCoverVisible(false);
            } else {
                iv_download.setVisibility(View.VISIBLE);
                switchCoverVisible(true);
            }
        }
    }
}
