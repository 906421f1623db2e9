package com.ralsadex.lehuo;

/**
 * App-wide constants read by the login, share, HTTP and alarm code.
 */
public class Constants {

	/** WeChat app secret; paired with the WeChat app id placeholders in LoginControl/ShareControl. */
	public static final String WEIXIN_SECRET = "YOUR_WECHAT_APP_SECRET";

	/** Fixed image used for app shares to Douban (ShareControl.setShareImage takes a res id). */
	public static final int DOUBAN_SHARE_IMG = R.drawable.douban_share_ic;

	/**
	 * Interval of the repeating location alarm in ms (MyAlarmManager's first trigger is this long
	 * after the start).
	 */
	public static final long ALARM_REPEAT_TIME = 60 * 60 * 1000L;
}
