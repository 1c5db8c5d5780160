// A plain stand-in for the Baidu map SDK's BMapManager. The stand-in map and search need no key
// and no engine, so init accepts any key and reports nothing to the listener.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}
}
