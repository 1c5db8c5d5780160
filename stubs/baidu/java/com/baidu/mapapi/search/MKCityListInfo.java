// A plain stand-in for the Baidu search SDK's MKCityListInfo: a city that has matches when the
// city searched has none.
package com.baidu.mapapi.search;

public class MKCityListInfo {
	public String city;
}
