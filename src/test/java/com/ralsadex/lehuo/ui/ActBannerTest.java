/*
 * Drives the home screen's activity banner through to the page it opens. ActivityMain shows the
 * banner icon once its image arrives from Host's server. A click starts ActivityActDetail with the
 * page address in ACT_URL, and that activity loads the address into its WebView. The test then
 * plays the WebView's own part (fetch, progress, page finished) and checks the javascript: calls
 * the activity sends back, first with no user, then after the page asks through the LehuoWebView
 * bridge to verify a user and to share.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.widget.LehuoWebView;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubhost.Host;

/** Job 4: the activity banner of the home screen and its page with the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActBannerTest {

	@Test
	public void bannerOpensThePageWhichGetsTheUserAndCallsBack() throws Exception {
		Host.startServer();
		SharedPreferenceUtil.saveStringData("isFirst1", "1");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				new Intent().putExtra("new_templety", false)).setup().get();
		final ImageView icon = (ImageView) main.findViewById(R.id.iv_act);
		// The click is made only after the icon is both visible and has its drawable, and both
		// arrive asynchronously.
		assertTrue(Host.runUntil(() -> icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null, 10000));
		icon.performClick();
		Intent act = shadowOf(main).getNextStartedActivity();
		String url = act.getStringExtra("ACT_URL");
		assertEquals("http://files.app.example/act/redpacket.html", url);

		ActivityActDetail detail = Robolectric.buildActivity(ActivityActDetail.class, act).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.lwv_act);
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals(url, shadowWeb.getLastLoadedUrl());
		// links of its own site open in the page, others leave it and its bridge
		assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://files.app.example/act/rules.html"));
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/act.html"));
		// the host's part: the WebView fetches the page and reports it loaded
		assertTrue(IOUtils.toString(new URL(url), StandardCharsets.UTF_8).contains("RedPacket"));
		// Robolectric's WebView loads nothing by itself, so progress 100 and onPageFinished are
		// called by hand, and Host.run then lets the activity's response go out.
		shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
		shadowWeb.getWebViewClient().onPageFinished(web, url);
		Host.run(100);
		assertTrue(shadowWeb.getLastLoadedUrl().startsWith("javascript:RedPacket.initArguments('{"));
		// An empty uid is expected because no user has been verified yet.
		assertTrue(shadowWeb.getLastLoadedUrl().contains("\"uid\":\"\""));

		// the page's JS calls come on the WebView's bridge thread
		final Object bridge = shadowWeb.getJavascriptInterface("LehuoWebView");
		onBridgeThread(() -> ((LehuoWebView) bridge).verifyUserInfo(1));
		assertTrue(Host.runUntil(() -> shadowWeb.getLastLoadedUrl().contains("\"uid\":\"standin_sina_uid\""), 10000));
		assertTrue(shadowWeb.getLastLoadedUrl().contains("\"utype\":1"));

		onBridgeThread(() -> ((LehuoWebView) bridge).shareToPlatform(2,
				"http://files.app.example/act/act-icon.png", "讲一个故事，领一个红包", "新年红包", url));
		assertTrue(SocialStandIn.shared.isEmpty()); // not on the bridge thread
		// The share is recorded only when Host runs pending work, after the bridge thread has
		// ended.
		assertTrue(Host.runUntil(() -> !SocialStandIn.shared.isEmpty(), 5000));
		SocialStandIn.Share share = SocialStandIn.shared.get(0);
		// Platform code 2 is expected to map to WEIXIN, the fourth argument to the title and the
		// last argument to the target URL.
		assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
		assertEquals("新年红包", share.title);
		assertEquals(url, share.targetUrl);
	}

	/**
	 * Runs one bridge call on a separate thread named JavaBridge and waits for it, so the app sees
	 * the call arrive off the main thread. JUnit would not see an exception thrown on that thread,
	 * so the handler stores it in a one-slot array that the lambda can write. After join, which
	 * also makes that write visible here, the exception is rethrown as an AssertionError.
	 */
	private static void onBridgeThread(Runnable call) throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread bridge = new Thread(call, "JavaBridge");
		bridge.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
		bridge.start();
		bridge.join();
		if (failure[0] != null) {
			throw new AssertionError("JS call failed on the bridge thread", failure[0]);
		}
	}
}
