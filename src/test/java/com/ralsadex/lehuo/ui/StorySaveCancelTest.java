/*
 * Robolectric test that starts a publish from the save screen and then interrupts it with
 * connectivity broadcasts while the upload is under way. It moves from the preview screen to
 * ActivitySaveStory, signs in so that saving publishes instead of asking for sign-in, and sets a
 * title. It then reads the private mIsPublishing flag by reflection to know when the upload has
 * begun. After the broadcasts it checks that the progress dialog is closed, the failure toast is
 * shown, the save button works again, the one draft is kept and no ActivityMain start is ever
 * recorded.
 */
package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.StoryDraftDAO;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorySaveCancelTest {

	@Test
	public void aNetworkChangeDuringTheUploadCancelsThePublish() throws Exception {
		// Robolectric only records started activities, so the save screen is built by hand from
		// the intent that awaitStarted returns for the preview's save click.
		StoryFinishFlow flow = new StoryFinishFlow().openPreview(true);
		StoryFinishFlow.signIn();
		flow.preview.get().findViewById(R.id.save).performClick();
		ActivitySaveStory save = Robolectric.buildActivity(ActivitySaveStory.class,
				StoryFinishFlow.awaitStarted(flow.preview.get(), ActivitySaveStory.class)).setup().get();
		((EditText) save.findViewById(R.id.story_title)).setText("春天出游");

		save.findViewById(R.id.save).performClick();
		// The save click shows the progress dialog; getLatestDialog returns it so it can be
		// checked again after the cancel.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The network changes once the story uploads (the first notice only arms the screen).
		final Field publishing = ActivitySaveStory.class.getDeclaredField("mIsPublishing");
		// The field is private, so getBoolean would throw IllegalAccessException without this.
		publishing.setAccessible(true);
		assertTrue(Host.runUntil(() -> {
			try {
				return publishing.getBoolean(save);
			} catch (IllegalAccessException e) {
				// The lambda cannot throw the checked exception, so it is rethrown unchecked and
				// fails the test.
				throw new AssertionError(e);
			}
		}, 20000));
		save.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		save.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcast delivery waits on the main looper, so idling runs both receivers in the order
		// they were sent before the assertions read the dialog and toast.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(progress.isShowing());
		assertEquals("生成故事失败", ShadowToast.getTextOfLatestToast());
		assertTrue(save.findViewById(R.id.save).isEnabled());
		// Whatever the server answers now is dropped: the draft stays and the home screen isn't asked for.
		Host.run(3000);
		assertEquals(1, StoryDraftDAO.getInstance().queryAllTime().size());
		// getNextStartedActivity removes each recorded intent, so the loop drains the queue and
		// fails on the first one aimed at ActivityMain.
		while (shadowOf(save).peekNextStartedActivity() != null) {
			assertFalse(ActivityMain.class.getName().equals(shadowOf(save).getNextStartedActivity().getComponent().getClassName()));
		}
		assertNull(shadowOf(save).peekNextStartedActivity());
	}
}
