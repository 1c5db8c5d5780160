/*
 * Checks BaiduAPIConverter.exec against the converter service. A known point converts to its
 * seeded Baidu form, and both an error reply and an empty reply give null.
 */
package cn.garbevan.nextsecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.garbevan.common.BaiduAPIConverter;
import cn.garbevan.common.GeoLatLng;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

/**
 * Coordinate conversion: BaiduAPIConverter.exec through the converter service.
 */
public class BaiduAPIConverterTest extends AppTestBase {

	@Test
	public void convertsWgs84ToBaidu() {
		// question 1's place: the seed keeps its WGS-84 (lat, lng) and Baidu (cnlat, cnlng) forms
		GeoLatLng p = BaiduAPIConverter.exec(116.3975, 39.9087);
		// exec takes longitude first: (116.3975, 39.9087) comes back as latitude 39.916443 and
		// longitude 116.410117, within 1e-5.
		assertEquals(39.916443, p.latitude, 1e-5);
		assertEquals(116.410117, p.longitude, 1e-5);
	}

	@Test
	public void anErrorReplyGivesNull() {
		assertNull(BaiduAPIConverter.exec(Double.NaN, 39.9087));
	}

	@Test
	public void anEmptyReplyGivesNull() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers 200 with length -1, which
		// means no body.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> {
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		// The previous nexts.converter value is saved and restored in finally, so later tests
		// reach the usual service again.
		String converter = System.getProperty("nexts.converter");
		System.setProperty("nexts.converter", "http://127.0.0.1:" + empty.getAddress().getPort());
		try {
			assertNull(BaiduAPIConverter.exec(116.3975, 39.9087));
		} finally {
			if (converter == null)
				System.clearProperty("nexts.converter");
			else
				System.setProperty("nexts.converter", converter);
			empty.stop(0);
		}
	}
}
