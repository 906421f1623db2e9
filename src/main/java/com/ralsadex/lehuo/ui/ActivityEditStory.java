/*
 * Edits a photo story shown in a web-based template: it loads a template page, feeds it pictures
 * and subtitles from an album pick or a saved draft, and lets the user switch template, apply a
 * GPU filter, reorder pictures, swap one picture, edit text and change music. The web view reports
 * back through listener callbacks. A full data request is answered in onAllDatasListener, and
 * mGetAllImageType, set just before each request, decides whether that answer publishes, loads a
 * new template or saves a draft. mPicPath keeps the unfiltered picture paths, while filtered
 * copies go to a cache keyed by path plus filter index and are only handed to the web view.
 * Background filter tasks, clip callbacks and page changes all share mPicPath, mCurrentPageIndex,
 * mCurrentFilterIndex and mGpuImage.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.adapter.DragAdapter;
import com.ralsadex.lehuo.adapter.FilterEffectAdapter;
import com.ralsadex.lehuo.adapter.TempleteAdapter;
import com.ralsadex.lehuo.daos.StoryDraftDAO;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.manage.DBManager;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.service.MusicService;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.DialogUtil;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.DialogConfirm;
import com.ralsadex.lehuo.widget.DragGridView;
import com.ralsadex.lehuo.widget.HorizontalListView;
import com.ralsadex.lehuo.widget.LehuoWebView;
import com.ralsadex.lehuo.widget.TempleteView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ActivityEditStory extends ActivityBase implements View.OnClickListener,
        TempleteAdapter.OnTempleteSelectListener, LehuoWebView.OnResultListener,
        DragGridView.OnItemReorderedListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys. KEY_STORY_DRAFT and KEY_STORY_TEMPLATE are read on entry, the KEY_STORY_*
     * keys are also sent to the save screen, and KEY_TEXT carries text both to and from the text
     * selector.
     */
    public static final String KEY_PIC = "pic";
    public static final String KEY_STORY_PICS = "story_pics";
    public static final String KEY_STORY_SUBTITLES = "story_subtitles";
    public static final String KEY_STORY_TEMPLATE = "story_template";
    public static final String KEY_STORY_MUSIC = "story_music";
    public static final String KEY_STORY_DRAFT = "story_draft";
    public static final String KEY_TEMPLATE_TYPE = "template_type";
    public static final String KEY_TEXT = "text";

    /**
     * Modes for the next onAllDatasListener answer; after each handled answer the mode goes back
     * to publish.
     */
    private static final int GET_ALL_IMAGE_TYPE_PUBLISH = 0;
    private static final int GET_ALL_IMAGE_TYPE_TEMPLATE = 1;
    private static final int GET_ALL_IMAGE_TYPE_SAVE_DRAFT = 2;

    /**
     * Request codes matched in onActivityResult for the text selector, the single-photo album pick
     * and the music screen.
     */
    private static final int REQUEST_ANOTATION = 102;
    private static final int REQUEST_PHOTO_CHANGE = 103;
    private static final int REQUEST_MUSIC_CHANGE = 104;

    // 内容
    private LehuoWebView mWebView;

    // 标签页标题
    private TextView mTabTemplate;
    private TextView mTabFiler;
    private TextView mTabReorder;

    // 标签页箭头
    private View mArrow1;
    private View mArrow2;
    private View mArrow3;

    // 模板列表
    private HorizontalListView mTempleteListView;
    private TempleteAdapter mTempleteAdapter;
    private ArrayList<TempleteTaskInfo> mTempleteTaskInfos;
    /**
     * Turns path and subtitle lists into the JSON strings the web view takes.
     */
    private Gson mGson = new Gson();

    // 重排列表
    private DragGridView mReorderListView;
    private DragAdapter mDragAdapter;
    /**
     * Unfiltered picture paths in page order; indexes line up with the web view pages and
     * mCurrentPageIndex.
     */
    private ArrayList<String> mPicPath;

    /**
     * Chooses what onAllDatasListener does, so it must be set before each mWebView.getAllDatas()
     * call.
     */
    private int mGetAllImageType = GET_ALL_IMAGE_TYPE_PUBLISH;
    /**
     * Page on screen, updated by onPageChanged; target of single-photo changes and start point of
     * GpuTask.
     */
    private int mCurrentPageIndex = 0;
    /**
     * Finished clips in compressAllImages; the batch is done when it equals the list size.
     */
    private int mCompressNum = 0;

    // 滤镜列表
    private FilterEffectAdapter mFilterEffectAdapter;
    private HorizontalListView mFilterListView;
    private GPUImage mGpuImage;

    /**
     * True once a template page is loaded; gates the music button and picks between a first load
     * and a template switch. onLoadFail clears it.
     */
    private boolean mTempleteLoaded = false;
    /**
     * When false, visibility changes leave the music alone; cleared when going to the save screen
     * and set again in onResume.
     */
    private boolean mShouldPlayMusic = true;
    /**
     * Selected filter position, or -1 for no filter; also part of the filter cache key.
     */
    private int mCurrentFilterIndex = -1;
    /**
     * Music id sent to the save screen and stored in drafts; set to 0 when a template's own music
     * is chosen.
     */
    private int mCurrentMusicId = 0;
    private String mCurrentMusicPath;
    /**
     * Set when opened with a draft; goMain then just finishes instead of bringing up the main
     * screen.
     */
    private boolean isFromDraft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_story);
    }

    @Override
    public void initViews() {
        mGpuImage = new GPUImage(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.music).setOnClickListener(this);
        mWebView = (LehuoWebView) findViewById(R.id.content);
        mTempleteListView = (HorizontalListView) findViewById(R.id.template_list);
        mFilterListView = (HorizontalListView) findViewById(R.id.filter_list);

        mReorderListView = (DragGridView) findViewById(R.id.reorder_list);
        mTabTemplate = (TextView) findViewById(R.id.tab_template);
        mTabFiler = (TextView) findViewById(R.id.tab_filter);
        mTabReorder = (TextView) findViewById(R.id.tab_reorder);

        mArrow1 = (View) findViewById(R.id.arrow_1);
        mArrow2 = (View) findViewById(R.id.arrow_2);
        mArrow3 = (View) findViewById(R.id.arrow_3);

        mTabReorder.setOnClickListener(this);
        mTabFiler.setOnClickListener(this);
        mTabTemplate.setOnClickListener(this);

        mWebView.setOnResultListener(this);
        mReorderListView.setOnItemReorderListener(this);

        mTempleteTaskInfos = (ArrayList<TempleteTaskInfo>) DBManager.getInstance(this).queryTaskInfos();
        mTempleteAdapter = new TempleteAdapter(this, mTempleteTaskInfos);
        mTempleteAdapter.setOnTempleteSelectListener(this);
        mTempleteListView.setAdapter(mTempleteAdapter);

        mFilterEffectAdapter = new FilterEffectAdapter(this);
        mFilterListView.setAdapter(mFilterEffectAdapter);
        mFilterListView.setOnItemClickListener(this);

        mTabTemplate.setSelected(true);
        // Null lets initData take the template from the draft, the intent or the default.
        initData(null);
        // Runs after the template list is loaded, since the tips show the first template's icon.
        showFirstTips();
    }

    private View mTipsView;
    private RelativeLayout mRl_edit_tips;
    private LinearLayout mLL_page_tips;
    private Button mBtn_page_know;
    private Button mBtn_edit_know;
    private TempleteView mIV_template;

    /**
     * Shows the full-screen tips dialog once: the preference is empty only before the first
     * showing, and a non-empty value is stored right after it. The dialog has two steps, page
     * turning first and then editing, and the second button closes it.
     */
    private void showFirstTips() {
        if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("isFirst3"))) {
            mTipsView = View.inflate(this, R.layout.dialog_edit_story_tips, null);
            mRl_edit_tips = (RelativeLayout) mTipsView.findViewById(R.id.rl_edit_tips);
            mLL_page_tips = (LinearLayout) mTipsView.findViewById(R.id.ll_pageturn_tips);
            mIV_template = (TempleteView) mTipsView.findViewById(R.id.iv_templete);
            // Needs at least one stored template, since it takes the first one's icon.
            ImageLoader.getInstance().displayImage(mTempleteTaskInfos.get(0).getIcon(), mIV_template);
            mIV_template.setProgress(100);
            mBtn_page_know = (Button) mTipsView.findViewById(R.id.btn_pageturn_tips);
            mBtn_edit_know = (Button) mTipsView.findViewById(R.id.btn_edit_tips);

            mBtn_page_know.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLL_page_tips.setVisibility(View.GONE);
                    mRl_edit_tips.setVisibility(View.VISIBLE);
                }
            });
            mBtn_edit_know.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRl_edit_tips.setVisibility(View.GONE);
                    DialogUtil.closeDialog();
                }
            });
            DialogUtil.showFullScreenDialog(this, mTipsView);
            SharedPreferenceUtil.saveStringData("isFirst3", "3");
        } else {
            DialogUtil.closeDialog();
        }
    }

    /**
     * Loads a template page and its pictures from either a saved draft or album pictures under the
     * "select_pic" extra. A passed template overrides the one the source names. If no template is
     * found, or neither extra is present, nothing is loaded and mTempleteLoaded is left as it was.
     */
    private void initData(TempleteTaskInfo templete) {
        Intent intent = getIntent();
        if (intent.hasExtra(KEY_STORY_DRAFT)) {
            isFromDraft = true;
            final StoryDraft storyDraft = (StoryDraft) intent.getSerializableExtra(KEY_STORY_DRAFT);
            if (templete == null)
                templete = mTempleteAdapter.getAndSelectTemplete(storyDraft.getTemplateId());
            if (templete != null) {
                mTempleteLoaded = true;
                mWebView.loadLocalUrl(templete.getFolder_path());
                // A draft restores its own music and id, not the template's.
                mCurrentMusicPath = storyDraft.getMusicPath();
                mCurrentMusicId = storyDraft.getMusicId();
                MusicService.play(this, mCurrentMusicPath);

                // Drafts store unfiltered paths, so a saved filter is applied again below before
                // the web view gets the pictures.
                mPicPath = storyDraft.getPics();
                initReorderListAdapter();

                if (storyDraft.getFilterIndex() != -1) {
                    mCurrentFilterIndex = storyDraft.getFilterIndex();
                    mFilterEffectAdapter.setSelect(mCurrentFilterIndex);
                    mGpuImage.setFilter(mFilterEffectAdapter.getFilter(mCurrentFilterIndex));

                    // Filters every picture in list order, then sends the filtered paths with the
                    // draft subtitles in one call.
                    new GpuTask1(new OnGPUFinishListener() {
                        @Override
                        public void onGPUFinish(ArrayList<String> result) {
                            mWebView.setAllCacheDatas(mGson.toJson(result),
                                    mGson.toJson(storyDraft.getSubtitles()));
                        }
                    }).execute();
                } else {
                    mWebView.setAllCacheDatas(mGson.toJson(storyDraft.getPics()),
                            mGson.toJson(storyDraft.getSubtitles()));
                }
            }
        } else if (intent.hasExtra("select_pic")) {
            if (templete == null) {
                if (intent.hasExtra(KEY_STORY_TEMPLATE)) {
                    templete = mTempleteAdapter.getAndSelectTemplete(intent.getStringExtra(KEY_STORY_TEMPLATE));
                } else {
                    templete = mTempleteAdapter.getDefaultTemplete();
                }
            }
            if (templete != null) {
                mTempleteLoaded = true;
                mWebView.loadLocalUrl(templete.getFolder_path());
                mCurrentMusicPath = templete.getMusicFile();
                MusicService.play(this, mCurrentMusicPath);

                // compressAllImages gets this same list object, rewrites it in place as clips
                // finish and sends it to the web view once all are done.
                mPicPath = intent.getStringArrayListExtra("select_pic");
                compressAllImages(mPicPath);
                initReorderListAdapter();
            }
        }
    }

    /**
     * Creates the reorder grid adapter only once; later calls keep the existing one. Columns are
     * sized for six with seven 7 dp gaps: at 1080 px wide and density 3 the gap is 21 px, so (1080
     * - 147) / 6 = 155 px after integer division.
     */
    private void initReorderListAdapter() {
        if (mDragAdapter == null) {
            final int divider = (int) Util.getPixelsFromDp(this, 7);
            final int width = (Util.getDisplayWidth(this) - divider * 7) / 6;
            mReorderListView.setColumnWidth(width);
            mDragAdapter = new DragAdapter(this, mPicPath, width, (int) Util.getPixelsFromDp(this, 69));
            mReorderListView.setAdapter(mDragAdapter);
        }
    }

    @Override
    protected void onResume() {
        mShouldPlayMusic = true;
        MusicService.setMusicStatus(this, true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the page load and the music service so nothing keeps playing after the screen is
        // gone.
        mWebView.stopLoading();
        MusicService.stopMusic(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mFilterEffectAdapter.setSelect(position);

        if (mTask != null) {
            mTask.cancel(true);
        }

        mCurrentFilterIndex = position;
        mGpuImage.setFilter(mFilterEffectAdapter.getFilter(position));
        mTask = new GpuTask();
        mTask.execute();
    }

    /**
     * Pairs a filtered picture path with its page index so each progress update lands on the right
     * page.
     */
    class ProgressObject {
        String path;
        int index;

        public ProgressObject(String path, int index) {
            super();
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Applies the current filter to every picture on a background thread, publishing each result
     * as soon as it is ready so pages update one by one.
     */
    class GpuTask extends AsyncTask<String, ProgressObject, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            // 优先处理当前显示的
            publishProgress(new ProgressObject(doGpu(mPicPath.get(mCurrentPageIndex)), mCurrentPageIndex));

            // Then works outward, one step left and one step right per loop: with five pictures
            // and page 2 shown the order is 2, 1, 3, 0, 4; with page 0 it is 0, 1, 2, 3, 4.
            int left = mCurrentPageIndex - 1;
            int right = mCurrentPageIndex + 1;
            // A cancelled task stops here, leaving the shared filter and index to the new one.
            while (!isCancelled() && (left >= 0 || right < mPicPath.size())) {
                if (left >= 0) {
                    publishProgress(new ProgressObject(doGpu(mPicPath.get(left)), left));
                    left--;
                }

                if (right < mPicPath.size()) {
                    publishProgress(new ProgressObject(doGpu(mPicPath.get(right)), right));
                    right++;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ProgressObject[] values) {
            if (ActivityEditStory.this == null) {
                return;
            }

            // Skips updates once the activity is finishing so the web view isn't touched while
            // closing.
            if (ActivityEditStory.this.isFinishing()) {
                return;
            }
            dismissProgressDialog();
            mWebView.setImage(values[0].path, values[0].index);
        }
    }

    private GpuTask mTask;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            onBackPressed();
        } else if (v.getId() == R.id.save) {
            mGetAllImageType = GET_ALL_IMAGE_TYPE_PUBLISH;
            mWebView.getAllDatas();
        } else if (v.getId() == R.id.tab_reorder) {
            mTabReorder.setSelected(true);
            mTabFiler.setSelected(false);
            mTabTemplate.setSelected(false);
            mArrow1.setVisibility(View.GONE);
            mArrow2.setVisibility(View.GONE);
            mArrow3.setVisibility(View.VISIBLE);
            mReorderListView.setVisibility(View.VISIBLE);
            mTempleteListView.setVisibility(View.GONE);
            mFilterListView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.tab_filter) {
            mTabReorder.setSelected(false);
            mTabFiler.setSelected(true);
            mTabTemplate.setSelected(false);
            mArrow1.setVisibility(View.GONE);
            mArrow2.setVisibility(View.VISIBLE);
            mArrow3.setVisibility(View.GONE);
            mReorderListView.setVisibility(View.GONE);
            mTempleteListView.setVisibility(View.GONE);
            mFilterListView.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.tab_template) {
            mTabReorder.setSelected(false);
            mTabFiler.setSelected(false);
            mTabTemplate.setSelected(true);
            mArrow1.setVisibility(View.VISIBLE);
            mArrow2.setVisibility(View.GONE);
            mArrow3.setVisibility(View.GONE);
            mReorderListView.setVisibility(View.GONE);
            mTempleteListView.setVisibility(View.VISIBLE);
            mFilterListView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.music && mTempleteLoaded) {
            startActivityForResult(new Intent(this, ActivityMusic.class), REQUEST_MUSIC_CHANGE);
        }
    }

    @Override
    public void onBackPressed() {
        showSaveDraftDialog();
    }

    @Override
    public void onTempleteSelected(TempleteTaskInfo templete) {
        // 停止播放音乐, 加载模板后会重新开始播放
        MusicService.setMusicStatus(this, false);
        if (!mTempleteLoaded) {
            initData(templete);
        } else {
            mGetAllImageType = GET_ALL_IMAGE_TYPE_TEMPLATE;
            mWebView.getAllDatas();
        }
    }

    @Override
    public void onAllDatasListener(final ArrayList<String> images, final ArrayList<String> subTitles) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TempleteTaskInfo templete = mTempleteAdapter.getCurrentTemplete();
                switch (mGetAllImageType) {
                case GET_ALL_IMAGE_TYPE_PUBLISH:
                    goPublishStory(images, subTitles, templete.getTemplateId());
                    break;

                case GET_ALL_IMAGE_TYPE_TEMPLATE:
                    if (templete != null) {
                        mWebView.loadLocalUrl(templete.getFolder_path());
                        // The images the web view returned are handed to the newly loaded template
                        // page.
                        mWebView.setAllImagesRealPath(mGson.toJson(images));

                        mCurrentMusicPath = templete.getMusicFile();
                        // Switching templates drops any chosen track and plays the new template's
                        // music, so the id goes back to 0.
                        mCurrentMusicId = 0;
                        MusicService.play(ActivityEditStory.this, mCurrentMusicPath);
                    } else {
                        return;
                    }
                    break;

                case GET_ALL_IMAGE_TYPE_SAVE_DRAFT:
                    if (templete != null) {
                        // The draft gets mPicPath, the unfiltered paths, plus the filter index, so
                        // reopening applies the filter again; the images from the web view are not
                        // stored.
                        StoryDraftDAO.getInstance().insert(
                                new StoryDraft(templete.getTemplateId(), mPicPath, subTitles, mCurrentFilterIndex,
                                        mCurrentMusicPath, mCurrentMusicId));
                        goMain();
                    } else {
                        return;
                    }
                    break;
                }
                mGetAllImageType = GET_ALL_IMAGE_TYPE_PUBLISH;
            }
        });
    }

    /**
     * OK saves a draft through a data request in draft mode; Cancel leaves without saving.
     */
    private void showSaveDraftDialog() {
        new DialogConfirm(this, new DialogConfirm.OnClickListener() {
            @Override
            public void onOk() {
                mGetAllImageType = GET_ALL_IMAGE_TYPE_SAVE_DRAFT;
                mWebView.getAllDatas();
            }

            @Override
            public void onCancel() {
                goMain();
            }
        }).setContent("是否保存到草稿箱?").show();
    }

    /**
     * A draft session just finishes, returning to whatever opened it. Otherwise the main screen is
     * brought forward with refresh off, and CLEAR_TOP with SINGLE_TOP removes the activities above
     * it and reuses its existing instance.
     */
    private void goMain() {
        if (isFromDraft) {
            finish();
        } else {
            Intent intent = new Intent(ActivityEditStory.this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromEditStory", true);
            intent.putExtra("should_refresh", false);
            startActivity(intent);
        }
    }

    /**
     * Sends the web view's images, subtitles, template id and music id to the save screen.
     */
    private void goPublishStory(ArrayList<String> images, ArrayList<String> subTitles, String templeteID) {
        Intent intent = new Intent(this, ActivitySaveStory.class);
        intent.putExtra(KEY_STORY_PICS, images);
        intent.putExtra(KEY_STORY_SUBTITLES, subTitles);
        intent.putExtra(KEY_STORY_TEMPLATE, templeteID);
        intent.putExtra(KEY_STORY_MUSIC, mCurrentMusicId);
        startActivity(intent);

        // 立即暂停当前音乐
        MusicService.setMusicStatus(this, false);
        // Keeps onAppVisibilityChanged from restarting music while the save screen is open;
        // onResume sets it back.
        mShouldPlayMusic = false;
    }

    /**
     * Clips one newly picked photo for the current page; an empty path is ignored. With a filter
     * active, the web view gets a filtered copy saved under the same path-plus-index hash that
     * doGpu uses, so later filter passes find it in the cache, while mPicPath and the grid get the
     * unfiltered clipped path.
     */
    private void compressSinglePhoto(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        showProgressDialog();

        LocalImageLoader.getInstance().clipImageFile(path, new LocalImageLoader.LocalImageClipListener() {
            @Override
            public void onClipFinish(String oldPath, String newPath) {
                if (ActivityEditStory.this == null) {
                    return;
                }

                if (ActivityEditStory.this.isFinishing()) {
                    return;
                }

                // 处理滤镜
                String pictureInWebView = newPath;
                if (mCurrentFilterIndex != -1) {
                    Bitmap origin = BitmapUtil.getBitmapFromFile(newPath, null);
                    Bitmap filter = mGpuImage.getBitmapWithFilterApplied(origin);
                    pictureInWebView = saveBitmapToFile(filter,
                            String.valueOf((newPath + mCurrentFilterIndex).hashCode()));
                }
                mWebView.setCurrentImage(pictureInWebView);

                // 注意缓存用的是原始图片
                mPicPath.set(mCurrentPageIndex, newPath);
                mDragAdapter.setImage(mCurrentPageIndex, newPath);

                dismissProgressDialog();
            }
        });
    }

    /**
     * Clips every path and rewrites the list in place, matching each callback to its entry by the
     * old path. The count rises only when a match is found, and only when it reaches the list size
     * are the paths sent to the web view and the dialog closed.
     */
    private void compressAllImages(final ArrayList<String> paths) {
        showProgressDialog();
        mCompressNum = 0;
        for (String path : paths) {
            LocalImageLoader.getInstance().clipImageFile(path, new LocalImageLoader.LocalImageClipListener() {
                @Override
                public void onClipFinish(String oldPath, String newPath) {
                    if (ActivityEditStory.this == null) {
                        return;
                    }

                    if (ActivityEditStory.this.isFinishing()) {
                        return;
                    }

                    for (int i = 0; i < paths.size(); i++) {
                        if (paths.get(i).equals(oldPath)) {
                            paths.set(i, newPath);
                            mCompressNum++;
                            break;
                        }
                    }
                    if (mCompressNum == paths.size()) {
                        // When called from initData, mPicPath is already this list, so this branch
                        // is skipped.
                        if (mPicPath == null) {
                            mPicPath = paths;
                            mDragAdapter.setAllImage(mPicPath);
                        }
                        mWebView.setAllImagesRealPath(mGson.toJson(paths));
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_ANOTATION) {
                mWebView.setCurrentText(data.getStringExtra(KEY_TEXT));
            } else if (requestCode == REQUEST_PHOTO_CHANGE) {
                final String path = data.getStringExtra("select_pic");
                mPicPath.set(mCurrentPageIndex, path);
                mDragAdapter.setImage(mCurrentPageIndex, path);
                compressSinglePhoto(path);
            } else if (requestCode == REQUEST_MUSIC_CHANGE) {
                boolean cancel = data.getBooleanExtra("cancel", false);
                if (!cancel) {
                    mCurrentMusicPath = data.getStringExtra("music_path");
                    mCurrentMusicId = data.getIntExtra("music_id", 0);
                }
                MusicService.play(this, mCurrentMusicPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChangeCurrentText(String currentText) {
        Intent intent = new Intent(this, ActivityTextSelector.class);
        intent.putExtra(KEY_TEXT, currentText);
        intent.putExtra(KEY_TEMPLATE_TYPE, mTempleteAdapter.getCurrentTemplete().getTemplateTypeId());
        startActivityForResult(intent, REQUEST_ANOTATION);
    }

    @Override
    public void onChangeCurrentImages(String img) {
        ActivityAlbum.startSelectOne(this, REQUEST_PHOTO_CHANGE);
    }

    @Override
    public void onChangeAllImages(ArrayList<String> imgs) {
    }

    @Override
    public void onLoadFail() {
        mTempleteLoaded = false;
    }

    @Override
    public void onPageChanged(int position) {
        mCurrentPageIndex = position;
    }

    @Override
    public void onItemReordered() {
        mPicPath = mDragAdapter.getList();

        if (mCurrentFilterIndex == -1) {
            mWebView.setAllImagesRealPath(mGson.toJson(mPicPath));
        } else {
            if (mTask != null) {
                mTask.cancel(true);
            }

            mTask = new GpuTask();
            mTask.execute();
        }
    }

    @Override
    protected void onAppVisibilityChanged(boolean visible) {
        super.onAppVisibilityChanged(visible);
        if (mShouldPlayMusic) {
            MusicService.setMusicStatus(this, visible);
        }
    }

    /**
     * Encodes to JPEG at quality 80 in memory, writes the bytes to the loader's file for that name
     * and returns its absolute path. Closing a ByteArrayOutputStream has no effect, so its bytes
     * can still be read afterward.
     */
    private String saveBitmapToFile(Bitmap bitmap, String fileName) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final byte[] imageData = baos.toByteArray();
        File file = LocalImageLoader.getInstance().getBitmapFile(fileName);
        FileUtil.saveBytesToFile(imageData, file);
        return file.getAbsolutePath();
    }

    /**
     * Returns the cached file's path only if it already exists, else null, which doGpu treats as a
     * cache miss.
     */
    private String getGpuCacheFile(String fileName) {
        File file = LocalImageLoader.getInstance().getBitmapFile(fileName);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Returns a filtered copy of a picture, rendering it only on a cache miss. The cache name is
     * the hash of the path with the filter index appended: "/a.jpg" with filter 2 uses the hash of
     * "/a.jpg2", so each picture and filter pair is rendered once. Called from task threads and
     * reads the shared mCurrentFilterIndex and mGpuImage.
     */
    private String doGpu(String oldPath) {
        String newPath = oldPath + mCurrentFilterIndex;
        String file = getGpuCacheFile(String.valueOf(newPath.hashCode()));

        if (file == null) {
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(oldPath, null);
            Bitmap doGpu = mGpuImage.getBitmapWithFilterApplied(bitmap);
            file = saveBitmapToFile(doGpu, String.valueOf(newPath.hashCode()));

            // Both bitmaps are released once the file is written; callers only use the returned
            // path.
            bitmap.recycle();
            doGpu.recycle();
        }

        return file;
    }

    /**
     * Receives the filtered paths in the same order as mPicPath.
     */
    interface OnGPUFinishListener {
        void onGPUFinish(ArrayList<String> paths);
    }

    /**
     * Filters all pictures in list order on a background thread and hands the whole result list to
     * the listener at once. It is used when restoring a draft, where the web view takes every
     * picture in one call.
     */
    class GpuTask1 extends AsyncTask<String, ProgressObject, ArrayList<String>> {
        OnGPUFinishListener listener;

        public GpuTask1(OnGPUFinishListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> results = new ArrayList<String>();
            for (String old : mPicPath) {
                results.add(doGpu(old));
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (ActivityEditStory.this == null) {
                return;
            }

            if (ActivityEditStory.this.isFinishing()) {
                return;
            }

            // Closes the dialog opened in onPreExecute before the listener runs.
            dismissProgressDialog();
            if (listener != null) {
                listener.onGPUFinish(result);
            }
        }
    }
}
