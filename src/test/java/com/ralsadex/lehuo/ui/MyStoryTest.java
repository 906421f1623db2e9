/*
 * Opens ActivityMyStory from ActivityMain's "more" link, the same way the app does. The screen is
 * checked empty with no server, then with twelve of ME's stories loaded over two pages. The test
 * opens a story, deletes the two newest in delete mode and opens the create screen. It goes back
 * to ActivityMain, whose strip must then show the newest story left. A last deletion is confirmed
 * just before the screen is destroyed, and serverCount reads the total through the app's own
 * HTTPManager to check that it still reached the server.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;

/** Job 5: my stories (ActivityMyStory with FragmentMyStory), opened from the hot feed's "more". */
@RunWith(RobolectricTestRunner.class)
public class MyStoryTest {

	@Test
	public void emptyPanelThenPagedStoriesDeleteCreateAndReturn() throws Exception {
		Stories.signIn(Stories.ME);
		// ActivityMain starts ActivityMyStory for a result and later receives that result, so it
		// stays alive for the whole test.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
		// no server and nothing cached: the empty panel
		ActivityMyStory mine = openMyStories(main).get();
		assertTrue(Host.runUntil(() -> mine.findViewById(R.id.no_story).getVisibility() == View.VISIBLE, 10000));

		Host.startServer();
		Stories.save(Stories.OTHER, "other", "-1", "美食");
		// With a page size of 10, page 1 holds mine 12 to mine 3 and page 2 holds mine 2 and mine
		// 1.
		for (int i = 1; i <= 12; i++) {
			Stories.save(Stories.ME, "mine " + i, "-1", "旅行");
		}
		ActivityController<ActivityMyStory> controller = openMyStories(main);
		ActivityMyStory stories = controller.get();
		GridView grid = (GridView) stories.findViewById(R.id.gv_story_list);
		// page 1 (10), then the trailing loading cell asks for page 2
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 12, 10000));
		assertEquals(View.GONE, stories.findViewById(R.id.no_story).getVisibility());
		// Newest first, so mine 12 is at position 0.
		assertEquals("mine 12", title(grid, 0));

		// Outside delete mode, a click opens the story and passes it as the extra "story".
		shadowOf(grid).performItemClick(1);
		assertEquals("mine 11", ((StoryListItemBean) shadowOf(stories).getNextStartedActivity().getSerializableExtra("story")).title);

		// long press: delete mode; select the two newest, delete, confirm
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// The long press switches to delete mode, which shows the delete button.
		assertEquals(View.VISIBLE, stories.findViewById(R.id.tv_del).getVisibility());
		// In delete mode, item clicks select items instead of opening them.
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		stories.findViewById(R.id.tv_del).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.save).performClick();
		// With mine 12 and mine 11 gone, mine 10 is the newest.
		assertTrue(Host.runUntil(() -> "mine 10".equals(title(grid, 0)), 5000));
		// 12 minus 2 leaves 10. OTHER's story is not counted, so the count is the signed-in
		// user's.
		assertEquals(10, serverCount());
		// Delete mode ends once the deletion is done.
		assertEquals(View.GONE, stories.findViewById(R.id.tv_del).getVisibility());

		stories.findViewById(R.id.iv_add).performClick();
		assertEquals(ActivitySelectTemplete.class.getName(), shadowOf(stories).getNextStartedActivity().getComponent().getClassName());

		// back to the home screen: its strip starts with the newest story left
		stories.findViewById(R.id.menu).performClick();
		assertTrue(stories.isFinishing());
		// Robolectric does not pass results back by itself, so ActivityMain is handed RESULT_OK
		// for the request that opened ActivityMyStory.
		shadowOf(main).receiveResult(controller.getIntent(), Activity.RESULT_OK, null);
		View strip = main.findViewById(R.id.gv_my_story);
		assertTrue(Host.runUntil(() -> "mine 10".equals(((TextView) strip.findViewById(R.id.item1).findViewById(R.id.tv_story_title)).getText().toString()), 5000));

		// delete one more and leave before the server answers
		ActivityController<ActivityMyStory> again = openMyStories(main);
		GridView grid2 = (GridView) again.get().findViewById(R.id.gv_story_list);
		// Waits until the new screen has loaded, so that position 0 is mine 10 before it is
		// selected.
		assertTrue(Host.runUntil(() -> "mine 10".equals(title(grid2, 0)), 5000));
		grid2.getOnItemLongClickListener().onItemLongClick(grid2, grid2.getChildAt(0), 0, 0);
		shadowOf(grid2).performItemClick(0);
		again.get().findViewById(R.id.tv_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		again.get().findViewById(R.id.menu).performClick();
		// The screen is torn down right after the delete is confirmed, and Host.run then gives the
		// request time to finish.
		again.pause().stop().destroy();
		Host.run(2000);
		// 10 minus 1 leaves 9, so a delete confirmed just before leaving still reaches the server.
		assertEquals(9, serverCount());
	}

	/**
	 * Clicks the link on ActivityMain and builds ActivityMyStory from the intent it started for a
	 * result.
	 */
	private static ActivityController<ActivityMyStory> openMyStories(ActivityMain main) {
		main.findViewById(R.id.ll_my_more_story).performClick();
		return Robolectric.buildActivity(ActivityMyStory.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
	}

	/**
	 * getChildAt indexes the visible children, so it matches the adapter position only while the
	 * grid is scrolled to the top.
	 */
	private static String title(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.tv_story_title)).getText().toString();
	}

	/**
	 * Requests page 1 with a page size of 10, as whichever user the prefs name, and returns
	 * totalCount, which covers every page.
	 */
	private static int serverCount() {
		AtomicReference<StoryListBean> page = new AtomicReference<StoryListBean>();
		HTTPManager.getStoryList(10, 1, new HTTPCallback<StoryListBean>() {
			@Override
			public void onSuccess(StoryListBean data) {
				page.set(data);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
			}
		});
		// onFailure stores nothing, so if the request fails the read below finds null and the test
		// fails there.
		Host.runUntil(() -> page.get() != null, 5000);
		return page.get().totalCount;
	}
}
