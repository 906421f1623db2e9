/*
 * Sends an analytics event through MobclickAgent, using the application instance as context, and
 * can carry a numeric value in the attribute map.
 */
package com.ralsadex.lehuo.util;

import com.ralsadex.lehuo.ApplicationImp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 *
 * @Description: 友盟统计
 *
 */
public class UmengUtil {
	/**
	 * 有一个value的event事件
	 */
	public static void onEvent(String id, HashMap<String, String> map,
			Integer value) {
		// The value is written into the caller's own map under the __ct__ key, so that map is
		// changed; a null value leaves it as it was.
		if (value != null) {
			map.put("__ct__", String.valueOf(value));
		}
		MobclickAgent.onEvent(ApplicationImp.getInstance(), id, map);
	}
}
