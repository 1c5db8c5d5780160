// Part of the plain stand-in for the Baidu search SDK: the small place list its MKSearch answers
// from (the real service searches Baidu's map data). Made-up law firms, a few landmarks; the
// coordinates are Baidu (BD-09) degrees, close to where such a place would be.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

class Places {
	// uid | name | city | address | lat | lng
	private static final String DATA = """
			bj01|北京上地明理律师事务所|北京市|北京市海淀区上地信息路12号|40.071200|116.319000
			bj02|北京回龙观德衡律师事务所|北京市|北京市昌平区回龙观西大街18号|40.082000|116.348000
			bj03|北京清河正源律师事务所|北京市|北京市海淀区清河中街66号|40.040000|116.337000
			bj04|北京中关村信达律师事务所|北京市|北京市海淀区中关村大街27号|39.984000|116.316000
			bj05|北京东城天平律师事务所|北京市|北京市东城区北新桥三条8号|39.942000|116.410000
			bj06|北京国贸公正律师事务所|北京市|北京市朝阳区建国门外大街1号|39.909000|116.461000
			bj07|北京西城法源律师事务所|北京市|北京市西城区金融大街15号|39.915000|116.366000
			bj08|北京市海淀区人民法院|北京市|北京市海淀区丹棱街12号|39.982000|116.308000
			bj09|天安门|北京市|北京市东城区东长安街|39.915100|116.403900
			bj10|故宫博物院|北京市|北京市东城区景山前街4号|39.924100|116.403400
			bj11|南锣鼓巷|北京市|北京市东城区南锣鼓巷|39.937000|116.403000
			bj12|雍和宫|北京市|北京市东城区雍和宫大街12号|39.947900|116.417000
			bj13|王府井|北京市|北京市东城区王府井大街|39.914000|116.417000
			bj14|北京站|北京市|北京市东城区毛家湾胡同甲13号|39.902900|116.427200
			bj15|北京西站|北京市|北京市丰台区莲花池东路118号|39.895400|116.328400
			bj16|北京南站|北京市|北京市丰台区永外大街车站路12号|39.865000|116.378600
			bj17|国家体育场|北京市|北京市朝阳区国家体育场南路1号|39.992900|116.396500
			bj18|颐和园|北京市|北京市海淀区新建宫门路19号|39.999800|116.275500
			bj19|北京大学|北京市|北京市海淀区颐和园路5号|39.992900|116.310400
			bj20|清华大学|北京市|北京市海淀区双清路30号|40.003200|116.326000
			bj21|上地地铁站|北京市|北京市海淀区上地五街|40.040200|116.319400
			bj22|西二旗地铁站|北京市|北京市海淀区西二旗大街|40.053000|116.306600
			bj23|回龙观地铁站|北京市|北京市昌平区回龙观东大街|40.071100|116.336400
			bj24|北京首都国际机场|北京市|北京市顺义区首都机场路|40.080100|116.603100
			sh01|上海外滩明诚律师事务所|上海市|上海市黄浦区中山东一路18号|31.240000|121.490000
			sh02|上海陆家嘴正衡律师事务所|上海市|上海市浦东新区陆家嘴环路1000号|31.240000|121.508000
			sh03|东方明珠|上海市|上海市浦东新区世纪大道1号|31.239700|121.499800
			sh04|人民广场|上海市|上海市黄浦区人民大道|31.231700|121.472600
			sh05|上海火车站|上海市|上海市静安区秣陵路303号|31.250000|121.456000
			gz01|广州天河正平律师事务所|广州市|广州市天河区珠江新城华夏路8号|23.125000|113.330000
			gz02|广州塔|广州市|广州市海珠区阅江西路222号|23.106000|113.324500
			gz03|广州南站|广州市|广州市番禺区石壁街道|22.988000|113.269000
			""";

	static class Place {
		String uid;
		String name;
		String city;
		String address;
		double lat;
		double lng;

		GeoPoint point() {
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
		}
	}

	static List<Place> all() {
		List<Place> places = new ArrayList<Place>();
		for (String line : DATA.split("\n")) {
			String[] f = line.trim().split("\\|");
			if (f.length < 6)
				continue;
			Place p = new Place();
			p.uid = f[0];
			p.name = f[1];
			p.city = f[2];
			p.address = f[3];
			p.lat = Double.parseDouble(f[4]);
			p.lng = Double.parseDouble(f[5]);
			places.add(p);
		}
		return places;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
