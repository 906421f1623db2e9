/*
 * Two tests of the sticker screen, opened from an editor set up through CreateFlow with template
 * 17 and three picks. The first checks the two category tabs loaded from the server and the first
 * 24 stickers. It pulls up to load the rest, up to 30, then taps a sticker, whose result carries
 * its url and a local bitmap file, and checks that the editor adds it as the first page's third
 * decoration. The second places a sticker and runs preview, which stops at a page that still has
 * an empty photo slot. It then keeps the story as a draft, reopens that draft from the DAO, and
 * checks that the sticker still has the url it was picked with.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.storyedit.SceneView;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubhost.DevicePhotos;
import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStickerTest {

	@Test
	public void stickerFromItsCategoryLandsOnThePage() throws Exception {
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0xc08040, System.currentTimeMillis());
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "17"), 3);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 2, 20000));
		ShadowDialog.getLatestDialog().dismiss();

		edit.findViewById(R.id.sticker).performClick();
		Intent intent = shadowOf(edit).getNextStartedActivity();
		ActivitySticker sticker = Robolectric.buildActivity(ActivitySticker.class, CreateFlow.delivered(intent)).setup().get();
		// the categories from the server, one page each
		final AdapterView<?> tabs = (AdapterView<?>) sticker.findViewById(R.id.hlv_sticker_category);
		// Exactly two tabs are expected, with titles taken from the server's category data.
		assertTrue(Host.runUntil(() -> tabs.getChildCount() == 2, 10000));
		assertEquals("可爱", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_Sticker_Category)).getText().toString());
		assertEquals("节日", ((TextView) tabs.getChildAt(1).findViewById(R.id.tv_Sticker_Category)).getText().toString());
		ViewPager pages = (ViewPager) sticker.findViewById(R.id.vp_sticker_content);
		final GridView grid = (GridView) pages.getChildAt(0).findViewById(R.id.gv_sticker_content);
		// 24 to a page; pulling up at the end loads the rest
		assertTrue(Host.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 24, 10000));
		View refresh = pages.getChildAt(0).findViewById(R.id.refresh_view);
		((ScrollView) grid.getParent()).scrollTo(0, grid.getHeight());
		Host.run(200);
		long down = SystemClock.uptimeMillis();
		// The gesture starts 20 px above the bottom of the refresh view and makes ten moves of 30
		// px upward. The up event lands at i = 10, 300 px above the start.
		float x = refresh.getWidth() / 2f, y = refresh.getHeight() - 20;
		for (int i = 0; i <= 10; i++) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y - i * 30, 0);
			refresh.dispatchTouchEvent(e);
			e.recycle();
		}
		MotionEvent up = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 300, 0);
		refresh.dispatchTouchEvent(up);
		// The second load adds six stickers, bringing the adapter from 24 to 30.
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 30, 10000));
		Host.screenshot(sticker, "stickers");

		// a tap on a loaded sticker sends it back; the editor puts it on the page
		((ScrollView) grid.getParent()).scrollTo(0, 0);
		Host.run(1000);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Host.runUntil(() -> sticker.isFinishing(), 10000));
		Intent result = shadowOf(sticker).getResultIntent();
		// The result carries two extras: sticker_url, an http address, and sticker_bitmap, the
		// path of a file that must exist on disk.
		assertTrue(result.getStringExtra("sticker_url").startsWith("http://"));
		assertTrue(new File(result.getStringExtra("sticker_bitmap")).isFile());
		shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, result);
		Host.run(300);
		List<EntityDecoration> decorations = scenes.getPage(0).getValue().getDecoration();
		// The sticker is appended as decoration index 2, after the two the page already holds, and
		// keeps the url from the result.
		assertEquals(3, decorations.size());
		assertEquals(result.getStringExtra("sticker_url"), decorations.get(2).getUrl());
		Host.screenshot(edit, "editor-sticker");
	}

	@Test
	public void stickerKeepsItsAddressWhenPreviewStopsAtAnEmptySlot() throws Exception {
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0xc08040, System.currentTimeMillis());
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "17"), 3);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 2, 20000));
		ShadowDialog.getLatestDialog().dismiss();

		// a sticker on page 1; page 2 still has a slot without a photo
		edit.findViewById(R.id.sticker).performClick();
		Intent intent = shadowOf(edit).getNextStartedActivity();
		ActivitySticker sticker = Robolectric.buildActivity(ActivitySticker.class, CreateFlow.delivered(intent)).setup().get();
		final ViewPager tabs = (ViewPager) sticker.findViewById(R.id.vp_sticker_content);
		assertTrue(Host.runUntil(() -> tabs.getChildCount() > 0, 10000));
		final GridView grid = (GridView) tabs.getChildAt(0).findViewById(R.id.gv_sticker_content);
		assertTrue(Host.runUntil(() -> grid.getChildCount() > 0, 10000));
		Host.run(1000);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Host.runUntil(() -> sticker.isFinishing(), 10000));
		// The url is read before the result goes back, so it can be compared after the draft round
		// trip.
		String url = shadowOf(sticker).getResultIntent().getStringExtra("sticker_url");
		shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, shadowOf(sticker).getResultIntent());
		Host.run(300);

		// preview turns to page 2 instead; the story kept as a draft and reopened has the sticker as picked
		edit.findViewById(R.id.preview).performClick();
		// Preview does not open here. Instead its toast about photos still to handle appears, and
		// the test waits for that exact text.
		assertTrue(Host.runUntil(() -> "还有待处理照片".equals(ShadowToast.getTextOfLatestToast()), 10000));
		edit.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertTrue(Host.runUntil(() -> StoryDraftDAO.getInstance().queryAllTime().size() == 1, 10000));
		// The editor is reopened straight from the stored draft under the story_draft extra,
		// without going through the drafts list. This intent is not parcelled, unlike the ones
		// made with CreateFlow.delivered.
		ActivityStoryEdit again = Robolectric.buildActivity(ActivityStoryEdit.class, new Intent(edit, ActivityStoryEdit.class)
				.putExtra("story_draft", StoryDraftDAO.getInstance().queryAllTime().get(0))).setup().get();
		final SceneView pages = (SceneView) again.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> pages.getPageSize() == 2, 10000));
		Host.run(300);
		// Decoration index 2 of the first page must carry the same url as the sticker picked
		// before preview.
		assertEquals(url, pages.getPage(0).getValue().getDecoration().get(2).getUrl());
	}
}
