/*
 * Tests how tags reach the save screen: a hot tag from the server, a recent tag kept by
 * RecentlyTagDAO, or a typed tag. It also covers the refusal of repeats, the character check on
 * typed tags and the limit of three. openSave builds the preview and save screens and stores the
 * save activity in mSave. openSetTag clicks add-tag on mSave and builds ActivitySetTag from the
 * recorded intent, and returnTag passes the finished picker's result back to mSave. Because both
 * helpers use mSave, openSave must run first. The @Before step empties the recent tags so the
 * counts each test expects start from zero.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.RecentlyTagDAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTagTest {

	/**
	 * Set by openSave; it is null until then, so openSetTag and returnTag fail if called first.
	 */
	private ActivitySaveStory mSave;

	@Before
	public void noRecentTags() {
		// Recent tags are stored, so clearing them keeps the expected recent counts (one, then
		// ten) from depending on earlier tests.
		RecentlyTagDAO.getInstance().deleteAllTags();
	}

	private ActivityController<ActivitySetTag> openSetTag() {
		mSave.findViewById(R.id.btn_add_tag).performClick();
		ActivityController<ActivitySetTag> controller = Robolectric.buildActivity(ActivitySetTag.class,
				StoryFinishFlow.awaitStarted(mSave, ActivitySetTag.class)).setup();
		final ListView hot = (ListView) controller.get().findViewById(R.id.lv_hot_tag_list);
		// The adapter count includes header rows, so the wait ends only once at least one real hot
		// tag has arrived.
		assertTrue(Host.runUntil(() -> hot.getAdapter().getCount() > hot.getHeaderViewsCount(), 10000));
		return controller;
	}

	private ViewGroup openSave() throws Exception {
		StoryFinishFlow flow = new StoryFinishFlow().openPreview();
		flow.preview.get().findViewById(R.id.save).performClick();
		mSave = Robolectric.buildActivity(ActivitySaveStory.class,
				StoryFinishFlow.awaitStarted(flow.preview.get(), ActivitySaveStory.class)).setup().get();
		// fl_tag holds one child view per chosen tag, in the order they were chosen.
		return (ViewGroup) mSave.findViewById(R.id.fl_tag);
	}

	/** The chosen tag goes back to the save screen. */
	private void returnTag(ActivityController<ActivitySetTag> controller) {
		ActivitySetTag setTag = controller.get();
		// Choosing a tag must make the picker finish itself; its result is only read once it has.
		assertTrue(setTag.isFinishing());
		// The request intent is built fresh, while the result code and data come from what the
		// picker set on its shadow.
		shadowOf(mSave).receiveResult(new Intent(mSave, ActivitySetTag.class), shadowOf(setTag).getResultCode(),
				shadowOf(setTag).getResultIntent());
		// Tears down the picker so that the next openSetTag builds a new one.
		controller.pause().stop().destroy();
	}

	/**
	 * Each child must contain a TextView with the given id; a child without one makes findViewById
	 * return null and the cast throws.
	 */
	private static List<String> texts(ViewGroup group, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	@Test
	public void tagsComeFromHotRecentAndTypedOnesAtMostThree() throws Exception {
		ViewGroup chosen = openSave();

		// A hot tag from the server is tapped.
		ActivityController<ActivitySetTag> controller = openSetTag();
		ListView hot = (ListView) controller.get().findViewById(R.id.lv_hot_tag_list);
		// Indexes start after the header rows, and every row named 美食 is clicked; if none matches,
		// nothing is chosen and the assertion below fails.
		for (int i = hot.getHeaderViewsCount(); i < hot.getAdapter().getCount(); i++) {
			View row = hot.getAdapter().getView(i, null, hot);
			if ("美食".equals(((TextView) row.findViewById(R.id.tv_set_tag_name)).getText().toString())) {
				hot.performItemClick(row, i, i);
			}
		}
		returnTag(controller);
		// Chosen tags are shown with a "# " prefix.
		assertEquals("[# 美食]", texts(chosen, R.id.tv_recently_tag).toString());

		// Next time it is among the recent tags, and is refused as already chosen.
		controller = openSetTag();
		ViewGroup recent = (ViewGroup) controller.get().findViewById(R.id.fl_recently_tag);
		assertTrue(Host.runUntil(() -> recent.getChildCount() == 1, 5000));
		assertEquals("[美食]", texts(recent, R.id.tv_recently_tag).toString());
		recent.getChildAt(0).findViewById(R.id.tv_recently_tag).performClick();
		// A tag that is already chosen is refused with a toast, and the picker stays open.
		assertEquals("已经添加过此标签了！", ShadowToast.getTextOfLatestToast());

		// A typed tag may hold only Chinese, digits and letters.
		EditText typed = (EditText) controller.get().findViewById(R.id.et_custom_tag);
		// The space and "!" are refused; "毕业2016" (Chinese and digits) and "Family" (letters) are
		// accepted.
		typed.setText("a b!");
		controller.get().findViewById(R.id.tv_ok).performClick();
		assertEquals("名字中只能包含中文、数字、字母，请检查！", ShadowToast.getTextOfLatestToast());
		typed.setText("毕业2016");
		controller.get().findViewById(R.id.tv_ok).performClick();
		returnTag(controller);

		controller = openSetTag();
		((EditText) controller.get().findViewById(R.id.et_custom_tag)).setText("Family");
		controller.get().findViewById(R.id.tv_ok).performClick();
		returnTag(controller);
		// Three chosen tags, shown in the order they were added.
		assertEquals("[# 美食, # 毕业2016, # Family]", texts(chosen, R.id.tv_recently_tag).toString());

		// Three is the most.
		mSave.findViewById(R.id.btn_add_tag).performClick();
		// The fourth add is refused with a toast before any picker opens.
		assertEquals("最多只能添加3个标签", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecentTagChosenAgainLeavesTheOtherRecentTags() throws Exception {
		ViewGroup chosen = openSave();
		ActivityController<ActivitySetTag> controller;
		// Each round types tag<i>, returns it and then deletes it from the chosen tags, so at most
		// one tag is chosen at a time. The limit of three never blocks, and all ten typed tags go
		// into the recent list.
		for (int i = 0; i < 10; i++) {
			controller = openSetTag();
			((EditText) controller.get().findViewById(R.id.et_custom_tag)).setText("tag" + i);
			controller.get().findViewById(R.id.tv_ok).performClick();
			returnTag(controller);
			chosen.getChildAt(0).findViewById(R.id.iv_del_tag).performClick();
		}

		controller = openSetTag();
		ViewGroup recent = (ViewGroup) controller.get().findViewById(R.id.fl_recently_tag);
		assertTrue(Host.runUntil(() -> recent.getChildCount() == 10, 5000));
		// Takes the second recent tag, whichever it is, since the display order is not asserted.
		String again = texts(recent, R.id.tv_recently_tag).get(1);
		recent.getChildAt(1).findViewById(R.id.tv_recently_tag).performClick();
		returnTag(controller);
		assertEquals("[# " + again + "]", texts(chosen, R.id.tv_recently_tag).toString());

		controller = openSetTag();
		ViewGroup after = (ViewGroup) controller.get().findViewById(R.id.fl_recently_tag);
		assertTrue(Host.runUntil(() -> after.getChildCount() > 0, 5000));
		List<String> names = texts(after, R.id.tv_recently_tag);
		// Sorting ignores display order; exactly ten names means choosing one again neither
		// dropped another tag nor added a duplicate.
		Collections.sort(names);
		assertEquals("[tag0, tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9]", names.toString());
	}
}
