/*
 * Seeds one food story and seventeen travel stories, with every third travel story owned by the
 * signed-in user and the rest by another user. It then opens ActivityHotTag and taps its first
 * tag. On ActivityTagStory it checks the header, the layout of two stories to a row, paging by
 * dragging the list, and that tapping a cell starts ActivityWeb with that story.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.StoryListItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

/** Job 3: a tag's stories (ActivityTagStory, opened from the hot tag list). */
@RunWith(RobolectricTestRunner.class)
public class TagStoryTest {

	@Test
	public void headerAndStoriesTwoToARowWithPagingOpenTheViewer() throws Exception {
		Host.startServer();
		Stories.signIn(Stories.ME);
		Stories.save(Stories.OTHER, "food", "-1", "美食");
		// i % 3 == 0 for i = 3, 6, 9, 12, 15, so five trips belong to ME and twelve to OTHER.
		for (int i = 1; i <= 17; i++) {
			Stories.save(i % 3 == 0 ? Stories.ME : Stories.OTHER, "trip " + i, "-1", "旅行");
		}
		ActivityHotTag hotTag = Robolectric.buildActivity(ActivityHotTag.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHotTag.class)).setup().get();
		ListView tags = (ListView) hotTag.findViewById(R.id.lv_all_tag);
		assertTrue(Host.runUntil(() -> tags.getAdapter().getCount() == 6, 10000));
		// Tapping position 0 records the intent that opens that tag's screen; the header checks
		// show it is 旅行.
		shadowOf(tags).performItemClick(0);
		Intent intent = shadowOf(hotTag).getNextStartedActivity();

		ActivityTagStory tagStory = Robolectric.buildActivity(ActivityTagStory.class, intent).setup().get();
		ListView list = (ListView) tagStory.findViewById(R.id.lv_tag_story);
		android.widget.ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Fifteen stories at two to a row round up to 8 rows.
		assertTrue(Host.runUntil(() -> rows.getCount() == 8, 10000)); // 15 stories, two to a row
		Host.run(500);
		assertEquals("旅行", text(tagStory, R.id.tv_tag_title));
		assertEquals("在路上的故事", text(tagStory, R.id.tv_descript));
		// The header counts all 17 stories although the first page loads 15.
		assertEquals("17", text(tagStory, R.id.tv_story_count));
		// Child 0 is the header, so child 1 is the first row, with the newest story on the left.
		assertEquals("trip 17", text(list.getChildAt(1), R.id.tv_left_title));
		assertEquals("trip 16", text(list.getChildAt(1), R.id.tv_right_title));

		// Drags up to ten times, stopping as soon as the row count changes from 8.
		for (int i = 0; i < 10 && rows.getCount() == 8; i++) {
			HotFeedTest.drag(list, 400, 100);
			Host.run(300);
		}
		// Seventeen stories give 9 rows, and the last row holds one story, so its right cell is
		// invisible.
		assertEquals(9, rows.getCount()); // page 2: 17 stories
		assertEquals(View.INVISIBLE, list.getChildAt(list.getChildCount() - 1).findViewById(R.id.rl_right).getVisibility());

		// The left cell of the last row is the oldest story, trip 1.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tiv_01).performClick();
		Intent viewer = shadowOf(tagStory).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), viewer.getComponent().getClassName());
		assertEquals("trip 1", ((StoryListItemBean) viewer.getSerializableExtra("story")).title);
	}

	/**
	 * Accepts a View or an Activity; any other type throws ClassCastException.
	 */
	private static String text(Object in, int id) {
		View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
