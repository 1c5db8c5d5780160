// A plain stand-in for the Baidu search SDK's MKPoiInfo: one place found by a search.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String uid;
	public String name;
	public GeoPoint pt;
	public boolean hasCaterDetails;
}
