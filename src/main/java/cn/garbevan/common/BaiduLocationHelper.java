/*
 * Creates and starts a location client in the constructor with the listener already registered, so
 * no fix arrives before the listener is in place. Fixes come back on the client's callbacks and
 * are sorted by location type into three protected hooks. The hooks do nothing here, so a subclass
 * overrides the ones it needs, and calls stop() to end updates.
 */
package cn.garbevan.common;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Starts a location client on construction and passes its fixes to the hooks: a network fix
 * (161) to handleNetworkLocation, a GPS fix (61) to handleGPSLocation, a POI answer to
 * handlePOILocation. GPS is asked for only when gps is true. stop() ends it.
 */
public class BaiduLocationHelper {
	private LocationClient mLocClient = null;

	private BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null deliveries are dropped before any hook sees them.
			if (location == null)
				return;
			switch (location.getLocType()) {
			case 161:// network
				handleNetworkLocation(location);
				break;
			case 61:// gps
				handleGPSLocation(location);
				break;
			// Fixes of any other location type are ignored without a callback.
			default:
				break;
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null)
				return;
			handlePOILocation(poiLocation);
		}
	};

	public BaiduLocationHelper(Context c, boolean gps) {
		mLocClient = new LocationClient(c);
		mLocClient.registerLocationListener(mListener);

		LocationClientOption option = new LocationClientOption();
		// With gps false only the network hook can fire, since GPS is not opened.
		option.setOpenGps(gps);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	public void stop() {
		if (mLocClient != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(mListener);
		}
	}

	protected void handleNetworkLocation(BDLocation location) {
	}

	protected void handleGPSLocation(BDLocation location) {
	}

	protected void handlePOILocation(BDLocation poiLocation) {
	}
}
