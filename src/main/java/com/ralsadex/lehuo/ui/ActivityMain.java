/*
 * Hosts the main screen: a slide-out menu of navigation entries around a story fragment, plus the
 * user's avatar and name, an activity promo icon and a new-template hint. onCreate attaches the
 * fragment, checks for an app upgrade, registers two broadcast receivers, fills in the user info,
 * sizes the menu icons, loads gallery data and fetches the promo activity. Login state is read
 * from SharedPreferenceUtil keys such as "user_id", "user_head" and "user_nick_name", and updates
 * arrive through the "loginbroadcast" receiver. Several paths cast currentFragment to
 * FragmentHotStory, so the attached fragment must be that type.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.GalleryHelper;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.manage.FontManager;
import com.ralsadex.lehuo.manage.H5Manager;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.manage.MyDownLoadManager;
import com.ralsadex.lehuo.model.ActBean;
import com.ralsadex.lehuo.model.MyLocation;
import com.ralsadex.lehuo.model.VersionBean;
import com.ralsadex.lehuo.template.TempleteHttpCallBackNew;
import com.ralsadex.lehuo.ui.dialog.DialogDowload;
import com.ralsadex.lehuo.ui.fragment.FragmentHotStory;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.CircleImageView;
import com.ralsadex.lehuo.widget.SliderMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;

public class ActivityMain extends ActivityBase implements View.OnClickListener {

    /**
     * Request code for the scanner, also reused for the settings screen, so a RESULT_OK from
     * either one resets the header to the logged-out view in onActivityResult.
     */
    private static final int SCANNING_REQUEST_CODE = 1;

    int count = 100;
    /**
     * Boolean intent extra read in initParams; when true the new-template hint starts out visible.
     */
    public final static String NEW_TEMPLETE_KEY = "new_templety";
    /**
     * Boolean extra checked in onNewIntent; when true the story fragment reloads its data.
     */
    public static final String SHOULD_REFRESH = "should_refresh";
    private MyLocation location;
    private View mNewTempleteTip;
    private boolean hasNewTemplete;
    private final int REQUEST_SETTING_CODE = 0x1;
    /**
     * Request code for ActivityMyStory; a RESULT_OK result makes the fragment reload its cached
     * data.
     */
    public final int REQUEST_MY_STORY_CODE = 0x2;
    /**
     * 当前slidingMenu
     */
    private SliderMenu mSliderMenu;
    /**
     * 草稿
     */
    private TextView tv_draft_story;
    /**
     * 我的故事
     */
    private TextView tv_my_story;
    private TextView tv_cloud_album;
    private TextView tv_scan;
    /**
     * 设置
     */
    private TextView tv_setting_story;
    /**
     * 热门故事
     */
    private TextView tv_hot_story;
    /**
     * 创建故事
     */
    private View iv_create;
    private View menu;
    private CircleImageView civ_head;
    private TextView tv_user_name;
    private TextView tv_version;

    private ActBean mActBean;
    private ImageView mIv_ActIcon;

    private Fragment currentFragment;
    private FragmentManager mFragmentManager;
    private MyDownLoadManager downloadManager;
    private LoginControl loginControl;
    private LoginControl loginUtilsGetInfo;
    /**
     * Time of the last back press that showed the exit toast; starts at 0, so the first press
     * always shows the toast.
     */
    private long mTime;
    private View mDialogView;
    private View btn_start_create;
    private View btn_see;

    /**
     * Set when the server demands a forced upgrade; while true, onBackPressed does nothing, so the
     * download dialog can't be backed out of through this activity.
     */
    protected boolean hasForceUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Relies on initParams having already set mFragmentManager and currentFragment; otherwise
        // the transaction or the fragment is null.
        attachFragment(R.id.fg_story, currentFragment);
        getVersion();
        registReciver();
        userinfo();
        setTextViewDrwable();
        GalleryHelper.loadGalleryData(false, null);
        // Runs after the views exist, because the callback shows or hides mIv_ActIcon.
        getAct();
    }

    private void getAct() {
        HTTPManager.getActivity(new HTTPCallback<ActBean>() {
            @Override
            public void onSuccess(ActBean result) {
                // A non-null result both stores mActBean and makes the icon visible, so the icon's
                // click handler can read mActBean. A failure leaves the icon as it is.
                if (null != result) {
                    mActBean = result;
                    mIv_ActIcon.setVisibility(View.VISIBLE);
                    ImageManager.getImageLoader(ActivityMain.this).displayImage(mActBean.getIcon(), mIv_ActIcon, ImageManager.getCommonOptionWithoutImage());

                } else {
                    mIv_ActIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
            }
        });
    }

    /**
     * 设置左侧listview文字的Drwable的宽高
     */
    private void setTextViewDrwable() {
        setTextViewDrwable(tv_hot_story);
        setTextViewDrwable(tv_draft_story);
        setTextViewDrwable(tv_setting_story);
        setTextViewDrwable(tv_my_story);
        setTextViewDrwable(tv_cloud_album);
        setTextViewDrwable(tv_scan);
    }

    private void userinfo() {
        if (!UserUtils.isUnLogin()) {
            fillUserInfo();
        } else {
            tv_user_name.setText("未登录");
        }
    }

    private void registReciver() {
        registerReceiver(mNewTempleteReceiver, new IntentFilter("tcl.lehuo.new.templete"));
        // From API 33 the login receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps don't reach it. The template receiver is registered without a flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReciverLoginStatus, new IntentFilter("loginbroadcast"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReciverLoginStatus, new IntentFilter("loginbroadcast"));
        }
    }

    /**
     * 注销
     */
    @Override
    protected void onDestroy() {
        // Both receivers registered in registReciver must be unregistered here, or the activity
        // leaks them.
        unregisterReceiver(mNewTempleteReceiver);
        unregisterReceiver(mReciverLoginStatus);
        super.onDestroy();
    }

    @Override
    public void initParams() {
        mFragmentManager = getSupportFragmentManager();
        // The fragment chosen here is later cast to FragmentHotStory in onNewIntent,
        // onActivityResult and the login receiver.
        currentFragment = FragmentHotStory.getInstatnce();
        downloadManager = new MyDownLoadManager();
        loginControl = new LoginControl(this, null);
        // Read here so that initViews can set the hint's visibility from it.
        hasNewTemplete = getIntent().getBooleanExtra(NEW_TEMPLETE_KEY, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any new intent brought to this activity closes the slide menu first, so the content is
        // visible.
        mSliderMenu.closeMenu();
        if (intent.getBooleanExtra(SHOULD_REFRESH, false)) {
            ((FragmentHotStory) currentFragment).loadMyData();
        }
    }

    @Override
    public void initListeners() {
        tv_my_story.setOnClickListener(this);
        tv_cloud_album.setOnClickListener(this);
        tv_draft_story.setOnClickListener(this);
        tv_setting_story.setOnClickListener(this);
        tv_scan.setOnClickListener(this);
        menu.setOnClickListener(this);
        civ_head.setOnClickListener(this);
        iv_create.setOnClickListener(this);
        downloadManager.setOnProgressListener(new MyDownLoadManager.ProgressManagerInterface() {
            @Override
            public void progress(int idTemplate, int progress) {
                // Download progress is ignored; the listener is set but does nothing.
                return;
            }

        });
        tv_hot_story.setOnClickListener(this);
        mIv_ActIcon.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        mNewTempleteTip = findViewById(R.id.new_templete_tip);
        mSliderMenu = (SliderMenu) findViewById(R.id.drawer_layout);
        tv_draft_story = (TextView) findViewById(R.id.tv_draft_story);
        tv_my_story = (TextView) findViewById(R.id.tv_my_story);
        tv_cloud_album = (TextView) findViewById(R.id.tv_cloud_album);
        tv_setting_story = (TextView) findViewById(R.id.tv_setting_story);
        tv_hot_story = (TextView) findViewById(R.id.tv_hot_story);

        iv_create = findViewById(R.id.iv_create);
        tv_scan = (TextView) findViewById(R.id.tv_scan);
        menu = findViewById(R.id.menu);
        civ_head = (CircleImageView) findViewById(R.id.civ_head);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_version = (TextView) findViewById(R.id.tv_version);
        // Version text is the app name followed directly by the version string, for example "name"
        // + "1.0" gives "name1.0". fillUserInfo sets the same text again.
        tv_version.setText(getResources().getString(R.string.app_name) + Util.getAppVersion(this));
        LogUtil.e("zc", "== hasNewTemplete in main" + hasNewTemplete);
        mNewTempleteTip.setVisibility(hasNewTemplete ? View.VISIBLE : View.GONE);
        // May show the first-run guide, whose buttons are routed back to onClick.
        paintFirstView();

        mIv_ActIcon = (ImageView) findViewById(R.id.iv_act);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu:
                mSliderMenu.toggle();
                break;

            // Hides the new-template hint once the user goes to pick a template.
            case R.id.iv_create:
                startActivity(new Intent(getApplicationContext(), ActivitySelectTemplete.class));
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "2");
                mNewTempleteTip.setVisibility(View.GONE);
                break;
            case R.id.iv_act:
                Intent act_intent = new Intent(this, ActivityActDetail.class);
                // mActBean is only set by a successful getAct, which is also what makes this icon
                // visible.
                act_intent.putExtra("ACT_URL", mActBean.getUrl());
                startActivity(act_intent);
                break;
            case R.id.btn_start_create:
                //新手提示开始创作
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "27");
                startActivity(new Intent(getApplicationContext(), ActivitySelectTemplete.class));
                closeGuideDialog();
                break;
            case R.id.btn_see:
                closeGuideDialog();
                break;
            case R.id.tv_my_story:
                // An empty "user_id" preference counts as logged out and shows the login dialog
                // instead of opening the screen. The analytics event is sent in both cases.
                if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("user_id"))) {
                    loginControl.showLoginDialog();
                } else {
                    Intent intent = new Intent(this, ActivityMyStory.class);
                    startActivityForResult(intent, REQUEST_MY_STORY_CODE);
                }
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "32");
                break;
            case R.id.tv_hot_story:
                // The hot story content is already shown, so this entry only toggles the menu.
                mSliderMenu.toggle();
                break;
            case R.id.civ_head:
                // Tapping the avatar only matters when logged out; for a logged-in user it does
                // nothing.
                if (UserUtils.isUnLogin()) {
                    loginControl.showLoginDialog();
                }
                break;
            case R.id.tv_scan:
                Intent intent = new Intent();
                intent.setClass(this, ActivityCapture.class);
                // CLEAR_TOP removes any activities above an existing ActivityCapture in the task
                // rather than stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNING_REQUEST_CODE);
                break;
            case R.id.tv_cloud_album:
                if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("user_id"))) {
                    loginControl.showLoginDialog();
                } else {
                    startActivity(new Intent(this, ActivityCloudGallery.class));
                }
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "34");
                break;

            case R.id.tv_draft_story:
                //草稿箱
                Intent draftIntent = new Intent(this, ActivityDrafts.class);
                startActivity(draftIntent);
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "35");
                break;

            case R.id.tv_setting_story:
                MobclickAgent.onEvent(ApplicationImp.getInstance(), "1");
                startActivityForResult(new Intent(getApplicationContext(), ActivitySetting.class), SCANNING_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // During a forced upgrade, back presses are swallowed entirely.
        if (hasForceUpgrade) {
            return;
        }
        // An open menu is closed first, so one back press closes the menu and only later presses
        // count toward exit.
        if (mSliderMenu.isOpened()) {
            mSliderMenu.closeMenu();
            return;
        }
        exit();

    }

    /**
     * 退出程序
     */
    private void exit() {
        long time = System.currentTimeMillis();
        // Needs two presses within 2000 ms to exit. For example, a press at 10000 ms shows the
        // toast and stores 10000; a press at 11500 ms gives 1500, which is not above 2000, so the
        // app exits. A press at 12500 ms would give 2500 and only show the toast again.
        if (time - mTime > 2000) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
            mTime = time;
        } else {
            // The kill is posted to the UI thread's queue so finish() below runs first; the
            // process is then killed and System.exit(1) is called.
            getWindow().getDecorView().post(new Runnable() {

                @Override
                public void run() {
                    // Any exception from the analytics shutdown is swallowed so the process kill
                    // still happens.
                    try {
                        MobclickAgent.onKillProcess(getApplicationContext());

                    } catch (Exception e) {

                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            finish();
        }
    }


    private void attachFragment(int containerViewId, Fragment fragment) {
        // Replaces whatever is in the fg_story container and records the fragment as current, so
        // later casts act on this instance.
        mFragmentManager.beginTransaction().replace(R.id.fg_story, fragment).commit();
        currentFragment = fragment;
    }

    /**
     * Thin public wrappers over the progress dialog helpers inherited from ActivityBase.
     */
    public void showDialog() {
        showProgressDialog();
    }

    public void closeDialog() {

        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK under this code switches the UI to logged out: default name text, default
        // avatar and the fragment's logout view.
        if (requestCode == SCANNING_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                tv_user_name.setText("未登录");
                civ_head.setImageResource(R.drawable.default_head_icon);
                ((FragmentHotStory) currentFragment).setLogoutView();
            }
        } else if (requestCode == REQUEST_MY_STORY_CODE) {
            if (resultCode == RESULT_OK) {
                ((FragmentHotStory) currentFragment).loadMyCacheData();
            }
        } else {

            /**使用SSO授权必须添加如下代码 */
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            // Request codes other than the two above are passed to the social SSO handler for that
            // code, if there is one.
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
        // Called after the local handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cleared on the first gain of window focus; nothing else in this class reads it.
     */
    private boolean isFirst = true;

    @Override
    protected void onStop() {
        super.onStop();
    }

    private BroadcastReceiver mNewTempleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A new-template broadcast shows the hint; it is hidden again when the create button
            // is tapped.
            mNewTempleteTip.setVisibility(View.VISIBLE);
            LogUtil.e("zc", "== receiver in main");
        }
    };
    /*** 登陆 广播**/
    private BroadcastReceiver mReciverLoginStatus = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A true "login" extra means the user logged in: refresh the header and reload the
            // fragment. Otherwise the stored user data is cleared and the UI is reset to logged
            // out.
            boolean result = intent.getBooleanExtra("login", false);
            if (result) {
                fillUserInfo();
                ((FragmentHotStory) currentFragment).loadMyData();
            } else {
                tv_user_name.setText("未登录");
                UserUtils.cleanUserData();
                civ_head.setImageResource(R.drawable.default_head_icon);
                ((FragmentHotStory) currentFragment).setLogoutView();
            }
        }
    };

    private void fillUserInfo() {
        String imageUri = SharedPreferenceUtil.getStringData("user_head");
        String userName = SharedPreferenceUtil.getStringData("user_nick_name");
        String nickName = SharedPreferenceUtil.getStringData("user_nick_name");
        // A loading text is shown first and replaced once cached or fetched info is available.
        tv_user_name.setText(getString(R.string.loading_user_info));
        // A network fetch happens only when all cached fields are empty; any cached value is shown
        // directly.
        if (TextUtils.isEmpty(imageUri) && TextUtils.isEmpty(userName) && TextUtils.isEmpty(nickName)) {
            loginUtilsGetInfo = new LoginControl(this, new LoginControl.OnSimpleGetInfoResult() {
                // number of failed lookups, kept across callbacks to limit retries
                private int count;

                @Override
                public void onResult(int code) {
                    if (200 == code) {
                        ImageManager.getImageLoader(ActivityMain.this).displayImage(SharedPreferenceUtil.getStringData("user_head"), civ_head, ImageManager.getCommonOption(null,
                                R.drawable.default_head_icon, R.drawable.default_head_icon, R.drawable.default_head_icon));
                        if (!TextUtils.isEmpty(SharedPreferenceUtil.getStringData("user_nick_name"))) {
                            tv_user_name.setText(SharedPreferenceUtil.getStringData("user_nick_name"));
                        }
                    } else {
                        // The counter starts at 0, so there are three retries: failures with
                        // counts 0, 1 and 2 call getUserInfo again, and the fourth failure (count
                        // 3) sets the empty text. That makes four requests in total.
                        if (count++ < 3) {
                            getUserInfo();
                        } else {
                            tv_user_name.setText(getString(R.string.empty));
                        }
                    }
                }
            });
            // The first request; later ones come from the callback above.
            getUserInfo();
        } else {
            ImageManager.getImageLoader(this).displayImage(imageUri, civ_head, ImageManager.getCommonOption(null,
                    R.drawable.default_head_icon, R.drawable.default_head_icon, R.drawable.default_head_icon));
            if (!TextUtils.isEmpty(userName)) {
                tv_user_name.setText(userName);
            }
        }

        tv_version.setText(getResources().getString(R.string.app_name) + Util.getAppVersion(this));
    }

    private void getUserInfo() {
        // A "login_type" of 1 fetches the profile from the Sina platform; any other value,
        // including a missing one, uses WeChat. loginUtilsGetInfo must already have been created
        // by fillUserInfo.
        if (SharedPreferenceUtil.getIntData("login_type") == 1) {
            loginUtilsGetInfo.getUserInfo(SHARE_MEDIA.SINA, false);
        } else {
            loginUtilsGetInfo.getUserInfo(SHARE_MEDIA.WEIXIN, false);
        }
    }

    /**
     * Same start action as the create button in onClick, but it leaves the new-template hint as it
     * is.
     */
    public void create(View v) {
        MobclickAgent.onEvent(ApplicationImp.getInstance(), "2");
        startActivity(new Intent(getApplicationContext(), ActivitySelectTemplete.class));

    }

    /**
     * pop the layout
     */
    private void paintFirstView() {
        // The guide is shown only while "isFirst1" is empty. Saving "1" right after means it
        // appears once per install, on the first launch.
        if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("isFirst1"))) {
            mDialogView = View.inflate(this, R.layout.dialog_my_no_story_tips, null);
            btn_start_create = mDialogView.findViewById(R.id.btn_start_create);
            btn_see = mDialogView.findViewById(R.id.btn_see);
            btn_start_create.setOnClickListener(this);
            btn_see.setOnClickListener(this);
            showGuideDialog(mDialogView);
            SharedPreferenceUtil.saveStringData("isFirst1", "1");
        } else {
            closeGuideDialog();
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && isFirst) {
            isFirst = false;
        }
    }

    /**
     * Each menu TextView must have a left compound drawable, since index 0 is used without a null
     * check. setCompoundDrawables uses the bounds set here instead of the intrinsic size, which
     * fixes the icon at 22 dp square.
     */
    private void setTextViewDrwable(TextView v) {
        Drawable[] drawables = v.getCompoundDrawables();

        drawables[0].setBounds(0, 0, Util.dip2px(
                        getApplicationContext(), 22.0F),
                Util.dip2px(getApplicationContext(),
                        22.0F));
        v.setCompoundDrawables(drawables[0], drawables[1], drawables[2],
                drawables[3]);
    }

    private void getVersion() {
        HTTPManager.getVersion(Util.getAppVersionCode(this), new HTTPCallback<VersionBean>() {
            @Override
            public void onSuccess(VersionBean result) {
                LogUtil.e("zc", "check version result: \n" + result);
                // A haveNew of 0 means no new version, so the regular update check runs. A new
                // version with upgradeType 1 forces a download dialog and blocks back presses; any
                // other type falls back to the regular check, as does a failed request.
                if (result.getHaveNew() == 0) {
                    Util.openUpdateCheck(ActivityMain.this);
                } else {
                    if (result.getNewVersion().upgradeType == 1) {
                        hasForceUpgrade = true;
                        DialogDowload dialogDowload = new DialogDowload(ActivityMain.this, result.getNewVersion().url);
                        dialogDowload.show();
                    } else {
                        Util.openUpdateCheck(ActivityMain.this);

                    }
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                Util.openUpdateCheck(ActivityMain.this);
            }
        });
    }

    /**
     * 获取所有模板
     */
    private void getTemplate() {
        // The local template list is requested only while "loadLocalTemplete" is false. The full
        // list is requested every time.
        boolean hasLocal = SharedPreferenceUtil.getBooleanData("loadLocalTemplete");
        if (!hasLocal) {
            HTTPManager.getTemplteLocalList(ApplicationImp.getInstance());
        }
        HTTPManager.getAllTempleteList(new TempleteHttpCallBackNew(ApplicationImp.getInstance()));
    }

    /**
     * 获取H5模板
     */
    private void updateH5Tmplete() {
        // The bundled H5 templates are saved once, guarded by the "isFirstLoadH5" preference,
        // before asking for an update. The update callbacks ignore every outcome.
        if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("isFirstLoadH5"))) {
            H5Manager.getInstance().saveDefaultH5Templete();
            SharedPreferenceUtil.saveStringData("isFirstLoadH5", "1");
        }
        H5Manager.getInstance().updateH5(new H5Manager.H5CallBack() {
            @Override
            public void onSuccess(String path) {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void loadFonts() {
        // Starts a font load with a callback that ignores the resulting list.
        FontManager.getInstance().loadFont(this, new FontManager.FontCallback() {
            @Override
            public void onFinish(ArrayList<String> list) {
            }
        });
    }
}
