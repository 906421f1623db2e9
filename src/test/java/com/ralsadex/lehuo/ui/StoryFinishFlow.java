package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.service.MusicService;
import com.ralsadex.lehuo.storyedit.SceneView;
import com.ralsadex.lehuo.template.DBControl;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubhost.DevicePhotos;
import stubhost.Host;

/**
 * The way to the end of a story as a user takes it: the app's start installs the bundled template 17,
 * the editor opens on it with photos as the album hands them over, and its preview button leads to the
 * preview. Also the host's part of playing music: started services run, players get their media.
 */
final class StoryFinishFlow {

	static final String TEMPLATE = "17";

	final Application app = RuntimeEnvironment.getApplication();
	ActivityStoryEdit edit;
	ActivityController<ActivityStoryPreview> preview;
	private ServiceController<MusicService> mMusic;
	private final Set<Long> mDelivered = new HashSet<Long>();
	/** Every player the app made, newest last. */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** Signed in as the app's LoginControl leaves it after a WeChat sign-in. */
	static void signIn() {
		SharedPreferenceUtil.saveStringData("user_id", "u-finish");
		SharedPreferenceUtil.saveStringData("token_key", "token-finish");
		SharedPreferenceUtil.saveIntData("login_type", 3);
		SharedPreferenceUtil.saveStringData("unionid", "union-finish");
		SharedPreferenceUtil.saveStringData("user_head", "");
		SharedPreferenceUtil.saveStringData("user_nick_name", "小乐");
	}

	/** From the app's start to the preview of a story made of template 17. */
	StoryFinishFlow openPreview() throws Exception {
		return openPreview(false);
	}

	/**
	 * The same, but the story is first kept as a draft (the editor's back, "save to drafts") and
	 * then opened from it, as the drafts screen does.
	 */
	StoryFinishFlow openPreview(boolean viaDraft) throws Exception {
		Host.startServer();
		// The native graphics look up their buffer classes once; done here on the main thread, a
		// worker thread that draws first cannot abort the run.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// The photos the user will pick lie on the device.
		ArrayList<String> photos = new ArrayList<String>();
		for (int i = 0; i < 8; i++) {
			photos.add(DevicePhotos.add("DCIM/Camera", "IMG_" + i + ".jpg", 0x3366cc + i * 0x140a00, 1450000000000L + i).getAbsolutePath());
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(ActivityWelcome.class, launcher).setup();
		assertTrue(Host.runUntil(() -> {
			TempleteTaskInfo info = DBControl.getInstance().queryTaskInfoById(TEMPLATE);
			return info != null && info.isTempleteFolderOK();
		}, 60000));
		playable(DBControl.getInstance().queryTaskInfoById(TEMPLATE).getMusicFile());

		Intent intent = new Intent(app, ActivityStoryEdit.class);
		intent.putExtra(ActivityAlbum.KEY_SELECT_PIC, photos);
		intent.putExtra("story_template", TEMPLATE);
		openEditor(intent);
		if (viaDraft) {
			edit.onBackPressed();
			ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
			// Kept, the editor goes home.
			assertTrue(Host.runUntil(() -> shadowOf(edit).peekNextStartedActivity() != null, 10000));
			assertEquals(ActivityMain.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
			assertEquals(1, StoryDraftDAO.getInstance().queryAllTime().size());
			openEditor(new Intent(app, ActivityStoryEdit.class)
					.putExtra("story_draft", StoryDraftDAO.getInstance().queryAllTime().get(0)));
		}

		edit.findViewById(R.id.preview).performClick();
		preview = Robolectric.buildActivity(ActivityStoryPreview.class, awaitStarted(edit, ActivityStoryPreview.class)).setup();
		return this;
	}

	/** Waits until the activity asks for a screen of the type (others asked for meanwhile are passed over). */
	static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
		final Intent[] found = new Intent[1];
		assertTrue(Host.runUntil(() -> {
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && type.getName().equals(started.getComponent().getClassName())) {
				found[0] = started;
			}
			return found[0] != null;
		}, 30000));
		return found[0];
	}

	private void openEditor(Intent intent) {
		edit = Robolectric.buildActivity(ActivityStoryEdit.class, intent).setup().get();
		final SceneView scenes = (SceneView) edit.findViewById(R.id.scence);
		assertTrue(Host.runUntil(() -> scenes.getPageSize() == 4, 30000));
	}

	/** The host's player knows the file at path. */
	static void playable(String path) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The host runs the services the app started since the last call, then stops them if it stopped them. */
	void runServices() {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (mMusic == null) {
				mMusic = Robolectric.buildService(MusicService.class).create();
			}
			mMusic.withIntent(started).startCommand(0, 1);
		}
		boolean stopped = false;
		while (shadowOf(app).getNextStoppedService() != null) {
			stopped = true;
		}
		if (stopped && mMusic != null) {
			mMusic.destroy();
			mMusic = null;
		}
		Host.advance(10);
	}

	/**
	 * The host's DownloadManager carries out the requests queued since the last call: it fetches
	 * each file to its destination (a file the player knows) and announces it as complete.
	 */
	void runDownloads() throws IOException {
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		for (long id = 0, seen = 0; seen < downloads.getRequestCount(); id++) {
			DownloadManager.Request request = downloads.getRequest(id);
			if (request == null) {
				continue;
			}
			seen++;
			if (!mDelivered.add(id)) {
				continue;
			}
			File file = new File(shadowOf(request).getDestination().getPath());
			try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
				FileUtils.copyInputStreamToFile(in, file);
			}
			playable(file.getAbsolutePath());
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		Host.advance(10);
	}

	/** The player of the current track, if one sounds. */
	MediaPlayer playing() {
		runServices();
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}
}
