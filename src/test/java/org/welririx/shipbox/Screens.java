package org.welririx.shipbox;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the screens share: the device's network, and the page's side of the web view. */
public class Screens {
    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** type: ConnectivityManager.TYPE_*, or -1 for no network. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        if (info != null) {
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    /** A device without a mobile radio: it has no mobile network at all. */
    public static void setWifiOnly() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /** Connected to the Wi-Fi ssid, with this device at localIp and the DHCP server at serverIp. */
    public static void setWifi(String ssid, String localIp, String serverIp) throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(localIp));
        shadowOf(wifiManager()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] b = InetAddress.getByName(serverIp).getAddress();
        dhcp.serverAddress = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
    }

    public static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webview);
    }

    public static String lastUrl(Activity screen) {
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    /** Calls the page's bridge as the page's script does. */
    public static Object call(Activity screen, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(screen)).getJavascriptInterface("shipboxScriptBridge");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Calls the page's bridge from another thread, as the web view's bridge thread does, running the main looper meanwhile. */
    public static Object callFromBridgeThread(final Activity screen, final String method, final Object... args) throws Exception {
        final FutureTask<Object> call = new FutureTask<Object>(() -> call(screen, method, args));
        new Thread(call).start();
        Host.await(call::isDone);
        return call.get();
    }

    /** Runs the main looper until the web view was last told to load a URL that contains text. */
    public static boolean awaitUrl(final Activity screen, final String text) throws Exception {
        return Host.await(() -> lastUrl(screen) != null && lastUrl(screen).contains(text));
    }
}
