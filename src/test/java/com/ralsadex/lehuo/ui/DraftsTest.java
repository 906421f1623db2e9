/*
 * Two Robolectric tests of the drafts screen. The first uses CreateFlow to go from the launcher
 * into the editor with template 17 and three picks of one device photo, changes a text and keeps
 * the story as a draft. It then checks that the drafts list shows the draft's save time, that a
 * tap reopens the editor with the same photos and text, and that edit mode deletes it after a
 * confirmation. The second seeds 30 drafts straight through StoryDraftDAO and checks that a tick
 * on a row scrolled out of sight and back does not survive, so the delete is refused and all 30
 * drafts remain.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.model.StoryDraft;
import com.ralsadex.lehuo.model.StoryEditCache;
import com.ralsadex.lehuo.storyedit.SceneView;
import com.ralsadex.lehuo.storyedit.model.EntityScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import stubhost.DevicePhotos;
import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftsTest {

	@Test
	public void keptDraftReopensAndIsDeleted() throws Exception {
		// Only one photo is on the device, and openEditor picks the first photo cell three times,
		// so every pick is this same photo.
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0x4080c0, System.currentTimeMillis());
		ActivityMain main = CreateFlow.startApp();
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(main), "17"), 3);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		// The editor is ready once its SceneView reports two pages; the dialog it shows at that
		// point is dismissed before the pages are touched.
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 2, 20000));
		ShadowDialog.getLatestDialog().dismiss();
		// a text changed, then kept as a draft
		SceneViewTouch.tap(scenes, 18, 88);
		SceneViewTouch.tap(scenes, 18, 88);
		// The font screen is built from a parcelled copy of the intent, as the system would
		// deliver it. Its result goes back to the editor by hand through receiveResult, because
		// activities built one by one in Robolectric do not pass results to each other.
		Intent fontIntent = shadowOf(edit).getNextStartedActivity();
		ActivityEditFont font = Robolectric.buildActivity(ActivityEditFont.class, CreateFlow.delivered(fontIntent)).setup().get();
		((EditText) font.findViewById(R.id.et_textcontent)).setText("草稿");
		font.findViewById(R.id.iv_font_save).performClick();
		shadowOf(edit).receiveResult(fontIntent, Activity.RESULT_OK, shadowOf(font).getResultIntent());
		// Captured after the text change and before the save, this page value is what the reopened
		// draft is compared against.
		EntityScene kept = scenes.getPage(0).getDraftValue();
		// The list shows the save time only to the minute, so the expected text is formatted from
		// a moment taken just before the save.
		long before = System.currentTimeMillis();
		edit.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertTrue(Host.runUntil(() -> StoryDraftDAO.getInstance().queryAllTime().size() == 1, 10000));

		// it is listed with its time
		main.findViewById(R.id.tv_draft_story).performClick();
		Intent draftsIntent = shadowOf(main).getNextStartedActivity();
		// getNextStartedActivity takes intents off a queue, and the main screen may have queued
		// others first, so they are skipped until the drafts screen's intent comes up.
		while (!ActivityDrafts.class.getName().equals(draftsIntent.getComponent().getClassName())) {
			draftsIntent = shadowOf(main).getNextStartedActivity();
		}
		ActivityDrafts drafts = Robolectric.buildActivity(ActivityDrafts.class, draftsIntent).setup().get();
		final ListView list = (ListView) drafts.findViewById(R.id.lv_draft);
		assertTrue(Host.runUntil(() -> list.getChildCount() == 1, 5000));
		String time = ((TextView) list.getChildAt(0).findViewById(R.id.tv_draft_title)).getText().toString();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(before)), time);
		Host.screenshot(drafts, "drafts");

		// a tap reopens the editor with its pages, photos and texts
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reopen = shadowOf(drafts).getNextStartedActivity();
		ActivityStoryEdit again = Robolectric.buildActivity(ActivityStoryEdit.class, CreateFlow.delivered(reopen)).setup().get();
		final SceneView pages = (SceneView) again.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> pages.getPageSize() == 2, 10000));
		EntityScene page = pages.getPage(0).getDraftValue();
		// Only the first two image slots of page 0 are compared; their urls must match the ones
		// kept before the save.
		assertEquals(kept.getImage().get(0).getUrl(), page.getImage().get(0).getUrl());
		assertEquals(kept.getImage().get(1).getUrl(), page.getImage().get(1).getUrl());
		// Decoration 1 of page 0 is the text changed earlier; its content is a list of lines, here
		// a single line.
		assertEquals(Arrays.asList("草稿"), page.getDecoration().get(1).getText().getContent());
		Host.screenshot(again, "draft-reopened");
		again.onBackPressed();
		assertTrue(again.isFinishing());

		// edit mode: check it, delete, confirm
		drafts.findViewById(R.id.tv_edit).performClick();
		Host.run(100);
		((CheckBox) list.getChildAt(0).findViewById(R.id.cb_del_status)).setChecked(true);
		drafts.findViewById(R.id.tv_edit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确认删除所选草稿？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		confirm.findViewById(R.id.save).performClick();
		// After the confirmation the empty-list placeholder shows, and the DAO holds no drafts.
		assertEquals(View.VISIBLE, drafts.findViewById(R.id.ll_nodata).getVisibility());
		assertEquals(0, StoryDraftDAO.getInstance().queryAllTime().size());
	}

	@Test
	public void checkedDraftScrolledOutOfSightIsNotDeleted() throws Exception {
		for (int i = 0; i < 30; i++) {
			// The drafts differ only in time, one minute apart from a fixed millisecond value; for
			// example i = 2 gives 1450000120000.
			StoryDraft draft = new StoryDraft("17", new ArrayList<EntityScene>(), new LinkedList<StoryEditCache>(), null);
			draft.setTime(String.valueOf(1450000000000L + i * 60000L));
			StoryDraftDAO.getInstance().insertOrUpdate(draft);
		}
		ActivityDrafts drafts = Robolectric.buildActivity(ActivityDrafts.class).setup().get();
		final ListView list = (ListView) drafts.findViewById(R.id.lv_draft);
		assertTrue(Host.runUntil(() -> list.getChildCount() > 0, 5000));
		// Fewer than 30 laid-out rows means the list reuses row views, which the scrolling below
		// depends on.
		assertTrue(list.getChildCount() < 30);
		drafts.findViewById(R.id.tv_edit).performClick();
		Host.run(100);
		((CheckBox) list.getChildAt(0).findViewById(R.id.cb_del_status)).setChecked(true);
		// two screens down and back: its row's view has shown another draft meanwhile
		list.scrollListBy(list.getHeight());
		Host.run(100);
		list.scrollListBy(list.getHeight());
		Host.run(100);
		// setSelection(0) brings the first draft back to child index 0, so the same position's
		// checkbox is read.
		list.setSelection(0);
		Host.run(100);
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cb_del_status)).isChecked());
		drafts.findViewById(R.id.tv_edit).performClick();
		// With no row checked, the second tv_edit click gives a toast instead of the confirmation,
		// and nothing is deleted.
		assertEquals("至少选择一条数据！", ShadowToast.getTextOfLatestToast());
		assertEquals(30, StoryDraftDAO.getInstance().queryAllTime().size());
	}
}
