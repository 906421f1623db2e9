/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: the place search.
 * The app searches the places around a point (no keyword, no place type), so searchPOIAsyn()
 * asks the app's replacement server, on a background thread:
 *   GET http://api-host.example/api/poisearch?city=C&latitude=LAT&longitude=LNG&radius=R&pageNo=N&pageSize=M
 * answered with the app's envelope
 *   {"code":200,"msg":"ok","data":{"pois":[{"title":..,"snippet":..,"latitude":..,"longitude":..}]}}
 * and hands the PoiResult to the listener on the main thread, with rCode 0 on success; on
 * failure (no answer, an error answer or an unreadable one) a null result and rCode -1.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private static final String SEARCH_URL = "http://api-host.example/api/poisearch";

	/** rCode of a search that got no usable answer. */
	private static final int ERROR_NO_ANSWER = -1;

	private final Query mQuery;
	private SearchBound mBound;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	/** Searches on a background thread; the answer comes on the main thread. */
	public void searchPOIAsyn() {
		final String url = buildUrl(mQuery, mBound);
		final Query query = mQuery;
		final OnPoiSearchListener listener = mListener;
		new Thread("PoiSearch") {
			@Override
			public void run() {
				PoiResult result = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(15000);
					try {
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							JSONObject envelope = new JSONObject(readAll(connection.getInputStream()));
							if (envelope.optInt("code") == 200) {
								result = parseResult(query, envelope.getJSONObject("data"));
							}
						}
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					result = null;
				}
				final PoiResult answer = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPoiSearched(answer, answer != null ? 0 : ERROR_NO_ANSWER);
						}
					}
				});
			}
		}.start();
	}

	private static String buildUrl(Query query, SearchBound bound) {
		StringBuilder url = new StringBuilder(SEARCH_URL);
		url.append("?city=").append(encode(query.mCity));
		url.append("&latitude=").append(encode(String.valueOf(bound.mCenter.getLatitude())));
		url.append("&longitude=").append(encode(String.valueOf(bound.mCenter.getLongitude())));
		url.append("&radius=").append(encode(String.valueOf(bound.mRadiusInMeters)));
		url.append("&pageNo=").append(encode(String.valueOf(query.mPageNum)));
		url.append("&pageSize=").append(encode(String.valueOf(query.mPageSize)));
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static PoiResult parseResult(Query query, JSONObject data) throws JSONException {
		List<PoiItem> pois = new ArrayList<PoiItem>();
		JSONArray array = data.getJSONArray("pois");
		for (int i = 0; i < array.length(); i++) {
			JSONObject poi = array.getJSONObject(i);
			pois.add(new PoiItem(new LatLonPoint(poi.getDouble("latitude"), poi.getDouble("longitude")),
					poi.getString("title"), poi.getString("snippet")));
		}
		return new PoiResult(query, pois);
	}

	/**
	 * What to search: the city (its name; "" for anywhere), by page. The app searches with
	 * neither keyword nor place type (both ""), so the stand-in sends neither. A query equals
	 * only itself (the app matches an answer to the query it sent).
	 */
	public static class Query {
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum = 0;

		public Query(String keyword, String type, String city) {
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}
	}

	/** Search only within radiusInMeters of center. */
	public static class SearchBound {
		private final LatLonPoint mCenter;
		private final int mRadiusInMeters;

		public SearchBound(LatLonPoint center, int radiusInMeters) {
			mCenter = center;
			mRadiusInMeters = radiusInMeters;
		}
	}

	/** Answers of a search. rCode 0 means success. */
	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
