/*
 * Drives social sign-in to WeChat and Sina Weibo through the Umeng social service, from the login
 * dialog's buttons to stored credentials. A button handler shows the loading dialog and calls
 * login. Its OAuth callback either broadcasts a verify result, or saves uid, unionid and token and
 * then fetches the platform profile. A successful profile fetch saves the nickname and avatar,
 * uploads them and broadcasts the login status. The stored "login_type" code (1 for Sina, 3 for
 * WeChat) is what logOut, getShareMedia and getLoginTypeString read back, and progress and outcome
 * also go to the optional OnGetInfoResult callback.
 */
package com.ralsadex.lehuo.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.ui.dialog.DialogLoading;
import com.ralsadex.lehuo.ui.dialog.DialogLogin;
import com.ralsadex.lehuo.util.LogUtil;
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

public class LoginControl implements DialogLogin.OnClickListener
{
	public static final String BROADCAST_LOGIN_STATUS= "loginbroadcast";
	public static final String BROADCAST_VERIFY_STATUS= "verifybroadcast";
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private DialogLogin dialogLogin;
	private DialogLoading dialogLoading;
	private IWXAPI wxapi;
    private OnGetInfoResult onGetInfoResult;
    private Activity mActivity;
	/**
	 * The WeChat handler is added to the SDK here, before any login, so that WEIXIN authorization
	 * can be handled later; the Umeng handler and the IWXAPI instance share one app id.
	 */
	public LoginControl(final Activity activity, OnGetInfoResult onGetInfoResult)
	{
		this.onGetInfoResult = onGetInfoResult;
		mActivity = activity;
		String appId = "YOUR_WX_APP_ID";
        UMWXHandler wxHandler = new UMWXHandler(mActivity, appId, Constants.WEIXIN_SECRET);
        wxHandler.setRefreshTokenAvailable(false);
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        wxHandler.addToSocialSDK();

        dialogLogin = new DialogLogin(mActivity, this);
        dialogLoading = new DialogLoading(mActivity);
        dialogLoading.setCanCancle(true);
        wxapi = WXAPIFactory.createWXAPI(mActivity, appId);
        wxapi.registerApp(appId);
	}
	
