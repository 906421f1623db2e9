/*
 * Stand-in for the Umeng push SDK, which can't be had here: turns a pushed message into a
 * notification. Apps give the notification (getNotification); handleMessage posts it the way a
 * push would (no push arrives here, so a run hands messages in itself via
 * PushAgent.getInstance(ctx).getMessageHandler().handleMessage(ctx, msg)).
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public abstract class UmengMessageHandler {

	public abstract Notification getNotification(Context context, UMessage msg);

	/** Shows the message's notification. */
	public void handleMessage(Context context, UMessage msg) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), getNotification(context, msg));
	}
}
