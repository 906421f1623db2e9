/*
 * Tracks login state in shared preferences: cleanUserData blanks the token, head, nick name and
 * user id strings and resets login_type to 0, and isUnLogin treats an empty or missing token_key
 * as logged out.
 */
package com.ralsadex.lehuo.util;

import android.text.TextUtils;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;

/**
 * 用户管理
 */
public class UserUtils {

	public static void cleanUserData() {
		SharedPreferenceUtil.saveStringData("token_key", "");
		SharedPreferenceUtil.saveStringData("user_head", "");
		SharedPreferenceUtil.saveStringData(
				"user_nick_name", "");
		SharedPreferenceUtil.saveIntData("login_type", 0);
		SharedPreferenceUtil.saveStringData("user_id", "");

	}
	
	public static boolean isUnLogin(){
		if (TextUtils.isEmpty(SharedPreferenceUtil.getStringData("token_key"))){
			return true;
		}
		return false;
	}
}
