/*
 * Keeps the most recent device location. registerGPS uses GPS when it is enabled and the network
 * provider otherwise, and seeds lastLocation with that provider's last known fix. It then asks for
 * updates at most every minute or 100 metres, and the listener writes each update into
 * lastLocation.
 */
package com.pelmelio.huicat.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 定位：注册位置更新，记下最近的位置
 */
public class LocationUtil {

	/** 更新的最小间隔（毫秒）和最小距离（米） */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 100;

	private LocationManager locationManager;

	/** 最近的位置 */
	private Location lastLocation;

	private LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Only the location is kept; status and provider changes are ignored.
			lastLocation = location;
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

	public LocationUtil(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 注册位置更新：GPS 打开时用 GPS，否则用网络定位
	 */
	public void registerGPS() {
		String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// Without location permission the first call throws SecurityException and is caught, so
		// lastLocation keeps its value and no updates are registered.
		try {
			lastLocation = locationManager.getLastKnownLocation(provider);
			locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
		} catch (SecurityException e) {
			// 没有定位权限
			e.printStackTrace();
		}
	}

}
