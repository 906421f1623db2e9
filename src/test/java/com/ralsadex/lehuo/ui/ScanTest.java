/*
 * Opens ActivityCapture from the side menu's 扫一扫 and creates its preview surface by hand. It then
 * shows the scanner's own camera an NV21 frame containing a QR code of the given text. Each test
 * checks for the beep and for the screen the scan starts: ActivityScanDialog for links, and
 * ActivityScanResult for plain text and for "@@" TV binding codes. openScanner must run before
 * scan, because scan reads the camera from the controller that openScanner stores in scanner.
 * setUp starts the server, records every MediaPlayer created so beeped can find the beep, and
 * signs the user out.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubhost.Host;
import stubserver.Server;

/** 扫一扫 from the side menu: a QR code in front of the camera beeps and leads to its screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Filled by the create listener from setUp with every MediaPlayer made during the test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<ActivityCapture> scanner;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		// Every media source is given a 60 s duration and no preparation delay, so the beep player
		// can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// An empty user_id leaves the user signed out; the binding tests sign in themselves.
		SharedPreferenceUtil.saveStringData("user_id", "");
	}

	@Test
	public void linkIsOpenedOnlyWhenAsked() throws Exception {
		openScanner();
		String link = "http://www.example.com/page?a=1";
		Intent ask = scan(link);
		assertTrue(beeped());
		Activity dialog = show(ActivityScanDialog.class, ask);
		// The dialog title is the prompt string followed by the scanned link.
		assertEquals(dialog.getString(R.string.scan_warm_open_link) + link, text(dialog, R.id.tv_title));
		dialog.findViewById(R.id.open_url).performClick();
		// While no activity can open the link, the dialog shows a toast and stays open.
		assertEquals("无应用可打开该链接", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(dialog.isFinishing());

		// Registers a fake browser activity with a VIEW, DEFAULT and http filter, so that the
		// link's intent now resolves.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, filter);
		// A fresh dialog from the same intent, now that a handler exists.
		dialog = show(ActivityScanDialog.class, ask);
		dialog.findViewById(R.id.open_url).performClick();
		Intent view = shadowOf(dialog).getNextStartedActivity();
		// Action and data are joined into one string, so a single assertion covers both.
		assertEquals(Intent.ACTION_VIEW + " " + link, view.getAction() + " " + view.getDataString());

		// The scanner is paused and resumed, as when the user returns to it, before it is given
		// the next code.
		scanner.pause().resume();
		Activity warn = show(ActivityScanDialog.class, scan("http://weixin.qq.com/r/abc"));
		// Links on this host get a different warning, with no open and cancel row, only a confirm
		// button that closes the dialog.
		assertTrue(text(warn, R.id.tv_title).startsWith(warn.getString(R.string.scan_warm_open_wx_link)));
		assertEquals(View.GONE, warn.findViewById(R.id.btn_layout).getVisibility());
		warn.findViewById(R.id.btn_confirm).performClick();
		assertTrue(warn.isFinishing());
	}

	@Test
	public void textIsShownAndBackIsNoSignOut() throws Exception {
		openScanner();
		// Plain text that is not a link goes to ActivityScanResult; the non-ASCII characters rely
		// on the UTF-8 hint in frame.
		Activity result = show(ActivityScanResult.class, scan("乐活 hello 123"));
		assertTrue(beeped());
		assertEquals("乐活 hello 123", text(result, R.id.tv_result));

		scanner.get().onBackPressed();
		// Backing out of the scanner must not set RESULT_OK.
		assertNotEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
	}

	@Test
	public void tvCodeBindsTheSignedInUser() throws Exception {
		SharedPreferenceUtil.saveStringData("user_id", "u7");
		SharedPreferenceUtil.saveIntData("login_type", 3);
		openScanner();
		// A "@@" prefix followed by a boundtv URL is a TV code: tvId names the TV, and the other
		// query parameters are sent along with it.
		Activity result = show(ActivityScanResult.class, scan("@@http://api-host.example/api/boundtv?tvId=tv42&room=2"));
		assertEquals(result.getString(R.string.scan_bound_success), text(result, R.id.tv_bound_result_text));

		// The stub server records bindings in its state.json under bindings, keyed by tvId, each
		// with uid and params.
		File state = new File(Server.startShared(80, new File("stubs/data")).getStateDir(), "state.json");
		JsonObject binding = JsonParser.parseString(new String(Files.readAllBytes(state.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("bindings").getAsJsonObject("tv42");
		assertEquals("u7", binding.get("uid").getAsString());
		// The room parameter arrives as the string "2".
		assertEquals("2", binding.getAsJsonObject("params").get("room").getAsString());
	}

	@Test
	public void tvCodeWithAnEmptyValueOrNoQueryIsAnswered() throws Exception {
		SharedPreferenceUtil.saveStringData("user_id", "u7");
		SharedPreferenceUtil.saveIntData("login_type", 3);
		openScanner();
		// A parameter with an empty value still binds.
		Activity result = show(ActivityScanResult.class, scan("@@http://api-host.example/api/boundtv?tvId=tv43&room="));
		assertEquals(result.getString(R.string.scan_bound_success), text(result, R.id.tv_bound_result_text));

		scanner.pause().resume();
		// A boundtv URL with no query at all gets the failure text.
		result = show(ActivityScanResult.class, scan("@@http://api-host.example/api/boundtv"));
		assertEquals(result.getString(R.string.scan_bound_faild), text(result, R.id.tv_bound_result_text));
	}

	@Test
	public void refusedBindingOffersTryAgain() throws Exception {
		openScanner(); // signed out: the server binds no TV without a user
		Activity result = show(ActivityScanResult.class, scan("@@http://api-host.example/api/boundtv?tvId=tv9"));
		assertEquals(result.getString(R.string.scan_bound_faild), text(result, R.id.tv_bound_result_text));
		// Try again finishes the result screen so that the user is back on the scanner.
		result.findViewById(R.id.btn_try_agin).performClick();
		assertTrue(result.isFinishing());

		scanner.pause().resume(); // back on the scanner, which reads again
		// The text result screen receives the scanned text in its "result" extra.
		assertEquals("again", scan("again").getStringExtra("result"));
	}

	/** From the side menu's 扫一扫 to the scanner, whose preview surface the host then creates. */
	private void openScanner() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tv_scan).performClick();
		// The scanner is built from the intent that ActivityMain started for a result.
		scanner = Robolectric.buildActivity(ActivityCapture.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		SurfaceView preview = (SurfaceView) scanner.get().findViewById(R.id.preview_view);
		// Iterates over a copy, so callbacks that add or remove holder callbacks do not disturb
		// the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			// The fake holder never reports the surface itself, so each registered callback is
			// told it was created.
			callback.surfaceCreated(preview.getHolder());
		}
	}

	/** The host's camera (the one the scanner opened) shows a QR code of text; returns the next screen. */
	private Intent scan(String text) throws WriterException {
		// Reads the scanner's private field "camera" by reflection, so the field's name must stay
		// "camera".
		Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
		// The frame is sized to the preview size the camera reports.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Clears earlier starts, so the intent found below is the one this scan caused.
		shadowOf(scanner.get()).clearNextStartedActivities();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the found intent out.
		assertTrue(Host.runUntil(() -> (next[0] = shadowOf(scanner.get()).getNextStartedActivity()) != null, 10000));
		return next[0];
	}

	/** An NV21 frame: white, the code's black modules in the luminance plane. */
	private static byte[] frame(String text, int width, int height) throws WriterException {
		// The code is a square of height by height pixels.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// NV21 is a width×height luminance plane followed by interleaved chroma at half
		// resolution, so 640×480 takes 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Every byte starts at 0xFF, white luminance, and only the luminance plane is drawn
		// afterwards.
		Arrays.fill(nv21, (byte) 0xFF);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < height; x++) {
				// The square is centred horizontally at an offset of (width − height)/2, which is
				// 80 for 640×480; this needs width ≥ height.
				nv21[y * width + (width - height) / 2 + x] = code.get(x, y) ? 0 : (byte) 0xFF;
			}
		}
		return nv21;
	}

	/**
	 * Checks that the intent targets the expected screen, then builds that screen from it.
	 */
	private static <T extends Activity> T show(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * True once any player was created with R.raw.beep as its source and is in the STARTED state.
	 */
	private boolean beeped() {
		return players.stream().anyMatch(p -> shadowOf(p).getSourceResId() == R.raw.beep
				&& shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
