/*
 * Runs ActivityUpdateAlbum in both of its modes against CloudAlbums. Reached from the gallery's
 * create button, it makes a new album and then opens ActivityCloudAlbumDetail. Reached from the
 * detail's edit row, it renames the album, sets its description and returns RESULT_OK. The detail
 * screen is expected to open the picker for a new album and to show the edited name and
 * description once the result is handed back. The server's album list must agree.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.cloud.CloudAlbums;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAlbumEditTest {

	@Test
	public void createOpensTheNewAlbumAndItsPickerThenEditRenamesIt() throws Exception {
		CloudAlbums.signIn("edit-user");
		ActivityCloudGallery gallery = Robolectric.buildActivity(ActivityCloudGallery.class,
				CloudAlbums.openFromHomeMenu()).setup().get();
		final GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		Host.run(300);
		gallery.findViewById(R.id.iv_create_gallery).performClick();
		final ActivityUpdateAlbum create = Robolectric.buildActivity(ActivityUpdateAlbum.class,
				shadowOf(gallery).getNextStartedActivity()).setup().get();

		((EditText) create.findViewById(R.id.name)).setText("   ");
		create.findViewById(R.id.ok).performClick();
		// A name made only of spaces counts as empty and is refused with a toast asking for an
		// album name.
		assertEquals("请输入相册名称", ShadowToast.getTextOfLatestToast());

		((EditText) create.findViewById(R.id.name)).setText(" Summer ");
		Host.screenshot(create, "cloud-album-create");
		// The padded name " Summer " is expected to be stored trimmed, as the title checks below
		// require.
		create.findViewById(R.id.ok).performClick();
		assertTrue(Host.runUntil(() -> create.isFinishing(), 5000));
		Intent open = shadowOf(create).getNextStartedActivity();
		assertEquals(ActivityCloudAlbumDetail.class.getName(), open.getComponent().getClassName());
		assertEquals("Summer", CloudAlbums.albumTitles());
		// The gallery still open behind must pick up the new album by itself and grow to one tile.
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 1, 2000));
		assertEquals("Summer", ((TextView) grid.getChildAt(0).findViewById(R.id.gallery_title)).getText().toString());

		ActivityCloudAlbumDetail detail = Robolectric.buildActivity(ActivityCloudAlbumDetail.class, open).setup().get();
		// Because no description was given, the default description text is expected.
		assertEquals(detail.getString(R.string.cloudalbum_defaultDepict),
				((TextView) detail.findViewById(R.id.ftv_album_depict)).getText().toString());
		// A new album's detail screen starts the photo picker for a result right after setup.
		ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ActivityAlbum.class.getName(), picker.intent.getComponent().getClassName());
		Host.run(300);

		detail.findViewById(R.id.ll_editAlbum).performClick();
		ShadowActivity.IntentForResult editing = shadowOf(detail).getNextStartedActivityForResult();
		final ActivityUpdateAlbum edit = Robolectric.buildActivity(ActivityUpdateAlbum.class, editing.intent).setup().get();
		assertEquals("Summer", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		((EditText) edit.findViewById(R.id.name)).setText("Summer 2");
		((EditText) edit.findViewById(R.id.desc)).setText("海边的夏天");
		Host.screenshot(edit, "cloud-album-edit");
		edit.findViewById(R.id.ok).performClick();
		assertTrue(Host.runUntil(() -> edit.isFinishing(), 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Robolectric does not pass one activity's result to another, so the edit result is handed
		// to the detail by hand, and the detail's labels must update from it.
		shadowOf(detail).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Summer 2", ((TextView) detail.findViewById(R.id.ftv_album_name)).getText().toString());
		assertEquals("海边的夏天", ((TextView) detail.findViewById(R.id.ftv_album_depict)).getText().toString());
		// Reads page 1 of the album list through the API to confirm that the change reached the
		// server, with the edited album as the first entry.
		JSONObject saved = ((JSONObject) CloudAlbums.api("albumlist", "pageSize=10&pageNo=1")).getJSONArray("list").getJSONObject(0);
		assertEquals("Summer 2", saved.getString("title"));
		assertEquals("海边的夏天", saved.getString("description"));
	}
}
