/*
 * Opens the template picker through CreateFlow and checks that it lists seven templates, with the
 * server-only template 23 last, and that their cover icons load. Tapping the cell for 23 downloads
 * it: a progress bar appears and then goes, and the download badge is hidden. A second tap on the
 * same cell starts ActivityAlbum with the template id and an image count of 6.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatePickerTest {

	@Test
	public void pickerListsTemplatesDownloadsOneAndOpensTheAlbum() throws Exception {
		ActivitySelectTemplete picker = CreateFlow.openPicker(CreateFlow.startApp());
		final GridView grid = (GridView) picker.findViewById(R.id.gv_templete);
		Host.run(300);
		assertEquals(7, grid.getAdapter().getCount());
		// in the server's order (serialNo), the server-only one last
		TempleteTaskInfo last = (TempleteTaskInfo) grid.getAdapter().getItem(6);
		assertEquals("23", last.getTemplateId());
		assertEquals("旅行日记", last.getName());
		// Index 6 is the last of the seven cells, the one for template 23.
		int server = 6;
		// the icons arrive from the server
		assertTrue(Host.runUntil(() -> cover(grid, 0).getDrawable() instanceof BitmapDrawable, 10000));
		Host.screenshot(picker, "picker");

		// template 23 is only on the server: a tap downloads it with its progress
		final View cell = grid.getChildAt(server);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_download).getVisibility());
		assertEquals("6张", ((TextView) cell.findViewById(R.id.tv_scenes_count)).getText().toString());
		grid.performItemClick(cell, server, server);
		// Two waits: the progress bar must appear within 10 s and then go within 30 s.
		assertTrue(Host.runUntil(() -> cell.findViewById(R.id.progress).getVisibility() == View.VISIBLE, 10000));
		assertTrue(Host.runUntil(() -> cell.findViewById(R.id.progress).getVisibility() == View.GONE, 30000));
		assertEquals(View.GONE, cell.findViewById(R.id.iv_download).getVisibility());

		// now downloaded, a tap opens the album for it
		grid.performItemClick(cell, server, server);
		Intent album = shadowOf(picker).getNextStartedActivity();
		assertEquals(ActivityAlbum.class.getName(), album.getComponent().getClassName());
		assertEquals("23", album.getStringExtra("story_template"));
		// The image count of 6 matches the cell's "6张" label.
		assertEquals(6, album.getIntExtra("image_count", 0));
	}

	private static ImageView cover(GridView grid, int i) {
		return (ImageView) grid.getChildAt(i).findViewById(R.id.siv_templete_conver);
	}
}
