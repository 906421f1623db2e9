/*
 * Exercises the cloud album content screen against CloudAlbums, which signs in a user, seeds
 * albums and content, and sets the network state. openAlbum goes through the gallery grid, so the
 * detail activity gets the intent the gallery itself builds. rows counts data rows in the wrapped
 * adapter and leaves out the list's header and footer views. The first test covers paging, the
 * type marker, multi-select delete, the switch to the upload picker and the offline cache. The
 * second checks that a selection survives its row being scrolled away and shown again.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.cloud.CloudAlbums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumDetailTest {

	@Test
	public void contentIsPagedSelectedDeletedAndCached() throws Exception {
		CloudAlbums.signIn("detail-user");
		long albumId = CloudAlbums.createAlbum("Pets");
		for (int i = 0; i < 22; i++) {
			CloudAlbums.addContent(albumId, "p" + i + ".jpg", new byte[] {1, 2, 3});
		}
		CloudAlbums.addContent(albumId, "clip.mp4", new byte[] {4, 5, 6});
		Intent open = openAlbum();

		ActivityCloudAlbumDetail detail = Robolectric.buildActivity(ActivityCloudAlbumDetail.class, open).setup().get();
		assertEquals("Pets", ((TextView) detail.findViewById(R.id.ftv_album_name)).getText().toString());
		final ListView list = (ListView) detail.findViewById(R.id.lv_loadMore);
		assertTrue(Host.runUntil(() -> rows(list) == 7, 5000)); // 21 of 23, three a row
		Host.screenshot(detail, "cloud-album-detail");
		ViewGroup row = (ViewGroup) list.getChildAt(2);
		// In the third child row the type marker is expected visible on the first cell and hidden
		// on the second.
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_small1).findViewById(R.id.iv_cloudalbum_type).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.layout_small2).findViewById(R.id.iv_cloudalbum_type).getVisibility());

		// Scrolls to the end, then drags upward from y 400 to y 300 to ask for the next page; the
		// 23 items then fill ceil(23 / 3) = 8 rows.
		list.setSelection(list.getCount() - 1);
		Host.run(100);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(Host.runUntil(() -> rows(list) == 8, 5000)); // page 2: 23 items

		list.setSelection(0);
		Host.run(100);
		row = (ViewGroup) list.getChildAt(2);
		// The long click only switches the screen into selection mode and turns the action label
		// into delete. The three clicks that follow select one cell each, so three items are
		// deleted.
		row.findViewById(R.id.layout_small1).performLongClick();
		TextView label = (TextView) detail.findViewById(R.id.ftv_loadOrDelete);
		assertEquals(detail.getString(R.string.cloudalbum_delPhoto), label.getText().toString());
		row.findViewById(R.id.layout_small1).performClick();
		row.findViewById(R.id.layout_small2).performClick();
		row.findViewById(R.id.layout_small3).performClick();
		label.performClick();
		// The dialog's save button confirms the delete. 23 - 3 = 20 items leave ceil(20 / 3) = 7
		// rows, and the label returns to add.
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertTrue(Host.runUntil(() -> rows(list) == 7, 5000));
		assertEquals(20, CloudAlbums.content(albumId).getInt("totalCount"));
		assertEquals(detail.getString(R.string.cloudalbum_addPhoto), label.getText().toString());

		// Out of selection mode, the same label opens ActivityAlbum for a result to pick files to
		// upload.
		label.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ActivityAlbum.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(2, picker.intent.getIntExtra(ActivityAlbum.KEY_MODEL, -1)); // upload mode

		// With the network state set to null, a fresh detail activity must build from the cache.
		// Page 1 held 21 items; dropping the 3 deleted leaves 18, which is 6 rows. Restoring wifi
		// in finally keeps the offline setting from reaching later tests.
		CloudAlbums.setNetwork(null);
		try {
			ActivityCloudAlbumDetail offline = Robolectric.buildActivity(ActivityCloudAlbumDetail.class, open).setup().get();
			Host.run(300);
			assertEquals(6, rows((ListView) offline.findViewById(R.id.lv_loadMore))); // the cached page 1 less the 3 deleted
		} finally {
			CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);
		}
	}

	@Test
	public void selectionMarkStaysAfterScrollingAwayAndBack() throws Exception {
		CloudAlbums.signIn("mark-user");
		long albumId = CloudAlbums.createAlbum("Birds");
		for (int i = 0; i < 21; i++) {
			CloudAlbums.addContent(albumId, "p" + i + ".jpg", new byte[] {1, 2, 3});
		}
		ActivityCloudAlbumDetail detail = Robolectric.buildActivity(ActivityCloudAlbumDetail.class, openAlbum()).setup().get();
		final ListView list = (ListView) detail.findViewById(R.id.lv_loadMore);
		assertTrue(Host.runUntil(() -> rows(list) == 7, 5000));
		ViewGroup row = (ViewGroup) list.getChildAt(2);
		// The long click enters selection mode, and the click selects the first cell of the third
		// child row.
		row.findViewById(R.id.layout_small1).performLongClick();
		row.findViewById(R.id.layout_small1).performClick();

		// Scrolling to the end and back lets the ListView recycle row views, so the mark has to
		// come from the selection state.
		list.setSelection(list.getCount() - 1);
		Host.run(300);
		list.setSelection(0);
		Host.run(300);
		row = (ViewGroup) list.getChildAt(2);
		View mark = row.findViewById(R.id.layout_small1).findViewById(R.id.iv_cloudalbum_status);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// This click unselects the first cell and the next one selects the second, so exactly one
		// item is deleted: 21 - 1 = 20.
		row.findViewById(R.id.layout_small1).performClick();
		assertEquals(View.GONE, mark.getVisibility());
		row.findViewById(R.id.layout_small2).performClick();
		detail.findViewById(R.id.ftv_loadOrDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertTrue(Host.runUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(20, CloudAlbums.content(albumId).getInt("totalCount"));
	}

	/**
	 * Opens the signed-in user's gallery, taps its first album tile and returns the intent the
	 * gallery started.
	 */
	private static Intent openAlbum() {
		ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
		GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return shadowOf(gallery).getNextStartedActivity();
	}

	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}
}
