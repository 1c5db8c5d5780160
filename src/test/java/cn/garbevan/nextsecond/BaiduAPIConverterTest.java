package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.garbevan.common.BaiduAPIConverter;
import cn.garbevan.common.GeoLatLng;

import org.junit.Test;

/**
 * Coordinate conversion (job 19): BaiduAPIConverter.exec through the converter service.
 */
public class BaiduAPIConverterTest extends AppTestBase {

	@Test
	public void convertsWgs84ToBaidu() {
		// question 1's place: the seed keeps its WGS-84 (lat, lng) and Baidu (cnlat, cnlng) forms
		GeoLatLng p = BaiduAPIConverter.exec(116.3975, 39.9087);
		assertEquals(39.916443, p.latitude, 1e-5);
		assertEquals(116.410117, p.longitude, 1e-5);
	}

	@Test
	public void anErrorReplyGivesNull() {
		assertNull(BaiduAPIConverter.exec(Double.NaN, 39.9087));
	}
}
