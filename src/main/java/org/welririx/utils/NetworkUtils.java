package org.welririx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

/**
 * Wi-Fi, hotspot and connectivity helpers over Android's WifiManager and ConnectivityManager.
 */
public class NetworkUtils {
    private static final String TAG = "SHIPBOX.NetworkUtils";
    private static final String DEFAULT_WIFI_INTERFACE = "wlan0";

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiManager.MulticastLock createMulticastLock(Context context) {
        WifiManager.MulticastLock lock = getWifiManager(context).createMulticastLock("SHIPBOX.MulticastLock");
        lock.setReferenceCounted(true);
        return lock;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), -1 when there is none. */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
        return info != null ? info.getType() : -1;
    }

    public static String getWifiSsid(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        return info != null ? info.getSSID() : null;
    }

    /** The address of the Wi-Fi's DHCP server, as DhcpInfo holds it (see formatIpAddress). */
    public static int getServerIpAddress(Context context) {
        DhcpInfo dhcpInfo = getWifiManager(context).getDhcpInfo();
        return dhcpInfo != null ? dhcpInfo.serverAddress : 0;
    }

    /** Formats an IPv4 address held little-endian in an int, as WifiInfo and DhcpInfo hold it. */
    public static String formatIpAddress(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** This device's address on the Wi-Fi. */
    public static String getLocalIp(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        return formatIpAddress(info != null ? info.getIpAddress() : 0);
    }

    /** The interface that holds this device's Wi-Fi address, else wlan0; null when there is neither. */
    public static NetworkInterface getNetworkInterface(Context context) {
        try {
            NetworkInterface iface = NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIp(context)));
            return iface != null ? iface : NetworkInterface.getByName(DEFAULT_WIFI_INTERFACE);
        } catch (Exception e) {
            Log.e(TAG, "getNetworkInterface failed.", e);
            return null;
        }
    }

    private static WifiConfiguration createWifiConfiguration(String ssid, String passwd) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        if (passwd == null || passwd.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = passwd;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /** Joins the Wi-Fi network ssid, adding it to the configured networks when it is not there yet. */
    public static boolean connectToWifi(String ssid, String passwd, Context context) {
        WifiManager wifiManager = getWifiManager(context);
        String quotedSsid = "\"" + ssid + "\"";
        int networkId = -1;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    networkId = config.networkId;
                }
            }
        }
        if (networkId == -1) {
            networkId = wifiManager.addNetwork(createWifiConfiguration(quotedSsid, passwd));
        }
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    /** Enables the configured networks whose SSID contains ssid, so that Wi-Fi joins the box when it is in reach. */
    public static boolean prepareHotspot(String ssid, Context context) {
        WifiManager wifiManager = getWifiManager(context);
        boolean found = false;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.contains(ssid)) {
                    found |= wifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        return found;
    }

    /** Turns this device's own hotspot off, so that Wi-Fi can scan and join networks. */
    public static void prepareWifiScan(Context context) {
        if (isWifiHotspotEnabled(context)) {
            setWifiHotspot(null, null, false, context);
        }
    }

    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    /** Starts this device's hotspot as ssid, or stops it; false when the device refuses. */
    public static boolean setWifiHotspot(String ssid, String passwd, boolean enable, Context context) {
        WifiManager wifiManager = getWifiManager(context);
        try {
            WifiConfiguration config = null;
            if (enable) {
                config = createWifiConfiguration(ssid, passwd);
                wifiManager.setWifiApConfiguration(config);
            }
            // Hidden before API 26 and absent from the SDK's android.jar: reached by reflection.
            Method setWifiApEnabled = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) setWifiApEnabled.invoke(wifiManager, config, enable);
        } catch (Exception e) {
            Log.e(TAG, "setWifiHotspot: enable=" + enable + " failed.", e);
            return false;
        }
    }

    public static boolean isWifiHotspotEnabled(Context context) {
        try {
            return getWifiManager(context).isWifiApEnabled();
        } catch (RuntimeException e) {
            Log.e(TAG, "isWifiHotspotEnabled failed.", e);
            return false;
        }
    }

    public static String getHotspotSsid(Context context) {
        try {
            WifiConfiguration config = getWifiManager(context).getWifiApConfiguration();
            return config != null ? config.SSID : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "getHotspotSsid failed.", e);
            return null;
        }
    }
}
