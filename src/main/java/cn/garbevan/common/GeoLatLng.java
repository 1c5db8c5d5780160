/*
 * Mutable holder pairing a latitude and a longitude; the constructor takes latitude first.
 */
package cn.garbevan.common;

public class GeoLatLng{

	public GeoLatLng(double lat,double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}
	public double latitude;
	public double longitude;
}
