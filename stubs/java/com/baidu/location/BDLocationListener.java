// Stand-in for the Baidu location SDK (com.baidu.location), a device service not available here.
// Only the members the app calls; see LocationClient for where the fix comes from.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
