/*
 * Drives ActivityMain's hot feed under Robolectric against the stub host and server. The first
 * test opens the feed with no server and no cache, then seeds 18 stories through Stories and
 * retries. It then checks the tag tiles and the user's strip, loads page 2 by scrolling and
 * refreshes page 1 by pulling down. Finally it reopens the screen with the server stopped to check
 * the cached feed. The second test checks that selecting the last row shows it. Host.runUntil and
 * Host.run advance the app between steps, and drag supplies the swipes.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.ui.adapter.HotStoryAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;
import stubserver.Server;

/** Job 1: the hot feed of ActivityMain (FragmentHotStory). */
@RunWith(RobolectricTestRunner.class)
public class HotFeedTest {

	@Test
	public void netErrorRetryThenTagsMyStoriesHotPagesRefreshAndCache() throws Exception {
		// ME owns the "my stories" strip, and the server is not started yet, so the first load has
		// to fail.
		Stories.signIn(Stories.ME);
		// no server yet, no cache: the error panel and the create prompt
		ActivityMain main = open();
		// runUntil waits up to 10 s; wrapping it in assertTrue turns a timeout into a test
		// failure.
		assertTrue(Host.runUntil(() -> main.findViewById(R.id.rl_net_error).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_data).getVisibility());

		Host.startServer();
		for (int i = 1; i <= 4; i++) {
			// Stories.save waits for each upload and sleeps 5 ms, so creation times rise and "mine
			// 4" is ME's newest story.
			Stories.save(Stories.ME, "mine " + i, "-1", "旅行");
		}
		for (int i = 1; i <= 14; i++) {
			// Even i gets 美食 and odd i gets 露营, seven stories each; with ME's four that makes 18
			// stories on the server.
			Stories.save(Stories.OTHER, "other " + i, "-1", i % 2 == 0 ? "美食" : "露营");
		}
		// The error panel's retry reloads the feed now that the server is up.
		main.findViewById(R.id.ll_net_error).performClick();
		ListView list = (ListView) main.findViewById(R.id.hot_story);
		// The ListView wraps its adapter in a HeaderViewListAdapter because it has header views,
		// so the HotStoryAdapter is unwrapped to read its data.
		HotStoryAdapter hot = (HotStoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Page 1 carries 15 of the 18 stories; the other 3 come only with page 2.
		assertTrue(Host.runUntil(() -> hot.getData().size() == 15, 10000));
		Host.run(300);
		assertEquals(View.GONE, main.findViewById(R.id.rl_net_error).getVisibility());
		// getCount counts rows, not stories: 15 stories at three per row make 5 rows.
		assertEquals(5, hot.getCount()); // three to a row
		assertFeed(main, "mine 4");
		LinearLayout tags = (LinearLayout) main.findViewById(R.id.ll_containers);
		// Child 6 is the seventh and last tile, the "more" tile that assertFeed checks.
		tags.getChildAt(6).performClick();
		assertEquals(ActivityHotTag.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tags.getChildAt(1).performClick();
		// A tag tile passes its Tag as the serializable extra "tag_hot".
		assertEquals("露营", ((Tag) shadowOf(main).getNextStartedActivity().getSerializableExtra("tag_hot")).getName());

		// scrolling to the end loads page 2 (18 in all)
		for (int i = 0; i < 10 && hot.getData().size() == 15; i++) {
			drag(list, 400, 100);
			Host.run(300);
		}
		// 15 from page 1 plus 3 from page 2.
		assertEquals(18, hot.getData().size());

		// pulling down at the top refreshes page 1, the strip and the tags
		Stories.save(Stories.ME, "mine 5", "-1", "旅行");
		// Dragging from 100 down to 400 scrolls back up until the first visible position is 0, for
		// at most 12 tries.
		for (int i = 0; i < 12 && list.getFirstVisiblePosition() > 0; i++) {
			drag(list, 100, 400);
			Host.run(100);
		}
		// A pull from the top, longer than the scroll-back drags, starts the refresh.
		drag(list, 100, 450);
		// The refresh replaces the data with page 1 again, so the size drops from 18 back to 15.
		assertTrue(Host.runUntil(() -> hot.getData().size() == 15, 5000));
		// The feed lists newest first, so the story saved just before the pull comes first.
		assertEquals("mine 5", hot.getData().get(0).title);
		assertFeed(main, "mine 5");

		// next start without the server: the cache
		Server.startShared(80, new File("stubs/data")).stop();
		ActivityMain again = open();
		HotStoryAdapter cached = (HotStoryAdapter) ((HeaderViewListAdapter) ((ListView) again.findViewById(R.id.hot_story)).getAdapter()).getWrappedAdapter();
		// The cached copy holds the refreshed page 1, so it has 15 stories with "mine 5" as ME's
		// newest.
		assertTrue(Host.runUntil(() -> cached.getData().size() == 15, 5000));
		Host.run(500);
		assertFeed(again, "mine 5");
	}

	/**
	 * 15 stories make 5 rows. The ListView position counts header views, so the last row sits at
	 * the header count plus 5 minus 1.
	 */
	@Test
	public void jumpToTheLastRowShowsIt() throws Exception {
		Stories.signIn(Stories.ME);
		Host.startServer();
		for (int i = 1; i <= 15; i++) {
			Stories.save(Stories.OTHER, "other " + i, "-1", "美食");
		}
		ActivityMain main = open();
		ListView list = (ListView) main.findViewById(R.id.hot_story);
		HotStoryAdapter hot = (HotStoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertTrue(Host.runUntil(() -> hot.getData().size() == 15, 10000));
		Host.run(300);
		int last = list.getHeaderViewsCount() + hot.getCount() - 1;
		list.setSelection(last);
		Host.run(300);
		// Passes only if the last row really comes into view after setSelection and layout.
		assertEquals(last, list.getLastVisiblePosition());
	}

	/**
	 * Builds ActivityMain from an explicit intent; setup takes it through create, start and
	 * resume.
	 */
	private static ActivityMain open() {
		return Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
	}

	/** Six tag tiles and "more", the signed-in user's three newest stories. */
	private static void assertFeed(ActivityMain main, String newestOfMine) {
		LinearLayout tags = (LinearLayout) main.findViewById(R.id.ll_containers);
		// Six tag tiles plus the "more" tile at index 6.
		assertEquals(7, tags.getChildCount());
		assertEquals(View.VISIBLE, tags.getChildAt(6).findViewById(R.id.tv_tagMore).getVisibility());
		assertEquals("露营", ((TextView) tags.getChildAt(1).findViewById(R.id.tv_tagName)).getText().toString());
		View strip = main.findViewById(R.id.gv_my_story);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_no_data).getVisibility());
		// item1 of the strip holds the signed-in user's newest story.
		assertEquals(newestOfMine, ((TextView) strip.findViewById(R.id.item1).findViewById(R.id.tv_story_title)).getText().toString());
		// A visible item3 means the strip shows at least three of the user's stories.
		assertEquals(View.VISIBLE, strip.findViewById(R.id.item3).getVisibility());
	}

	/**
	 * Sends a one-finger vertical swipe at x = 100: DOWN at fromY, then ten MOVEs 10 ms apart,
	 * then UP at 120 ms. For example, 400 to 100 moves the finger 30 px per step.
	 */
	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
