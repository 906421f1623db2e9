/*
 * Tests AlbumUploadService's rules by starting it directly with picked photo paths and the
 * gallery's first album, as the detail screen does. CloudAlbums supplies the signed-in user, the
 * album, the network type and the gallery screen. DevicePhotos adds image files, and Host advances
 * the looper and the server. The tests cover mobile data refusing the upload, the end toast
 * counting successes and failures, and an album under upload refusing deletion and being stopped
 * by sign-out.
 */
package com.ralsadex.lehuo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.ui.ActivityAlbum;
import com.ralsadex.lehuo.ui.ActivityCloudAlbumDetail;
import com.ralsadex.lehuo.ui.ActivityCloudGallery;
import com.ralsadex.lehuo.ui.ActivitySetting;
import com.ralsadex.lehuo.ui.cloud.CloudAlbums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubhost.DevicePhotos;
import stubhost.Host;

/** The rules of the album upload: Wi-Fi only, the count of failures at the end, one album locked, stop on sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AlbumUploadServiceTest {

	@Test
	public void withoutWifiNothingIsSent() throws Exception {
		CloudAlbums.signIn("mobile-user");
		long albumId = CloudAlbums.createAlbum("Mobile");
		// With TYPE_MOBILE, the service must refuse at once with the Wi-Fi toast.
		CloudAlbums.setNetwork(ConnectivityManager.TYPE_MOBILE);
		ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
		startUpload(gallery, DevicePhotos.add("DCIM/Camera", "IMG_9.jpg", 0x808080, System.currentTimeMillis()).getPath());
		assertEquals("请在wifi环境下上传文件", ShadowToast.getTextOfLatestToast());
		Host.run(1000);
		// After a second of running, the album on the server must still hold no photos.
		assertEquals(0, CloudAlbums.content(albumId).getInt("totalCount"));
		// Puts the network back to Wi-Fi so later tests start from it.
		CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@Test
	public void theEndTellsHowManyFilesFailed() throws Exception {
		CloudAlbums.signIn("partial-user");
		CloudAlbums.createAlbum("Partial");
		CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);
		ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
		File gone = DevicePhotos.add("DCIM/Camera", "IMG_gone.jpg", 0x202020, System.currentTimeMillis());
		String kept = DevicePhotos.add("DCIM/Camera", "IMG_kept.jpg", 0xa0a0a0, System.currentTimeMillis()).getPath();
		// The file is deleted after its path is taken, so its upload fails while the kept one
		// succeeds.
		assertTrue(gone.delete()); // removed after it was picked
		startUpload(gallery, gone.getPath(), kept);
		// Waits up to 10 s for the end toast that counts one success and one failure.
		assertTrue(Host.runUntil(() -> "1个文件上传成功,1个文件上传失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void anUploadingAlbumCannotBeDeletedAndSigningOutStopsTheUpload() throws Exception {
		CloudAlbums.signIn("stop-user");
		long albumId = CloudAlbums.createAlbum("Long");
		CloudAlbums.setNetwork(ConnectivityManager.TYPE_WIFI);
		ActivityCloudGallery gallery = CloudAlbums.openGallery(1);
		String[] paths = new String[4];
		for (int i = 0; i < paths.length; i++) {
			// Four photos in different colours: 0x404040 * i gives 0, 0x404040, 0x808080 and
			// 0xc0c0c0.
			paths[i] = DevicePhotos.add("DCIM/Camera", "IMG_" + i + ".jpg", 0x404040 * i, System.currentTimeMillis()).getPath();
		}
		// Settings is built before the upload starts, so it already exists while the looper is
		// held still.
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		// from here on the main looper stays still until the sign-out: the upload is in flight
		startUpload(gallery, paths);
		GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		// The long press and the tap try to mark the first album for deletion. Because that album
		// is uploading, the toast must refuse and the delete mark must stay invisible.
		grid.getChildAt(0).performLongClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("此相册正在上传照片,不能删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.iv_del_select).getVisibility());

		setting.findViewById(R.id.btn_logout).performClick();
		assertEquals("您有文件正在上传，确认退出吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
		// Toast count before confirming; no further toast, such as an end-of-upload count, may
		// appear after sign-out.
		int toasts = ShadowToast.shownToastCount();
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		Host.run(3000);
		// Once the upload stops, the album's progress view must be gone.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.progress).getVisibility());
		assertEquals(toasts, ShadowToast.shownToastCount()); // no end of upload to tell
		// Signing in again is needed to read the album, which must hold fewer than all four
		// photos.
		CloudAlbums.signIn("stop-user");
		assertTrue(CloudAlbums.content(albumId).getInt("totalCount") < 4);
	}

	/** Starts the service as the album's detail screen does after the picker. */
	private static void startUpload(ActivityCloudGallery gallery, String... paths) {
		Intent picked = new Intent(gallery, AlbumUploadService.class);
		// The paths go in as an ArrayList under the picker's key. The album is the gallery's first
		// item, which each test created just before.
		picked.putStringArrayListExtra(ActivityAlbum.KEY_SELECT_PIC, new ArrayList<String>(Arrays.asList(paths)));
		picked.putExtra(ActivityCloudAlbumDetail.KEY_ALBUM,
				(CloudGalleryBean.CloudGallery) ((GridView) gallery.findViewById(R.id.gv_cloud_album)).getAdapter().getItem(0));
		// Robolectric's create() only runs onCreate, so onStartCommand is called here with the
		// same Intent and start id 1.
		Robolectric.buildService(AlbumUploadService.class, picked).create().get().onStartCommand(picked, 0, 1);
	}
}
