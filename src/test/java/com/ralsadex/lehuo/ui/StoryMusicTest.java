/*
 * Robolectric tests of the music screen. Helpers read the tab names, fetch a pager page's track
 * list, read its track names and fake an upward drag. One test checks that the four tabs come back
 * after the screen is recreated. The other opens the screen from the preview, loads a second batch
 * of tracks and picks one, whose download StoryFinishFlow carries out. It then follows the track
 * into the preview's player and finds it in the local tab when offline.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.adapter.CustomPagerAdapter;
import com.ralsadex.lehuo.widget.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryMusicTest {

	private static List<String> tabs(ActivityMusic music) {
		HorizontalListView tabs = (HorizontalListView) music.findViewById(R.id.category_list);
		List<String> names = new ArrayList<String>();
		// Before the tabs are loaded the adapter is null and the result stays empty, so runUntil
		// conditions can call this early.
		for (int i = 0; tabs.getAdapter() != null && i < tabs.getAdapter().getCount(); i++) {
			View tab = tabs.getAdapter().getView(i, null, tabs);
			names.add(((TextView) tab.findViewById(R.id.category)).getText().toString());
		}
		return names;
	}

	private static ListView list(ActivityMusic music, int page) {
		ViewPager pager = (ViewPager) music.findViewById(R.id.viewpager);
		// Switching pages without smooth scrolling and then running the host lets the page's
		// fragment build its view; a page not yet built gives null.
		pager.setCurrentItem(page, false);
		Host.run(200);
		View view = ((CustomPagerAdapter) pager.getAdapter()).getItem(page).getView();
		return view == null ? null : (ListView) view.findViewById(R.id.music_list);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Header and footer rows are skipped, so only track rows are named.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/**
	 * A down at y 400, a move to 300 and an up make a 100-pixel upward drag at the list's
	 * horizontal centre within 100 ms.
	 */
	private static void pullUp(ListView list) {
		long t = System.currentTimeMillis();
		int x = list.getWidth() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 300, 0));
	}

	@Test
	public void theTabsComeBackWhenTheScreenIsRecreated() throws Exception {
		// The tabs come from the host's server, so the server runs before the screen starts.
		Host.startServer();
		ActivityController<ActivityMusic> controller = Robolectric.buildActivity(ActivityMusic.class).setup();
		assertTrue(Host.runUntil(() -> tabs(controller.get()).size() > 0, 10000));
		// recreate tears the activity down and builds it again, so the wait below needs all four
		// tabs back.
		controller.recreate();
		Host.run(500);
		assertTrue(Host.runUntil(() -> tabs(controller.get()).size() == 4, 10000));
	}

	@Test
	public void aTrackIsPickedFromTheServersListsPlayedAndKeptForOfflineUse() throws Exception {
		StoryFinishFlow flow = new StoryFinishFlow().openPreview();
		ActivityStoryPreview preview = flow.preview.get();
		WebView web = (WebView) preview.findViewById(R.id.webview);
		assertTrue(Host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 30000));
		// The host web view runs no page, so the test reports the load as finished itself, which
		// lets the preview go on.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());

		preview.findViewById(R.id.music).performClick();
		ActivityController<ActivityMusic> controller = Robolectric.buildActivity(ActivityMusic.class,
				StoryFinishFlow.awaitStarted(preview, ActivityMusic.class)).setup();
		ActivityMusic music = controller.get();
		assertTrue(Host.runUntil(() -> tabs(music).size() > 0, 10000));
		assertEquals("[轻快, 抒情, 节日, 本地]", tabs(music).toString());

		// The first tab lists the server's tracks ten at a time; pulling up at the end loads the rest.
		final ListView light = list(music, 0);
		assertTrue(Host.runUntil(() -> names(light).size() == 10, 10000));
		// Selecting the last row puts the list at its end, where the upward pull asks for more
		// tracks.
		light.setSelection(light.getAdapter().getCount() - 1);
		Host.run(100);
		pullUp(light);
		assertTrue(Host.runUntil(() -> names(light).size() == 12, 10000));
		assertEquals("晨光", names(light).get(0));

		// A tap downloads the track; once the download is done it plays and OK is enabled.
		TextView ok = (TextView) music.findViewById(R.id.ok);
		assertFalse(ok.isEnabled());
		// The first track row sits right after the header rows.
		light.performItemClick(null, light.getHeaderViewsCount(), 0);
		// runDownloads fetches each queued file and broadcasts its completion, after which the
		// screen plays the track.
		flow.runDownloads();
		assertTrue(Host.runUntil(ok::isEnabled, 5000));
		// playing() also runs the services the app started, so it can find the player of the
		// current track.
		DataSource track = shadowOf(flow.playing()).getDataSource();

		// The downloaded track is in the local tab.
		ListView local = list(music, 3);
		assertEquals("[晨光]", names(local).toString());

		// OK hands it to the preview, which plays it instead of the template's music.
		ok.performClick();
		assertTrue(music.isFinishing());
		Intent data = shadowOf(music).getResultIntent();
		assertEquals(1, data.getIntExtra(ActivityMusic.KEY_MUSIC_ID, 0));
		// The music screen is torn down before its result reaches the preview, as happens when a
		// finished screen goes away.
		controller.pause().stop().destroy();
		shadowOf(preview).receiveResult(new Intent(preview, ActivityMusic.class), shadowOf(music).getResultCode(), data);
		// The path in the result is the file that was playing on the music screen.
		assertEquals(DataSource.toDataSource(data.getStringExtra(ActivityMusic.KEY_MUSIC_PATH)), track);
		// The preview goes on playing that same file.
		assertEquals(track, shadowOf(flow.playing()).getDataSource());

		// Without a network there is only the local tab, with the downloaded track.
		ConnectivityManager cm = (ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		preview.findViewById(R.id.music).performClick();
		ActivityMusic offline = Robolectric.buildActivity(ActivityMusic.class,
				StoryFinishFlow.awaitStarted(preview, ActivityMusic.class)).setup().get();
		assertEquals("[本地]", tabs(offline).toString());
		// When offline, the local tab is page 0 and the only page.
		assertEquals("[晨光]", names(list(offline, 0)).toString());
	}
}
