/*
 * End-to-end test of publishing a draft. It goes from the preview to the save screen, checks title
 * rules, and feeds in a tag and a place as results from the pickers. It signs in through the login
 * dialog's WeChat button, publishes, and waits for the intent to the home screen. It then checks
 * the result on the stub server (state.json and the story's folder with scenes.json and photos),
 * in the draft DAO, in the SocialStandIn share record and on the home screen after the refresh
 * intent arrives. The home activity is built early so the intent can later reach it through
 * newIntent.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.model.MyLocation;
import com.ralsadex.lehuo.ui.dialog.DialogLoading;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubhost.Host;
import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorySaveTest {

	/**
	 * Reads the text of a TextView by id; a view of any other type would throw ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aDraftIsPublishedAfterSignInSharedAndShownOnTheHomeScreen() throws Exception {
		StoryFinishFlow flow = new StoryFinishFlow().openPreview(true);
		// Built before publishing so that the refresh intent can be handed to this running
		// instance at the end instead of starting a new one.
		ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
		flow.preview.get().findViewById(R.id.save).performClick();
		ActivitySaveStory save = Robolectric.buildActivity(ActivitySaveStory.class,
				StoryFinishFlow.awaitStarted(flow.preview.get(), ActivitySaveStory.class)).setup().get();
		// While signed out the share choices stay hidden; they appear only after sign-in at the
		// wait below.
		assertEquals(View.GONE, save.findViewById(R.id.share).getVisibility());

		// Title: at most 30 characters, no spaces.
		EditText title = (EditText) save.findViewById(R.id.story_title);
		// Three runs of ten characters plus five give 35 characters, and the field keeps 30, so
		// longer input is cut off.
		title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五");
		assertEquals(30, title.length());
		// A title with a space is refused on save with a toast, and nothing is published.
		title.setText("春天 出游");
		save.findViewById(R.id.save).performClick();
		assertEquals("名字中有不能识别的符号，请检查！", ShadowToast.getTextOfLatestToast());
		title.setText("春天出游");
		// Only for me, with a tag and a place.
		save.findViewById(R.id.show_self_layout).performClick();
		save.findViewById(R.id.btn_add_tag).performClick();
		// receiveResult hands back a result as if ActivitySetTag had finished OK with the custom
		// tag "旅行", without running that activity.
		shadowOf(save).receiveResult(StoryFinishFlow.awaitStarted(save, ActivitySetTag.class), Activity.RESULT_OK,
				new Intent().putExtra(ActivitySetTag.KEY_CUSTOMTAG, "旅行"));
		save.findViewById(R.id.ll_location_layout).performClick();
		MyLocation place = new MyLocation();
		place.setAddress("故宫博物院");
		place.setDistrict("景山前街4号");
		place.setLatitude(39.9163);
		place.setLongitude(116.3972);
		shadowOf(save).receiveResult(StoryFinishFlow.awaitStarted(save, ActivitySelectLocation.class), Activity.RESULT_OK,
				new Intent().putExtra(ActivitySelectLocation.LOCATION, place));
		// The place line is the address followed directly by the district, with no separator.
		assertEquals("故宫博物院景山前街4号", text(save, R.id.tv_location));

		// Signed out, saving asks for sign-in first; signed in with WeChat, both WeChat shares are offered.
		save.findViewById(R.id.save).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		login.findViewById(R.id.login_wx).performClick();
		// Waits up to 10 s after the WeChat sign-in for the share row to show.
		assertTrue(Host.runUntil(() -> save.findViewById(R.id.share).getVisibility() == View.VISIBLE, 10000));
		// The selected state may sit on the layout or on its icon, so either is accepted.
		assertTrue(save.findViewById(R.id.share_weixin_layout).isSelected() || save.findViewById(R.id.share_weixin_icon).isSelected());
		assertTrue(save.findViewById(R.id.share_weixin_frend_icon).isSelected());

		// Publishing shows its progress, then the home screen is asked for.
		save.findViewById(R.id.save).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof DialogLoading && progress.isShowing());
		// awaitStarted returns the recorded intent to ActivityMain, which must ask for a refresh.
		Intent toHome = StoryFinishFlow.awaitStarted(save, ActivityMain.class);
		assertTrue(toHome.getBooleanExtra(ActivityMain.SHOULD_REFRESH, false));
		assertTrue(!progress.isShowing());

		// The server has the story as it was set up.
		File state = new File(Server.startShared(80, new File("stubs/data")).getStateDir(), "state.json");
		JSONObject story = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("stories").getJSONObject(0);
		assertEquals("春天出游", story.getString("title"));
		assertEquals(SocialStandIn.account(SHARE_MEDIA.WEIXIN).uid, story.getString("uid"));
		assertEquals(0, story.getInt("secretFlag"));
		assertEquals(17, story.getInt("templateId"));
		assertEquals("故宫博物院", new JSONObject(story.getString("location")).getString("address"));
		// Exactly one tag id, from the single tag returned by the tag picker.
		assertEquals(1, story.getJSONArray("tagIds").length());
		// It came as one zip: the cover and every page's photos, named as the pages name them.
		File dir = new File(state.getParentFile(), "stories/" + story.getInt("storyId"));
		assertTrue(new File(dir, story.getString("coverFile")).isFile());
		JSONArray pages = new JSONArray(new String(Files.readAllBytes(new File(dir, "scenes.json").toPath()), StandardCharsets.UTF_8));
		assertEquals(5, pages.length());
		// The loop starts at index 1, so only pages 1 to 4 have their photo files checked.
		for (int i = 1; i < pages.length(); i++) {
			JSONArray photos = pages.getJSONObject(i).getJSONArray("image");
			for (int j = 0; j < photos.length(); j++) {
				assertTrue(new File(dir, photos.getJSONObject(j).getString("url")).isFile());
			}
		}

		// The draft is gone, the story went to WeChat moments and friends.
		assertTrue(StoryDraftDAO.getInstance().queryAllTime().isEmpty());
		assertEquals(2, SocialStandIn.shared.size());
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, SocialStandIn.shared.get(0).platform);
		assertEquals(SHARE_MEDIA.WEIXIN, SocialStandIn.shared.get(1).platform);
		for (SocialStandIn.Share share : SocialStandIn.shared) {
			// Both shares link to the story id and use the same text: the title inside 《》,
			// followed by a trailing space.
			assertEquals("http://files.app.example/story/" + story.getInt("storyId"), share.targetUrl);
			assertEquals("我在乐活讲了一个故事《春天出游》，快来看看吧 ", share.text);
		}

		// Home refreshes and shows it in the user's strip.
		home.newIntent(toHome);
		assertTrue(Host.runUntil(() -> "春天出游".equals(text(home.get(), R.id.tv_story_title)), 10000));
	}
}
