/*
 * Covers the cloud album grid in ActivityCloudGallery for three user states set up through
 * CloudAlbums: two albums on the server, no albums, and one album seen once and then read with the
 * network off. Deleting takes a long click, a tile select, the delete button and the confirm
 * dialog. After that, both the grid and the server must drop the album.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.cloud.CloudAlbums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumListTest {

	@Test
	public void albumsFromTheServerAreShownAndDeletedAfterTheConfirm() throws Exception {
		CloudAlbums.signIn("list-user");
		CloudAlbums.createAlbum("Trip");
		CloudAlbums.createAlbum("Home");
		final ActivityCloudGallery gallery = CloudAlbums.openGallery(2);
		final GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		Host.screenshot(gallery, "cloud-albums");
		// Home, the album created last, is expected first, so the tiles run newest first.
		assertEquals("Home", ((TextView) grid.getChildAt(0).findViewById(R.id.gallery_title)).getText().toString());
		assertEquals("Trip", ((TextView) grid.getChildAt(1).findViewById(R.id.gallery_title)).getText().toString());
		assertEquals(View.GONE, gallery.findViewById(R.id.rl_nodata).getVisibility());

		// The long click only shows the delete button; the item click after it selects the Trip
		// tile.
		grid.getChildAt(1).performLongClick();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.tv_del_gallery).getVisibility());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		gallery.findViewById(R.id.tv_del_gallery).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		// Once the save button confirms, the grid shrinks to one tile, only Home remains on the
		// server and the delete button hides again.
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 1, 5000));
		assertEquals("Home", CloudAlbums.albumTitles());
		assertEquals(View.GONE, gallery.findViewById(R.id.tv_del_gallery).getVisibility());
	}

	@Test
	public void withoutAlbumsTheEmptyPanelLeadsToCreate() throws Exception {
		CloudAlbums.signIn("new-user");
		ActivityCloudGallery gallery = Robolectric.buildActivity(ActivityCloudGallery.class,
				CloudAlbums.openFromHomeMenu()).setup().get();
		final View noData = gallery.findViewById(R.id.rl_nodata);
		// A new user has no albums, so the empty panel appears once loading ends, and its create
		// button leads to ActivityUpdateAlbum.
		assertTrue(Host.runUntil(() -> noData.getVisibility() == View.VISIBLE, 5000));
		gallery.findViewById(R.id.btn_create_cloud).performClick();
		assertEquals(ActivityUpdateAlbum.class.getName(),
				shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheCachedAlbumsAreShown() throws Exception {
		CloudAlbums.signIn("cache-user");
		CloudAlbums.createAlbum("Cached");
		// Opening the gallery once while online lets the album list be cached before the network
		// is switched off.
		CloudAlbums.openGallery(1);
		CloudAlbums.setNetwork(null);
		// Without a network, the reopened gallery must show the cached album and not the empty
		// panel. Wifi is restored in finally so the setting does not leak into other tests.
		try {
			ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
			GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
			Host.run(300);
			assertEquals("Cached", ((TextView) grid.getChildAt(0).findViewById(R.id.gallery_title)).getText().toString());
			assertEquals(View.GONE, gallery.findViewById(R.id.rl_nodata).getVisibility());
		} finally {
			CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);
		}
	}
}
