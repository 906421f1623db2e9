/*
 * Lets the user finish a story before publishing it: a mood title, public or private visibility,
 * up to three tags, an optional location and share-target toggles. Pressing save checks the title
 * and the login first, builds the story once through Story.buildStory, and uploads it with
 * HTTPManager.saveStory while a progress dialog shows the upload percentage. mIsPublishing and
 * mCanceled are shared between the upload callbacks and netChange, so a network change during an
 * upload cancels it and re-enables saving. A successful upload deletes the source draft, shares to
 * the selected platforms and returns to ActivityMain. onDestroy always removes the built story's
 * local folder.
 */
package com.ralsadex.lehuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.http.CustomMultipartEntity;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.manage.LocalImageLoader;
import com.ralsadex.lehuo.model.MyLocation;
import com.ralsadex.lehuo.model.Story;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.share.ShareControl;
import com.ralsadex.lehuo.util.FileUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.FlowLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * 保存故事页面
 */
public class ActivitySaveStory extends ActivityBase implements View.OnClickListener {
    /**
     * Request code for ActivitySetTag (0x7B is 123). It must differ from
     * REQUESCODE_ACTIVITY_SELECT_LOCATION, because onActivityResult sends any other code to the
     * SSO handler.
     */
    public static final int TAG_REQUESTCODE = 0x7B;//标签请求的requestcode
    /**
     * Extra key under which the current tag list is passed to ActivitySetTag.
     */
    public static final String TAG_LIST = "tag_list";

    private View mShareLayout;
    private ImageView mCoverImageView;
    private FlowLayout mFL_view;
    private Button mBtn_AddTag;
    private ImageView mIV_TagArrow;
    private View ll_location_layout;
    private TextView tv_location;
    /**
     * Location picked in ActivitySelectLocation; null means none, and then publishStory sends an
     * empty string.
     */
    private MyLocation location;
    private EditText mStoryTitleEdit;
    private View mShareWeixinFrendLayout;
    private View mShareWeixinLayout;
    private TextView mShareWeiboTxt;
    private ImageView mShareWeiboIcon;
    private TextView mShareWeixinTxt;
    private ImageView mShareWeixinIcon;
    private TextView mShareWeixinFrendTxt;
    private ImageView mShareWeixinFrendIcon;
    private String mStoryCover;
    private String mStoryValue;
    private String templeteID;
    private int mMusicId;
    /**
     * Tags in the order they were added, kept alongside the views in mFL_view; publishStory
     * serialises this list, not the views.
     */
    private ArrayList<String> mTagList = new ArrayList<String>();
    private String mStoryDraft;
    /**
     * Story built by genStory and kept after it is built, so a retry after a failed upload
     * republishes it without building it again.
     */
    private Story mStory;
    private TextView mSave;
    /**
     * Whether to share to a WeChat friend; only updateShareLayout (login type 3) and the friend
     * toggle set it.
     */
    private boolean mShareFrend;
    /**
     * One flag shared by the Weibo and WeChat-moments toggles; updateShareLayout shows only one of
     * those two layouts, so the flag follows whichever one is visible.
     */
    private boolean mShareCircle;
    /**
     * true sends secret flag 1 (everyone), false sends 0 (only me).
     */
    private boolean mShowAll = true;
    /**
     * Set once the upload succeeds; onResume then goes back to the main screen, for example when
     * the user returns from a share screen.
     */
    private boolean mPublished;
    private View mShareWeiboLayout;
    /**
     * The first netChange callback after registration only clears this flag and does not cancel
     * anything.
     */
    private boolean mFirstNetChange = true;
    /**
     * True only between the start of saveStory and its success or failure callback; netChange
     * cancels an upload only while this is set.
     */
    private boolean mIsPublishing = false;
    /**
     * Set by netChange to drop a running upload: isConnected returns false from then on, and the
     * success and failure callbacks do nothing visible.
     */
    private boolean mCanceled = false;
    private LoginControl mLoginNewControl;
    private ImageView mShowAllIcon;
    private TextView mShowAllTxt;
    private TextView mShowSelfTxt;
    private ImageView mShowSelfIcon;
    /**
     * Makes sure the WeChat friend share chained after the platform share starts at most once,
     * even if onComplete fires more than once.
     */
    private boolean mHasShareFrend;
    private final int REQUESCODE_ACTIVITY_SELECT_LOCATION = 0;

