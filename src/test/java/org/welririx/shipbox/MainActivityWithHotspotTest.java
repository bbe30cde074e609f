package org.welririx.shipbox;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welririx.shipbox.Screens.awaitUrl;
import static org.welririx.shipbox.Screens.call;
import static org.welririx.shipbox.Screens.lastUrl;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MainActivityWithHotspotTest {
    /**
     * A template for box messages: %s takes the type, and the content is the box's address.
     */
    private static final String BOX = "{\"type\":\"%s\",\"from\":\"BOX\",\"content\":\"127.0.0.1:8089\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivityWithHotspot> controller;
    private DatagramSocket client; // another app on 127.0.0.2, at the screen's own port

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The socket is created unbound so that address reuse can be set first, because it must be
        // set before bind to share the port with the screen's socket.
        client = new DatagramSocket(null);
        client.setReuseAddress(true);
        // A receive that gets nothing within 5 s throws instead of hanging the test.
        client.setSoTimeout(5000);
        client.bind(new InetSocketAddress("127.0.0.2", 38105));
    }

    @After
    public void tearDown() {
        // Each test must have started a screen, since its controller is destroyed here.
        controller.destroy();
        client.close();
    }

    private MainActivityWithHotspot start() throws Exception {
        controller = Host.start(MainActivityWithHotspot.class);
        return controller.get();
    }

    private void send(String json) throws Exception {
        byte[] data = json.getBytes("UTF-8");
        client.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 38105));
    }

    private String receive() throws Exception {
        // Datagrams longer than 1024 bytes are cut off, and the string covers only the received
        // length.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        client.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    @Test
    public void startShowsTheTestPage() throws Exception {
        MainActivityWithHotspot screen = start();
        // This screen starts on the bundled test page, not on the wizard.
        assertEquals("file:///android_asset/test.html", lastUrl(screen));
        MainActivityTest.onlyOwnPagesLoadWithTheBridge(screen, "file:///android_asset/embed/wizard.html");
        assertEquals(0, Screens.callFromBridgeThread(screen, "setScreenOrientation", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        MainActivityTest.videoTurnsTheScreenLandscapeAndBack(screen);
    }

    @Test
    public void boxAndClientMessages() throws Exception {
        Screens.setWifi("Home", "127.0.0.5", "127.0.0.1");
        MainActivityWithHotspot screen = start();
        // searchAndConnectServer here takes three callbacks: selected, connected and status.
        call(screen, "searchAndConnectServer", "selected", "connected", "status");
        // A BOX.REGISTER from the box makes the screen call connected with the box's address.
        send(String.format(BOX, "BOX.REGISTER"));
        assertTrue(awaitUrl(screen, "connected('127.0.0.1:8089')"));

        // Once the box is known, a client's CLIENT.REGISTER is answered with NOTIFY.BOX carrying
        // the box's address.
        send("{\"type\":\"CLIENT.REGISTER\",\"from\":\"Phone\",\"content\":\"Phone\"}");
        assertEquals("{\"type\":\"NOTIFY.BOX\",\"from\":\"APP.HOTSPOT\",\"content\":\"127.0.0.1:8089\"}", receive());

        // SERVICE.STARTED maps to status '1' and SERVICE.STOPPED to '2', and box messages are also
        // passed on to registered clients.
        send(String.format(BOX, "SERVICE.STARTED"));
        assertTrue(awaitUrl(screen, "status('1')"));
        assertEquals(String.format(BOX, "SERVICE.STARTED"), receive()); // forwarded to the registered client
        send(String.format(BOX, "SERVICE.STOPPED"));
        assertTrue(awaitUrl(screen, "status('2')"));
    }

    @Test
    public void notifyBoxConnectsAndTheBoxTimesOut() throws Exception {
        MainActivityWithHotspot screen = start();
        call(screen, "searchAndConnectServer", "selected", "connected", "status");
        // NOTIFY.BOX from the box connects the same way BOX.REGISTER does.
        send(String.format(BOX, "NOTIFY.BOX"));
        assertTrue(awaitUrl(screen, "connected('127.0.0.1:8089')"));
        assertEquals(true, call(screen, "checkServerAvaliable", "127.0.0.1:8089"));
        // After 21 s of real time with no box messages, the box counts as gone: the check turns
        // false and no server is named.
        Thread.sleep(21000);
        assertEquals(false, call(screen, "checkServerAvaliable", "127.0.0.1:8089"));
        assertNull(call(screen, "getAvaliableServer"));
    }

    @Test
    public void searchSelectsTheBoxOrStartsTheHotspot() throws Exception {
        Screens.setWifi("Home", "127.0.0.2", "127.0.0.1");
        MainActivityWithHotspot screen = start();
        // Here getNetworkState adds a hotspot field, which is 0 before any hotspot has been
        // started.
        assertEquals("{ \"hotspot\": \"0\", \"state\": \"1\", \"type\": \"WIFI\", \"ssid\": \"Home\" }", call(screen, "getNetworkState"));
        call(screen, "searchAndConnectServer", "selected", "connected", "status");
        // A first scan with no results does not end the search, and the next scan, which holds the
        // box, still selects it.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); // a scan that found nothing
        Host.idle();
        ScanResult box = new ScanResult();
        box.SSID = "船佳宝-01";
        shadowOf(Screens.wifiManager()).setScanResults(Collections.singletonList(box));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(awaitUrl(screen, "selected('127.0.0.2:8089')"));

        // The screen is destroyed and a fresh one is started, this time with only a foreign
        // network in range.
        controller.destroy();
        ScanResult other = new ScanResult();
        other.SSID = "Cafe";
        shadowOf(Screens.wifiManager()).setScanResults(Collections.singletonList(other));
        screen = start();
        call(screen, "searchAndConnectServer", "selected", "connected", "status");
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.idle();
        // A scan without the box makes the screen configure its own hotspot under the bare name.
        assertEquals("船佳宝", Screens.wifiManager().getWifiApConfiguration().SSID);

        // disableWifiHotspot answers through its callback once the hotspot state broadcast
        // arrives.
        call(screen, "disableWifiHotspot", "hotspotOff");
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        assertTrue(awaitUrl(screen, "hotspotOff('1')"));
    }

    @Test
    public void onTheBoxWifiTheScreenRegistersAsClient() throws Exception {
        Screens.setWifi("船佳宝-01", "127.0.0.2", "127.0.0.1");
        MainActivityWithHotspot screen = start();
        // On the box's Wi-Fi, the search sends a CLIENT.REGISTER datagram that this socket
        // receives.
        call(screen, "searchAndConnectServer", "selected", "connected", "status");
        Host.idle();
        String register = receive();
        assertTrue(register, register.startsWith("{\"type\":\"CLIENT.REGISTER\""));

        // A connectivity change with the box's Wi-Fi as the only network sends the same
        // registration again.
        Screens.setWifiOnly();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(register, receive());
    }

    @Test
    public void localSql() throws Exception {
        MainActivityWithHotspot screen = start();
        // The same SQL bridge as on MainActivity, here checking how a value with a double quote is
        // escaped.
        call(screen, "executeSQL", "create table h(a,b)", "done");
        call(screen, "executeSQL", "insert into h values (1, 'say \"hi\"')", "done");
        call(screen, "selectSQL", "select a,b from h", "a,b", "selected");
        assertTrue(awaitUrl(screen, "selected('{\"result\":\"success\""));
        assertEquals("[{\"a\":\"1\",\"b\":\"say \\\"hi\\\"\"}]", call(screen, "getLastSelectionResult"));
    }
}
