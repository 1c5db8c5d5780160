// A plain stand-in for the Baidu search SDK's MKSearch. It searches the small place list in
// Places instead of Baidu's map data, and answers like the asynchronous SDK: later, on the main
// looper, through the listener given to init. onGetPoiResult error 0 with the places (or, for a
// city search, only the other cities that have matches), error 100 when nothing matches;
// onGetAddrResult error 0 with type 1 and the address of the nearest place.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MKSearch {
	private static final int ERROR_NOT_FOUND = 100;
	// a reverse geocode farther than this from every place answers with the coordinates
	private static final double ADDRESS_REACH_METRES = 5000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener = null;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public void destory() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	/** Places whose name contains the key within radius metres of the centre, nearest first. */
	public void poiSearchNearBy(String key, GeoPoint center, int radius) {
		final double lat = center.getLatitudeE6() / 1e6;
		final double lng = center.getLongitudeE6() / 1e6;
		List<Places.Place> found = new ArrayList<Places.Place>();
		for (Places.Place p : Places.all()) {
			if (p.name.contains(key) && Places.distance(lat, lng, p.lat, p.lng) <= radius)
				found.add(p);
		}
		Collections.sort(found, new Comparator<Places.Place>() {
			@Override
			public int compare(Places.Place a, Places.Place b) {
				return Double.compare(Places.distance(lat, lng, a.lat, a.lng),
						Places.distance(lat, lng, b.lat, b.lng));
			}
		});
		answerPois(found, new ArrayList<MKCityListInfo>());
	}

	/**
	 * Places of the city whose name contains the key. When the city has none, the cities that
	 * have some come back instead (no places, error 0).
	 */
	public void poiSearchInCity(String city, String key) {
		List<Places.Place> found = new ArrayList<Places.Place>();
		ArrayList<MKCityListInfo> cities = new ArrayList<MKCityListInfo>();
		List<String> otherCities = new ArrayList<String>();
		for (Places.Place p : Places.all()) {
			if (!p.name.contains(key))
				continue;
			if (sameCity(p.city, city))
				found.add(p);
			else if (!otherCities.contains(p.city))
				otherCities.add(p.city);
		}
		if (found.isEmpty()) {
			for (String c : otherCities) {
				MKCityListInfo info = new MKCityListInfo();
				info.city = c;
				cities.add(info);
			}
		}
		answerPois(found, cities);
	}

	/** The address of the nearest place, or the coordinates when no place is near. */
	public void reverseGeocode(GeoPoint point) {
		double lat = point.getLatitudeE6() / 1e6;
		double lng = point.getLongitudeE6() / 1e6;
		Places.Place nearest = null;
		double best = Double.MAX_VALUE;
		for (Places.Place p : Places.all()) {
			double d = Places.distance(lat, lng, p.lat, p.lng);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		final MKAddrInfo info = new MKAddrInfo();
		info.type = 1;
		info.geoPt = point;
		if (nearest != null && best <= ADDRESS_REACH_METRES)
			info.strAddr = nearest.address;
		else
			info.strAddr = String.format(Locale.US, "%.6f,%.6f", lat, lng);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onGetAddrResult(info, 0);
			}
		});
	}

	private void answerPois(List<Places.Place> places, ArrayList<MKCityListInfo> cities) {
		ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		for (Places.Place p : places) {
			MKPoiInfo info = new MKPoiInfo();
			info.uid = p.uid;
			info.name = p.name;
			info.pt = p.point();
			info.hasCaterDetails = false;
			pois.add(info);
		}
		final boolean none = pois.isEmpty() && cities.isEmpty();
		final MKPoiResult result = none ? null : new MKPoiResult(pois, cities);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onGetPoiResult(result, 0, none ? ERROR_NOT_FOUND : 0);
			}
		});
	}

	private static boolean sameCity(String a, String b) {
		return trimCity(a).equals(trimCity(b));
	}

	private static String trimCity(String city) {
		String c = city == null ? "" : city.trim();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
	}
}
