/*
 * Drives the story viewer from the home feed. Three stories are saved through Stories, one with
 * template 23. The welcome activity is launched so the template list is fetched, and the feed's
 * last row is opened to reach ActivityWeb. Checks cover the loaded URL, a like that first needs a
 * Sina sign-in, a share popup with six platforms, and "make the same", which downloads template 23
 * and starts ActivityAlbum. The viewer is then destroyed and the story reopened to share it,
 * checking that the cover bitmap passed to the share is not recycled. likes() reads the server's
 * count through HTTPManager so that the server side of each like can be awaited.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.OfficalDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.PraiseBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.ui.dialog.DialogLogin;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.media.UMImage;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;

/** Job 4: the story viewer (ActivityWeb), opened from the hot feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // drawing checks for recycled bitmaps as a phone does
public class StoryViewerTest {

	@Test
	public void pageLikeAfterSignInShareAndMakeTheSame() throws Exception {
		// The stub server is started and the share record cleared, so SocialStandIn.shared holds
		// only this test's shares.
		Host.startServer();
		SocialStandIn.reset();
		BitmapFactory.decodeFile("stubs/data/tags/tag-1-icon.png"); // native graphics' first use on this thread
		Stories.save(Stories.OTHER, "other 1", "-1", "美食");
		Stories.save(Stories.OTHER, "other 2", "-1", "美食");
		StoryListItemBean story = Stories.save(Stories.OTHER, "with template", "23", "旅行");
		// the launcher's start fetches the template list (23 is on the server only)
		Robolectric.buildActivity(ActivityWelcome.class, RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
		// Waits up to 10 s for template 23 to reach the local template database.
		assertTrue(Host.runUntil(() -> DBControl.getInstance().queryTaskInfoById("23") != null, 10000));

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
		ListView list = (ListView) main.findViewById(R.id.hot_story);
		// The list wraps its adapter to add headers, so the inner adapter is counted to leave the
		// header rows out.
		assertTrue(Host.runUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1, 10000));
		Host.run(200);
		// Clicking the last visible row records an intent that carries the story as a Serializable
		// "story" extra.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(story.storyId, ((StoryListItemBean) intent.getSerializableExtra("story")).storyId);

		ActivityController<ActivityWeb> controller = Robolectric.buildActivity(ActivityWeb.class, intent).setup();
		controller.windowFocusChanged(true);
		ActivityWeb web = controller.get();
		// The WebView shadow reports the last URL passed to it, which must be the story's url.
		assertEquals(story.url, shadowOf((WebView) web.findViewById(R.id.wb_view)).getLastLoadedUrl());
		TextView count = (TextView) web.findViewById(R.id.tv_count);
		assertTrue(Host.runUntil(() -> "0".equals(count.getText().toString()), 5000));

		// signed out: a like asks for sign-in first
		web.findViewById(R.id.iv_praise).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof DialogLogin && login.isShowing());
		login.findViewById(R.id.login_sina).performClick();
		assertTrue(Host.runUntil(() -> !com.ralsadex.lehuo.login.UserUtils.isUnLogin(), 5000));
		web.findViewById(R.id.iv_praise).performClick();
		// The count on screen changes at once; the wait that follows polls the server until it
		// agrees.
		assertEquals("1", count.getText().toString());
		assertTrue(Host.runUntil(() -> likes(story) == 1, 5000)); // the request is not awaited by the app
		// A second tap undoes the like, taking the count from 1 back to 0 on screen and then on
		// the server.
		web.findViewById(R.id.iv_praise).performClick();
		assertEquals("0", count.getText().toString());
		assertTrue(Host.runUntil(() -> likes(story) == 0, 5000));

		web.findViewById(R.id.iv_right_share).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		assertEquals(6, ((GridView) share.getContentView().findViewById(R.id.gv_share_type)).getAdapter().getCount());
		share.dismiss();

		// "make the same": downloads template 23 with its progress, then the album for it
		View create = web.findViewById(R.id.tv_create);
		// The button is tapped only once it is shown; the wait allows up to 5 s.
		assertTrue(Host.runUntil(() -> create.isShown(), 5000));
		create.performClick();
		Intent album = null;
		// Runs the host 50 ms at a time for up to 15 s until an activity start is recorded; if
		// none comes, album stays null and the next line throws.
		for (long end = System.currentTimeMillis() + 15000; album == null && System.currentTimeMillis() < end; ) {
			Host.run(50);
			album = shadowOf(web).getNextStartedActivity();
		}
		assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
		assertEquals("23", album.getStringExtra("story_template"));
		assertEquals(6, album.getIntExtra(ActivityAlbum.KEY_IMAGE_COUNT, 0));
		// The progress label ends in digits followed by "%".
		assertTrue(((TextView) web.findViewById(R.id.tv_progress)).getText().toString().matches("准备模版 \\d+%"));

		// back: the home screen still draws the feed, and the story opens again and shares its cover
		controller.pause().stop().destroy();
		Host.screenshot(main, "home-after-viewer");
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.layout1).performClick();
		web = Robolectric.buildActivity(ActivityWeb.class, shadowOf(main).getNextStartedActivity()).setup().get();
		web.onWindowFocusChanged(true);
		Host.run(500);
		OfficalDAO.getInstance().deleteAllOffical(); // the share texts' pictures would stand in for the cover
		web.findViewById(R.id.iv_right_share).performClick();
		GridView platforms = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gv_share_type);
		Host.run(100);
		platforms.performItemClick(platforms.getChildAt(2), 2, 2);
		Host.run(100);
		// The image from the last recorded share, made by tapping the platform at grid position 2.
		UMImage cover = SocialStandIn.shared.get(SocialStandIn.shared.size() - 1).image;
		Field source = UMImage.class.getDeclaredField("mSource"); // the stand-in keeps what it was given
		source.setAccessible(true);
		// The cover bitmap must still be usable after the first viewer was destroyed.
		assertFalse(((Bitmap) source.get(cover)).isRecycled());
	}

	/** The story's like count as the server gives it. */
	private static int likes(StoryListItemBean story) {
		// -1 marks "no answer yet"; on failure it stays -1, the wait's result is ignored, and -1
		// is returned so the caller's wait keeps polling.
		AtomicInteger likes = new AtomicInteger(-1);
		HTTPManager.getLikeCount(story.storyId + "", new HTTPCallback<PraiseBean>() {
			@Override
			public void onSuccess(PraiseBean data) {
				likes.set(data.getLikeCount());
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
			}
		});
		Host.runUntil(() -> likes.get() >= 0, 5000);
		return likes.get();
	}
}
