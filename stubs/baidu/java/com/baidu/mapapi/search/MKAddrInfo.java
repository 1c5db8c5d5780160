// A plain stand-in for the Baidu search SDK's MKAddrInfo: the answer of a reverse geocode (type 1).
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	public int type;
	public GeoPoint geoPt;
	public String strAddr;
}
