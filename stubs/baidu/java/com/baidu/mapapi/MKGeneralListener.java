// A plain stand-in for the Baidu map SDK's MKGeneralListener (the app's TheApplication
// implements it). The stand-in map manager never reports a network or key error.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
