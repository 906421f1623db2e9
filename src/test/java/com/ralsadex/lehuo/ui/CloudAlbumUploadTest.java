/*
 * Follows one upload from start to end. The detail's add label opens ActivityAlbum in upload mode
 * over three device files, two photos and a video. The picked result goes back to the detail,
 * which finishes and starts AlbumUploadService. The service is then run by hand while the gallery,
 * still alive, shows progress on the album's tile until the completion toast appears. The server
 * must then hold the three items, the video must carry its thumbnail as cover, and the album cover
 * must come from its first item.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.ui.cloud.CloudAlbums;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubhost.DevicePhotos;
import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumUploadTest {

	@Test
	public void pickedFilesUploadOnWifiWithProgressAndCover() throws Exception {
		CloudAlbums.signIn("upload-user");
		long albumId = CloudAlbums.createAlbum("Travel");
		long now = System.currentTimeMillis();
		DevicePhotos.add("DCIM/Camera", "IMG_1.jpg", 0xc04030, now - 60000);
		DevicePhotos.add("DCIM/Camera", "IMG_2.jpg", 0x30c040, now - 30000);
		DevicePhotos.addVideo("DCIM/Camera", "VID_1.mp4", 0x3040c0, now);
		// Wifi is set explicitly because the upload under test is the one made on wifi.
		CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);

		ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
		GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ActivityCloudAlbumDetail detail = Robolectric.buildActivity(ActivityCloudAlbumDetail.class,
				shadowOf(gallery).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.ftv_loadOrDelete).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class, pick.intent).setup().get();
		final StickyGridHeadersGridView files = (StickyGridHeadersGridView) album.findViewById(R.id.album);
		// The wait needs both the upload button shown, which marks the picker's upload mode, and
		// all three cells laid out.
		assertTrue(Host.runUntil(() -> album.findViewById(R.id.upload).isShown() && cells(files).size() == 3, 10000));
		for (View cell : cells(files)) {
			// Each visible cell is clicked once at its adapter position, which selects all three
			// files.
			files.performItemClick(cell, files.getPositionForView(cell), 0);
		}
		album.findViewById(R.id.upload).performClick();
		// The picker's result is handed to the detail by hand; the detail then finishes and leaves
		// behind the intent of the service it started.
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		assertTrue(detail.isFinishing());

		// Robolectric does not run started services by itself, so the service is built from that
		// intent and given one start command with flags 0 and start id 1.
		Robolectric.buildService(AlbumUploadService.class, shadowOf(detail).getNextStartedService()).create().startCommand(0, 1);
		// The bar belongs to the first gallery tile, the album being uploaded to.
		final ProgressBar bar = (ProgressBar) grid.getChildAt(0).findViewById(R.id.progress);
		final AtomicInteger shown = new AtomicInteger();
		// Each poll records the largest progress seen while the bar is visible, until the toast
		// reading upload complete appears. At least 5 must have been seen, and the bar must be
		// hidden at the end.
		assertTrue(Host.runUntil(() -> {
			if (bar.getVisibility() == View.VISIBLE) {
				shown.set(Math.max(shown.get(), bar.getProgress()));
			}
			return "上传完成".equals(ShadowToast.getTextOfLatestToast());
		}, 15000));
		assertTrue("progress seen on the tile: " + shown, shown.get() >= 5);
		assertEquals(View.GONE, bar.getVisibility());

		JSONArray content = CloudAlbums.content(albumId).getJSONArray("list");
		assertEquals(3, content.length());
		JSONObject video = null;
		// Finds the item with contentType 2, the video; if several match, the loop keeps the last
		// one.
		for (int i = 0; i < content.length(); i++) {
			video = content.getJSONObject(i).getInt("contentType") == 2 ? content.getJSONObject(i) : video;
		}
		assertTrue(video.getString("coverPic").contains("-cover-")); // its thumbnail went along
		// The album's cover on the server and in the gallery adapter must both equal the first
		// content item's cover.
		String cover = ((JSONObject) CloudAlbums.api("albumlist", "pageSize=10&pageNo=1")).getJSONArray("list").getJSONObject(0).getString("coverPic");
		assertEquals(content.getJSONObject(0).getString("coverPic"), cover);
		assertEquals(cover, ((CloudGalleryBean.CloudGallery) grid.getAdapter().getItem(0)).getCoverpic());
		// Host.run lets the tile finish updating before the screenshot.
		Host.run(2000);
		Host.screenshot(gallery, "cloud-upload-done");
	}

	private static List<View> cells(GridView grid) {
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.image) != null) {
				cells.add(grid.getChildAt(i));
			}
		}
		return cells;
	}
}
