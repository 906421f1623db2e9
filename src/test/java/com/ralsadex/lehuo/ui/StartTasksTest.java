/*
 * Launches ActivityWelcome twice against a stub server that serves a temporary copy of the data
 * folder. After the first run the test checks the stored templates, the unzipped H5 frame in
 * files/h5, the refreshed official texts, the unzipped fonts, the new-template broadcast and the
 * push agent setup. It then fires the location alarm signed out and signed in. Before the second
 * run it deletes template 23 and adds a newer frame zip, then checks that the stored templates and
 * the frame follow the server, while the fonts keep their modification time.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.OfficalDAO;
import com.ralsadex.lehuo.model.Offical;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.notifycation.MyMessageHandler;
import com.ralsadex.lehuo.template.DBControl;
import com.umeng.message.PushAgent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubhost.Host;
import stubserver.Server;

/** Job 1: the start tasks of ActivityWelcome.onCreate, on a first and on a later run. */
@RunWith(RobolectricTestRunner.class)
public class StartTasksTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startSyncsTemplatesFrameFontsTextsAndLocation() throws Exception {
		// the server's data is a copy, changed between the two runs
		File data = Files.createTempDirectory("start-data").toFile();
		// The server reads a copy, so deleting and adding files later leaves stubs/data untouched.
		FileUtils.copyDirectory(new File("stubs/data"), data);
		System.setProperty("stubserver.assets", new File("src/main/assets").getAbsolutePath());
		// A private server rather than the shared one, stopped at the end of the test.
		Server server = Server.start(80, data);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// GPS is enabled with a fix at 31.25, 121.5, which the location alarm later reads.
		shadowOf(lm).simulateLocation(fix);

		ArrayList<Offical> stale = new ArrayList<Offical>();
		// A stale row that the start sync must replace.
		stale.add(new Offical("app", "weibo", "old text", "old", "", ""));
		OfficalDAO.getInstance().insertOfficals(stale);

		launch();
		final File index = new File(app.getFilesDir(), "h5/index.html");
		// Waits up to 20 s for all four tasks: 7 templates, index.html, 6 official texts and at
		// least one font file.
		assertTrue(Host.runUntil(() -> tempIds().size() == 7 && index.isFile()
				&& OfficalDAO.getInstance().queryAllOfical().size() == 6
				&& fontDir().list() != null && fontDir().list().length > 0, 20000));
		assertTrue(tempIds().contains("23"));
		for (Offical o : OfficalDAO.getInstance().queryAllOfical()) {
			assertFalse("old text".equals(o.getTitle()));
		}
		File font = fontDir().listFiles()[0];
		// Remembered so the second run can prove the fonts were not unzipped again.
		long fontTime = font.lastModified();
		// The stored url of template 17 is the relative path on the server.
		assertEquals("templete/17.zip", DBControl.getInstance().queryTaskInfoById("17").url);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "tcl.lehuo.new.templete".equals(i.getAction())));
		assertTrue(PushAgent.getInstance(app).isEnabled());
		assertTrue(PushAgent.getInstance(app).getMessageHandler() instanceof MyMessageHandler);

		// the location alarm: due an interval from now; signed out it only stores the fix
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The first alarm is due in the future and repeats.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertTrue(alarm.getIntervalMs() > 0);
		alarms.fireAlarm(alarm);
		// Signed out, the alarm only stores the fix in the prefs and sends nothing to the server.
		assertTrue(Host.runUntil(() -> "31.25".equals(SharedPreferenceUtil.getStringData("Latitude")), 5000));
		Host.run(500);
		assertFalse(serverState(server).contains("121.5"));
		SharedPreferenceUtil.saveStringData("user_id", "u16");
		SharedPreferenceUtil.saveStringData("token_key", "t16");
		SharedPreferenceUtil.saveIntData("login_type", 1);
		// Once signed in as u16, the next alarm sends the position, which appears in the server's
		// state file.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertTrue(Host.runUntil(() -> serverState(server).contains("\"u16\""), 5000));
		assertTrue(serverState(server).contains("121.5"));

		// later run: the server dropped template 23 and has a newer H5 frame
		new File(data, "templates/23.json").delete();
		new File(data, "templates/23.zip").delete();
		new File(data, "h5").mkdirs();
		// A new frame zip with a single index.html, which frame.json names together with a
		// creation time.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "h5/frame2.zip")))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("<html>frame 2</html>".getBytes(StandardCharsets.UTF_8));
		}
		FileUtils.write(new File(data, "h5/frame.json"),
				"{\"file\":\"frame2.zip\",\"createdTime\":1460000000000}", StandardCharsets.UTF_8);
		launch();
		assertTrue(Host.runUntil(() -> !tempIds().contains("23") && index.isFile()
				&& readQuietly(index).contains("frame 2"), 20000));
		// 7 templates minus the dropped 23 leaves 6.
		assertEquals(6, tempIds().size());
		assertEquals(fontTime, font.lastModified()); // the fonts unzip only once
		server.stop();
	}

	/**
	 * Each call builds a new ActivityWelcome from the app's launcher intent, as a fresh start
	 * would.
	 */
	private void launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(ActivityWelcome.class, launcher).setup();
	}

	/**
	 * Collects the tempId of every template task stored in the DB.
	 */
	private static List<String> tempIds() {
		List<String> ids = new ArrayList<String>();
		for (TempleteTaskInfo t : DBControl.getInstance().queryTaskInfos()) {
			ids.add(t.tempId);
		}
		return ids;
	}

	private File fontDir() {
		return new File(app.getCacheDir(), "font/fonts");
	}

	/**
	 * The stub server's state.json, or "" while it cannot be read.
	 */
	private static String serverState(Server server) {
		return readQuietly(new File(server.getStateDir(), "state.json"));
	}

	/**
	 * Any read failure, such as a file not yet written, gives "", so a runUntil condition stays
	 * false instead of throwing.
	 */
	private static String readQuietly(File f) {
		try {
			return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
