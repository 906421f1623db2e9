package com.ralsadex.lehuo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network type and connection helpers for the template downloader.
 */
public class NetUtil {

	/** No usable network. */
	public static final int NET_INVALID = 0;
	public static final int NET_WIFI = 4;
	/** Connected, but not over Wi-Fi. */
	public static final int NET_NO_WIFI = 5;

	private static final int CONNECT_TIMEOUT = 10 * 1000;

	public static int getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NET_INVALID;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_NO_WIFI;
	}

	/** An unconnected GET connection to url; the caller sets timeouts/headers and connects. */
	public static HttpURLConnection buildConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setRequestMethod("GET");
		return conn;
	}
}
