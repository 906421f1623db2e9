/*
 * Resets and checks the locally stored login state that LoginControl keeps in shared preferences.
 */
package com.ralsadex.lehuo.login;

import android.text.TextUtils;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;

public class UserUtils
{

	/**
	 * Empties every key LoginControl writes and sets login_type to 0, which getShareMedia maps to
	 * null.
	 */
	public static void cleanUserData()
	{
		SharedPreferenceUtil.saveStringData("token_key", "");
		
		SharedPreferenceUtil.saveStringData("user_head", "");
		SharedPreferenceUtil.saveStringData("user_nick_name","");
		
		SharedPreferenceUtil.saveIntData("login_type", 0);
		SharedPreferenceUtil.saveStringData("user_id", "");
		SharedPreferenceUtil.saveStringData("unionid", "");
	}
	
	/**
	 * 用于判断是否未登录
	 */
	public static boolean isUnLogin() {
		// An empty token means logged out, so this returns true right after cleanUserData.
		return TextUtils.isEmpty(SharedPreferenceUtil.getStringData("token_key")) ;
	}
}
