/*
 * Stand-in for the Umeng push SDK, which can't be had here: turns a pushed message into a
 * notification. Apps override getNotification; handleMessage posts the notification the way a
 * push would (no push arrives here, so a run hands messages in itself via
 * PushAgent.getInstance(ctx).getMessageHandler().handleMessage(ctx, msg)).
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	/** A plain notification with the app's icon, the message's title, text and ticker. */
	@SuppressWarnings("deprecation")
	public Notification getNotification(Context context, UMessage msg) {
		return new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(msg.title)
				.setContentText(msg.text)
				.setTicker(msg.ticker)
				.setAutoCancel(true)
				.build();
	}

	/** Shows the message's notification. */
	public void handleMessage(Context context, UMessage msg) {
		Notification notification = getNotification(context, msg);
		if (notification == null) {
			return;
		}
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), notification);
	}
}
