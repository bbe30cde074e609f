/*
 * Robolectric tests for MainActivity that drive it as its web page would, calling its methods by
 * name through Screens. The screen's answers to the page show up as the last url its web view
 * loaded, so most checks wait for that url. Network, Wi-Fi, location and SMS are set up through
 * Robolectric shadows and broadcasts before or during each call, and Host starts the screen and
 * runs its services. Two helpers are static so that MainActivityWithHotspotTest checks the same
 * link and video behaviour on its own screen.
 */
package org.welririx.shipbox;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.internal.telephony.ISms;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.welririx.services.protocols.AlarmParam;
import org.welririx.utils.StoragePaths;

import standin.WwwServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welririx.shipbox.Screens.awaitUrl;
import static org.welririx.shipbox.Screens.call;
import static org.welririx.shipbox.Screens.lastUrl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application that broadcasts are sent through and system services are read
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts with location granted and both providers on, so location use raises no
        // settings prompt unless a test turns the providers off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Only the activity is returned; tests that destroy the screen keep the controller from
     * Host.start instead.
     */
    private MainActivity start() throws Exception {
        return Host.start(MainActivity.class).get();
    }

    @Test
    public void firstStartShowsWizardAndLaterStartsTheBoxPage() throws Exception {
        // The first start shows the setup wizard from the app's assets inside the non-video
        // layout.
        ActivityController<MainActivity> first = Host.start(MainActivity.class);
        assertNotNull(first.get().findViewById(R.id.nonVideoLayout));
        assertEquals("file:///android_asset/embed/wizard.html", lastUrl(first.get()));
        // The device joins the box's network before the screen is destroyed, which shows that the
        // box's Wi-Fi is left on teardown.
        Screens.setWifi("船佳宝-01", "127.0.0.1", "127.0.0.1");
        first.pause().stop().destroy();
        assertFalse(Screens.wifiManager().isWifiEnabled()); // left the box's Wi-Fi, on the first run too

        // The next start goes straight to the box's home page on port 8089 instead of the wizard.
        MainActivity next = start();
        assertTrue(awaitUrl(next, "http://127.0.0.1:8089/web/Html/home.html"));
    }

    @Test
    public void theNetworkPicksThePage() throws Exception {
        MainActivity screen = start();
        // No network (type -1) gives the bundled error page, while mobile data or a Wi-Fi that
        // isn't the box gives the page on port 8090.
        Screens.setNetwork(-1);
        // launchApp picks the first page; after that, each network change is applied with
        // reloadPage.
        call(screen, "launchApp");
        assertTrue(awaitUrl(screen, "embed/error.html"));
        Screens.setNetwork(ConnectivityManager.TYPE_MOBILE);
        call(screen, "reloadPage");
        assertTrue(awaitUrl(screen, "http://127.0.0.1:8090/index.html"));
        // A home Wi-Fi must also be the active network: with type -1 the screen still falls back
        // to the error page.
        Screens.setWifi("Home", "127.0.0.1", "127.0.0.1");
        Screens.setNetwork(-1);
        call(screen, "reloadPage");
        assertTrue(awaitUrl(screen, "embed/error.html"));
        Screens.setNetwork(ConnectivityManager.TYPE_WIFI);
        call(screen, "reloadPage");
        assertTrue(awaitUrl(screen, "http://127.0.0.1:8090/index.html"));
    }

    @Test
    public void bridgeBasics() throws Exception {
        // getNetworkState answers with a JSON string holding the state, the type and the SSID.
        Screens.setWifi("Home", "127.0.0.1", "127.0.0.1");
        MainActivity screen = start();
        assertEquals("{ \"state\": \"1\", \"type\": \"WIFI\", \"ssid\": \"Home\" }", call(screen, "getNetworkState"));
        // setScreenOrientation answers 0 when it changes the orientation and 1 otherwise. Code 1
        // gives landscape and 2 gives portrait; asking for the current orientation again, or an
        // unknown code such as 7, answers 1.
        assertEquals(0, call(screen, "setScreenOrientation", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals(1, call(screen, "setScreenOrientation", 1));
        assertEquals(0, call(screen, "setScreenOrientation", 2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertEquals(1, call(screen, "setScreenOrientation", 7));
        // Through callFromBridgeThread the call still takes effect and answers 0.
        assertEquals(0, Screens.callFromBridgeThread(screen, "setScreenOrientation", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Landscape also puts the window into full screen.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With no box found yet, no server is named and the box's address does not count as
        // available.
        assertNull(call(screen, "getAvaliableServer"));
        assertEquals(false, call(screen, "checkServerAvaliable", "127.0.0.1:8089"));
        // shutdownApp finishes the activity.
        call(screen, "shutdownApp");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchAndConnectFindsJoinsAndLeavesTheBox() throws Exception {
        // Wi-Fi starts off so that the search must turn it on. The test then plays the system's
        // part by sending the Wi-Fi state and scan broadcasts itself.
        Screens.setWifi("Home", "127.0.0.1", "127.0.0.1");
        Screens.wifiManager().setWifiEnabled(false);
        MainActivity screen = start();
        call(screen, "launchApp");
        call(screen, "searchAndConnectServer", "found", "connected");
        // The search enables Wi-Fi asynchronously, so the main looper is run until Wi-Fi is on.
        assertTrue(Host.await(() -> Screens.wifiManager().isWifiEnabled()));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ScanResult box = new ScanResult();
        box.SSID = "船佳宝-01";
        shadowOf(Screens.wifiManager()).setScanResults(Collections.singletonList(box));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(awaitUrl(screen, "found('127.0.0.1:8089')"));
        // Finding the box also adds it as a configured network, and Wi-Fi configurations hold the
        // SSID in double quotes.
        assertEquals("\"船佳宝-01\"", Screens.wifiManager().getConfiguredNetworks().get(0).SSID);

        // The screen reports connected after a connectivity change, once the box's Wi-Fi is the
        // only network.
        Screens.setWifi("船佳宝-01", "127.0.0.5", "127.0.0.1");
        Screens.setWifiOnly();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(awaitUrl(screen, "connected('127.0.0.1:8089')"));

        // disconnectServer turns Wi-Fi off at once, but it calls back only when the disabled-state
        // broadcast arrives.
        call(screen, "disconnectServer", "disconnected");
        assertFalse(Screens.wifiManager().isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertTrue(awaitUrl(screen, "disconnected()"));
    }

    @Test
    public void searchWithoutBoxAnswersEmptyAndLeavingTheBoxWifiDisconnects() throws Exception {
        // When a scan finds no box, the found callback gets an empty address.
        Screens.setWifi("Home", "127.0.0.1", "127.0.0.1");
        MainActivity screen = start();
        ScanResult other = new ScanResult();
        other.SSID = "Cafe";
        shadowOf(Screens.wifiManager()).setScanResults(Collections.singletonList(other));
        call(screen, "launchApp");
        call(screen, "searchAndConnectServer", "found", "connected");
        Thread.sleep(300);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(awaitUrl(screen, "found('')"));

        // Stopping the screen while it is on the box's Wi-Fi turns Wi-Fi off; onStop is called
        // directly, without the rest of the lifecycle.
        Screens.setWifi("船佳宝-01", "127.0.0.5", "127.0.0.1");
        screen.onStop();
        assertFalse(Screens.wifiManager().isWifiEnabled());
    }

    @Test
    public void searchWithLocationOffAsksForSettingsAndStillScans() throws Exception {
        // With both providers off, the search asks in a dialog to open location settings, yet the
        // scan still goes ahead and finds the box.
        Screens.setWifi("Cafe", "127.0.0.1", "127.0.0.1");
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity screen = start();
        call(screen, "launchApp");
        call(screen, "searchAndConnectServer", "onFound", "onJoined");
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
        ScanResult box = new ScanResult();
        box.SSID = "船佳宝-01";
        shadowOf(Screens.wifiManager()).setScanResults(Collections.singletonList(box));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(awaitUrl(screen, "onFound('127.0.0.1:8089')"));
    }

    @Test
    public void locationFixesReachThePageAndLocationOffAsksForSettings() throws Exception {
        MainActivity screen = start();
        // startLocationService names the page callback that receives each fix, longitude first and
        // then latitude.
        call(screen, "startLocationService", "onLocation");
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9));
        assertTrue(awaitUrl(screen, "onLocation(116.4, 39.9, 61)"));
        // After stopLocationService a new fix must not reach the page, so the last url can't hold
        // its longitude.
        call(screen, "stopLocationService");
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 117.0, 40.0));
        Host.idle();
        assertFalse(lastUrl(screen).contains("117.0"));

        // With both providers off, starting location asks for settings, and the dialog's positive
        // button opens the system location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        call(screen, "startLocationService", "onLocation");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Builds a fix stamped with the current time, taking longitude before latitude as the page
     * callbacks do.
     */
    static Location fix(String provider, double lon, double lat) {
        Location location = new Location(provider);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Broadcasts navigation alarm settings with alarm interval 60 and query radius 500, then runs
     * the looper so that receivers handle them before the test goes on.
     */
    static void sendAlarmParam(String version) {
        AlarmParam param = new AlarmParam();
        param.setVersion(version);
        param.setAlarmInterval(60);
        param.setQueryRadius(500);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.welririx.communication.NAVI_PARAM_UPDATE_ACTION").putExtra("AlarmParam", param));
        Host.idle();
    }

    @Test
    public void aFixNearANaviPointRaisesTheAlarmOnce() throws Exception {
        // The navi database is written under the primary storage root, in navi/db.
        File db = new File(StoragePaths.getStoragePath(app, false) + "/navi/db/navi.db");
        db.getParentFile().mkdirs();
        // Rows are longitude, latitude, name and one last field. Version "3" is the same one the
        // broadcast below sends, and no download gets queued.
        WwwServer.buildNaviDb(db, "3", "116.4000,39.9030,Camera A,1", "116.4000,39.9300,Camera B,1");
        MainActivity screen = start();
        sendAlarmParam("3");
        assertEquals(0, shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount());
        call(screen, "startLocationService", "onLocation");
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Camera A lies 0.003 degrees of latitude north of this fix, about 334 m, which is inside
        // the 500 m radius, so one alarm toast names it.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9));
        Host.idle();
        assertEquals("距您500米处(Camera A)，存在违章监控，请小心驾驶。", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // This fix sits exactly on Camera B, so only the interval keeps the alarm silent.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.93));
        Host.idle();
        assertEquals(0, ShadowToast.shownToastCount()); // within alarmInterval of the last alarm
    }

    @Test
    public void naviAlarmCanBeTurnedOff() throws Exception {
        File db = new File(StoragePaths.getStoragePath(app, false) + "/navi/db/navi.db");
        db.getParentFile().mkdirs();
        WwwServer.buildNaviDb(db, "3", "116.4000,39.9030,Camera A,1");
        MainActivity screen = start();
        sendAlarmParam("3");
        // With the alarm turned off through the bridge, the same fix near Camera A gives no toast.
        call(screen, "setNaviAlarmEnabled", 0);
        call(screen, "startLocationService", "onLocation");
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9));
        Host.idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void localSql() throws Exception {
        MainActivity screen = start();
        // executeSQL answers its callback with a JSON result and an error text, which is empty on
        // success.
        call(screen, "executeSQL", "create table t(a,b)", "done");
        assertTrue(awaitUrl(screen, "done('{\"result\":\"success\"}', '')"));
        // A multi-row insert holding a double quote and a backslash, checked below for JSON
        // escaping.
        call(screen, "executeSQL", "insert into t values (1, 'x'), (2, 'say \"hi\" \\ ok')", "done");
        call(screen, "executeSQL", "insert into nowhere values (1)", "done");
        // A failed statement gives failed plus EXECUTE_ERROR: followed by the database's message,
        // which names the missing table.
        assertTrue(awaitUrl(screen, "done('{\"result\":\"failed\"}', 'EXECUTE_ERROR:"));
        assertTrue(lastUrl(screen).contains("nowhere"));
        // selectSQL takes the column names comma-separated, with or without spaces. Its callback
        // only names getLastSelectionResult, which is then called to get the rows.
        call(screen, "selectSQL", "select a,b from t order by a", "a, b", "selected");
        assertTrue(awaitUrl(screen, "selected('{\"result\":\"success\", \"returnMethod\":\"getLastSelectionResult\"}', '')"));
        // Each row is an object of string values, with the double quote and the backslash escaped
        // for JSON.
        assertEquals("[{\"a\":\"1\",\"b\":\"x\"},{\"a\":\"2\",\"b\":\"say \\\"hi\\\" \\\\ ok\"}]", call(screen, "getLastSelectionResult"));
        // Naming fewer columns than the query returns is rejected.
        call(screen, "selectSQL", "select a,b from t", "a", "selected");
        assertTrue(awaitUrl(screen, "SELECTION_ARGUMENTS_INVALID"));
        // An unknown column fails in the query itself and gives SELECT_ERROR.
        call(screen, "selectSQL", "select a,c from t", "a,c", "selected");
        assertTrue(awaitUrl(screen, "SELECT_ERROR:"));
    }

    @Test
    public void phoneAndSms() throws Exception {
        MainActivity screen = start();
        // callPhone starts an ACTION_CALL intent with a tel: uri holding the number.
        call(screen, "callPhone", "10086");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // A hundred characters outside the GSM alphabet exceed the 70 that one UCS-2 SMS holds, so
        // sendSMS has to split the text.
        String text = new String(new char[100]).replace("\0", "船"); // more than one SMS holds
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class)); // the phone's SMS service
        call(screen, "sendSMS", "10086", text);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        // Joined in order, the parts must give back the whole text.
        assertTrue(sent.getParts().size() > 1);
        assertEquals(text, String.join("", sent.getParts()));
    }

    @Test
    public void pageEvents() throws Exception {
        MainActivity screen = start();
        // The screen on, screen off and unlock broadcasts each reach the page as their own
        // callback.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(awaitUrl(screen, "screenOnCallback()"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(awaitUrl(screen, "screenOffCallback()"));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(awaitUrl(screen, "unlockCallback()"));

        // A configuration change to landscape is passed to the page as ORIENTATION_CHANGED with
        // LANDSCAPE.
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.onConfigurationChanged(landscape);
        assertTrue(awaitUrl(screen, "shipBoxCallback('ORIENTATION_CHANGED','LANDSCAPE')"));

        // A load error shows its description in a toast and loads the bundled error page.
        shadowOf(Screens.webView(screen)).getWebViewClient().onReceivedError(Screens.webView(screen), -2, "net::ERR", "http://x/");
        assertEquals("net::ERR", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/embed/error.html", lastUrl(screen));
        onlyOwnPagesLoadWithTheBridge(screen, "http://127.0.0.1:8090/news.html");

        // The first Back press is consumed without finishing, and a second one finishes the
        // screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /** A link to the app's own page loads in the web view, where the bridge is; another site opens in the browser. */
    static void onlyOwnPagesLoadWithTheBridge(android.app.Activity screen, String ownPage) {
        WebView view = Screens.webView(screen);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, ownPage);
        assertEquals(ownPage, lastUrl(screen));
        // A foreign link leaves the last loaded url unchanged; an ACTION_VIEW intent carries it
        // out of the app instead.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/");
        assertEquals(ownPage, lastUrl(screen));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/", browser.getDataString());
    }

    /** Full-screen video, the same in each screen. */
    static void videoTurnsTheScreenLandscapeAndBack(android.app.Activity screen) {
        WebChromeClient client = shadowOf(Screens.webView(screen)).getWebChromeClient();
        View video = new View(screen);
        // A one-element array lets the lambda record that the hide callback ran.
        final boolean[] hidden = { false };
        // Showing the custom view moves it into the video layout, hides the page layout and turns
        // the screen to landscape full screen.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(video.getParent(), screen.findViewById(R.id.videoLayout));
        // Hiding runs the callback given at show time, returns to portrait without full screen and
        // detaches the video view.
        client.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nonVideoLayout).getVisibility());
        assertNull(video.getParent());
    }

    @Test
    public void fullScreenVideo() throws Exception {
        videoTurnsTheScreenLandscapeAndBack(start());
    }
}
