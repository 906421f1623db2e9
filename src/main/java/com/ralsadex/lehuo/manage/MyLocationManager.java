package com.ralsadex.lehuo.manage;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Gets one location fix from the framework LocationManager, stores it in the preferences read by
 * ActivitySelectLocation (address, District, Longitude, Latitude, adcode) and, when signed in,
 * uploads it. getLocation may be called from any thread (a bare Thread, a BroadcastReceiver):
 * updates are delivered on the main looper and the address lookup runs on its own thread.
 */
public class MyLocationManager {

	private static final String TAG = "MyLocationManager";
	/** A last known fix younger than this is used without asking for a new one. */
	private static final long MAX_FIX_AGE = 5 * 60 * 1000L;

	private static MyLocationManager sInstance;

	private LocationManager mLocationManager;
	private Context mContext;

	public static synchronized MyLocationManager getInstance() {
		if (sInstance == null) {
			sInstance = new MyLocationManager();
		}
		return sInstance;
	}

	public synchronized void getLocation(Context context) {
		// A receiver's context may not be kept or used to register; the application's can.
		mContext = context.getApplicationContext();
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location last = getLastKnownLocation();
		if (last != null && System.currentTimeMillis() - last.getTime() < MAX_FIX_AGE) {
			onLocation(last);
			return;
		}
		String provider = getProvider();
		if (provider != null) {
			mLocationManager.requestSingleUpdate(provider, mListener, Looper.getMainLooper());
		}
	}

	private String getProvider() {
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
				LocationManager.PASSIVE_PROVIDER };
		for (String provider : providers) {
			if (mLocationManager.getAllProviders().contains(provider)
					&& mLocationManager.isProviderEnabled(provider)) {
				return provider;
			}
		}
		return null;
	}

	/** The newest last known fix over all providers, or null. */
	private Location getLastKnownLocation() {
		Location best = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Saves and uploads the fix off the calling thread (the address lookup blocks). */
	private void onLocation(final Location location) {
		final Context context = mContext;
		new Thread() {
			@Override
			public void run() {
				saveLocation(context, location);
				if (!UserUtils.isUnLogin()) {
					HTTPManager.uplocation(location, null);
				}
			}
		}.start();
	}

	private static void saveLocation(Context context, Location location) {
		SharedPreferenceUtil.saveStringData("Longitude", String.valueOf(location.getLongitude()));
		SharedPreferenceUtil.saveStringData("Latitude", String.valueOf(location.getLatitude()));
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return;
			}
			Address address = addresses.get(0);
			String line = address.getAddressLine(0);
			String city = address.getLocality() != null ? address.getLocality()
					: address.getAdminArea();
			String district = address.getSubLocality() != null ? address.getSubLocality() : city;
			SharedPreferenceUtil.saveStringData("address", line != null ? line
					: (address.getFeatureName() != null ? address.getFeatureName() : ""));
			SharedPreferenceUtil.saveStringData("District", district != null ? district : "");
			// The POI search takes this as its area; a city name is accepted there like a code.
			SharedPreferenceUtil.saveStringData("adcode", city != null ? city : "");
		} catch (IOException e) {
			LogUtil.e(TAG, "address lookup failed: " + e.getMessage());
		}
	}
}
