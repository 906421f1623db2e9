/*
 * Previews a story in a WebView with background music and leads on to the save screen. initViews
 * configures the WebView and asks H5Manager for a local page to load. Once that page finishes, the
 * story string goes to a script function and the template's music starts. The music path comes
 * from the template record named by the "story_template" extra, and the picker result can replace
 * it. mShouldPlayMusic decides whether app visibility changes pause or resume the music; saving
 * clears it until the next onResume.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.TempleteTaskDAO;
import com.ralsadex.lehuo.manage.H5Manager;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.service.MusicService;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class ActivityStoryPreview extends ActivityBase implements View.OnClickListener{

	/**
	 * While true, app visibility changes pause or resume the music; saveStory clears it and
	 * onResume sets it again.
	 */
	private boolean mShouldPlayMusic = true;
	private static final int REQUEST_MUSIC_CHANGE = 101;

    private String mStoryValue;
    private WebView mWebView;
    private String mTempleteId;

    private String mCurrentMusicPath;
    private TempleteTaskInfo mTempleteTaskInfo;
    /**
     * Stays 0 until a track is picked in ActivityMusic; forwarded to the save screen as
     * "music_id".
     */
    private int mCurrentMusicId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_story_preview);
    }

    @Override
    protected void initViews(){
        mWebView = (WebView) findViewById(R.id.webview);


        // The debugging switch exists only from KitKat (API 19), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }    
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setEnableSmoothTransition(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // JSONObject.quote turns the story into an escaped JavaScript string literal, so
                // quotes or newlines in it cannot break the script: a"b becomes "a\"b".
                // mStoryValue and mCurrentMusicPath are set later in initViews, but page loading
                // is asynchronous on the UI thread, so this callback cannot run before initViews
                // returns.
                mWebView.loadUrl("javascript:Story.previewPages(" + JSONObject.quote(mStoryValue) + ")");
                MusicService.play(ActivityStoryPreview.this,mCurrentMusicPath);
                dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String errorHtml = "<div style='font-size:40px;height:40px; position:fixed; top:50%; margin-top:-30px; text-align: center; '>Page not found!</div>";
                // Replaces the page body with an error message by running a script, rather than
                // loading a new page.
                view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml+ "\"");
                Toast.makeText(ActivityStoryPreview.this, "加载预览失败", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });


        showProgressDialog();
        H5Manager.getInstance().getH5(new H5Manager.H5CallBack() {
            @Override
            public void onSuccess(String localPath) {
                LogUtil.e("=================",localPath);
                mWebView.loadUrl("file:///"+localPath);
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onError(String errMsg) {
                Toast.makeText(ActivityStoryPreview.this, "加载预览失败", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        });


        mTempleteId = getIntent().getStringExtra("story_template");

		TempleteTaskDAO dao = new TempleteTaskDAO();
		// The cast and getMusicFile assume a template record exists for the id passed in the
		// intent.
		mTempleteTaskInfo = (TempleteTaskInfo) dao.queryInfoById(mTempleteId);
        mCurrentMusicPath = mTempleteTaskInfo.getMusicFile();

        mStoryValue = getIntent().getStringExtra(ActivityStoryEdit.KEY_STORY_VALUE);
    }

    @Override
    protected void initListeners(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.music).setOnClickListener(this);
    }

	@Override
	protected void onResume() {
		// Coming back from the save screen or the music picker sets the flag again and resumes the
		// music.
		mShouldPlayMusic = true;
		MusicService.setMusicStatus(this, true);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		MusicService.stopMusic(this);
		super.onDestroy();
	}

	@Override
	protected void onAppVisibilityChanged(boolean isAppVisible) {
		super.onAppVisibilityChanged(isAppVisible);
		// With the flag set, leaving the app pauses the music and returning resumes it; after
		// saveStory, neither happens.
		if (mShouldPlayMusic){
			MusicService.setMusicStatus(this, isAppVisible);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
				case REQUEST_MUSIC_CHANGE:
					// On cancel the previous path is kept, but play still runs, so the earlier
					// track starts again.
					boolean isCancel = data.getBooleanExtra("cancel", false);
					if (!isCancel){
						mCurrentMusicPath = data.getStringExtra("music_path");
						mCurrentMusicId = data.getIntExtra("music_id", 0);
					}

					MusicService.play(this,mCurrentMusicPath);
					break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Music is stopped here as well as in onDestroy, so it ends as soon as the user leaves.
        MusicService.stopMusic(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            onBackPressed();
        } else if (v.getId() == R.id.save) {
			saveStory();
        } else if (v.getId()== R.id.music){
			// Records an analytics event, then opens the picker; the result arrives in
			// onActivityResult under REQUEST_MUSIC_CHANGE.
			MobclickAgent.onEvent(ApplicationImp.getInstance(), "14");
			startActivityForResult(new Intent(ActivityStoryPreview.this, ActivityMusic.class), REQUEST_MUSIC_CHANGE);
		}
    }

	private void saveStory() {
		MobclickAgent.onEvent(ApplicationImp.getInstance(), "15");
		Intent intent = new Intent(this, ActivitySaveStory.class);
        intent.putExtra(ActivityStoryEdit.KEY_STORY_VALUE, mStoryValue);
		intent.putExtra("music_id", mCurrentMusicId);
		// The cover and draft extras are forwarded unchanged from the intent that opened this
		// screen.
		intent.putExtra("story_cover", getIntent().getStringExtra("story_cover"));
		intent.putExtra("story_template",mTempleteId);
		intent.putExtra("story_draft", getIntent().getStringExtra("story_draft"));
		startActivity(intent);

		// Pauses the music and clears the flag, so visibility changes while the save screen is
		// open do not restart it.
		MusicService.setMusicStatus(this, false);
		mShouldPlayMusic = false;
	}
}
