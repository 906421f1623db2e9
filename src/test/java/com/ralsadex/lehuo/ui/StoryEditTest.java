/*
 * Robolectric tests that drive the story editor the way a user reaches it. After each action they
 * read the draft model behind the pages through SceneView.getPage(i).getDraftValue(). The first
 * test walks the first-use tips, moves, scales and turns a photo, edits a text on the font screen,
 * applies a filter and keeps the story as a draft. The second checks that a text's turn survives
 * being shrunk past its smallest size, moved and enlarged. Touch points use the page-percent
 * coordinates that textFrame returns.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.storyedit.SceneView;
import com.ralsadex.lehuo.storyedit.model.EntityDecoration;
import com.ralsadex.lehuo.storyedit.model.EntityPhoto;
import com.ralsadex.lehuo.storyedit.model.EntityScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import stubhost.DevicePhotos;
import stubhost.Host;

/**
 * Native graphics mode makes the views draw real pixels, which the Host.screenshot calls capture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryEditTest {

	@Test
	public void editorShowsThePhotosAndEditsThem() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each photo gets its own third value and a time one second older than the one before,
			// so IMG_0 is the newest.
			DevicePhotos.add("DCIM/Camera", "IMG_" + i + ".jpg", 0x30a050 + i * 0x3010, System.currentTimeMillis() - i * 1000);
		}
		// The calls run from the inside out: start the app, open the picker, open the album for
		// template "17", then open the editor.
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "17"), 8);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		// The pages are built after the editor starts, so the test waits for all four before
		// reading them.
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 4, 20000));
		Host.run(500);
		// one page per scene, the picks in its two slots
		for (int i = 0; i < 4; i++) {
			EntityScene page = scenes.getPage(i).getDraftValue();
			// Page index i carries the id "17/" plus i + 1, so the pages run from 17/1 to 17/4 in
			// order.
			assertEquals("17/" + (i + 1), page.getId());
			for (EntityPhoto photo : page.getImage()) {
				assertTrue(photo.getUrl(), new File(photo.getUrl()).isFile());
			}
		}
		// first use: the tips
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		// next1 moves the tips to their second step, which shows as guide2 becoming visible; next2
		// then closes the dialog.
		tips.findViewById(R.id.next1).performClick();
		assertEquals(View.VISIBLE, tips.findViewById(R.id.guide2).getVisibility());
		tips.findViewById(R.id.next2).performClick();
		assertTrue(!tips.isShowing());
		Host.screenshot(edit, "editor");

		// tap the first photo to select it, drag it, pinch and turn it
		SceneViewTouch.tap(scenes, 50, 24);
		SceneViewTouch.drag(scenes, 50, 24, 60, 30);
		SceneViewTouch.pinch(scenes, 50, 24);
		EntityPhoto photo = scenes.getPage(0).getDraftValue().getImage().get(0);
		assertNotEquals(0, photo.getTranslateX());
		assertNotEquals(1f, photo.getScale(), 0.01);
		assertNotEquals(0f, photo.getRotate(), 0.01);
		Host.screenshot(edit, "editor-gestures");

		// tap the text twice: the font screen opens with it
		SceneViewTouch.tap(scenes, 18, 88);
		// The first tap selects the text. The second tap, on the selected text, starts the font
		// screen instead of acting on the page.
		SceneViewTouch.tap(scenes, 18, 88);
		Intent fontIntent = shadowOf(edit).getNextStartedActivity();
		assertEquals(ActivityEditFont.class.getName(), fontIntent.getComponent().getClassName());
		// The "text" extra carries the text's lines in order.
		assertEquals(Arrays.asList("墨之恋人", "第1页"), fontIntent.getStringArrayListExtra("text"));
		// A started activity is only recorded, so the font screen is built by hand from the
		// captured intent.
		final ActivityEditFont font = Robolectric.buildActivity(ActivityEditFont.class, fontIntent).setup().get();
		final GridView fonts = (GridView) font.findViewById(R.id.gv_font_content);
		// The font grid fills after the screen starts, and it needs at least two cells before cell
		// 1 can be clicked.
		assertTrue(Host.runUntil(() -> fonts.getChildCount() > 1, 10000));
		fonts.performItemClick(fonts.getChildAt(1), 1, 1);
		// The adapter's items are the typefaces themselves, so the chosen cell's item must equal
		// the edit box's typeface.
		assertEquals(fonts.getAdapter().getItem(1), ((EditText) font.findViewById(R.id.et_textcontent)).getTypeface());
		GridView colours = (GridView) font.findViewById(R.id.gv_color_content);
		colours.performItemClick(colours.getChildAt(5), 5, 5);
		((EditText) font.findViewById(R.id.et_textcontent)).setText("你好\n世界");
		font.findViewById(R.id.iv_font_save).performClick();
		// The font screen's result is handed to the editor as the framework would deliver it on
		// finishing, and this updates page 1's text.
		shadowOf(edit).receiveResult(fontIntent, Activity.RESULT_OK, shadowOf(font).getResultIntent());
		// Decoration 1 on page 1 is the text, here and in textFrame.
		EntityDecoration text = scenes.getPage(0).getDraftValue().getDecoration().get(1);
		assertEquals(Arrays.asList("你好", "世界"), text.getText().getContent());
		assertEquals("#FF121C", text.getText().getColor());
		assertEquals(18f, text.getText().getSize(), 0);
		// Which font file gets stored depends on the grid's order, so any of the three is
		// accepted.
		assertTrue(Arrays.asList("DejaVuSans.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf").contains(text.getText().getFont()));
		Host.run(300);
		Host.screenshot(edit, "editor-text");

		// a filter on the first photo: its 滤镜 button opens the filters
		SceneViewTouch.tap(scenes, 50, 24);
		// The second tap, at (60, 40) on the photo just selected, lands where its filter button
		// sits.
		SceneViewTouch.tap(scenes, 60, 40);
		// The filter list is a PopupWindow, so it is read from the application's shadow rather
		// than as a dialog.
		PopupWindow filters = shadowOf(edit.getApplication()).getLatestPopupWindow();
		assertTrue(filters.isShowing());
		final AdapterView<?> list = (AdapterView<?>) filters.getContentView().findViewById(R.id.filters);
		assertTrue(Host.runUntil(() -> list.getChildCount() > 2, 5000));
		Host.screenshot(edit, "editor-filters");
		// The url is read before the click because applying a filter changes it; the wait below
		// ends once it differs.
		String before = scenes.getPage(0).getDraftValue().getImage().get(0).getUrl();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(Host.runUntil(() -> !before.equals(scenes.getPage(0).getDraftValue().getImage().get(0).getUrl()), 10000));

		// back asks whether to keep a draft; keeping it returns home
		edit.findViewById(R.id.back).performClick();
		Dialog keep = ShadowDialog.getLatestDialog();
		assertEquals("是否保存到草稿箱?", ((TextView) keep.findViewById(R.id.tv_content)).getText().toString());
		keep.findViewById(R.id.save).performClick();
		// The draft is written off the main thread, so the test waits until the store holds
		// exactly one.
		assertTrue(Host.runUntil(() -> StoryDraftDAO.getInstance().queryAllTime().size() == 1, 10000));
		Host.run(300);
		Intent home = shadowOf(edit).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void textPulledPastItsSmallestSizeKeepsItsTurnAfterAMove() throws Exception {
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0x30a050, System.currentTimeMillis());
		ActivityStoryEdit edit = CreateFlow.openEditor(CreateFlow.openAlbum(CreateFlow.openPicker(CreateFlow.startApp()), "17"), 2);
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() > 0, 20000));
		Host.run(500);
		ShadowDialog.getLatestDialog().dismiss();

		// select the text and move it up (the screen drawn places its handles)
		SceneViewTouch.tap(scenes, 18, 88);
		SceneViewTouch.drag(scenes, 18, 88, 18, 68);
		Host.screenshot(edit, "editor-text-selected");
		// pull its scale handle in almost to its centre, move it right, pull the handle out again
		float[] f = textFrame(scenes);
		// The handle is dragged to a point one tenth of the way out from the centre. With centre
		// (40, 60) and handle (50, 70), that point is (41, 61), far enough in to press the size
		// below its smallest.
		SceneViewTouch.drag(scenes, f[2], f[3], f[0] + (f[2] - f[0]) / 10, f[1] + (f[3] - f[1]) / 10);
		float turn = scenes.getPage(0).getDraftValue().getDecoration().get(1).getRotate();
		// Dragging from the centre moves the whole text 20 to the right, which shifts its frame,
		// so textFrame is read again below.
		SceneViewTouch.drag(scenes, f[0], f[1], f[0] + 20, f[1]);
		Host.screenshot(edit, "editor-text-small");
		f = textFrame(scenes);
		// The target mirrors the centre through the handle, which doubles the handle's distance
		// from the centre.
		SceneViewTouch.drag(scenes, f[2], f[3], 2 * f[2] - f[0], 2 * f[3] - f[1]);
		assertEquals(turn, scenes.getPage(0).getDraftValue().getDecoration().get(1).getRotate(), 2);
	}

	/** Page 1's text: its centre, then its scale handle (the frame's right-bottom corner), in page percent. */
	private static float[] textFrame(SceneView scenes) {
		EntityDecoration text = scenes.getPage(0).getDraftValue().getDecoration().get(1);
		float x = text.getPosition().getX() + text.getPosition().getW() / 2, y = text.getPosition().getY() + text.getPosition().getH() / 2;
		// The handle lies scale times half the size away from the centre. For example, x 10, w 30
		// and scale 1.2 give centre 25 and handle 25 + 1.2 × 15 = 43.
		return new float[]{x, y, x + text.getScale() * text.getPosition().getW() / 2, y + text.getScale() * text.getPosition().getH() / 2};
	}
}
