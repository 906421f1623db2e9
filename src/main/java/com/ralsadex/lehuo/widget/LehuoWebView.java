/*
 * A WebView that hosts a page with JavaScript enabled and exposes itself to that page as the
 * LehuoWebView object, so script can ask the app to sign the user in or to share content. Calls
 * from script are posted to the UI thread and answered by injecting javascript: URLs back into the
 * page. Script queued before the page has finished loading is held in a list and run from
 * onPageFinished. setActivity must be called before sharing, since it creates the share builder.
 */
package com.ralsadex.lehuo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.login.LoginControl;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.share.ShareViewBuilder;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;

public class LehuoWebView extends WebView {

	private String TAG = "LehuoWebView";
	private Activity mActivity;
	private Context mContext;
	/**
	 * Set once the first page finishes loading; it decides whether setUserInfo runs its script now
	 * or queues it.
	 */
	private boolean mLoadFinish = false;
	/**
	 * Holds javascript: URLs waiting for onPageFinished; the list is emptied after they run, so
	 * each runs once.
	 */
	private ArrayList<String> mOnloadFinishAction = new ArrayList<String>();
	private LoginControl mLoginControl;
	private ShareViewBuilder mBuilder;

	public LehuoWebView(Context context) {
		super(context);
		initWebView(context);
	}

	public LehuoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView(context);
	}

	public LehuoWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWebView(context);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		mBuilder = new ShareViewBuilder(mActivity);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(Context context) {
		mContext = context;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		WebSettings webSettings = this.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Registers this view under the name the page's script uses, which is how the
		// @JavascriptInterface methods below become reachable from the page.
		addJavascriptInterface(this, "LehuoWebView");

		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links within the current page's site stay here with the bridge; others open in the browser.
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost())) {
					return false;
				}
				// A link to another host opens in an external activity only when one can handle
				// ACTION_VIEW. True is returned either way, so the WebView itself never loads such
				// links.
				if (Util.isInstalled(mContext, Intent.ACTION_VIEW)) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				// Queued calls are replayed in the order they were added and then cleared; later
				// calls go through loadJavascriptUrlAfterFinished instead.
				mLoadFinish = true;
				for (String action : mOnloadFinishAction) {
					loadUrl(action);
				}
				mOnloadFinishAction.clear();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error, the page body is replaced by a centred 'Page not found!'
				// message through a javascript: URL.
				String data = "<div style='font-size:40px;height:40px; position:fixed; top:50%; margin-top:-30px; text-align: center; '>Page not found!</div>";
				view.loadUrl("javascript:document.body.innerHTML=\"" + data
						+ "\"");
			}

		});
	}

	public void loadJavascriptUrlBeforeFinished(String method) {
		this.mOnloadFinishAction.add(method);
	}

	/**
	 * Posting defers the load to the view's message queue, so it runs on the UI thread even when
	 * called from elsewhere.
	 */
	public void loadJavascriptUrlAfterFinished(final String method) {
		this.post(new Runnable() {
			@Override
			public void run() {
				loadUrl(method);
			}
		});
	}

	/**
	 * Serialises the three values into one JSON object with Gson and passes it to the page's
	 * RedPacket.initArguments, either now or after load, depending on mLoadFinish.
	 */
	public void setUserInfo(int utype, String uid, String unionId) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("utype", utype);
		user.put("uid", uid);
		user.put("unionId", unionId);

		String userStr = new Gson().toJson(user).toString();

		LogUtil.e("wf", "info  :" + userStr);
		if (mLoadFinish) {
			LogUtil.e("wf", "true=" + "initArguments");
			this.loadJavascriptUrlAfterFinished("javascript:RedPacket.initArguments('"
					+ userStr + "')");
		} else {
			LogUtil.e("wf", "false=" + "initArguments");
			this.loadJavascriptUrlBeforeFinished("javascript:RedPacket.initArguments('"
					+ userStr + "')");
		}
	}

	@JavascriptInterface
	public void verifyUserInfo(final int type) {
		// JS calls come on the JavaBridge thread; sign-in shows dialogs, so it runs on the UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				verifyUser(type);
			}
		});
	}

	private void verifyUser(int type) {
		LogUtil.e("wf", "type=" + type);
		// The view's context is cast to Activity, so this view must be created with an Activity
		// context.
		mLoginControl = new LoginControl((Activity) mContext, null);

		// When no one is signed in, type 1 starts loginSina and type 3 starts loginWX; any other
		// type does nothing.
		if (UserUtils.isUnLogin()) {
			if (type == 1) {
				mLoginControl.loginSina(false);
			}
			if (type == 3) {
				mLoginControl.loginWX(false);
			}
		} else {

			String loginType = LoginControl.getLoginTypeString();

			int utype = SharedPreferenceUtil
					.getIntData("login_type");

			String uid = SharedPreferenceUtil
					.getStringData("user_id");
			String unionId = SharedPreferenceUtil
					.getStringData("unionid");

			// When the requested type matches the current login (微信 with 3, 微博 with 1), the stored
			// user data is sent to the page; otherwise the other login is started with true. A
			// login type matching neither string does nothing.
			if (TextUtils.equals("微信", loginType)) {
				if (type == 1) {
					mLoginControl.loginSina(true);
				}
				if (type == 3) {
					setUserInfo(utype, uid, unionId);
				}
			} else if (TextUtils.equals("微博", loginType)) {
				if (type == 1) {
					setUserInfo(utype, uid, unionId);
				}
				if (type == 3) {
					mLoginControl.loginWX(true);
				}
			}
		}
	}

	@JavascriptInterface
	public void shareToPlatform(final int platform, final String icon, final String content,
			final String title, final String link) {
		post(new Runnable() {
			@Override
			public void run() {
				share(platform, icon, content, title, link);
			}
		});
	}

	private void share(int platform, String icon, String content,
			String title, String link) {
		SHARE_MEDIA mPlatform = null;

		// Platform codes 1 to 6 map to share targets; any other code leaves mPlatform null, and
		// that null is passed on to the builder.
		switch (platform) {
		case 1:
			mPlatform = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case 2:
			mPlatform = SHARE_MEDIA.WEIXIN;
			break;
		case 3:
			mPlatform = SHARE_MEDIA.SINA;
			break;
		case 4:
			mPlatform = SHARE_MEDIA.QZONE;
			break;
		case 5:
			mPlatform = SHARE_MEDIA.DOUBAN;
			break;
		case 6:
			mPlatform = SHARE_MEDIA.QQ;
			break;
		default:
			break;
		}

		LogUtil.e("wf", "LehuoWebView_platform=" + mPlatform);
		LogUtil.e("wf", "LehuoWebView_icon=" + icon);
		
		// mBuilder is created only in setActivity, so this needs setActivity to have been called
		// first.
		mBuilder.sharePlatformViewBuilder(mPlatform, icon, content, title, link);

	}

}
