/*
 * Robolectric test of picking a place for a story. HostGeocoder answers every reverse lookup with
 * one fixed address, and the location manager holds a stored network fix. StoryFinishFlow then
 * signs in and runs the app to the preview. From there the test goes to the save screen and its
 * place picker and checks the listed rows. It returns a chosen place through receiveResult, then
 * cuts the network and deletes the place.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubhost.Host;

/**
 * The config installs HostGeocoder in place of the platform Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StoryLocationTest.HostGeocoder.class)
public class StoryLocationTest {

	/** The host's geocoding service: the fix lies on Chang'an Avenue in Beijing. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reporting a present geocoder lets code that checks Geocoder.isPresent() go on to
			// look up addresses.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, "东长安街");
			address.setLocality("北京市");
			address.setSubLocality("东城区");
			List<Address> found = new ArrayList<Address>();
			found.add(address);
			return found;
		}
	}

	private static String row(ListView list, int i, int id) {
		// The row is built fresh from the adapter rather than taken from the list's children, so
		// rows not laid out on screen can be read too.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void theStoredFixAndThePlacesAroundItAreOfferedAndOneIsChosen() throws Exception {
		// The device knows where it is; the signed-in app's start stores that fix.
		Context app = RuntimeEnvironment.getApplication();
		// The permissions are granted before the app starts, so its location reads are allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9060);
		fix.setLongitude(116.3975);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The fix is set as the network provider's last known location, which is the value a read
		// of the stored fix returns.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		StoryFinishFlow.signIn();
		StoryFinishFlow flow = new StoryFinishFlow().openPreview();
		// The locality "北京市" stored under "adcode" shows that the app's start has reverse-geocoded
		// the fix through HostGeocoder.
		assertTrue(Host.runUntil(() -> "北京市".equals(SharedPreferenceUtil.getStringData("adcode")), 10000));

		flow.preview.get().findViewById(R.id.save).performClick();
		ActivitySaveStory save = Robolectric.buildActivity(ActivitySaveStory.class,
				StoryFinishFlow.awaitStarted(flow.preview.get(), ActivitySaveStory.class)).setup().get();
		save.findViewById(R.id.ll_location_layout).performClick();
		Intent intent = StoryFinishFlow.awaitStarted(save, ActivitySelectLocation.class);
		// Its window gets the focus once shown.
		ActivitySelectLocation select = Robolectric.buildActivity(ActivitySelectLocation.class, intent).setup()
				.windowFocusChanged(true).get();
		final ListView list = (ListView) select.findViewById(R.id.lv_location);
		// The adapter is set after the screen starts, so the rows are read only once it exists.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));

		// First the stored fix, then the places within 2 km, nearest first.
		assertEquals("东长安街", row(list, 0, R.id.tv_location1));
		assertEquals("当前所在位置", row(list, 0, R.id.tv_location2));
		// The current-position row is the one marked as selected.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_selected).getVisibility());
		assertEquals("天安门广场", row(list, 1, R.id.tv_location1));
		int museum = -1;
		// The search starts at row 1 and keeps the last match. The museum must end up beyond row
		// 1, so it is not the nearest place.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if ("故宫博物院".equals(row(list, i, R.id.tv_location1))) {
				museum = i;
			}
		}
		assertTrue(museum > 1);

		// The chosen place goes back to the save screen.
		list.performItemClick(null, museum, museum);
		assertTrue(select.isFinishing());
		// The picker's result reaches the save screen as the framework would deliver it after the
		// picker finishes.
		shadowOf(save).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// The label joins the place's name and its address with no separator.
		assertEquals("故宫博物院景山前街4号", ((TextView) save.findViewById(R.id.tv_location)).getText().toString());

		// Offline, the screen says so; the chosen place can be deleted from it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		save.findViewById(R.id.ll_location_layout).performClick();
		intent = StoryFinishFlow.awaitStarted(save, ActivitySelectLocation.class);
		select = Robolectric.buildActivity(ActivitySelectLocation.class, intent).setup().windowFocusChanged(true).get();
		assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, select.findViewById(R.id.rl_net_error).getVisibility());
		select.findViewById(R.id.tv_del_location).performClick();
		shadowOf(save).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// With the place deleted, the label goes back to its default text.
		assertEquals("显示位置", ((TextView) save.findViewById(R.id.tv_location)).getText().toString());
	}
}
