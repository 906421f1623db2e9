/*
 * Stand-in for the AMap (Gaode) place-search SDK, which can't be had here: the place search.
 * searchPOIAsyn() asks the app's replacement server on a background thread:
 *   GET <AMapStandIn.poiSearchUrl>?keyword=K&type=T&city=C[&latitude=LAT&longitude=LNG&radius=R]&pageNo=N&pageSize=M
 * (bound parameters only with a bound), answered with the app's envelope
 *   {"code":200,"msg":"ok","data":{"pageCount":n,"pois":[{"poiId":..,"title":..,"snippet":..,
 *    "latitude":..,"longitude":..,"adCode":..,"cityName":..,"distance":..}]}}
 * and hands the PoiResult to the listener on the main thread, with rCode 0 on success; on
 * failure a null result with the HTTP status, the envelope's code, or -1 (no answer / unreadable).
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.AMapStandIn;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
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

	/** rCode of a search that got no readable answer. */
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
				int rCode;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(15000);
					try {
						int httpStatus = connection.getResponseCode();
						if (httpStatus != HttpURLConnection.HTTP_OK) {
							rCode = httpStatus;
						} else {
							JSONObject envelope = new JSONObject(readAll(connection.getInputStream()));
							int code = envelope.optInt("code");
							if (code != 200) {
								rCode = code != 0 ? code : ERROR_NO_ANSWER;
							} else {
								result = parseResult(query, envelope.optJSONObject("data"));
								rCode = 0;
							}
						}
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					result = null;
					rCode = ERROR_NO_ANSWER;
				}
				final PoiResult answer = result;
				final int answerCode = rCode;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPoiSearched(answer, answerCode);
						}
					}
				});
			}
		}.start();
	}

	private static String buildUrl(Query query, SearchBound bound) {
		StringBuilder url = new StringBuilder(AMapStandIn.poiSearchUrl);
		url.append("?keyword=").append(encode(query.mKeyword));
		url.append("&type=").append(encode(query.mType));
		url.append("&city=").append(encode(query.mCity));
		if (bound != null && bound.mCenter != null) {
			url.append("&latitude=").append(encode(String.valueOf(bound.mCenter.getLatitude())));
			url.append("&longitude=").append(encode(String.valueOf(bound.mCenter.getLongitude())));
			url.append("&radius=").append(encode(String.valueOf(bound.mRadiusInMeters)));
		}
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

	private static PoiResult parseResult(Query query, JSONObject data) {
		List<PoiItem> pois = new ArrayList<PoiItem>();
		JSONArray array = data == null ? null : data.optJSONArray("pois");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject poi = array.optJSONObject(i);
				if (poi == null) {
					continue;
				}
				pois.add(new PoiItem(poi.optString("poiId"),
						new LatLonPoint(poi.optDouble("latitude"), poi.optDouble("longitude")),
						poi.optString("title"), poi.optString("snippet")));
			}
		}
		return new PoiResult(query, pois);
	}

	/** What to search: keyword, place type and city (code or name; "" for anywhere), by page. */
	public static class Query {
		private final String mKeyword;
		private final String mType;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum = 0;

		public Query(String keyword, String type, String city) {
			mKeyword = keyword;
			mType = type;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Query)) {
				return false;
			}
			Query other = (Query) o;
			return same(mKeyword, other.mKeyword) && same(mType, other.mType) && same(mCity, other.mCity)
					&& mPageSize == other.mPageSize && mPageNum == other.mPageNum;
		}

		@Override
		public int hashCode() {
			int h = mKeyword == null ? 0 : mKeyword.hashCode();
			h = 31 * h + (mType == null ? 0 : mType.hashCode());
			h = 31 * h + (mCity == null ? 0 : mCity.hashCode());
			h = 31 * h + mPageSize;
			return 31 * h + mPageNum;
		}

		private static boolean same(String a, String b) {
			return a == null ? b == null : a.equals(b);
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
