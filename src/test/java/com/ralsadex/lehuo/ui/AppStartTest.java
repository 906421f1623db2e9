/*
 * Follows a cold start from the launcher intent. ActivityWelcome shows a four-page guide, and the
 * enter button on the last page starts ActivityMain. ActivityMain must then host an attached
 * FragmentHotStory in its fg_story container.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.fragment.FragmentHotStory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherLeadsThroughTheGuideToTheHotFeed() throws Exception {
		Host.startServer();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent is resolved through the package manager, so the start screen is
		// checked as the manifest declares it.
		assertEquals(ActivityWelcome.class.getName(), launcher.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(ActivityWelcome.class, launcher).setup().get();

		Host.advance(3000);
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.vp_guide);
		assertEquals(4, guide.getAdapter().getCount());
		// Jumps to the last page (index 3 of 4) without animation. The pager keeps more than one
		// page as child views, so each child is searched and only the visible enter button is
		// clicked. Every page must contain btn_into_app, because a null lookup would throw in the
		// loop.
		guide.setCurrentItem(3, false);
		for (int i = 0; i < guide.getChildCount(); i++) {
			View enter = guide.getChildAt(i).findViewById(R.id.btn_into_app);
			if (enter.getVisibility() == View.VISIBLE) {
				enter.performClick();
			}
		}
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

		FragmentActivity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		// Host.run gives ActivityMain time to attach the feed fragment before the fragment manager
		// is queried.
		Host.run(200);
		Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.fg_story);
		assertNotNull(feed);
		assertTrue(feed instanceof FragmentHotStory);
		assertTrue(feed.isAdded());
	}
}
