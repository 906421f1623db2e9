/*
 * Opens ActivityHotTag with no extras, as the feed's "more" tile does. The first attempt shows the
 * no-network panel because no server is running. The test then starts the server, saves three
 * stories and retries from that panel. It checks each row's tag name and its story and view
 * counts, then checks that a row click opens ActivityTagStory with that row's Tag.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

/** Job 2: all hot tags (ActivityHotTag, opened by the feed's "more" tile without extras). */
@RunWith(RobolectricTestRunner.class)
public class HotTagTest {

	@Test
	public void noNetworkPanelRetriesThenListsTagsWithCountsAndOpensOne() throws Exception {
		Stories.signIn(Stories.ME);
		ActivityHotTag hotTag = Robolectric.buildActivity(ActivityHotTag.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHotTag.class)).setup().get();
		View noNetwork = hotTag.findViewById(R.id.ll_no_network);
		assertTrue(Host.runUntil(() -> noNetwork.getVisibility() == View.VISIBLE, 10000));

		Host.startServer();
		// ME's story carries two tags, so 美食 ends up with three stories and 旅行 with one.
		Stories.save(Stories.ME, "mine", "-1", "美食", "旅行");
		Stories.save(Stories.OTHER, "other 1", "-1", "美食");
		Stories.save(Stories.OTHER, "other 2", "-1", "美食");
		noNetwork.performClick();
		ListView list = (ListView) hotTag.findViewById(R.id.lv_all_tag);
		// Waits for the adapter to hold six rows before checking the visible rows.
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 6, 10000));
		Host.run(300);
		assertEquals(View.GONE, noNetwork.getVisibility());
		View first = list.getChildAt(0);
		assertEquals("美食", text(first, R.id.tv_tag_name));
		// 1 story from ME plus 2 from OTHER gives "故事 3"; the list shows the tag with the most
		// stories first.
		assertEquals("故事 3", text(first, R.id.tv_story_number));
		// None of the seeded stories has been viewed.
		assertEquals("浏览 0", text(first, R.id.tv_view_number));
		assertEquals("旅行", text(list.getChildAt(1), R.id.tv_tag_name));
		assertEquals("故事 1", text(list.getChildAt(1), R.id.tv_story_number));

		// Row 1 is 旅行, so the Tag in "tag_hot" carries its story count of 1.
		shadowOf(list).performItemClick(1);
		Intent next = shadowOf(hotTag).getNextStartedActivity();
		assertEquals(ActivityTagStory.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ((Tag) next.getSerializableExtra("tag_hot")).getStoryCount());
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}
}