    @Override
    protected void onCreate(final Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.act_save_story);
        // Network changes are then delivered to netChange, which can cancel an upload in progress.
        registerNetChangeListener();
    }

    @Override
    protected void initParams() {
        mStoryCover = getIntent().getStringExtra("story_cover");
        mStoryValue = getIntent().getStringExtra(ActivityStoryEdit.KEY_STORY_VALUE);
        templeteID = getIntent().getStringExtra("story_template");
        mMusicId = getIntent().getIntExtra("music_id", 0);
        // Optional draft key; after a successful publish that draft is deleted from StoryDraftDAO.
        mStoryDraft = getIntent().getStringExtra("story_draft");
    }

    @Override
    protected void initViews() {
        // 初始化标签布局
        mFL_view = (FlowLayout) findViewById(R.id.fl_tag);
        mBtn_AddTag = (Button) findViewById(R.id.btn_add_tag);
        mBtn_AddTag.setOnClickListener(this);
        mIV_TagArrow = (ImageView) findViewById(R.id.iv_tag_jiantou);
        //定位模块
        ll_location_layout = findViewById(R.id.ll_location_layout);
        tv_location = (TextView) findViewById(R.id.tv_location);
        //封面
        mCoverImageView = (ImageView) findViewById(R.id.cover);
        // Picks one of 12 levels (0 to 11) of the cover view's drawable at random.
        mCoverImageView.setImageLevel(new Random().nextInt(12));
        LocalImageLoader.getInstance().loadNativeImage(mStoryCover, mCoverImageView, null);
        mStoryTitleEdit = (EditText) findViewById(R.id.story_title);
        //设置文字长度限制
        Util.setEditTextLength(mStoryTitleEdit, 30);
        mShowAllTxt = (TextView) findViewById(R.id.show_all_txt);
        mShowSelfTxt = (TextView) findViewById(R.id.show_self_txt);
        mShowAllIcon = (ImageView) findViewById(R.id.show_all_icon);
        mShowSelfIcon = (ImageView) findViewById(R.id.show_self_icon);
        findViewById(R.id.show_all_layout).setOnClickListener(this);
        findViewById(R.id.show_self_layout).setOnClickListener(this);
        updateSecretLayout();
        mShareWeiboTxt = (TextView) findViewById(R.id.share_weibo_txt);
        mShareWeixinTxt = (TextView) findViewById(R.id.share_weixin_txt);
        mShareWeixinFrendTxt = (TextView) findViewById(R.id.share_weixin_frend_txt);
        mShareWeiboIcon = (ImageView) findViewById(R.id.share_weibo_icon);
        mShareWeixinIcon = (ImageView) findViewById(R.id.share_weixin_icon);
        mShareWeixinFrendIcon = (ImageView) findViewById(R.id.share_weixin_frend_icon);
        mShareWeiboLayout = findViewById(R.id.share_weibo_layout);
        mShareWeixinLayout = findViewById(R.id.share_weixin_layout);
        mShareWeixinFrendLayout = findViewById(R.id.share_weixin_frend_layout);
        mShareWeiboLayout.setOnClickListener(this);
        mShareWeixinLayout.setOnClickListener(this);
        mShareWeixinFrendLayout.setOnClickListener(this);
        mShareLayout = findViewById(R.id.share);
        // The share section shows only when a user_id is stored, meaning the user is logged in.
        updateShareLayout(!TextUtils.isEmpty(SharedPreferenceUtil.getStringData("user_id")));
        mSave = (TextView) findViewById(R.id.save);
        mSave.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        // The loading dialog can't be dismissed by the user, so an upload can only end through its
        // callbacks or a network change.
        dialogLoading.setCancelable(false);
        // After a login started from the save button succeeds (code 200), the share section is
        // shown without reopening the screen; the user still has to press save again.
        mLoginNewControl = new LoginControl(this, new LoginControl.OnSimpleGetInfoResult() {
            @Override
            public void onResult(int code) {
                if (200 == code) {//登陆成功
                    updateShareLayout(true);//更新分享布局
                }
            }
        });
        mStoryTitleEdit.setFocusableInTouchMode(true);
    }


    @Override
    protected void initListeners() {
        super.initListeners();
        ll_location_layout.setOnClickListener(this);
        mStoryTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard when the title loses focus. onClick moves focus to the
                // save button on every click, so any tap on this screen's controls closes the
                // keyboard.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * 更新分享布局
     *
     * @param isLogin 是否登陆
     */
    private void updateShareLayout(boolean isLogin) {
        // Logging in turns on the platform share by default. Only login types 3 (WeChat: moments
        // and friend) and 1 (Weibo) change which platform rows show; any other type leaves their
        // layout defaults.
        if (isLogin) {
            mShareCircle = true;
            mShareLayout.setVisibility(View.VISIBLE);
            int loginType = SharedPreferenceUtil.getIntData("login_type");
            if (loginType == 3) {//微信登陆 分享微信和微信朋友圈
                mShareFrend = true;
                mShareWeixinLayout.setVisibility(View.VISIBLE);
                mShareWeixinFrendLayout.setVisibility(View.VISIBLE);
                mShareWeiboLayout.setVisibility(View.GONE);
                mShareWeixinTxt.setSelected(true);
                mShareWeixinIcon.setSelected(true);
                mShareWeixinFrendTxt.setSelected(true);
                mShareWeixinFrendIcon.setSelected(true);
            } else if (loginType == 1) {//微博登陆，分享微博
                mShareWeixinLayout.setVisibility(View.GONE);
                mShareWeixinFrendLayout.setVisibility(View.GONE);
                mShareWeiboLayout.setVisibility(View.VISIBLE);
                mShareWeiboTxt.setSelected(true);
                mShareWeiboIcon.setSelected(true);
            }
        } else {
            mShareLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPublished) {
            goToMain();
        }
    }

    @Override
    protected void netChange(int type) {
        super.netChange(type);
        // Any network change after the first one, while an upload runs, is treated as a failure.
        // Setting mCanceled makes isConnected report false and makes the later HTTP callbacks skip
        // their UI work, because this branch already restored the button and the dialog.
        if (!mFirstNetChange && mIsPublishing) {
            mSave.setEnabled(true);
            dismissProgressDialog();
            Toast.makeText(this, "生成故事失败", Toast.LENGTH_SHORT).show();
            mCanceled = true;
            mIsPublishing = false;
        } else {
            mFirstNetChange = false;
        }
    }

    /**
     * 统计事件
     */
    private void onUmengEvent() {
        MobclickAgent.onEvent(ApplicationImp.getInstance(), "23");//保存故事
        if (mShowAll) {
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "18");//全部可见
        } else {
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "19");//私密
        }
        // The share events depend on the login type because mShareCircle stands for Weibo with
        // type 1 and for WeChat moments with type 3.
        int loginType = SharedPreferenceUtil.getIntData("login_type");
        if (mShareCircle && loginType == 3) {//微信登陆
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "21");  //微信分享状态为打开
        }
        if (mShareCircle && loginType == 1) {//微博登陆
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "20");  //微博分享状态为打开
        }
        if (mShareFrend) {//微信分享朋友
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "22");  //微信好友分享状态为打开
        }
    }

    @Override
    public void onClick(View v) {
        // Moves focus off the title so its focus listener hides the keyboard before the click is
        // handled.
        mSave.requestFocusFromTouch();
        if (v.getId() == R.id.save) {//点击生成故事
            if (TextUtils.isEmpty(mStoryTitleEdit.getText().toString().trim())) {
                Toast.makeText(this, "请填上此刻的心情吧!", Toast.LENGTH_SHORT).show();
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "42");
            } else {
                // Accepts only ASCII letters and digits, CJK characters from U+4E00 to U+9FA5 and
                // the listed ASCII and full-width punctuation. Spaces are not in the class, so the
                // title "my day" fails while "my_day" passes. An empty title was already rejected
                // above, so the trailing * never lets an empty one through.
                String reg = "[a-zA-Z0-9\u4E00-\u9FA5`~!@#\\$%\\^&\\*()\\-_=\\+<>\\,\\./\\?\\[\\]{}｀～！＠＃￥％……＆×（）－——＝＋，。／？《》；：’”｛｝【】]*";
                if (!mStoryTitleEdit.getText().toString().trim().matches(reg)) {
                    Toast.makeText(this, "名字中有不能识别的符号，请检查！", Toast.LENGTH_SHORT).show();
                    MobclickAgent.onEvent(ApplicationImp.getInstance(), "43");
                } else {
                    // Without a user_id the save is stopped and the login dialog opens; the title
                    // and other choices stay in place for the next attempt.
                    if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("user_id"))) {
                        MobclickAgent.onEvent(ApplicationImp.getInstance(), "41");
                        mLoginNewControl.showLoginDialog();//显示登陆
                        return;
                    }
                    onUmengEvent();
                    // The button stays disabled until a failure path or netChange enables it
                    // again; on success it stays disabled while the screen leaves.
                    mSave.setEnabled(false);
                    // On a retry the story that was already built is republished; otherwise
                    // genStory builds it first and then publishes it.
                    if (mStory != null) {
                        showProgressDialog(false, null);//显示加载的进度条
                        publishStory(mStory);
                    } else {
                        genStory();//生成故事
                    }
                }
            }
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.share_weibo_layout) {//分享微博
            //设置点击后的颜色
            if (mShareCircle) {
                mShareWeiboTxt.setSelected(false);
                mShareWeiboIcon.setSelected(false);
            } else {
                mShareWeiboTxt.setSelected(true);
                mShareWeiboIcon.setSelected(true);
            }
            mShareCircle = !mShareCircle;
        } else if (v.getId() == R.id.share_weixin_layout) {//分享微信
            if (mShareCircle) {
                mShareWeixinTxt.setSelected(false);
                mShareWeixinIcon.setSelected(false);
            } else {
                mShareWeixinTxt.setSelected(true);
                mShareWeixinIcon.setSelected(true);
            }
            mShareCircle = !mShareCircle;
        } else if (v.getId() == R.id.share_weixin_frend_layout) {//分享微信好友
            if (mShareFrend) {
                mShareWeixinFrendTxt.setSelected(false);
                mShareWeixinFrendIcon.setSelected(false);
            } else {
                mShareWeixinFrendTxt.setSelected(true);
                mShareWeixinFrendIcon.setSelected(true);
            }
            mShareFrend = !mShareFrend;
        } else if (v.getId() == R.id.show_all_layout) { //全部可见
            mShowAll = true;
            updateSecretLayout();
        } else if (v.getId() == R.id.show_self_layout) { //仅自己可见
            mShowAll = false;
            updateSecretLayout();
        } else if (v.getId() == R.id.btn_add_tag) {//添加标签
            // The number of tag views in mFL_view acts as the tag count, so at most three tags can
            // be added; a fourth tap only shows a toast.
            if (mFL_view.getChildCount() >= 3) {
                Toast.makeText(this, "最多只能添加3个标签", Toast.LENGTH_SHORT).show();
            } else {
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "17");//保存故事加标签
                Intent intent = new Intent(this, ActivitySetTag.class);
                // The current tags are passed on so the tag screen knows what is already chosen.
                intent.putStringArrayListExtra(TAG_LIST, mTagList);
                startActivityForResult(intent, TAG_REQUESTCODE);
            }
        } else if (v.getId() == R.id.ll_location_layout) {//位置
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "16");//保存故事加位置
            Intent intent = new Intent(getApplicationContext(),ActivitySelectLocation.class);
            // The current location, possibly null, is passed so the picker can start from it.
            intent.putExtra("location", location);
            startActivityForResult(intent, REQUESCODE_ACTIVITY_SELECT_LOCATION);
        }
    }

    /**
     * 更新秘密布局
     */
    private void updateSecretLayout() {
        // Keeps the two visibility options mutually exclusive in the view; it must run after every
        // change to mShowAll.
        if (mShowAll) {//全部可见
            mShowAllIcon.setSelected(true);
            mShowAllTxt.setSelected(true);
            mShowSelfIcon.setSelected(false);
            mShowSelfTxt.setSelected(false);
        } else {
            mShowAllIcon.setSelected(false);
            mShowAllTxt.setSelected(false);
            mShowSelfIcon.setSelected(true);
            mShowSelfTxt.setSelected(true);
        }
    }

    /**
     * 生成故事
     */
    private void genStory() {
        showProgressDialog(false, null);
        // The dialog shows 0% while the story is built, before any upload progress arrives.
        dialogLoading.setProgress(0);
        Story.StoryParam param = new Story.StoryParam();
        param.storyValue = mStoryValue;
        param.storyCover = mStoryCover;
        param.templateId = templeteID;
        param.musicId = mMusicId;
        Story.buildStory(param, new Story.OnStoryBuildedListener() {

            @Override
            public void onStoryBuilded(Story story) {
                LogUtil.e("qlc", "故事生成成功");
                // Builds can finish after the user left; a finishing activity ignores the result.
                if (ActivitySaveStory.this == null || ActivitySaveStory.this.isFinishing()) {
                    return;
                }
                // The story is kept before publishing so a failed upload can be retried from the
                // save button without rebuilding.
                mStory = story;
                publishStory(story);
                LogUtil.e("qlc", "story=" + story);
            }

            @Override
            public void onFailure() {
                if (ActivitySaveStory.this == null || ActivitySaveStory.this.isFinishing()) {
                    return;
                }
                // A failed build re-enables saving and leaves mStory null, so the next save builds
                // again.
                mSave.setEnabled(true);
                dismissProgressDialog();
                Toast.makeText(ActivitySaveStory.this, "生成故事失败", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void publishStory(final Story story) {
        // Title, visibility, tags and location are read again on each publish, so edits made
        // between retries are included.
        story.setTitle(mStoryTitleEdit.getText().toString().trim());
        if (mShowAll) {//全部可见
            story.setSecretFlag(1);
        } else {
            story.setSecretFlag(0);
        }
        // Tags are sent only when there are some, as a JSON array such as ["food","trip"]. With
        // none, the story's tags are cleared.
        if (mTagList.size() > 0) {
            story.setTags(new Gson().toJson(mTagList));
        } else {
            story.setTags(null);
        }
        Gson gson = new Gson();
        if (location != null) {
            // The location is sent as JSON of the MyLocation object; without one an empty string
            // is sent instead of null.
            story.setLocation(gson.toJson(location));
        } else {
            story.setLocation("");
        }
        // If the network is down, publishing stops before the request starts and mIsPublishing
        // stays false, so netChange has nothing to cancel.
        if (!Util.isNetworkConnected(this)) {
            mSave.setEnabled(true);
            Toast.makeText(this, "网络连接失败,请检查", Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
            return;
        }
        // Both flags are set before the request so a network change during the upload is caught;
        // mCanceled is reset so an earlier cancel doesn't affect this attempt.
        mIsPublishing = true;
        mCanceled = false;
        LogUtil.e("qlc", "开始上传故事");
        HTTPManager.saveStory(story, new HTTPCallback<StoryListItemBean>() {

            @Override
            public void onSuccess(final StoryListItemBean result) {
                if (ActivitySaveStory.this == null || ActivitySaveStory.this.isFinishing()) {
                    return;
                }
                mIsPublishing = false;
                // If netChange already cancelled this upload, a late success is ignored: the draft
                // is kept and nothing is shared.
                if (!mCanceled) {
                    if (!TextUtils.isEmpty(mStoryDraft)) {
                        StoryDraftDAO.getInstance().delete(mStoryDraft);
                    }
                    mPublished = true;
                    // The platform share uses a null media type. When it completes and the friend
                    // option is on, a second share to WeChat friends follows, so the two shares
                    // never run at the same time.
                    if (mShareCircle) {
                        ShareControl shareUtil = new ShareControl(ActivitySaveStory.this);
                        shareUtil.shareOnPlatform(mStoryCover, result.url, result.title, getString(R.string.share_story_on_other_content, result.title, ""), null, new SocializeListeners.SnsPostListener() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int eCode,
                                                   SocializeEntity entity) {
                                if (mShareFrend && !mHasShareFrend) {
                                    mHasShareFrend = true;
                                    ShareControl shareUtil = new ShareControl(ActivitySaveStory.this);
                                    shareUtil.shareOnPlatform(mStoryCover, result.url, result.title, getString(R.string.share_story_on_other_content, result.title, ""), SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onComplete(SHARE_MEDIA platform, int eCode,
                                                               SocializeEntity entity) {
                                        }
                                    });
                                }
                            }
                        });

                    }
                    // With the platform share off, a friend share goes straight to WeChat without
                    // a listener.
                    if (!mShareCircle && mShareFrend) {//只分享给微信好友
                        ShareControl shareUtil = new ShareControl(ActivitySaveStory.this);
                        shareUtil.shareOnPlatform(mStoryCover, result.url, result.title, getString(R.string.share_story_on_other_content, result.title, ""), SHARE_MEDIA.WEIXIN, null);
                    }
                    // The main screen opens right after the shares start, without waiting for them
                    // to finish; onResume also goes to the main screen because mPublished is set.
                    dismissProgressDialog();
                    goToMain();
                }
            }

            @Override
            public void onFailure(int code, String errorResult) {
                if (ActivitySaveStory.this == null || ActivitySaveStory.this.isFinishing()) {
                    return;
                }
                mIsPublishing = false;
                if (!mCanceled) {
                    mSave.setEnabled(true);
                    dismissProgressDialog();
                    // The server's error text is shown as is, and saving is enabled again; mStory
                    // is kept for a retry.
                    Toast.makeText(ActivitySaveStory.this, errorResult, Toast.LENGTH_SHORT).show();
                    LogUtil.e("wf", "error=" + errorResult);
                    LogUtil.e("wf", "code=" + code);
                }
            }
        }, new CustomMultipartEntity.ProgressListener() {
            @Override
            public void transferred(final int num) {
                LogUtil.e("qlc", "percent:" + num);
                // Progress updates come from the upload and are posted to the UI thread through
                // the decor view. 100 is skipped, so the bar stops at the last value below it
                // until the success callback closes the dialog.
                if (num != 100) {
                    getWindow().getDecorView().post(new Runnable() {

                        @Override
                        public void run() {
                            dialogLoading.setProgress(num);
                        }
                    });
                }
            }

            @Override
            public boolean isConnected() {
                // The multipart entity asks this to decide whether to go on, so a cancel from
                // netChange stops the transfer.
                return !mCanceled;
            }
        });
        // Runs right after the request is started, not after it ends, so the bar resets to 0 for
        // this attempt.
        dialogLoading.setProgress(0);
    }

    private void goToMain() {
        Intent intent = new Intent(ActivitySaveStory.this, ActivityMain.class);
        // CLEAR_TOP with SINGLE_TOP brings back a running ActivityMain and closes the activities
        // above it, this one included; should_refresh is passed so the main screen can reload.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("should_refresh", true);
        ActivitySaveStory.this.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The built story's folder is deleted whenever the screen is destroyed, after a publish or
        // not, so a later visit builds a new story.
        if (mStory != null && mStory.getBaseDir() != null) {
            FileUtil.deleteFolder(new File(mStory.getBaseDir()));
        }
        if (!TextUtils.isEmpty(mStoryTitleEdit.getText().toString().trim())) {
            MobclickAgent.onEvent(ApplicationImp.getInstance(), "44");//退出时已填写标题
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESCODE_ACTIVITY_SELECT_LOCATION) {
            // OK with a location shows address plus district with the "当前位置" text removed. A
            // non-OK result that still carries data clears the location; a result with no data,
            // such as a plain back press, keeps the current one.
            if (resultCode == RESULT_OK) {
                location = (MyLocation) data
                        .getSerializableExtra("location");
                if (location != null) {
                    String relocation = (location.getAddress() + location.getDistrict()).replace("当前位置", "");
                    tv_location.setText(relocation);
                }
            } else {
                if (data != null) {
                    location = null;
                    tv_location.setText("显示位置");
                }

            }
        } else if (requestCode == TAG_REQUESTCODE) {
            // Only a non-empty custom_tag adds a tag; handleTag also ignores an empty one.
            if (resultCode == RESULT_OK && data != null) {
                String tag = data.getStringExtra("custom_tag");
                handleTag(tag);
            }
        } else {
            // Every other request code is handed to the Umeng SSO handler, so a login started from
            // this screen can finish its authorization.
            UMSsoHandler sso = mController.getConfig().getSsoHandler(requestCode);
            if (sso != null) {
                sso.authorizeCallBack(requestCode, resultCode, data);
            }
        }

    }

    /**
     * 处理加的标签
     *
     * @param tag 标签的内容
     */
    private void handleTag(final String tag) {
        // Null or empty tags are dropped so mTagList and mFL_view never hold a blank entry.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        mTagList.add(tag);// 往保存新添加的标签的集合中添加
        final View view = View.inflate(this, R.layout.item_story_tag, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_recently_tag);
        tv.setText("# " + tag);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_del_tag);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFL_view.removeView(view);// 从标签布局中删除该条目
                // remove takes out the first equal string. With a duplicated tag the list still
                // keeps one copy per remaining view, so its size keeps matching the view count.
                mTagList.remove(tag);// 从维护标签的list中移除
                if (mFL_view.getChildCount() == 0) {// 如果有标签的view的数量变为0了，
                    mFL_view.setVisibility(View.GONE);// 把标签的布局隐藏
                    mIV_TagArrow.setVisibility(View.GONE);// 把标签旁边的那个右箭头隐藏了
                    findViewById(R.id.line_tag).setVisibility(View.VISIBLE);// 显示分割线
                }
            }
        });

        mFL_view.addView(view, new FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adding the first tag shows the tag area and its arrow and hides the divider; removing
        // the last tag does the reverse.
        if (mFL_view.getVisibility() == View.GONE) {// 如果标签的布局的可见性为隐藏，
            mFL_view.setVisibility(View.VISIBLE);// 则显示标签的布局
            mIV_TagArrow.setVisibility(View.VISIBLE);
            findViewById(R.id.line_tag).setVisibility(View.GONE);// 隐藏分割线
        }
    }
}
