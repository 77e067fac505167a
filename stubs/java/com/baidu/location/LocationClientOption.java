// Stand-in for the Baidu location SDK (com.baidu.location), a device service not available here.
// Holds the options the app sets; the stand-in client reads addrType ("none" leaves out the address).
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    String addrType;
    int timeOut;
    String coorType;
    boolean cacheDisabled;
    boolean poiExtraInfo;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void disableCache(boolean disable) {
        this.cacheDisabled = disable;
    }

    public void setPoiExtraInfo(boolean poiExtraInfo) {
        this.poiExtraInfo = poiExtraInfo;
    }
}
