package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.template.DBControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;

/** The way into story making as a user takes it: the launcher, the guide, the home screen. */
final class CreateFlow {

	private CreateFlow() {
	}

	/** Starts the app from its launcher and returns the home screen once the six bundled templates are unpacked. */
	static ActivityMain startApp() throws Exception {
		Host.startServer();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity welcome = Robolectric.buildActivity(ActivityWelcome.class, launcher).setup().get();
		Host.advance(3000);
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.vp_guide);
		guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
		for (int i = 0; i < guide.getChildCount(); i++) {
			View enter = guide.getChildAt(i).findViewById(R.id.btn_into_app);
			if (enter.getVisibility() == View.VISIBLE) {
				enter.performClick();
			}
		}
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertTrue(Host.runUntil(() -> bundledReady() && DBControl.getInstance().queryTaskInfoById("23") != null, 60000));
		return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
	}

	private static boolean bundledReady() {
		for (String id : new String[]{"15", "17", "18", "19", "21", "22"}) {
			TempleteTaskInfo info = DBControl.getInstance().queryTaskInfoById(id);
			if (info == null || !info.isTempleteFolderOK()) {
				return false;
			}
		}
		return true;
	}

	/** Home → create: the template picker. */
	static ActivitySelectTemplete openPicker(ActivityMain main) {
		main.findViewById(R.id.iv_create).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySelectTemplete.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivitySelectTemplete.class, intent).setup().get();
	}

	/** Picker → a downloaded template: the album for it. */
	static ActivityAlbum openAlbum(ActivitySelectTemplete picker, String templateId) {
		GridView grid = (GridView) picker.findViewById(R.id.gv_templete);
		Host.run(100);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (templateId.equals(((TempleteTaskInfo) grid.getAdapter().getItem(i)).getTemplateId())) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		Intent intent = shadowOf(picker).getNextStartedActivity();
		assertEquals(ActivityAlbum.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityAlbum.class, intent).setup().get();
	}

	/** Album → pick the first photo count times → next: the editor for the picks. */
	static ActivityStoryEdit openEditor(final ActivityAlbum album, int count) {
		final GridView grid = (GridView) album.findViewById(R.id.album);
		assertTrue(Host.runUntil(() -> firstPhoto(grid) != null, 10000));
		for (int i = 0; i < count; i++) {
			View cell = firstPhoto(grid);
			int position = grid.getPositionForView(cell);
			grid.performItemClick(cell, position, position);
		}
		// a user's look over the picks: their compression (started on each pick) finishes meanwhile
		Host.run(1500);
		album.findViewById(R.id.next).performClick();
		Intent intent = shadowOf(album).getNextStartedActivity();
		assertEquals(ActivityStoryEdit.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityStoryEdit.class, delivered(intent)).setup().get();
	}

	/** The intent as the system hands it to the started screen: parcelled, so its extras are copies. */
	static Intent delivered(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	private static View firstPhoto(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).findViewById(R.id.image) != null) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}
}
