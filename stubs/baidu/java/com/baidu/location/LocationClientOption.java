// A plain stand-in for the Baidu location SDK's LocationClientOption. Of its settings the
// stand-in LocationClient uses only openGps (GPS fixes are reported only when it is set); the
// coordinates are passed on as the device reports them.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps = false;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}

	public void setScanSpan(int scanSpanMs) {
	}

	public void setPriority(int priority) {
	}
}
