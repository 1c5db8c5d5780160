// A plain stand-in for the Baidu location SDK's BDLocation: one fix, made by the stand-in
// LocationClient from an android.location.Location (locType 161 network, 61 GPS). A network fix
// takes its address, province and city from the Location's extras "address", "province", "city".
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final float mDerect;
	private final String mTime;
	private String mAddrStr = null;
	private String mProvince = null;
	private String mCity = null;

	BDLocation(Location location, int locType) {
		mLocType = locType;
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
		mDerect = location.getBearing();
		mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
				new Date(location.getTime()));
		Bundle extras = location.getExtras();
		if (locType == 161 && extras != null) {
			mAddrStr = extras.getString("address");
			mProvince = extras.getString("province");
			mCity = extras.getString("city");
		}
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public float getDerect() {
		return mDerect;
	}

	public String getTime() {
		return mTime;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public boolean hasPoi() {
		// In this stub hasPoi is always false and getPoi null, whereas the SDK's BDLocation can
		// carry POI data for a fix.
		return false;
	}

	public String getPoi() {
		return null;
	}
}
