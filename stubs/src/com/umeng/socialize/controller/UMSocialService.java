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
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();
	private final SocializeEntity mEntity = new SocializeEntity();
	private final Map<SHARE_MEDIA, BaseShareContent> mShareMedia = new EnumMap<SHARE_MEDIA, BaseShareContent>(
			SHARE_MEDIA.class);
	private String mShareContent;
	private UMImage mShareImage;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** Text shared where a platform's own content has none. */
	public synchronized void setShareContent(String shareContent) {
		mShareContent = shareContent;
	}

	/** Image shared where a platform's own content has none. */
	public synchronized void setShareImage(UMImage shareImage) {
		mShareImage = shareImage;
	}

	/** The content for the content's platform; replaces the one set before. */
	public synchronized void setShareMedia(BaseShareContent content) {
		if (content != null) {
			mShareMedia.put(content.getTargetPlatform(), content);
		}
	}

	/**
	 * Signs in to the platform: onStart, then onComplete with the account of the stand-in's
	 * settings ("uid", "access_token", "access_key", "unionid"), or onCancel / onError as the
	 * settings say. A platform without an account ends in onError.
	 */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		final SocialStandIn.Account account = SocialStandIn.account(platform);
		final boolean cancels = SocialStandIn.userCancels;
		final boolean fails = SocialStandIn.authFails;
		final Bundle value = new Bundle();
		if (account != null) {
			putIfSet(value, "uid", account.uid);
			putIfSet(value, "access_token", account.accessToken);
			putIfSet(value, "access_key", account.accessKey);
			putIfSet(value, "unionid", account.unionId);
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				listener.onStart(platform);
				if (cancels) {
					listener.onCancel(platform);
				} else if (fails || account == null) {
					listener.onError(new SocializeException(platform == null ? "no platform"
							: "sign-in to " + platform + " failed"), platform);
				} else {
					listener.onComplete(value, platform);
				}
			}
		});
	}

	/**
	 * The profile of the platform's account: WeChat gives "nickname" and "headimgurl", the others
	 * "screen_name" and "profile_image_url". Status as the settings say (200 with the map);
	 * without a platform or account, STATUS_FAILED and no map.
	 */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		SocialStandIn.Account account = SocialStandIn.account(platform);
		final int status;
		final Map<String, Object> info;
		if (account == null) {
			status = SocialStandIn.STATUS_FAILED;
			info = null;
		} else {
			status = SocialStandIn.profileStatus;
			info = new HashMap<String, Object>();
			String name = account.name == null ? "" : account.name;
			String avatar = account.avatarUrl == null ? "" : account.avatarUrl;
			if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
				info.put("nickname", name);
				info.put("headimgurl", avatar);
			} else {
				info.put("screen_name", name);
				info.put("profile_image_url", avatar);
			}
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				listener.onStart();
				listener.onComplete(status, status == 200 ? info : null);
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
				if (listener == null) {
					return;
				}
				listener.onStart();
				listener.onComplete(200, mEntity);
			}
		});
	}

	/**
	 * Shares the platform's content (its text, title, link, image; the service's text and image
	 * where it has none) without a picker. The share is added to SocialStandIn.shared and answered
	 * with SocialStandIn.shareStatus (200 by default). Without a platform nothing is shared and
	 * the answer is STATUS_FAILED.
	 */
	public void directShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		final int eCode;
		if (platform == null) {
			eCode = SocialStandIn.STATUS_FAILED;
		} else {
			SocialStandIn.shared.add(snapshot(platform));
			eCode = SocialStandIn.shareStatus;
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
		String text = mShareContent;
		String title = null;
		String targetUrl = null;
		UMImage image = mShareImage;
		if (content != null) {
			if (content.getShareContent() != null) {
				text = content.getShareContent();
			}
			if (content.getShareImage() != null) {
				image = content.getShareImage();
			}
			title = content.getTitle();
			targetUrl = content.getTargetUrl();
		}
		if (targetUrl == null) {
			UMSsoHandler handler = mConfig.getSsoHandler(platform);
			if (handler instanceof UMQQSsoHandler) {
				targetUrl = ((UMQQSsoHandler) handler).getTargetUrl();
			}
		}
		return new SocialStandIn.Share(platform, text, title, targetUrl, image);
	}

	private static void putIfSet(Bundle bundle, String key, String value) {
		if (value != null) {
			bundle.putString(key, value);
		}
	}

	private static void onMainThread(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
