/*
 * Provides two users and the helpers that fill the server for the browsing tests. signIn writes
 * the prefs of a signed-in user. save uploads a public story with a zipped cover through
 * HTTPManager.saveStory. It sets user_id and login_type to the uploading user only around the
 * call, restores them before waiting, and fails the test on an upload error or after 10 s without
 * an answer.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertTrue;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.http.CustomMultipartEntity;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.Story;
import com.ralsadex.lehuo.model.StoryListItemBean;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubhost.Host;

/**
 * Test data for the browsing screens: signs a user in the way LoginControl leaves the prefs, and
 * puts stories on the replacement server through the app's own upload (HTTPManager.saveStory, the
 * multipart savestory request).
 */
final class Stories {
	static final String ME = "u-me";
	static final String OTHER = "u-other";

	private Stories() {
	}

	/**
	 * Writes six prefs; the token and nickname are derived from the uid, such as "token-u-me" and
	 * "nick u-me".
	 */
	static void signIn(String uid) {
		SharedPreferenceUtil.saveStringData("unionid", "");
		SharedPreferenceUtil.saveStringData("user_id", uid);
		SharedPreferenceUtil.saveIntData("login_type", 1);
		SharedPreferenceUtil.saveStringData("token_key", "token-" + uid);
		SharedPreferenceUtil.saveStringData("user_head", "");
		SharedPreferenceUtil.saveStringData("user_nick_name", "nick " + uid);
	}

	/** Saves a public story of uid (cover = a 160x160 tag icon of the data folder); prefs stay as they were. */
	static StoryListItemBean save(String uid, String title, String templateId, String... tags) throws Exception {
		File zip = File.createTempFile("piczip", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("cover.png"));
		// The cover is one of the six tag icons, chosen as 1 + |title hash| % 6.
		out.write(Files.readAllBytes(new File("stubs/data/tags/tag-" + (1 + Math.abs(title.hashCode()) % 6) + "-icon.png").toPath()));
		out.close();
		Story story = new Story();
		story.setTitle(title);
		story.setCoverPic("cover.png");
		story.setTemplateId(templateId);
		story.setSecretFlag(Story.SECRET_FLAG_PUBLIC);
		// Tags are stored as a JSON array string, for example ["美食","旅行"].
		story.setTags(new com.google.gson.Gson().toJson(tags));
		story.setPages("[]");
		story.setPicsZip(zip);

		// The current prefs are saved so the test's own signed-in user is restored after the
		// upload is sent.
		String was = SharedPreferenceUtil.getStringData("user_id");
		int wasType = SharedPreferenceUtil.getIntData("login_type");
		// Uploads as uid, with login type 1.
		SharedPreferenceUtil.saveStringData("user_id", uid);
		SharedPreferenceUtil.saveIntData("login_type", 1);
		final AtomicReference<StoryListItemBean> saved = new AtomicReference<StoryListItemBean>();
		HTTPManager.saveStory(story, new HTTPCallback<StoryListItemBean>() {
			@Override
			public void onSuccess(StoryListItemBean data) {
				saved.set(data);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				// An upload failure becomes an AssertionError, so seeding stops at the first story
				// the server rejects.
				throw new AssertionError("savestory: " + errorCode + " " + errorMsg);
			}
		}, new CustomMultipartEntity.ProgressListener() {
			@Override
			public void transferred(int num) {
			}

			@Override
			public boolean isConnected() {
				return true;
			}
		});
		SharedPreferenceUtil.saveStringData("user_id", was);
		SharedPreferenceUtil.saveIntData("login_type", wasType);
		// Waits up to 10 s for the server's answer and fails the test if none comes.
		assertTrue(Host.runUntil(() -> saved.get() != null, 10000));
		Thread.sleep(5); // distinct createdTime per story
		return saved.get();
	}
}
