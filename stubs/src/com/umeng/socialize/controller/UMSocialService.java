/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which can't be had here:
 * the social service. Sign-in, profile, sign-out and share answer on the main thread from the
 * stand-in's settings (com.umeng.socialize.SocialStandIn) instead of a platform's app or
 * server; each share is recorded in SocialStandIn.shared.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.SocialStandIn;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();
	private final SocializeEntity mEntity = new SocializeEntity();
	private final Map<SHARE_MEDIA, BaseShareContent> mShareMedia = new EnumMap<SHARE_MEDIA, BaseShareContent>(
			SHARE_MEDIA.class);

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/**
	 * Text shared where a platform's own content has none. The app gives every platform it shares
	 * to its own content with this same text, so the stand-in does not keep it.
	 */
	public void setShareContent(String shareContent) {
	}

	/** Image shared where a platform's own content has none; not kept, as setShareContent. */
	public void setShareImage(UMImage shareImage) {
	}

	/** The content for the content's platform; replaces the one set before. */
	public synchronized void setShareMedia(BaseShareContent content) {
		mShareMedia.put(content.getTargetPlatform(), content);
	}

	/**
	 * Signs in to the platform: onStart, then onComplete with the account of the stand-in's
	 * settings ("uid", "access_token", "unionid"), or onCancel / onError as the settings say.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		final SocialStandIn.Account account = SocialStandIn.account(platform);
		final boolean cancels = SocialStandIn.userCancels;
		final boolean fails = SocialStandIn.authFails;
		final Bundle value = new Bundle();
		value.putString("uid", account.uid);
		value.putString("access_token", account.accessToken);
		if (account.unionId != null) {
			value.putString("unionid", account.unionId);
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				if (cancels) {
					listener.onCancel(platform);
				} else if (fails) {
					listener.onError(new SocializeException("sign-in to " + platform + " failed"), platform);
				} else {
					listener.onComplete(value, platform);
				}
			}
		});
	}

	/**
	 * The profile of the platform's account: WeChat gives "nickname" and "headimgurl", the others
	 * "screen_name" and "profile_image_url"; status 200.
	 */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		SocialStandIn.Account account = SocialStandIn.account(platform);
		final Map<String, Object> info = new HashMap<String, Object>();
		if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			info.put("nickname", account.name);
			info.put("headimgurl", account.avatarUrl);
		} else {
			info.put("screen_name", account.name);
			info.put("profile_image_url", account.avatarUrl);
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(200, info);
			}
		});
	}

	/** Signs out of the platform (recorded in SocialStandIn.signedOut); answers 200. */
	public void deleteOauth(Context context, SHARE_MEDIA platform,
			final SocializeListeners.SocializeClientListener listener) {
		SocialStandIn.signedOut.add(platform);
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(200, mEntity);
			}
		});
	}

	/**
	 * Shares the platform's content (its text, title, link, image) without a picker. The share is
	 * added to SocialStandIn.shared and answered 200. Without a platform nothing is shared and the
	 * answer is STATUS_FAILED.
	 */
	public void directShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		final int eCode;
		if (platform == null) {
			eCode = SocialStandIn.STATUS_FAILED;
		} else {
			SocialStandIn.shared.add(snapshot(platform));
			eCode = 200;
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				listener.onStart();
				listener.onComplete(platform, eCode, mEntity);
			}
		});
	}

	/**
	 * The share picker: a list of the platforms set with getConfig().setPlatforms(..); the one
	 * picked is shared as by directShare.
	 */
	public void openShare(final Activity activity, boolean forceLogin) {
		final List<SHARE_MEDIA> platforms = mConfig.getPlatforms();
		if (activity == null || platforms.isEmpty()) {
			return;
		}
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = String.valueOf(platforms.get(i));
		}
		new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				directShare(activity, platforms.get(which), null);
			}
		}).show();
	}

	private synchronized SocialStandIn.Share snapshot(SHARE_MEDIA platform) {
		BaseShareContent content = mShareMedia.get(platform);
		return new SocialStandIn.Share(platform, content.getShareContent(), content.getTitle(),
				content.getTargetUrl(), content.getShareImage());
	}

	private static void onMainThread(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