	/**
	 * Starts OAuth for the platform. When isVerify is true, the result is only broadcast as a
	 * verify status and nothing is stored; otherwise credentials are saved and getUserInfo
	 * finishes the login. Status codes given to onResult here are 2 on error and 1 on cancel.
	 */
	private void login(final SHARE_MEDIA platform, final boolean isVerify) 
	{	
		if(null != onGetInfoResult)
		{
			onGetInfoResult.onstartLogin(platform);
		}
		
		mController.doOauthVerify(	mActivity, platform, new SocializeListeners.UMAuthListener() 
				{

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform)
					{
						if(null != onGetInfoResult)
						{
							onGetInfoResult.onResult(2);
							LogUtil.e("zc", "onError");
						}
						dismissLoading();
					}
					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) 
					{
						String uid = value.getString("uid");
						String unionId = "";
						// An empty or missing uid counts as failed authorization, so the loading
						// dialog is closed and a failure broadcast is sent in whichever mode was
						// requested.
						if (!TextUtils.isEmpty(uid)) 
						{
							if(value.containsKey("unionid"))
							{
								unionId = value.getString("unionid");
							}
							if(isVerify)
							{
								// utype uses the same codes as login_type: WEIXIN gives 3, SINA
								// gives 1, and any other platform stays 0.
								int utype = 0;
								if(platform == SHARE_MEDIA.WEIXIN)
								{
									utype = 3;
								}
								else if(platform == SHARE_MEDIA.SINA)
								{
									utype = 1;
								}
								sendBroadCastVerifyStatus(utype, uid, unionId);
								dismissLoading();
							}else
							{
								SharedPreferenceUtil.saveStringData("unionid", unionId);
								SharedPreferenceUtil.saveStringData("user_id", uid);
						        saveTokenKey(value, platform);
						        // The loading dialog stays open until the getUserInfo callback
						        // closes it; passing true makes that callback broadcast the login
						        // result.
						        getUserInfo(platform, true);
							}
						} else 
						{
							dismissLoading();
							Toast.makeText(mActivity, mActivity.getString(R.string.auth_faild), Toast.LENGTH_SHORT).show();
							if(isVerify)
							{
								// In verify mode a failure is broadcast as utype 0 with empty ids.
								sendBroadCastVerifyStatus(0, "", "");
							}else
							{
								sendBroadCastLoginStatus(false);
							}
						}

					}

					@Override
					public void onCancel(SHARE_MEDIA platform)
					{
						if(null != onGetInfoResult)
						{
							onGetInfoResult.onResult(1);
						}
						dismissLoading();
					}

					@Override
					public void onStart(SHARE_MEDIA platform) 
					{
						if(null != onGetInfoResult)
						{
							onGetInfoResult.onStartAPP();
							LogUtil.e("zc", "onStart");
						}
					}
				});
	}
	/**
	 * Profile field names differ by platform: Sina uses profile_image_url and screen_name, while
	 * WeChat uses headimgurl and nickname; other platforms store nothing.
	 */
	private void saveLoginInfo(SHARE_MEDIA platform, Map<String, Object> map)
	{
		if(platform == SHARE_MEDIA.SINA)
		{
			SharedPreferenceUtil.saveStringData("user_head", map.get("profile_image_url").toString());
			SharedPreferenceUtil.saveStringData("user_nick_name", map.get("screen_name").toString());
		}
		
		if(platform == SHARE_MEDIA.WEIXIN)
		{
			SharedPreferenceUtil.saveStringData("user_head", map.get("headimgurl").toString());
			SharedPreferenceUtil.saveStringData("user_nick_name", map.get("nickname").toString());
		}
	}
	
	/**
	 * The login_type written here is the value that logOut and getShareMedia map back to a
	 * platform. Sina may report its token as either access_token or access_key.
	 */
	private void saveTokenKey(Bundle value, SHARE_MEDIA platform)
	{
		if(platform == SHARE_MEDIA.SINA)
		{
			SharedPreferenceUtil.saveIntData("login_type", 1);
			if (value.containsKey("access_token")) 
			{
				SharedPreferenceUtil.saveStringData("token_key", value.get("access_token").toString());
			}else
			{
				SharedPreferenceUtil.saveStringData("token_key", value.get("access_key").toString());
			}
		}
		
		if(platform == SHARE_MEDIA.WEIXIN)
		{
			SharedPreferenceUtil.saveIntData("login_type", 3);
			SharedPreferenceUtil.saveStringData("token_key", value.get("access_token").toString());
		}
	}
	
	/**
	 * Only status 200 with a non-null map counts as success: the profile is saved and uploaded,
	 * login is broadcast when isInControl is true, then onResult(200) is called. On failure
	 * onResult is not called, and the broadcast and toast happen only when isInControl is true.
	 */
	public void getUserInfo(final SHARE_MEDIA platform, final boolean isInControl)
	{
		mController.getPlatformInfo(mActivity, platform, new SocializeListeners.UMDataListener()
		{

	        @Override
	        public void onStart() 
	        {
	        }

	        @Override
	        public void onComplete(int status, Map<String, Object> map) 
	        {
	        	dismissLoading();
	            if (200 == status && map != null) 
	            {
	                LogUtil.e("login info:", "==login platform:" + String.valueOf(platform) +" info :\n" + map.toString());
	                saveLoginInfo(platform, map);
	                uploadUserInfo();
	                if(isInControl)
	                {
	                	sendBroadCastLoginStatus(true);
	                }
	                if(null != onGetInfoResult)
					{
						onGetInfoResult.onResult(status);
					}
	            }else
	            {
	            	if(isInControl)
	                {
	            		sendBroadCastLoginStatus(false);
		            	Toast.makeText(mActivity, "登录失败", Toast.LENGTH_SHORT).show();
	                }
	            }
	        }
	    });
	}
	
	/**
	 * Maps the stored login_type back to a platform. With no recognised type (for example 0 after
	 * cleanUserData) it reports onResult(0) and returns without touching stored data. Otherwise
	 * local user data is cleared before the SDK revocation starts, so isUnLogin is already true
	 * before the callback arrives.
	 */
	public void logOut()
	{
		SHARE_MEDIA share = null;
		int share_type = SharedPreferenceUtil.getIntData("login_type");
		if(share_type == 1)
		{
			share  = SHARE_MEDIA.SINA;
		}
		
		if(share_type == 3)
		{
			share  = SHARE_MEDIA.WEIXIN;
		}
		if(share == null)
		{
			if(onGetInfoResult != null)
			{
				onGetInfoResult.onResult(0);
			}
			return ;
		}
		UserUtils.cleanUserData();
		mController.deleteOauth(mActivity, share, new SocializeListeners.SocializeClientListener()
		{
			@Override
			public void onStart()
			{
			}
			@Override
			public void onComplete(int status, SocializeEntity entity)
			{
				System.out.println("==== status:"+status);
				if(onGetInfoResult!=null)
				{
					onGetInfoResult.onResult(status);
				}
				// The logged-out broadcast is sent whatever status the SDK returns.
				sendBroadCastLoginStatus(false);
			}
		});
	}
	
	/**
	 * Returns the platform label for the stored login_type, or an empty string when neither 1 nor
	 * 3 is stored.
	 */
	public static String getLoginTypeString()
	{
		String type = "";
		int share_type = SharedPreferenceUtil.getIntData("login_type");
		if(share_type == 3)
		{
			type = "微信";
		}
		
		if(share_type == 1)
		{
			type = "微博";
		}
		return type;
	}
	
	/**
	 * Returns null when login_type is neither 1 nor 3, for example after cleanUserData has reset
	 * it to 0.
	 */
	public static SHARE_MEDIA getShareMedia()
	{
		SHARE_MEDIA share = null;
		int share_type = SharedPreferenceUtil.getIntData("login_type");
		if(share_type == 3)
		{
			share = SHARE_MEDIA.WEIXIN;
		}
		
		if(share_type == 1)
		{
			share = SHARE_MEDIA.SINA;
		}
		return share;
	}

	/**
	 * Adapter that leaves every progress hook empty, so callers only implement onResult.
	 */
	public static abstract class OnSimpleGetInfoResult implements OnGetInfoResult
	{
		@Override
		public void onStartAPP()
		{
		}

		@Override
		public void onStartGetUserInfo()
		{
		}

		@Override
		public void onStartAppComplate()
		{
		}

		@Override
		public void onstartLogin(SHARE_MEDIA platform)
		{
		}

		@Override
		public abstract void onResult(int status);

	}
	/**
	 * onstartLogin fires before OAuth starts and onStartAPP fires when the SDK reports onStart.
	 * onResult statuses used by this class are 0 when there is nothing to log out, 1 on cancel, 2
	 * on error, 200 when the profile is fetched, and otherwise the SDK's logout status.
	 * onStartGetUserInfo and onStartAppComplate are not called in this class.
	 */
	public interface OnGetInfoResult
	{
		void onStartAPP();
		void onStartGetUserInfo();
		void onStartAppComplate();
		void onstartLogin(SHARE_MEDIA platform);
		void onResult(int status);
	}
	
	/**
	 * WeChat login goes ahead only when the app is installed and supports the API; otherwise a
	 * toast explains why and the login dialog stays open.
	 */
	@Override
	public void loginWX(boolean isVerify)
	{
		if(!wxapi.isWXAppInstalled())
		{
			Toast.makeText(mActivity, mActivity.getString(R.string.un_installed_wx), Toast.LENGTH_SHORT).show();
		}else if(!wxapi.isWXAppSupportAPI())
		{
			Toast.makeText(mActivity, mActivity.getString(R.string.un_surpport_wxapi), Toast.LENGTH_SHORT).show();
		}else
		{
			dismissDialogLogin();
			dialogLoading.show();
			login(SHARE_MEDIA.WEIXIN, isVerify);
		}
	}

	/**
	 * Unlike WeChat, Sina login has no install check before the dialogs are switched.
	 */
	@Override
	public void  loginSina(boolean isVerify)
	{
		dismissDialogLogin();
		dialogLoading.show();
		login(SHARE_MEDIA.SINA, isVerify);
	}
	
	public void showLoginDialog()
	{
		if(dialogLogin != null && !dialogLogin.isShowing())
		{
			dialogLogin.show();
		}
	}
	
	private void dismissDialogLogin()
	{
		if(dialogLogin != null && dialogLogin.isShowing())
		{
			dialogLogin.dismiss();
		}
	}
	
	private void dismissLoading()
	{
		if(dialogLoading != null && dialogLoading.isShowing())
		{
			LogUtil.e("zc", "dismissLoading :");
			dialogLoading.dismiss();
		}
	}
	/**
	 * Reads the nickname, avatar and unionid from preferences, so it must run after saveLoginInfo
	 * has stored them; the nickname fills the first two parameters.
	 */
	public void uploadUserInfo()
	{
		LogUtil.e("wf", "uploadUserInfo=HTTPManager.upLoadUserInfo");
		HTTPManager.upLoadUserInfo(SharedPreferenceUtil.getStringData("user_nick_name"), 
				SharedPreferenceUtil.getStringData("user_nick_name"), SharedPreferenceUtil.getStringData("user_head"), SharedPreferenceUtil.getStringData("unionid"), null);
	}
	
	/**
	 * setPackage limits delivery to this app's own receivers, which read the boolean extra
	 * "login".
	 */
	private void sendBroadCastLoginStatus(boolean loginStatus)
	{
		Intent loginIntent = new Intent(BROADCAST_LOGIN_STATUS);
		loginIntent.setPackage(mActivity.getPackageName());
		loginIntent.putExtra("login", loginStatus);
		mActivity.sendBroadcast(loginIntent);
	}
	
	/**
	 * Receivers must read the unionid under the extra key spelled "unioId".
	 */
	private void sendBroadCastVerifyStatus(int utype, String uid, String unioId)
	{
		Intent loginIntent = new Intent(BROADCAST_VERIFY_STATUS);
		loginIntent.setPackage(mActivity.getPackageName());
		loginIntent.putExtra("utype", utype);
		loginIntent.putExtra("uid", uid);
		loginIntent.putExtra("unioId", unioId);
		mActivity.sendBroadcast(loginIntent);
	}
	
}
