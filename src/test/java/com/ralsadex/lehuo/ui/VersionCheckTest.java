/*
 * Checks the home screen's version check and forced-update download against a local server on port
 * 80 that serves a temporary copy of stubs/data, shared by all three tests. Before each launch,
 * setUpdate rewrites that copy's update/update.json with the update's kind and package file.
 * launchMain then builds ActivityMain, and Host.runUntil keeps the main looper turning while the
 * app's network threads work. The first test follows a forced update to its install intent, the
 * second an update that is not forced, and the third a download whose package vanished from the
 * server.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.ui.dialog.DialogDowload;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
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

/** Job 5: the version check on the home screen and the forced update's download. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private static File data;
	private static Server server;

	/** The server's data is a copy whose update package each test sets. */
	@BeforeClass
	public static void startServer() throws Exception {
		// A copy is needed because the tests rewrite update.json and create and delete packages,
		// which must not change stubs/data itself.
		data = Files.createTempDirectory("update-data").toFile();
		FileUtils.copyDirectory(new File("stubs/data"), data);
		// Set before Server.start, so the server is already given the absolute path of the app's
		// assets folder when it starts.
		System.setProperty("stubserver.assets", new File("src/main/assets").getAbsolutePath());
		server = Server.start(80, data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void forcedUpdateDownloadsAndInstalls() throws Exception {
		setUpdate(1, "lehuo-1.1.apk");
		ActivityMain main = launchMain();
		// The dialog appears only after the version check's answer has come back from the server,
		// so the test waits up to 10 s of real time for it.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogDowload, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back pressed on both the activity and the dialog must change nothing while a forced
		// update waits: the dialog stays up and ActivityMain does not finish.
		main.onBackPressed();
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());

		dialog.findViewById(R.id.btn_ok).performClick();
		TextView percent = (TextView) dialog.findViewById(R.id.tv_progress);
		// Starting the installer activity is the sign that the download has ended, so progress is
		// read only after that.
		assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		assertEquals("100%", percent.getText().toString());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress_load_web)).getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the installer's part: the package it is given is the server's
		assertArrayEquals(Files.readAllBytes(new File(data, "update/lehuo-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void updateNotForcedShowsNoDialog() throws Exception {
		setUpdate(0, "lehuo-1.1.apk");
		ActivityMain main = launchMain();
		Host.run(2000);
		assertFalse(ShadowDialog.getLatestDialog() instanceof DialogDowload);
	}

	@Test
	public void failedDownloadSaysSoAndCloses() throws Exception {
		File apk = new File(data, "update/gone.apk");
		FileUtils.copyFile(new File(data, "update/lehuo-1.1.apk"), apk);
		setUpdate(1, apk.getName());
		ActivityMain main = launchMain();
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogDowload, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Deleted after the dialog is shown, so the check has already offered this package but the
		// download then finds nothing.
		apk.delete(); // the server no longer has the package
		dialog.findViewById(R.id.btn_ok).performClick();
		// one task at a time: after the failure the app ends its process, which must not run here
		long end = System.currentTimeMillis() + 10000;
		// The loop stops at the first toast and sleeps 20 ms whenever the looper is idle, because
		// the download's failure arrives from another thread, and it gives up after 10 s.
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(20);
			}
		}
		// The failure toast's text is compared literally, so it must match the app's string
		// resource exactly.
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertTrue(main.isFinishing());
	}

	private static void setUpdate(int upgradeType, String file) throws Exception {
		// The record's version 2 must be higher than the version the app sends, because the server
		// reports haveNew only when the package's version exceeds it; upgradeType 1 marks a forced
		// update and 0 one that is not.
		FileUtils.write(new File(data, "update/update.json"), "{\"version\":2,\"name\":\"1.1\",\"description\":\"\","
				+ "\"upgradeType\":" + upgradeType + ",\"createdTime\":1450000000000,\"file\":\"" + file + "\"}",
				StandardCharsets.UTF_8);
	}

	private static ActivityMain launchMain() {
		// The preference is written before the activity is built, so it is already present when
		// ActivityMain runs onCreate.
		SharedPreferenceUtil.saveStringData("isFirst1", "1");
		return Robolectric.buildActivity(ActivityMain.class, new Intent().putExtra("new_templety", false))
				.setup().get();
	}
}
