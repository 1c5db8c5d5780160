// A plain stand-in for the Baidu map SDK's MapPoi: a labelled point of the base map, the argument
// of MKMapViewListener.onClickMapPoi. The stand-in map draws no base map, so it never makes one.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapPoi {
	public String strText;
	public GeoPoint geoPt;
}
