/*
 * Robolectric test of the story preview, reached through StoryFinishFlow. It checks the H5 frame
 * file that gets loaded and calls onPageFinished itself, since the host web view runs no page. It
 * then decodes the pages passed to Story.previewPages and checks that the template music plays
 * until the preview is destroyed. Finally it reopens the preview with a text holding a quote, an
 * apostrophe and a backslash, and checks that the text arrives unchanged.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryPreviewTest {

	@Test
	public void previewShowsTheEditorsPagesWithTheTemplateMusicUntilLeft() throws Exception {
		StoryFinishFlow flow = new StoryFinishFlow().openPreview();
		ActivityStoryPreview preview = flow.preview.get();
		WebView web = (WebView) preview.findViewById(R.id.webview);
		final ShadowWebView shadowWeb = shadowOf(web);

		// The H5 frame from H5Manager is loaded from its unpacked folder.
		assertTrue(Host.runUntil(() -> shadowWeb.getLastLoadedUrl() != null, 30000));
		String frame = shadowWeb.getLastLoadedUrl();
		assertTrue(frame.startsWith("file:///") && frame.endsWith("index.html"));
		assertTrue(new File(frame.substring("file:///".length())).isFile());

		// The host's web engine has loaded the page: the pages go to Story.previewPages and the
		// template music plays.
		shadowWeb.getWebViewClient().onPageFinished(web, frame);
		JSONArray pages = new JSONArray(previewed(shadowWeb));
		TempleteTaskInfo template = DBControl.getInstance().queryTaskInfoById("17");
		// Page 0 is the template's start scene. Both sides are parsed and written again, so only
		// content, not formatting, is compared.
		assertEquals(new JSONObject(FileUtil.readStringFile(new File(template.getStartSceneJsonPath()))).toString(),
				pages.getJSONObject(0).toString());
		// There are five pages: the start scene plus the editor's four.
		assertEquals(5, pages.length());
		for (int i = 1; i < pages.length(); i++) {
			assertTrue(pages.getJSONObject(i).getString("id").startsWith("17/"));
			JSONArray photos = pages.getJSONObject(i).getJSONArray("image");
			for (int j = 0; j < photos.length(); j++) {
				// File.length is 0 for a missing file, so this checks that each photo exists and
				// is not empty.
				assertTrue(new File(photos.getJSONObject(j).getString("url")).length() > 0);
			}
		}
		MediaPlayer player = flow.playing();
		assertNotNull(player);
		assertEquals(DataSource.toDataSource(template.getMusicFile()), shadowOf(player).getDataSource());

		// Back leaves the preview and the music stops.
		preview.findViewById(R.id.back).performClick();
		assertTrue(preview.isFinishing());
		// Destroying the preview releases its player, so no player is left started and its state
		// is END.
		flow.preview.pause().stop().destroy();
		assertNull(flow.playing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		// A text with a quote, an apostrophe and a backslash reaches the page unchanged.
		Intent edited = preview.getIntent();
		// The replacement goes into the raw JSON extra, so its escapes are JSON escapes: the text
		// the page reads is Tom's "小" \ 乐.
		String value = edited.getStringExtra(ActivityStoryEdit.KEY_STORY_VALUE).replace("墨之恋人", "Tom's \\\"小\\\" \\\\ 乐");
		assertTrue(value.contains("Tom's"));
		ActivityStoryPreview again = Robolectric.buildActivity(ActivityStoryPreview.class,
				edited.putExtra(ActivityStoryEdit.KEY_STORY_VALUE, value)).setup().get();
		WebView web2 = (WebView) again.findViewById(R.id.webview);
		assertTrue(Host.runUntil(() -> shadowOf(web2).getLastLoadedUrl() != null, 30000));
		shadowOf(web2).getWebViewClient().onPageFinished(web2, shadowOf(web2).getLastLoadedUrl());
		// After the page's literal is decoded, the whole extra must come back identical.
		assertEquals(value, previewed(shadowOf(web2)));
		again.finish();
	}

	/** The text given to Story.previewPages, read as the page's script reads its string literal. */
	private static String previewed(ShadowWebView web) throws Exception {
		String call = web.getLastLoadedUrl(), start = "javascript:Story.previewPages(";
		assertTrue(call, call.startsWith(start) && call.endsWith(")"));
		// Cutting off the prefix and the last ")" leaves a quoted literal that JSONTokener reads
		// as a String: javascript:Story.previewPages("[1]") gives [1].
		return (String) new JSONTokener(call.substring(start.length(), call.length() - 1)).nextValue();
	}
}
