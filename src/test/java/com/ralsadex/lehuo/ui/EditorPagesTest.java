/*
 * A single test covers page handling in the editor, which it reaches through CreateFlow with
 * template 17 and four picks. It changes the first page's scene to one of template 23, adds a
 * template-17 scene after that page, deletes the added page with its own delete button, and swaps
 * the two pages left on the drag-sort screen. pickScene drives the scene picker for both the
 * change and the add. It builds the picker from the editor's last started intent, finds the
 * template's block by its title, downloads the template if needed, taps a scene and hands the
 * picker's result back to the editor. send builds one-point touch events aimed at the centre of a
 * grid cell, for the drag.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.Scenes;
import com.ralsadex.lehuo.storyedit.SceneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubhost.DevicePhotos;
import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPagesTest {

	@Test
	public void pagesChangeAddDeleteAndReorder() throws Exception {
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0x8040c0, System.currentTimeMillis());
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "17"), 4);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 2, 20000));
		ShadowDialog.getLatestDialog().dismiss();

		// change the first page's scene to one of template 23, which downloads there
		edit.findViewById(R.id.change_scence).performClick();
		// Index 0 of the template yields scene id "23/1", and index 3 later gives "17/4", so a
		// scene id reads as template id, slash, 1-based scene number.
		Scenes picked = pickScene(edit, "旅行日记", 0);
		assertEquals("23/1", picked.getScenesId());
		// The first page takes the new scene id only after the template is ready, so its draft
		// value is polled.
		assertTrue(Host.runUntil(() -> "23/1".equals(scenes.getPage(0).getDraftValue().getId()), 10000));
		assertEquals(2, scenes.getPage(0).getDraftValue().getImage().size());

		// add a page after it
		edit.findViewById(R.id.add_scence).performClick();
		pickScene(edit, "墨之恋人", 3);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 3, 10000));
		// The added page lands at index 1, right after the page that was current.
		assertEquals("17/4", scenes.getPage(1).getDraftValue().getId());
		Host.screenshot(edit, "editor-added");

		// delete it with the page's delete button
		SceneViewTouch.tap(scenes, 96, 2);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确认删除该页?", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		confirm.findViewById(R.id.save).performClick();
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 2, 5000));
		// Index 1 again holds the second page of template 17.
		assertEquals("17/2", scenes.getPage(1).getDraftValue().getId());

		// reorder: drag the second cover in front of the first
		edit.findViewById(R.id.change_order).performClick();
		Intent order = shadowOf(edit).getNextStartedActivity();
		ActivityDragSort sort = Robolectric.buildActivity(ActivityDragSort.class, CreateFlow.delivered(order)).setup().get();
		final GridView covers = (GridView) sort.findViewById(R.id.drag_grid_view);
		// The sort grid shows one cover per page, two at this point.
		assertTrue(Host.runUntil(() -> covers.getChildCount() == 2, 5000));
		View from = covers.getChildAt(1), to = covers.getChildAt(0);
		// All three events share this down time, so they form one gesture. The 800 ms hold comes
		// before any move.
		long down = SystemClock.uptimeMillis();
		send(covers, down, MotionEvent.ACTION_DOWN, from);
		Host.advance(800);
		send(covers, down, MotionEvent.ACTION_MOVE, to);
		send(covers, down, MotionEvent.ACTION_UP, to);
		sort.findViewById(R.id.save).performClick();
		shadowOf(edit).receiveResult(order, Activity.RESULT_OK, shadowOf(sort).getResultIntent());
		Host.run(300);
		// After the drop the template-17 page comes first and the template-23 page second.
		assertEquals("17/2", scenes.getPage(0).getDraftValue().getId());
		assertEquals("23/1", scenes.getPage(1).getDraftValue().getId());
	}

	private static void send(View view, long down, int action, View at) {
		// getLeft and getTop are relative to the parent grid, so the point is the centre of the
		// target cell in the coordinates of the view that receives the event.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
				at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		// Advancing 50 ms after each event gives the next event a later event time.
		Host.advance(50);
	}

	/** In the scene picker the editor opened: the template named name, its scene at index; returns what comes back. */
	private static Scenes pickScene(ActivityStoryEdit edit, String name, final int index) {
		Intent intent = shadowOf(edit).getNextStartedActivity();
		assertEquals(ActivityScenes.class.getName(), intent.getComponent().getClassName());
		ActivityScenes picker = Robolectric.buildActivity(ActivityScenes.class, CreateFlow.delivered(intent)).setup().get();
		Host.run(500);
		View template = null;
		// Every view under the pager is searched. A title matching the name marks its grandparent
		// as the template block, which holds the download icon and the scene grid.
		for (View v : all(picker.findViewById(R.id.viewpager))) {
			if (v instanceof TextView && v.getId() == R.id.tv_template_type && name.equals(((TextView) v).getText().toString())) {
				template = (View) v.getParent().getParent();
			}
		}
		final View download = template.findViewById(R.id.iv_download);
		// The download runs only while its icon is visible; the icon going to GONE marks the end
		// of the download, with up to 30 s allowed.
		if (download.getVisibility() == View.VISIBLE) {
			download.performClick();
			assertTrue(Host.runUntil(() -> download.getVisibility() == View.GONE, 30000));
		}
		GridView grid = (GridView) template.findViewById(R.id.hor_list_scene_view);
		// A tap on a scene finishes the picker straight away. Its result goes back to the editor
		// by hand, and the scenes_key extra carries the picked Scenes as a Serializable.
		grid.performItemClick(grid.getChildAt(index), index, index);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, result);
		return (Scenes) result.getSerializableExtra("scenes_key");
	}

	/**
	 * A depth-first list of root and all its descendants, each parent before its children.
	 */
	private static List<View> all(View root) {
		List<View> views = new ArrayList<View>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}
}
