/*
 * Checks the share popup from the settings screen and from the story viewer against the shares
 * that SocialStandIn records. share() opens the popup with a button, expects six platform cells
 * and taps one; lastShare() reads the most recent share. The app-share test shows the text
 * switching from the string resource to the fetched share text, once the welcome screen has stored
 * it in OfficalDAO. The story test checks the title, text and link of a WeChat share.
 */
package com.ralsadex.lehuo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.OfficalDAO;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.ui.ActivitySetting;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.ui.ActivityWelcome;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

/** The share popup (job 3; the web page's share call: ui/ActBannerTest). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * The app share text expected once the share texts are fetched; before that, the string
	 * resource builds a different text.
	 */
	private static final String APP_TEXT = "我在用美丽故事讲自己的故事，一起来吧：http://app.example";

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		SocialStandIn.reset();
		// as on a first start: no share texts fetched yet (the DB lives on between methods)
		OfficalDAO.getInstance().deleteAllOffical();
	}

	/** Opens the popup with the button, taps the platform's cell; returns the popup. */
	private static PopupWindow share(Activity activity, int button, int position) {
		activity.findViewById(button).performClick();
		// The popup is the latest window Robolectric saw, so it must be a showing SharePopupMenu.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup instanceof SharePopupMenu && popup.isShowing());
		// Gives the popup's grid a looper pass to lay out its cells before they are read.
		Host.run(100);
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.gv_share_type);
		assertEquals(6, grid.getCount());
		// getChildAt(position) needs all six cells laid out as children, so position serves as
		// both the child index and the adapter position.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Host.run(100);
		return popup;
	}

	private static SocialStandIn.Share lastShare() {
		// The last entry of shared is the share caused by the most recent tap; an empty list
		// throws.
		return SocialStandIn.shared.get(SocialStandIn.shared.size() - 1);
	}

	@Test
	public void appShareFromSettingsUsesTheShareTextsOnceFetched() {
		Activity setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		// before the share texts are fetched: the string resource
		PopupWindow popup = share(setting, R.id.tv_share, 2);
		// Cell 2 is Sina. The friends view is visible for an app share, while the story share
		// below expects it gone.
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.tv_share_friends).getVisibility());
		assertEquals(SHARE_MEDIA.SINA, lastShare().platform);
		assertEquals(setting.getString(R.string.share_app_on_sine_content, "美丽故事", "http://app.example"),
				lastShare().text);
		// Dismissed so the next share() call finds a newly shown popup.
		popup.dismiss();

		// the app's start fetches getwenan
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(ActivityWelcome.class, launcher).setup();
		// Waits until the app/weibo entry is stored, since that is the text the next Sina share
		// must use.
		assertTrue(Host.runUntil(() -> OfficalDAO.getInstance().queryOffical("app", "weibo") != null, 5000));

		share(setting, R.id.tv_share, 2);
		SocialStandIn.Share shared = lastShare();
		assertEquals(SHARE_MEDIA.SINA, shared.platform);
		assertEquals(APP_TEXT, shared.text);
		assertEquals("美丽故事", shared.title);
		// The image is compared through its string form, which must name UMImage with the share
		// picture.
		assertEquals("UMImage(http://files.app.example/share/share-app.png)", String.valueOf(shared.image));
	}

	@Test
	public void storyShareFromTheViewer() {
		StoryListItemBean story = new StoryListItemBean();
		story.storyId = 7;
		story.title = "海边";
		story.url = "http://story.app.example/story/7";
		story.coverPic = "http://files.app.example/share/share-story.png";
		Activity web = Robolectric.buildActivity(ActivityWeb.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class).putExtra("story", story)).setup().get();
		// Cell 1 is WeChat.
		PopupWindow popup = share(web, R.id.iv_right_share, 1);
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.tv_share_friends).getVisibility());
		SocialStandIn.Share shared = lastShare();
		assertEquals(SHARE_MEDIA.WEIXIN, shared.platform);
		assertEquals("海边", shared.title);
		// The second format argument is empty, so the only story detail in the text is the title.
		assertEquals(web.getString(R.string.share_story_on_other_content, "海边", ""), shared.text);
		assertEquals(story.url, shared.targetUrl);
	}
}
