// A plain stand-in for the Baidu location SDK's BDLocationListener. The stand-in LocationClient
// calls onReceiveLocation with each fix; it looks up no POIs, so onReceivePoi is never called.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
