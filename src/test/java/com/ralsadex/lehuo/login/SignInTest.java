/*
 * Drives sign-in through the login dialog on two screens under Robolectric, with native graphics
 * so a loaded avatar has a real size. Each test opens the dialog from the home header or the
 * settings button, taps a platform, then lets Host run until the UI or the stored preferences
 * change. The WeChat test checks the whole path: name label, avatar, saved preferences and the
 * profile on the server. The other two cover WeChat not being installed, and Sina sign-in being
 * cancelled or failing.
 */
package com.ralsadex.lehuo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.ui.ActivityMain;
import com.ralsadex.lehuo.ui.ActivitySetting;
import com.ralsadex.lehuo.ui.dialog.DialogLogin;
import com.tencent.mm.sdk.WXStandIn;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubhost.Host;

/** Sign-in through the login dialog (job 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

	/**
	 * Runs before each test. The tests set static flags such as appInstalled and userCancels, and
	 * sign-in writes preferences, so the server is started, both SocialStandIn and WXStandIn are
	 * reset and stored user data is cleared first.
	 */
	@Before
	public void setUp() throws Exception {
		Host.startServer();
		SocialStandIn.reset();
		WXStandIn.reset();
		UserUtils.cleanUserData();
	}

	/**
	 * Returns the latest dialog and fails unless it is a showing DialogLogin, so a tap that opened
	 * nothing or something else stops the test here.
	 */
	private static Dialog loginDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogLogin && dialog.isShowing());
		return dialog;
	}

	@Test
	public void weChatFromTheHomeHeaderSignsInAndShowsTheProfile() throws Exception {
		Activity main = Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
		final TextView name = (TextView) main.findViewById(R.id.tv_user_name);
		assertEquals("未登录", name.getText().toString());

		// The avatar set on the WEIXIN account is what the header must load and what user_head
		// must hold afterward.
		SocialStandIn.account(SHARE_MEDIA.WEIXIN).avatarUrl = "http://files.app.example/share/share-app.png";
		main.findViewById(R.id.civ_head).performClick();
		loginDialog().findViewById(R.id.login_wx).performClick();
		// Sign-in finishes asynchronously, so Host.runUntil polls the label for up to 5000 ms
		// instead of asserting at once.
		assertTrue(Host.runUntil(() -> "standin_weixin_user".equals(name.getText().toString()), 5000));
		// the header (through the sign-in broadcast) shows the avatar instead of the default icon
		final ImageView head = (ImageView) main.findViewById(R.id.civ_head);
		// Width of the default icon; a different intrinsic width shows that another drawable has
		// replaced it.
		final int defaultWidth = main.getResources().getDrawable(R.drawable.default_head_icon).getIntrinsicWidth();
		assertTrue(Host.runUntil(() -> head.getDrawable().getIntrinsicWidth() != defaultWidth, 5000));

		assertEquals("standin_weixin_uid", SharedPreferenceUtil.getStringData("user_id"));
		assertEquals("standin_weixin_token", SharedPreferenceUtil.getStringData("token_key"));
		// login_type 3 is the value stored for this WeChat sign-in, and SignOutTest writes the
		// same value.
		assertEquals(3, SharedPreferenceUtil.getIntData("login_type"));
		assertEquals("standin_weixin_unionid", SharedPreferenceUtil.getStringData("unionid"));
		assertEquals("http://files.app.example/share/share-app.png", SharedPreferenceUtil.getStringData("user_head"));
		// the profile reached the server
		assertTrue(Host.runUntil(() -> userInfo("standin_weixin_uid").contains("\"nickname\":\"standin_weixin_user\""), 5000));
	}

	@Test
	public void weChatNotInstalledStaysSignedOut() {
		// With appInstalled false, the tap must end in the not-installed toast with no stored
		// login and an unchanged label.
		WXStandIn.appInstalled = false;
		Activity main = Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
		main.findViewById(R.id.civ_head).performClick();
		loginDialog().findViewById(R.id.login_wx).performClick();
		// Gives the click's posted work 300 ms of Host time before the toast is read.
		Host.run(300);
		assertEquals(main.getString(R.string.un_installed_wx), ShadowToast.getTextOfLatestToast());
		assertTrue(UserUtils.isUnLogin());
		assertEquals("未登录", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
	}

	@Test
	public void cancelledOrFailedSignInFromSettingsSaysSoAndStaysSignedOut() {
		Activity setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		// Two passes on the same settings screen: in pass 0 the user cancels and in pass 1 the
		// auth fails. Both passes must show the same failure toast and leave the button reading
		// the login string.
		for (int i = 0; i < 2; i++) {
			SocialStandIn.userCancels = i == 0;
			SocialStandIn.authFails = i == 1;
			// Toasts are reset on each pass so the second pass cannot pass on the first pass's
			// toast.
			ShadowToast.reset();
			setting.findViewById(R.id.btn_logout).performClick();
			loginDialog().findViewById(R.id.login_sina).performClick();
			Host.run(300);
			assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
			assertTrue(UserUtils.isUnLogin());
			assertEquals(setting.getString(R.string.login),
					((TextView) setting.findViewById(R.id.btn_logout)).getText().toString());
		}
	}

	/**
	 * Fetches the profile from the server's getuserinfo endpoint for this uid. Any failure yields
	 * an empty string, so the runUntil above keeps polling instead of throwing.
	 */
	private static String userInfo(String uid) {
		try (InputStream in = new URL("http://api-host.example/api/getuserinfo?uid=" + uid).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
