/*
 * Drives third-party sign-in for Sina Weibo and WeChat through the social SDK, saving the uid,
 * token and login type to shared preferences and reporting each outcome to an optional
 * OnGetInfoResult and a BROADCAST_LOGIN_STATUS broadcast. DialogLogin calls back into loginWX or
 * loginSina, which swap the chooser dialog for a loading dialog and start login. When
 * authorisation completes, Sina goes on to fetch its profile through getUserInfo(SHARE_MEDIA,
 * boolean) and uploads it, while WeChat reports success at once. logOut, getLoginTypeString and
 * getShareMedia all read the stored login_type, where 1 means Sina and 3 means WeChat.
 */
package com.ralsadex.lehuo.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.UserInfo;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.UserUtils;
import com.ralsadex.lehuo.widget.DialogLoading;
import com.ralsadex.lehuo.widget.DialogLogin;
import com.ralsadex.lehuo.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

/**
 * 登录
 * 
 */
public class LoginControl implements DialogLogin.OnClickListener {
	private Activity mActivity;
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private DialogLogin dialogLogin;
	private DialogLoading dialogLoading;
    /**
     * Optional: every use below is null-checked, so a null listener only silences the results.
     */
    private OnGetInfoResult onGetInfoResult;
	private IWXAPI wxapi;
    public static final String BROADCAST_LOGIN_STATUS = "loginbroadcast";

	Long time = 0L;
	/**
	 * Registers the WeChat and Sina handlers with the SDK, builds both dialogs and registers the
	 * app with the WeChat API; loginWX relies on wxapi being set here.
	 */
	public LoginControl(Activity activity, OnGetInfoResult onGetInfoResult) {
        this.onGetInfoResult = onGetInfoResult;
		mActivity = activity;

		UMWXHandler wxHandler = new UMWXHandler(mActivity, "YOUR_WX_APP_ID", Constants.WINXN_SECRET);
		wxHandler.setRefreshTokenAvailable(false);
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		wxHandler.addToSocialSDK();
		dialogLogin = new DialogLogin(mActivity, this);
		dialogLoading = new DialogLoading(mActivity);
		// Because the user can cancel the loading dialog, it may already be closed when a callback
		// runs, which is why dismissLoading checks isShowing first.
		dialogLoading.setCanCancle(true);
		wxapi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID");
		wxapi.registerApp("YOUR_WX_APP_ID");
     }

