// A plain stand-in for the Baidu location SDK's BDNotifyListener (a position-reminder callback the
// app subclasses but never registers).
package com.baidu.location;

public abstract class BDNotifyListener {
	public abstract void onNotify(BDLocation location, float distance);
}
