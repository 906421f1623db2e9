package com.ralsadex.lehuo.ui.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.ui.ActivityCloudGallery;
import com.ralsadex.lehuo.ui.ActivityMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubhost.Host;

/** Test support of the cloud-album jobs: a signed-in user, the way in from the home menu, the server's side. */
public final class CloudAlbums {

	private CloudAlbums() {
	}

	/** Starts the server and stores what LoginControl stores after a WeChat sign-in of uid. */
	public static void signIn(String uid) throws Exception {
		Host.startServer();
		SharedPreferenceUtil.saveStringData("user_id", uid);
		SharedPreferenceUtil.saveStringData("unionid", "union-" + uid);
		SharedPreferenceUtil.saveStringData("token_key", "token-" + uid);
		SharedPreferenceUtil.saveIntData("login_type", 3);
		SharedPreferenceUtil.saveStringData("user_head", "");
		SharedPreferenceUtil.saveStringData("user_nick_name", "Cloud");
	}

	/** Home menu → cloud album: the intent ActivityMain starts. */
	public static Intent openFromHomeMenu() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tv_cloud_album).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null || !ActivityCloudGallery.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the menu did not open the cloud album: " + next);
		}
		return next;
	}

	/** Opens the cloud album from the home menu and waits for its first tiles. */
	public static ActivityCloudGallery openGallery(final int tiles) {
		ActivityCloudGallery gallery = Robolectric.buildActivity(ActivityCloudGallery.class, openFromHomeMenu()).setup().get();
		final GridView grid = (GridView) gallery.findViewById(R.id.gv_cloud_album);
		if (!Host.runUntil(() -> grid.getChildCount() == tiles, 5000)) {
			throw new AssertionError("tiles: " + grid.getChildCount() + ", not " + tiles);
		}
		return gallery;
	}

	/** Adds a file to an album on the server, as the app's upload does (multipart addalbumcontent). */
	public static void addContent(long albumId, String fileName, byte[] data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://story.app.example/api/addalbumcontent").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = c.getOutputStream()) {
			String uid = SharedPreferenceUtil.getStringData("user_id");
			out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + uid
					+ "\r\n--b0undary\r\nContent-Disposition: form-data; name=\"albumId\"\r\n\r\n" + albumId
					+ "\r\n--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		read(c);
	}

	/** The server's answer ("data") to GET /api/name?utype=3&uid=(the signed-in user)&query. */
	public static Object api(String name, String query) throws Exception {
		URL url = new URL("http://api-host.example/api/" + name + "?utype=3&uid="
				+ SharedPreferenceUtil.getStringData("user_id") + (query.isEmpty() ? "" : "&" + query));
		return read((HttpURLConnection) url.openConnection());
	}

	private static Object read(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) {
				out.write(b, 0, n);
			}
		}
		JSONObject envelope = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		if (envelope.getInt("code") != 200) {
			throw new AssertionError(c.getURL() + ": " + envelope);
		}
		return envelope.get("data");
	}

	/** Sets the active network: Wi-Fi, mobile data, or none. */
	public static void setNetwork(Integer type) {
		ConnectivityManager cm = (ConnectivityManager) ApplicationImp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates an album on the server; returns its id. */
	public static long createAlbum(String title) throws Exception {
		return ((JSONObject) api("savealbum", "title=" + title)).getLong("albumId");
	}

	/** The first page of an album's content on the server (totalCount, list). */
	public static JSONObject content(long albumId) throws Exception {
		return (JSONObject) api("albumcontent", "albumId=" + albumId + "&pageSize=21&pageNo=1");
	}

	/** The titles of the user's albums on the server, newest first. */
	public static String albumTitles() throws Exception {
		JSONArray list = ((JSONObject) api("albumlist", "pageSize=100&pageNo=1")).getJSONArray("list");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			s.append(i == 0 ? "" : ",").append(list.getJSONObject(i).getString("title"));
		}
		return s.toString();
	}
}
