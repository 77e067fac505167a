// Stand-in for the Baidu location SDK (com.baidu.location), a device service not available here.
// Takes the options the app sets; the stand-in client needs none of them.
package com.baidu.location;

public class LocationClientOption {

	/**
	 * Ignored here; in the Baidu SDK, this enables GPS.
	 */
	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
	}

	public void setTimeOut(int timeOut) {
	}

	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
	}
}
