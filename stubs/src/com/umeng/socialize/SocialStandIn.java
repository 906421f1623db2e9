/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the stand-in's settings and record. A test or run sets here the account each platform signs
 * in with and whether the user cancels or the sign-in fails; and reads here what was shared and
 * which platforms were signed out of. Nothing of this is part of the SDK the app was written
 * against.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SocialStandIn {

	/** The account a platform signs in with. */
	public static class Account {
		/** "uid" of the sign-in answer; "" makes the app treat the sign-in as failed. */
		public String uid;
		/** "access_token" of the sign-in answer. */
		public String accessToken;
		/** "unionid" of the sign-in answer (left out when null). */
		public String unionId;
		/** Profile name: "nickname" for WeChat, "screen_name" for the others. */
		public String name;
		/** Profile picture: "headimgurl" for WeChat, "profile_image_url" for the others. */
		public String avatarUrl;
	}

	/** One share made through UMSocialService.directShare, as it was when shared. */
	public static class Share {
		public final SHARE_MEDIA platform;
		public final String text;
		public final String title;
		public final String targetUrl;
		public final UMImage image;

		public Share(SHARE_MEDIA platform, String text, String title, String targetUrl, UMImage image) {
			this.platform = platform;
			this.text = text;
			this.title = title;
			this.targetUrl = targetUrl;
			this.image = image;
		}
	}

	/** Status of a share to no platform. */
	public static final int STATUS_FAILED = 400;

	/** Account per platform. */
	private static final Map<SHARE_MEDIA, Account> accounts = Collections
			.synchronizedMap(new EnumMap<SHARE_MEDIA, Account>(SHARE_MEDIA.class));
	/** The user backs out of the sign-in (UMAuthListener.onCancel). */
	public static volatile boolean userCancels;
	/** The sign-in fails (UMAuthListener.onError). */
	public static volatile boolean authFails;
	/** Everything shared, oldest first. */
	public static final List<Share> shared = Collections.synchronizedList(new ArrayList<Share>());
	/** Every platform signed out of (UMSocialService.deleteOauth), oldest first. */
	public static final List<SHARE_MEDIA> signedOut = Collections.synchronizedList(new ArrayList<SHARE_MEDIA>());

	static {
		reset();
	}

	private SocialStandIn() {
	}

	/** Back to the defaults: every platform signs in with its own account, nothing shared. */
	public static void reset() {
		accounts.clear();
		for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
			String name = platform.name().toLowerCase(Locale.US);
			Account account = new Account();
			account.uid = "standin_" + name + "_uid";
			account.accessToken = "standin_" + name + "_token";
			account.unionId = (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE)
					? "standin_weixin_unionid" : null;
			account.name = "standin_" + name + "_user";
			account.avatarUrl = "http://api-host.example/avatar/" + name + ".png";
			accounts.put(platform, account);
		}
		userCancels = false;
		authFails = false;
		shared.clear();
		signedOut.clear();
	}

	/** The account of a platform; change its fields to sign in as someone else. */
	public static Account account(SHARE_MEDIA platform) {
		return accounts.get(platform);
	}
}
