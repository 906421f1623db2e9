/*
 * Builds the custom notification for each incoming Umeng push message. A RemoteViews from the
 * my_notifycation layout is filled with the current time, the message title and the message text.
 * The view then becomes the content of a notification that clears itself when tapped.
 */
package com.ralsadex.lehuo.notifycation;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.util.DateUtil;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

public class MyMessageHandler extends UmengMessageHandler {

	@Override
	public Notification getNotification(Context context, UMessage msg) {
		RemoteViews myNotificationView = new RemoteViews(
				context.getPackageName(), R.layout.my_notifycation);
		myNotificationView.setTextViewText(R.id.notification_time,
				DateUtil.getMillToDate9("" + (System.currentTimeMillis())));
		myNotificationView.setTextViewText(R.id.notification_title, msg.title);
		myNotificationView.setTextViewText(R.id.notification_text, msg.text);
		// Above API level 20, title and time are drawn in black and a different icon is used; the
		// message text keeps the layout's own color.
		if(Build.VERSION.SDK_INT>20){
			myNotificationView.setTextColor(R.id.notification_title, Color.BLACK);
			myNotificationView.setTextColor(R.id.notification_time, Color.BLACK);
		}
		int iconId = (Build.VERSION.SDK_INT>20)?R.drawable.ic_launcher_21:R.drawable.ic_launcher_notify;
		// Fall back to the title when no ticker text was sent
		CharSequence tickerText = TextUtils.isEmpty(msg.ticker) ? msg.title
				: msg.ticker;
		long when = System.currentTimeMillis();
		// This constructor sets the icon, ticker and timestamp; the custom view assigned next
		// replaces the default content layout.
		Notification notification = new Notification(iconId, tickerText, when);
		notification.contentView = myNotificationView;
		// Plain assignment leaves auto-cancel as the only flag, so tapping dismisses the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
}
