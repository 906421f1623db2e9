/*
 * Starts the app through its launcher activity, hands a UMessage to the PushAgent's message
 * handler and checks the single notification that results. The notification must use the
 * my_notifycation layout, be auto-cancel and carry the title as its ticker text. Its inflated view
 * must show the current time, the title and the text.
 */
package com.ralsadex.lehuo.notifycation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.ActivityWelcome;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubhost.Host;

/** Job 6: a pushed message becomes the app's own notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushedMessageShowsTimeTitleAndText() throws Exception {
		Host.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The welcome screen is started from the launcher intent, as on a normal launch, before
		// the message arrives.
		Robolectric.buildActivity(ActivityWelcome.class, launcher).setup();

		UMessage msg = new UMessage();
		msg.title = "新模板上线";
		msg.text = "快来试试旅行日记";
		// The minute is formatted before and after the handler runs, so a push that crosses a
		// minute boundary still matches one of the two.
		String before = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
		PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
		String after = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must exist, so the launch itself must not post any.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新模板上线", n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(R.layout.my_notifycation, n.contentView.getLayoutId());
		// Applying the RemoteViews into a FrameLayout inflates the layout, so its TextViews can be
		// read like normal views.
		View shown = n.contentView.apply(app, new FrameLayout(app));
		String time = text(shown, R.id.notification_time);
		assertTrue(time, time.equals(before) || time.equals(after));
		assertEquals("新模板上线", text(shown, R.id.notification_title));
		assertEquals("快来试试旅行日记", text(shown, R.id.notification_text));
	}

	/**
	 * Reads a TextView's text by id; a missing view or a view of another type fails with an
	 * exception instead of an assertion.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
