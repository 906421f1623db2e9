/*
 * Checks the photo picker from device files through to the story editor. DevicePhotos places four
 * images in two folders, and CreateFlow opens ActivityAlbum for template "22". The test reads the
 * sticky-header grid, switches folders through the pop-up list and picks photos up to the limit.
 * The picked paths and the template id must then arrive in the intent that starts
 * ActivityStoryEdit. The helpers photos and tap work only on visible grid children, so every check
 * runs after the grid has laid out the cells it needs.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import stubhost.DevicePhotos;
import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
	private static final long DAY = 24L * 3600 * 1000;

	@Test
	public void albumShowsPhotosByDateFiltersByFolderAndPicksForTheEditor() throws Exception {
		long today = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// The three camera shots are a minute apart and fall on today's date; the screenshot
			// is dated three days back so the grid gets a second date header.
			DevicePhotos.add("DCIM/Camera", "IMG_" + i + ".jpg", 0xc04030 + i * 0x2020, today - i * 60000);
		}
		File shot = DevicePhotos.add("Pictures/Screenshots", "shot.jpg", 0x3060c0, today - 3 * DAY);

		ActivityAlbum album = CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "22");
		final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) album.findViewById(R.id.album);
		assertTrue(Host.runUntil(() -> photos(grid).size() == 4, 10000));
		// the photos under their dates, newest first
		List<String> headers = new ArrayList<String>();
		// Collects the date text of each header view among the grid's children, in display order;
		// photo cells are skipped.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View header = grid.getHeaderAt(i);
			if (header != null) {
				headers.add(((TextView) header.findViewById(R.id.header)).getText().toString());
			}
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// With photos from today and from three days ago, two headers are expected, today's first.
		assertEquals(Arrays.asList(day.format(new Date(today)), day.format(new Date(today - 3 * DAY))), headers);
		Host.screenshot(album, "album");

		// the folder pop-up shows the folders and filters the grid
		album.findViewById(R.id.title_layout1).performClick();
		PopupWindow pop = shadowOf(album.getApplication()).getLatestPopupWindow();
		ListView folders = (ListView) pop.getContentView().findViewById(R.id.gallery_tree);
		// Host.run lets the folder list fill its rows before they are read.
		Host.run(100);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < folders.getChildCount(); i++) {
			rows.add(((TextView) folders.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		// The first row counts all four photos; the other rows count their own folder, 3 in Camera
		// and 1 in Screenshots.
		assertEquals(Arrays.asList("所有图片(4)", "Camera(3)", "Screenshots(1)"), rows);
		// Row 2 is Screenshots, so the title switches to it and the grid drops to that folder's
		// one photo.
		folders.performItemClick(folders.getChildAt(2), 2, 2);
		Host.advance(1000);
		assertFalse(pop.isShowing());
		assertEquals("Screenshots", ((TextView) album.findViewById(R.id.title)).getText().toString());
		assertTrue(Host.runUntil(() -> photos(grid).size() == 1, 5000));

		// picking: at least 3, at most the template's 7 (a photo may be picked twice)
		Button next = (Button) album.findViewById(R.id.next);
		// The single Screenshots photo is tapped seven times. Next turns on at the third pick (i
		// == 2) and stays on, so it is expected disabled for i = 0 and 1.
		for (int i = 0; i < 7; i++) {
			tap(grid, 0);
			assertEquals(i >= 2, next.isEnabled());
		}
		// The label shows picks over the template's maximum, here 7/7.
		assertEquals("选好了 7/7", next.getText().toString());
		// An eighth tap goes over the limit and is expected to raise the limit toast instead of
		// adding a pick.
		tap(grid, 0);
		assertEquals("最多选择7张照片!", ShadowToast.getTextOfLatestToast());
		Host.run(300);
		// select_list still holds seven entries, so the refused tap added nothing.
		assertEquals(7, ((AdapterView<?>) album.findViewById(R.id.select_list)).getAdapter().getCount());

		next.performClick();
		Intent edit = shadowOf(album).getNextStartedActivity();
		assertEquals(ActivityStoryEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("22", edit.getStringExtra("story_template"));
		ArrayList<String> picked = edit.getStringArrayListExtra("select_pic");
		assertEquals(7, picked.size());
		// Every pick was the screenshot, so the first path is that file's absolute path.
		assertEquals(shot.getAbsolutePath(), picked.get(0));
		assertTrue(album.isFinishing());
	}

	/** The photo cells shown, in grid order. */
	private static List<View> photos(GridView grid) {
		// Cells are recognised by containing R.id.image, which leaves out the header views.
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.image) != null) {
				cells.add(grid.getChildAt(i));
			}
		}
		return cells;
	}

	/**
	 * Maps a visible cell to its adapter position with getPositionForView, because header views
	 * among the children make the child index differ from the position. That position is passed as
	 * both position and id.
	 */
	private static void tap(GridView grid, int photo) {
		View cell = photos(grid).get(photo);
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, position);
	}
}
