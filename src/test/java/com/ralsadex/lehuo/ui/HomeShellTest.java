/*
 * Two tests of the home screen. The first builds ActivityMain directly and checks the signed-out
 * header, opening the side menu and closing it with back, and that "my stories" while signed out
 * shows a sign-in dialog and starts nothing. It goes on to check that a Sina sign-in fills in the
 * name and avatar, that each entry opens its screen, that signing out in settings restores the
 * header, and that two back presses finish the screen. The second goes from the launcher with
 * first-start preferences already set, waits for the new-template broadcast, and checks that the
 * tip shows and that a create click hides it.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.widget.SliderMenu;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;

/** Job 3: the home shell's side menu, header, menu entries, new-template tip and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeShellTest {

	@Test
	public void menuHeaderEntriesAndExit() throws Exception {
		Host.startServer();
		SocialStandIn.account(SHARE_MEDIA.SINA).avatarUrl = "http://files.app.example/act/act-icon.png";
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
				new Intent().putExtra("new_templety", false)).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_see).performClick(); // first-run tips
		TextView name = (TextView) main.findViewById(R.id.tv_user_name);
		assertEquals("未登录", name.getText().toString());
		assertEquals("乐活1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.new_templete_tip).getVisibility());

		SliderMenu menu = (SliderMenu) main.findViewById(R.id.drawer_layout);
		main.findViewById(R.id.menu).performClick();
		assertTrue(menu.isOpened());
		// Back with the menu open closes the menu and leaves the screen running.
		main.onBackPressed();
		assertFalse(menu.isOpened());
		assertFalse(main.isFinishing());

		// signed out, "my stories" asks to sign in first; Sina signs in and fills the header
		main.findViewById(R.id.tv_my_story).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A null next intent shows that the click launched no screen before sign-in.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.login_sina).performClick();
		final ImageView head = (ImageView) main.findViewById(R.id.civ_head);
		assertTrue(Host.runUntil(() -> "standin_sina_user".equals(name.getText().toString())
				&& head.getDrawable() instanceof BitmapDrawable
				&& Color.red(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(48, 48)) > 200
				&& Color.green(((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(48, 48)) < 100, 10000));
		Host.screenshot(main, "home-signed-in");

		assertOpens(main, R.id.tv_my_story, ActivityMyStory.class);
		assertOpens(main, R.id.tv_cloud_album, ActivityCloudGallery.class);
		assertOpens(main, R.id.tv_draft_story, ActivityDrafts.class);
		assertOpens(main, R.id.tv_scan, ActivityCapture.class);
		assertOpens(main, R.id.iv_create, ActivitySelectTemplete.class);
		// assertOpens clicks an entry and checks the intent it queued. The settings intent is kept
		// so the settings screen can be built from it.
		Intent settings = assertOpens(main, R.id.tv_setting_story, ActivitySetting.class);

		// signing out in the settings sets the header back
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, settings).setup().get();
		setting.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		// The settings screen's result code goes back to main with no data, and main then resets
		// the header to the signed-out text.
		shadowOf(main).receiveResult(settings, shadowOf(setting).getResultCode(), null);
		Host.run(100);
		assertEquals("未登录", name.getText().toString());

		// back twice within 2 s leaves (nothing may run after this: the app ends its process)
		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void newTemplateTipAfterSyncFoundNewOnes() throws Exception {
		Host.startServer();
		// With these preferences set, the test gets from welcome to main by time alone, with no
		// guide taps, unlike CreateFlow.startApp.
		SharedPreferenceUtil.saveBooleanData("isFirstStart", false);
		SharedPreferenceUtil.saveStringData("isFirst1", "1");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class, launcher).setup().get();
		// The wait ends once any broadcast the application has sent has the new-template action,
		// within 15 s.
		assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().anyMatch(i -> "tcl.lehuo.new.templete".equals(i.getAction())), 15000));
		Host.advance(3000);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_templete_tip).getVisibility());
		main.findViewById(R.id.iv_create).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.new_templete_tip).getVisibility());
	}

	/**
	 * Clicks the entry, takes the next queued intent and checks its target class; the intent is
	 * returned for callers that build the screen from it.
	 */
	private static Intent assertOpens(Activity main, int entry, Class<?> screen) {
		main.findViewById(entry).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
