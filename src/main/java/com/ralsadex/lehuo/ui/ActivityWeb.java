/*
 * Shows a story's web page in a WebView under a title bar and a bottom bar that slide away after
 * the page loads and come back on a single tap. It also shows a like count fetched from the
 * server, lets a logged-in user toggle the like, and shares the story with its cover image. When
 * the story has a template, it looks up the template's download task on a background thread and
 * lets the user download it and open the album screen. UI changes from that thread and from the
 * template download arrive as messages on mHandler on the main thread, which keeps isDownloading
 * and isShowing in step. loadUrl in onCreate needs url and wb_view already assigned by the
 * initParams and initViews overrides.
 */
package com.ralsadex.lehuo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.PraiseBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.share.SharePopupMenu;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityWeb extends ActivityBase {

	private String url;
	private WebView wb_view;
	private ImageView iv_back, iv_praise, iv_right_share;
	private ProgressBar bar;
	/**
	 * 0 means the user has not liked the story and any other value means liked; it is seeded from
	 * the server's isLike and flipped by each counted praise tap.
	 */
	private int status;
	private TextView tv_count;
	private PraiseBean praiseResult;
	private StoryListItemBean story;
	private View tv_create, ll_bottom, title_layout, ll_inner_bottom;
	/**
	 * isFirst lets the setup in onWindowFocusChanged run only on the first focus gain; clickable
	 * turns false on the fifth praise tap and stays false.
	 */
	private boolean isFirst = true, clickable = true;
	private int clickCount;
	private View rl_progress;
	private ProgressBar myProgressBar;
	private TextView tv_progress;
	/**
	 * Set when the WebView was blanked before opening the album, so onResume reloads the story
	 * page on return.
	 */
	protected boolean hasLoadOther;
	/**
	 * Cover scaled to 400 by 400 for sharing; it stays null until the cover loads and is recycled
	 * in onDestroy.
	 */
	private Bitmap bitmap;
	private ImageView imageView;
	public static final String URLDETAIL = "urlDetail"; // URL
	protected TempleteTaskInfo templeteTaskInfo;
	/**
	 * Key "<templateId>&activityweb" under which mHandler was passed to the download task; it
	 * stays null until a download is started from this screen.
	 */
	private String mHandlerKey;
	/**
	 * While true, the auto-hide message leaves the bars in place so the download progress stays
	 * visible.
	 */
	private boolean isDownloading = false;
	private boolean isShowing = true;

	private final int MSG_ANIMATION = 2;
	private final int MSG_LOAD_DB_DATA = 3;
	/**
	 * Runs on the main thread and handles the auto-hide, the database lookup result and the
	 * template download events.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (ActivityWeb.this == null || ActivityWeb.this.isFinishing()) {
				return;
			}
			TempleteTaskInfo taskInfo = null;
			if (msg.obj != null) {
				try {
					taskInfo = (TempleteTaskInfo) msg.obj;
				} catch (Exception e) {
				}
			}
			switch (msg.what) {
			// Auto-hide: slides the title bar up and the bottom bar down by 175 dp over 200 ms,
			// only if they are showing and nothing is downloading.
			case MSG_ANIMATION:
				if (isDownloading == false) {
					if (isShowing == true) {
						Util.animateTranslationY(title_layout, 0,
								-Util.dip2px(getApplicationContext(), 175), 200);
						if (ll_bottom.getVisibility() == View.VISIBLE) {
							Util.animateTranslationY(ll_bottom, 0, Util.dip2px(
									getApplicationContext(), 175), 200);
						}
						isShowing = false;
					}
				}
				break;
			// Arrives after judgeTemplete's background query has written templeteTaskInfo; the
			// template section shows only if a task was found.
			case MSG_LOAD_DB_DATA:
				if (templeteTaskInfo != null) {
					ll_inner_bottom.setVisibility(View.VISIBLE);
				} else {
					ll_inner_bottom.setVisibility(View.GONE);
				}
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_ERROR:
				isDownloading = false;
				rl_progress.setVisibility(View.GONE);
				tv_create.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
				break;
			// Copies the reported progress into the stored task before showing it, so a progress
			// of 42 gives a bar at 42 and the text ending "42%".
			case TempleteTaskInfo.MSG_DOWNLOAD_PROGRESS:
				rl_progress.setVisibility(View.VISIBLE);
				tv_create.setVisibility(View.GONE);
				isDownloading = true;
				if (taskInfo != null) {
					templeteTaskInfo.progress = taskInfo.progress;
					setLoadProssgress(taskInfo.progress);
				}
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_START:
				rl_progress.setVisibility(View.VISIBLE);
				tv_create.setVisibility(View.GONE);
				isDownloading = true;
				break;
			// Opens the album with the template id and image count, then blanks the WebView and
			// sets hasLoadOther so onResume reloads the story.
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_FINISH:
				isDownloading = false;
				if (this != null && !ActivityWeb.this.isFinishing()) {
					ActivityAlbum.startWithTemplete(ActivityWeb.this, story.templateId + "", templeteTaskInfo.getImageCount());
					wb_view.loadUrl("about:blank");
					hasLoadOther = true;
					rl_progress.setVisibility(View.GONE);
					tv_create.setVisibility(View.VISIBLE);
				}
				isDownloading = false;
				break;
			case TempleteTaskInfo.MSG_DOWNLOAD_UNZIP_STOP:
				isDownloading = false;
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		loadUrl();
	}

	@Override
	protected void onPause() {
		wb_view.onPause();
		super.onPause();
	}

	@Override
	protected void initParams() {
		super.initParams();
		// The "story" extra must be present, because its url is read on the next lines.
		story = (StoryListItemBean) getIntent().getSerializableExtra("story");
		praiseResult = new PraiseBean();
		// Never added to the layout; it only gives the image loader a target so the cover can be
		// captured as a bitmap.
		imageView = new ImageView(this);
		url = story.url;
		gesture = new GestureDetector(this, new GestureListener());
	}

	@Override
	protected void initViews() {
		super.initViews();
		wb_view = (WebView) findViewById(R.id.wb_view);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_right_share = (ImageView) findViewById(R.id.iv_right_share);
		bar = (ProgressBar) findViewById(R.id.progress_load_web);
		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_create = findViewById(R.id.tv_create);
		ll_bottom = findViewById(R.id.ll_bottom);
		title_layout = findViewById(R.id.title_layout);
		ll_inner_bottom = findViewById(R.id.ll_inner_bottom);
		rl_progress = findViewById(R.id.rl_progress);
		myProgressBar = (ProgressBar) findViewById(R.id.progress_down_template);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once, on the first time the window gains focus.
		if (hasFocus && isFirst) {
			judgeTemplete();
			isFirst = false;
			getLikeCount();
			ImageManager.getImageLoader(ActivityWeb.this).displayImage(
					story.coverPic, imageView, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							bitmap = BitmapUtil.getBitmapByBitmap(loadedImage,
									400, 400);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		wb_view.getSettings().setJavaScriptEnabled(true);// 打开JavaScripte功能
		wb_view.getSettings().setLoadWithOverviewMode(true);
		// Appends " AppBeautifulStory/" and the app version to the default user agent, so pages
		// can tell they run inside the app.
		wb_view.getSettings().setUserAgentString(
				wb_view.getSettings().getUserAgentString() + " AppBeautifulStory/"
						+ Util.getAppVersion(this));
		// setMediaPlaybackRequiresUserGesture exists only from API 17; turning it off lets pages
		// start media without a tap.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			wb_view.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		wb_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		wb_view.getSettings().setDefaultTextEncodingName("UTF-8");
		wb_view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setProgress(newProgress);
				// At 100 the page has finished, so the bars are scheduled to hide and the progress
				// bar is reset to 0.
				if (newProgress == 100) {
					mHandler.sendEmptyMessage(MSG_ANIMATION);
					bar.setProgress(0);
				}
				super.onProgressChanged(view, newProgress);
			}

		});

		wb_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityWeb.this.finish();
			}
		});

		iv_right_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the scaled cover bitmap if it has loaded, otherwise the cover URL string.
				SharePopupMenu myPopupMenu = new SharePopupMenu(ActivityWeb.this, bitmap != null ? bitmap : story.coverPic, getString(R.string.share_story_on_other_content,
                                 			             		 story.title,
                                 			             		 story.url), story.title, story.url, false);
				myPopupMenu.setAnimationStyle(R.style.PopupAnimation);
				if (myPopupMenu.isShowing()) {
					myPopupMenu.dismiss();
				} else {
					myPopupMenu.showAtLocation((View) findViewById(R.id.rl_layout),
							Gravity.BOTTOM, 0, 0);
					myPopupMenu.isShowing();
				}
			}
		});

		iv_praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A user who is not logged in gets the login dialog, and the tap is not counted.
				if (UserUtils.isUnLogin()) {
					LoginControl loginControl = new LoginControl(ActivityWeb.this, null);
					loginControl.showLoginDialog();
				} else {
					// Taps one to four toggle the like; the fifth sets clickable to false, and
					// from then on every tap only shows the toast.
					clickCount++;
					if (clickCount == 5) {
						clickable = false;
					}
					if (clickable) {
						// The count and icon change before the request is sent with a null
						// callback, so a failed request leaves the local state as changed.
						if (status == 0) {
							praiseResult.setLikeCount(praiseResult
									.getLikeCount() + 1);
							iv_praise.setImageResource(R.drawable.liked);
							tv_count.setText(praiseResult.getLikeCount() + "");
							status = 1;
							HTTPManager.likestory(story.storyId + "", null);

						} else {
							praiseResult.setLikeCount(praiseResult
									.getLikeCount() - 1);
							iv_praise.setImageResource(R.drawable.like);
							tv_count.setText(praiseResult.getLikeCount() + "");
							status = 0;
							HTTPManager.unLikestory(story.storyId + "", null);
						}
					} else {
						Toast.makeText(ActivityWeb.this.getApplicationContext(), "对不起不能执行此操作了", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
		tv_create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Already downloaded opens the album; not downloading starts a download reporting
				// to mHandler; already downloading with no key yet shows the current progress and
				// calls startDownload with this screen's handler and key.
				if (templeteTaskInfo != null) {
					if (templeteTaskInfo.isDownLoad()) {
						// 下载成功
						MobclickAgent.onEvent(ApplicationImp.getInstance(), "28");
					   ActivityAlbum.startWithTemplete(ActivityWeb.this, story.templateId + "", templeteTaskInfo.getImageCount());

						wb_view.loadUrl("about:blank");
						hasLoadOther = true;
					} else if (!templeteTaskInfo.isDownLoading()) {
						mHandlerKey = templeteTaskInfo.getTemplateId()
								+ "&activityweb";
						templeteTaskInfo.startDownload(getApplicationContext(),
								mHandler, mHandlerKey);
					} else {
						if (TextUtils.isEmpty(mHandlerKey)) {
							mHandlerKey = templeteTaskInfo.getTemplateId()
									+ "&activityweb";
							setLoadProssgress(templeteTaskInfo
									.getDownloadingProgress());
							templeteTaskInfo.startDownload(
									getApplicationContext(), mHandler,
									mHandlerKey);
						}
					}
				}
			}
		});
		wb_view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch goes to the gesture detector so single taps can toggle the bars; the
				// detector's result is returned as whether the touch was used.
				return gesture.onTouchEvent(event);
			}
		});

	}
	
	private void loadUrl() {
		// Without a network only a toast is shown and nothing loads; onResume reloads only when
		// hasLoadOther is set.
		if (!Util.isNetworkConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		} else {
			wb_view.loadUrl(url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		wb_view.onResume();
		if (hasLoadOther) {
		   wb_view.loadUrl(url);
		   hasLoadOther = false;
		}
	}

	
	@Override
	protected void onDestroy() {
		// The bitmap is recycled once and the field cleared, so a later check sees null rather
		// than a recycled bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		 wb_view.destroy();
		// mHandlerKey is null when no download was started here, and then there is no handler to
		// remove.
		if (templeteTaskInfo != null && mHandlerKey != null) {
			templeteTaskInfo.removeHandler(mHandlerKey);
		}
		super.onDestroy();
	}

	private void getLikeCount() {
		// The count and praise views become visible only on success; on failure only the unliked
		// icon is set.
		HTTPManager.getLikeCount(story.storyId + "",
				new HTTPCallback<PraiseBean>() {

					@Override
					public void onSuccess(com.ralsadex.lehuo.model.PraiseBean result) {
						// A null result keeps the current PraiseBean, which at first is the empty
						// one made in initParams.
						if (result != null) {
							praiseResult = result;
						}
						if (ActivityWeb.this == null || ActivityWeb.this.isFinishing()) {
							return;
						}
						ActivityWeb.this.tv_count.setVisibility(View.VISIBLE);
						ActivityWeb.this.iv_praise.setVisibility(View.VISIBLE);
						tv_count.setText(praiseResult.getLikeCount() + "");
						status = praiseResult.getIsLike();
						if (praiseResult.getIsLike() == 0) {
							// 未点赞
							iv_praise.setImageResource(R.drawable.like);
						} else {
							iv_praise.setImageResource(R.drawable.liked);
						}
					}

					@Override
					public void onFailure(int code, String errorMsg) {
						if (ActivityWeb.this == null || ActivityWeb.this.isFinishing()) {
							return;
						}
						iv_praise.setImageResource(R.drawable.like);
					}

				});

	}

	private void judgeTemplete() {
		// A null or -1 templateId means no template, so the section is hidden at once without a
		// database query.
		if (story.templateId != null && story.templateId != -1) {
			// The database query runs off the main thread; the field is written first and the
			// message posted after, so the handler reads the result.
			new Thread(new Runnable() {

				@Override
				public void run() {
					DBControl dbManager = DBControl.getInstance();
					templeteTaskInfo = dbManager
							.queryTaskInfoById(story.templateId + "");

					mHandler.sendEmptyMessage(MSG_LOAD_DB_DATA);
				}
			}).start();

		} else {
			ll_inner_bottom.setVisibility(View.GONE);
		}

	}

	/**
	 * For example, 65 puts the bar at 65 and the text ending "65%".
	 */
	private void setLoadProssgress(int progress) {
		myProgressBar.setProgress(progress);
		tv_progress.setText("准备模版 " + progress + "%");
	}

	GestureDetector gesture;
	/**
	 * Only a confirmed single tap does anything; every other callback does nothing and returns
	 * false.
	 */
	private class GestureListener implements
			GestureDetector.OnGestureListener,
			GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Drops any pending auto-hide so it cannot undo this tap's toggle.
			mHandler.removeMessages(MSG_ANIMATION);

			// Shown bars with no download are hidden; otherwise the bars slide back in and an
			// auto-hide is scheduled 2000 ms later, which the handler skips while downloading.
			if (isShowing == true && !isDownloading) {
				Util.animateTranslationY(title_layout, 0,
						-Util.dip2px(getApplicationContext(), 175), 200);
				if (ll_bottom.getVisibility() == View.VISIBLE) {
					Util.animateTranslationY(ll_bottom, 0,
							Util.dip2px(getApplicationContext(), 175),
							200);

				}
				isShowing = false;

			} else {
				mHandler.sendEmptyMessageDelayed(MSG_ANIMATION, 2000);
				Util.animateTranslationY(title_layout,
						-Util.dip2px(getApplicationContext(), 175), 0, 200);
				if (ll_bottom.getVisibility() == View.VISIBLE) {
					Util.animateTranslationY(ll_bottom,
							Util.dip2px(getApplicationContext(), 175), 0,
							200);
				}
				isShowing = true;

			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// 双击

			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the SSO handler for this request code, if the social controller has
		// one, so a login started for sharing can finish.
		UMSsoHandler ssoHandler = mController.getConfig()
				.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
}
