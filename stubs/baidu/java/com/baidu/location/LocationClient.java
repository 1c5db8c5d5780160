// A plain stand-in for the Baidu location SDK's LocationClient. start() reports the device's last
// known location from Android's LocationManager, once: the network provider's as locType 161,
// then (when the option opens GPS) the GPS provider's as locType 61. Each fix reaches the
// listeners later, on the main looper, unless the client has been stopped by then. No last known
// location (or no permission to read it) reports nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return;
		report(lm, LocationManager.NETWORK_PROVIDER, 161);
		if (mOption.mOpenGps)
			report(lm, LocationManager.GPS_PROVIDER, 61);
	}

	public void stop() {
		mStarted = false;
	}

	private void report(LocationManager lm, String provider, int locType) {
		Location last;
		try {
			// This stub only reads Android's cached last known location, whereas the SDK's
			// LocationClient requests new fixes from its own location service.
			last = lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			last = null;
		} catch (IllegalArgumentException e) {
			last = null;
		}
		if (last == null)
			return;
		final BDLocation fix = new BDLocation(last, locType);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted)
					return;
				for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners))
					l.onReceiveLocation(fix);
			}
		});
	}
}