    /**
     * 授权获取用户信息
     * @param platform
     */
    private void login(final SHARE_MEDIA platform) {

        // Codes this flow passes to onResult: 200 on success, 1 on cancel, 2 on error; Sina's
        // final code comes from the profile fetch instead.
        if (onGetInfoResult != null)
            onGetInfoResult.onstartLogin(platform);
		mController.doOauthVerify(mActivity, platform, new SocializeListeners.UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {
				if (onGetInfoResult != null) {
                    onGetInfoResult.onStartAPP();
					LogUtil.e("zc","onStart");
				}
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {

				if (onGetInfoResult != null) {
                    onGetInfoResult.onResult(2);
					LogUtil.e("zc","onError");
				}
				dismissLoading();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A missing or empty uid is treated as a failed authorisation: the loading dialog
				// closes, a toast shows and a false broadcast goes out, with no onResult call.
				String uid = value.getString("uid");
				LogUtil.e("zc","info :"+value.toString());
				if (!TextUtils.isEmpty(uid)) {
					SharedPreferenceUtil.saveStringData("user_id", uid);
					if (platform == SHARE_MEDIA.SINA) {
						SharedPreferenceUtil.saveIntData("login_type", 1);
						// Sina may return its token under access_token or access_key; whichever is
						// present is stored under the single key token_key.
						if (value.containsKey("access_token")) {
							SharedPreferenceUtil.saveStringData("token_key", value.get("access_token").toString());
						} else {
							SharedPreferenceUtil.saveStringData("token_key", value.get("access_key").toString());
						}
						// Sina login is not finished yet: getUserInfo with isInControl true later
						// closes the loading dialog, sends the broadcast and reports to onResult.
						getUserInfo(SHARE_MEDIA.SINA, true);
					}
					// WeChat finishes here without fetching a profile: it broadcasts success,
					// reports 200 and closes the loading dialog.
					if (platform == SHARE_MEDIA.WEIXIN) {
						SharedPreferenceUtil.saveIntData("login_type", 3);
						SharedPreferenceUtil.saveStringData("token_key", value.get("access_token").toString());
                        LogUtil.e("zc","success :");
						sendBroadCastLoginStatus(true);

						if (onGetInfoResult != null)
							onGetInfoResult.onResult(200);
						dismissLoading();
					}
				} else {
					dismissLoading();
					Toast.makeText(mActivity, mActivity.getString(R.string.auth_faild), Toast.LENGTH_SHORT)
							.show();
					sendBroadCastLoginStatus(false);
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				if (onGetInfoResult != null)
					onGetInfoResult.onResult(1);
				dismissLoading();
			}
		});
	}

	/**
	 * Asks the app's server for the profile and on success stores avatar and nickname under the
	 * same keys the Sina path uses, then reports 200. On failure only the server's message is
	 * shown; onResult is not called.
	 */
	public void getUserInfo(String uid, String token, String loginType) {
        time = System.currentTimeMillis();

		HTTPManager.getUserInfo(uid, token, loginType, new HTTPCallback<UserInfo>() {

			@Override
			public void onSuccess(UserInfo result) {
				SharedPreferenceUtil.saveStringData("user_head", result.getHeadpic());
				SharedPreferenceUtil.saveStringData("user_nick_name", result.getNickname());
				if (onGetInfoResult != null)
					onGetInfoResult.onResult(200);
			}

			@Override
			public void onFailure(int code, String errorMsg) {
				LogUtil.e("login info", "result code:" + code);
				Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the profile from the platform itself. isInControl true marks a login started by this
	 * class, so the broadcast and failure toast are sent; with false a failure is silent.
	 */
	public void getUserInfo(final SHARE_MEDIA platform, final boolean isInControl) {
		mController.getPlatformInfo(mActivity, platform, new SocializeListeners.UMDataListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Runs before the status check so the loading dialog closes on success and failure
				// alike.
				dismissLoading();
				// Only status 200 with a non-null map counts; for Sina, avatar and nickname are
				// read from profile_image_url and screen_name and then uploaded.
				if (200 == status && info != null) {

					LogUtil.e("login info:", info.toString());
					if (platform == SHARE_MEDIA.SINA) {
						SharedPreferenceUtil.saveStringData("user_head", info.get("profile_image_url").toString());
						SharedPreferenceUtil.saveStringData("user_nick_name", info.get("screen_name").toString());
						uploadUserInfo();
					}

					if (isInControl)
						sendBroadCastLoginStatus(true);

					if (onGetInfoResult != null)
						onGetInfoResult.onResult(status);
				} else {
					if (isInControl) {
						sendBroadCastLoginStatus(false);
						Toast.makeText(mActivity, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Maps login_type to a platform, 1 to SINA and 3 to WEIXIN. Any other value reports 0 without
	 * calling the SDK. Otherwise local user data is cleared first, then the SDK authorisation is
	 * deleted and its status is passed to onResult, followed by a false broadcast.
	 */
	public void logOut() {
		SHARE_MEDIA media = null;
		int loginType = SharedPreferenceUtil.getIntData("login_type");

		if (loginType == 1)
			media = SHARE_MEDIA.SINA;

		if (loginType == 3)
			media = SHARE_MEDIA.WEIXIN;

		if (media != null) {
			UserUtils.cleanUserData();

			mController.deleteOauth(mActivity, media, new SocializeListeners.SocializeClientListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(int status, SocializeEntity entity) {
					System.out.println("==== status:" + status);
					if (onGetInfoResult != null)
						onGetInfoResult.onResult(status);

					sendBroadCastLoginStatus(false);
				}
			});
		} else {
			if (onGetInfoResult != null)
				onGetInfoResult.onResult(0);
		}
	}
	/**
	 * Returns the platform label for the stored login type, or an empty string when it is neither
	 * 1 nor 3.
	 */
	public static String getLoginTypeString() {
		int loginType = SharedPreferenceUtil.getIntData("login_type");
		if (loginType == 3)
			return "微信";
		if (loginType == 1)
			return "微博";

		return "";
	}
	/**
	 * 获取登录方式
	 * @return
	 */
	public static SHARE_MEDIA getShareMedia() {
		// Returns null when the stored type is neither 1 nor 3, so callers must handle the
		// no-login case.
		int loginType = SharedPreferenceUtil.getIntData("login_type");
		if (loginType == 3)
			return SHARE_MEDIA.WEIXIN;
		if (loginType == 1)
			return SHARE_MEDIA.SINA;
		return null;
	}

	/**
	 * 登录结果的接口
	 * 
	 * 
	 */
	public interface OnGetInfoResult {
		/**
		 * @param status
		 *            结果码，实现类可以根据不同的参数判断请求结果
		 */
		public void onResult(int status);

		public void onStartAppComplate();
			
		/**
		 * Called before authorisation starts, with the platform chosen.
		 */
		public void onstartLogin(SHARE_MEDIA platform);
		
		/**
		 * Called when the SDK reports that authorisation has started.
		 */
		public void onStartAPP();	
		
		public void onStartGetUserInfo();

	}

	/**
	 * Adapter for callers that only care about onResult; the other callbacks do nothing.
	 */
	public abstract static class OnSimpleGetInfoResult implements OnGetInfoResult {

		@Override
		public abstract void onResult(int result);

		@Override
		public void onStartAPP() {
		}

		@Override
		public void onStartGetUserInfo() {
		}

		@Override
		public void onStartAppComplate() {
		}

		@Override
		public void onstartLogin(SHARE_MEDIA platform) {
		}

	}

	/**
	 * Sends a WeChat auth request with the userinfo scope straight through the given API instance,
	 * outside the SDK flow used by login.
	 */
	public void loginOnWX(IWXAPI wxapi) {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wx_login";
		Intent intent = new Intent();
		wxapi.handleIntent(intent, new WXEntryActivity());
		wxapi.sendReq(req);
	}

	/**
	 * 使用微信登录
	 */
	@Override
	public void loginWX() {
		// Installation is checked before API support, so a missing app gets the not-installed
		// message rather than the unsupported one.
		if (!wxapi.isWXAppInstalled())
			Toast.makeText(mActivity, mActivity.getString(R.string.un_installed_wx), Toast.LENGTH_SHORT).show();
		else if (!wxapi.isWXAppSupportAPI())
			Toast.makeText(mActivity, mActivity.getString(R.string.un_surpport_wxapi), Toast.LENGTH_SHORT).show();
		else {
			// Closes the login chooser dialog so that only the loading dialog stays visible while
			// authorisation runs.
			dismissProgress();
			dialogLoading.show();
			login(SHARE_MEDIA.WEIXIN);
		}
	}

    /**
     * 使用微博登录
     */
	@Override
	public void loginSina() {
		dismissProgress();
		dialogLoading.show();
		login(SHARE_MEDIA.SINA);
	}

	public void showLoginDialog() {
		if (dialogLogin != null && !dialogLogin.isShowing())
			dialogLogin.show();
	}

	private void dismissProgress() {
		if (dialogLogin != null && dialogLogin.isShowing())
			dialogLogin.dismiss();
	}

	private void dismissLoading() {
		if (dialogLoading != null && dialogLoading.isShowing()){
			LogUtil.e("zc","dismissLoading :");
			dialogLoading.dismiss();
		}
	}
	
	/**
	 * Sends the stored nickname and avatar to the server with a null callback, so its result is
	 * not observed here.
	 */
	public void uploadUserInfo() {
		HTTPManager.upLoadUserInfo(SharedPreferenceUtil.getStringData("user_nick_name"), SharedPreferenceUtil.getStringData("user_nick_name"),
				SharedPreferenceUtil.getStringData("user_head"), null);

	}

    /**
     * Receivers filter on BROADCAST_LOGIN_STATUS and read the boolean extra "login": true after
     * success, false after failure or logout.
     */
    private void sendBroadCastLoginStatus(boolean result) {
        Intent intent = new Intent(BROADCAST_LOGIN_STATUS);
        intent.putExtra("login",result);
        mActivity.sendBroadcast(intent);
    }
}
