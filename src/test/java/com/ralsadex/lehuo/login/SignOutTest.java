/*
 * Signs out from the settings screen reached from the home screen, starting from preferences
 * written the way a WeChat sign-in leaves them. With an album upload running, the confirm dialog
 * must show the upload warning, and cancelling keeps the user signed in. The plain dialog is then
 * confirmed. The test checks that settings finishes with RESULT_OK, stored user data is cleared,
 * only WEIXIN was signed out of, and the home name label goes back to the signed-out text.
 */
package com.ralsadex.lehuo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.ui.ActivityMain;
import com.ralsadex.lehuo.ui.ActivitySetting;
import com.ralsadex.lehuo.ui.dialog.DialogLogOut;
import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubhost.Host;

/** Sign-out from the settings screen (job 2). */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	@Test
	public void confirmingSignsOutOfTheAppAndThePlatform() throws Exception {
		// There is no @Before here, so the server and SocialStandIn are set up inline before the
		// preferences are written.
		Host.startServer();
		SocialStandIn.reset();
		// signed in with WeChat, as LoginControl leaves it
		SharedPreferenceUtil.saveStringData("user_id", "standin_weixin_uid");
		SharedPreferenceUtil.saveStringData("token_key", "standin_weixin_token");
		SharedPreferenceUtil.saveIntData("login_type", 3);
		SharedPreferenceUtil.saveStringData("unionid", "standin_weixin_unionid");
		SharedPreferenceUtil.saveStringData("user_nick_name", "standin_weixin_user");
		SharedPreferenceUtil.saveStringData("user_head", "http://files.app.example/share/share-app.png");

		// ActivityMain is created after the preferences are written, so its header shows the
		// stored nickname.
		Activity main = Robolectric.buildActivity(ActivityMain.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)).setup().get();
		TextView name = (TextView) main.findViewById(R.id.tv_user_name);
		assertEquals("standin_weixin_user", name.getText().toString());

		main.findViewById(R.id.tv_setting_story).performClick();
		// Settings is started for a result, so the Intent is taken from the shadow and
		// ActivitySetting is built with it by hand.
		Intent toSetting = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity setting = Robolectric.buildActivity(ActivitySetting.class, toSetting).setup().get();
		TextView button = (TextView) setting.findViewById(R.id.btn_logout);
		assertEquals(setting.getString(R.string.logout), button.getText().toString());

		// a running album upload makes the dialog warn; cancel keeps the user signed in
		AlbumUploadService.isUploading = true;
		// With isUploading true, the dialog text must be the upload warning rather than the plain
		// confirm text.
		button.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DialogLogOut && confirm.isShowing());
		assertEquals("您有文件正在上传，确认退出吗？",
				((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		confirm.findViewById(R.id.cancel).performClick();
		// The static flag is cleared again so the second click gets the plain confirm text.
		AlbumUploadService.isUploading = false;
		assertTrue(!UserUtils.isUnLogin());

		button.performClick();
		confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定退出吗？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		confirm.findViewById(R.id.save).performClick();
		// Gives the sign-out's posted work 300 ms of looper time before the checks.
		Host.run(300);

		assertTrue(setting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertTrue(UserUtils.isUnLogin());
		assertEquals("", SharedPreferenceUtil.getStringData("user_id"));
		assertEquals("", SharedPreferenceUtil.getStringData("user_nick_name"));
		assertEquals(0, SharedPreferenceUtil.getIntData("login_type"));
		// The list must hold only WEIXIN, the platform matching the stored login_type 3.
		assertEquals(Arrays.asList(SHARE_MEDIA.WEIXIN), SocialStandIn.signedOut);
		// The label on the still-running home screen must change without the screen being
		// recreated.
		assertEquals("未登录", name.getText().toString());
	}
}
