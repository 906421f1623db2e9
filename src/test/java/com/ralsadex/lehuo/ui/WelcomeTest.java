/*
 * Runs the launcher activity through a first run and then a later one, drawing real pixels in
 * native graphics mode for the screenshots. On the first run the splash shows, and 3000 ms of
 * looper time later a four-page guide replaces it. The guide's indicators follow the current page,
 * and its last page's enter button starts ActivityMain. Stopping and restarting in between must
 * not start anything. The second launch happens in the same test, so what the first run stored is
 * still there: the guide stays hidden and the splash leads straight to ActivityMain.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralsadex.lehuo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubhost.Host;

/** Job 2: the splash, the first-run guide and the later runs without it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeTest {

	/**
	 * Listed in page order: assertIndicator expects the indicator at index i to be lit only when
	 * page i is shown.
	 */
	private static final int[] INDICATORS = { R.id.v_indicator1, R.id.v_indicator2,
			R.id.v_indicator3, R.id.v_indicator4 };

	@Test
	public void firstRunShowsTheGuideLaterRunsGoStraightHome() throws Exception {
		Host.startServer();
		ActivityController<ActivityWelcome> first = launch();
		ActivityWelcome welcome = first.get();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome).getVisibility());
		Host.screenshot(welcome, "welcome-splash");
		// Only the looper's clock moves here, which lets the splash's delayed step fall due
		// without waiting 3 s of real time.
		Host.advance(3000);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.guide).getVisibility());
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.vp_guide);
		assertEquals(4, guide.getAdapter().getCount());
		assertIndicator(welcome, 0);
		guide.setCurrentItem(2, false);
		assertIndicator(welcome, 2);
		Host.screenshot(welcome, "welcome-guide-3");

		// leaving the app and coming back keeps the guide
		first.pause().stop();
		first.restart().start().resume();
		// 100 ms after the restart, no activity may have been started, which shows the guide was
		// kept rather than the splash being replayed.
		Host.advance(100);
		assertNull(shadowOf(welcome).getNextStartedActivity());

		guide.setCurrentItem(3, false);
		assertIndicator(welcome, 3);
		Host.screenshot(welcome, "welcome-guide-4");
		// The enter button is looked up inside the fourth page's view, the one shown after
		// setCurrentItem(3).
		View enter = guide.getChildAt(3).findViewById(R.id.btn_into_app);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		assertEquals(ActivityMain.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		first.pause().stop().destroy();

		// a later run: the splash leads straight home
		ActivityWelcome later = launch().get();
		Host.advance(3000);
		assertEquals(View.GONE, later.findViewById(R.id.guide).getVisibility());
		assertEquals(ActivityMain.class.getName(),
				shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	private static ActivityController<ActivityWelcome> launch() {
		// The manifest's launch intent is used, so the activity receives the same intent a
		// launcher would give it.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(ActivityWelcome.class, launcher).setup();
	}

	private static void assertIndicator(ActivityWelcome welcome, int page) {
		for (int i = 0; i < INDICATORS.length; i++) {
			int color = ((ColorDrawable) welcome.findViewById(INDICATORS[i]).getBackground()).getColor();
			// The shown page's indicator is fully opaque 0xFFFE5722, and every other indicator is
			// the same colour at alpha 0x7F, about half, e.g. page 2 gives 7F, 7F, FF, 7F.
			assertEquals(i == page ? 0xFFFE5722 : 0x7FFE5722, color);
		}
	}
}
