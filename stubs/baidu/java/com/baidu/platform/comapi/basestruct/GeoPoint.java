// A plain stand-in for the Baidu map SDK's GeoPoint: a point in micro-degrees, used by the map,
// its overlays and the search stand-in.
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {
	private final int mLatE6;
	private final int mLngE6;

	public GeoPoint(int latE6, int lngE6) {
		mLatE6 = latE6;
		mLngE6 = lngE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLngE6;
	}
}
