package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.ui.dialog.DialogLogin;
import com.umeng.socialize.SocialStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubhost.Host;
import stubserver.Server;

/** Feedback from the settings screen (job 4). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	/** The feedback the server has kept, newest last. */
	private static JsonArray serverFeedback() throws Exception {
		// The shared stub server keeps its data in state.json under its state directory. If the
		// file is missing, or has no feedback key, nothing has been kept yet, so an empty array
		// stands for that.
		File state = new File(Server.startShared(80, new File("stubs/data")).getStateDir(), "state.json");
		if (!state.isFile()) {
			return new JsonArray();
		}
		JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(state.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		return root.has("feedback") ? root.getAsJsonArray("feedback") : new JsonArray();
	}

	@Test
	public void signedOutFeedbackSignsInFirstThenReachesTheServer() throws Exception {
		Host.startServer();
		SocialStandIn.reset();
		UserUtils.cleanUserData();
		Activity setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findViewById(R.id.rl_feedback).performClick();
		Intent toFeedback = shadowOf(setting).getNextStartedActivity();
		final Activity feedback = Robolectric.buildActivity(ActivityFeedBack.class, toFeedback).setup().get();

		// empty text is refused
		((EditText) feedback.findViewById(R.id.et_edit)).setText("  ");
		// Whitespace-only text counts as empty: it gets the no-content toast, and the server keeps
		// nothing.
		feedback.findViewById(R.id.tv_submit).performClick();
		assertEquals(feedback.getString(R.string.feed_back_no_content), ShadowToast.getTextOfLatestToast());
		assertEquals(0, serverFeedback().size());

		((EditText) feedback.findViewById(R.id.et_edit)).setText("分享按钮不见了");
		((EditText) feedback.findViewById(R.id.et_contacts)).setText("qq 12345");
		feedback.findViewById(R.id.tv_submit).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof DialogLogin && login.isShowing());
		// The Sina sign-in carries the submit through. The screen finishes with the success toast,
		// and the server keeps one entry.
		login.findViewById(R.id.login_sina).performClick();

		assertTrue(Host.runUntil(() -> feedback.isFinishing(), 5000));
		assertEquals(feedback.getString(R.string.feed_back_submit_success), ShadowToast.getTextOfLatestToast());
		JsonArray kept = serverFeedback();
		assertEquals(1, kept.size());
		JsonObject sent = kept.get(0).getAsJsonObject();
		assertEquals("分享按钮不见了", sent.get("content").getAsString());
		assertEquals("qq 12345", sent.get("contact").getAsString());
		assertEquals("1.0", sent.get("appVersion").getAsString());
		assertEquals("standin_sina_uid", sent.get("uid").getAsString());
		assertEquals("1", sent.get("utype").getAsString());
	}
}
