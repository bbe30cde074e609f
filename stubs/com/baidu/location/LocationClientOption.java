// Stand-in for Baidu's location SDK, which no registry serves: see LocationClient.
package com.baidu.location;

/** The options the screens set; the stand-in acts on the scan span and on GPS being wanted. */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan = 0;
    boolean openGps = false;

    public void setLocationMode(LocationMode mode) {
    }

    /** The stand-in reports the device's own (WGS84) coordinates whatever the type. */
    public void setCoorType(String type) {
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int span) {
        scanSpan = span;
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
