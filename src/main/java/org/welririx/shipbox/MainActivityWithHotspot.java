/*
 * Hosts a web page UI that finds a local box over Wi-Fi and passes what it learns to page
 * JavaScript. The activity first shows a welcome layout, then switches to the main layout, builds
 * the WebView with a script bridge, and starts a UDP server, a watcher thread and Wi-Fi broadcast
 * receivers. Discovery events from the UDP listener, the receivers and scan processing are all
 * posted to m_boxSearchHandler. That handler updates the shared server address and availability
 * flag on the main thread and calls page functions by name through javascript: URLs. The page
 * drives the process through ShipBoxScriptBridge and must register its callback names before the
 * events that use them arrive.
 */
package org.welririx.shipbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.welririx.utils.LocationServiceHelper;
import org.welririx.utils.NetworkUtils;
import org.welririx.database.ShipBoxDatabase;
import org.welririx.controls.VideoEnabledWebView;
import org.welririx.controls.VideoChromeClient;
import org.welririx.network.UdpMessage;
import org.welririx.network.UdpServer;
import org.welririx.network.UdpServerEvent;
import org.welririx.network.UdpServerEventListener;
import org.welririx.services.UpdateService;

/**
 * Call order matters here. onCreate only shows the welcome layout and queues MSG_WELCOME_TIMEOUT.
 * webView, m_udpServer, m_wifiManager and the Wi-Fi receivers are created later, in
 * initMainActivityWithHotspot, so any code that runs before that message is handled finds them
 * null.
 */
@Deprecated
@SuppressLint("SetJavaScriptEnabled")
public class MainActivityWithHotspot extends AppCompatActivity {

    //自定义WebViewClient类
    private class CustomerWebViewClient extends WebViewClient {
        //重写shouldOverrideUrlLoading方法，使点击本应用页面的链接后不使用其他的浏览器打开。
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows goes to VideoEnabledWebView.followLink, together with
            // the portal URL and the URL getMainPageUrlFromNetwork picks for the current
            // connection. Returning true tells the WebView the navigation was handled here, so no
            // outside browser is opened.
            webView.followLink(url, MAIN_WWW_PAGE_URL, getMainPageUrlFromNetwork());
            return true;
        }

        /**
         * On a load failure the toast shows the description, the page is stopped and cleared, and
         * the WebView steps back once if it has history. Then the bundled error page is requested.
         * The first two calls each sit in their own empty catch, so a failure in one does not stop
         * the rest of the sequence.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(MainActivityWithHotspot.this, description, Toast.LENGTH_SHORT).show();

            try {
                view.stopLoading();
            } catch(Exception ex) { }

            try {
                view.clearView();
            } catch(Exception ex) { }

            if (view.canGoBack()) {
                view.goBack();
            }

            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d(TAG, "CustomerWebViewClient::onReceivedError: status="+errorCode+",description="+description+",url="+failingUrl);

            view.loadUrl(ERROR_PAGE_URL);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After every page finishes loading, an inline script calls play() on each video
            // element so that media starts without a tap.
            view.loadUrl("javascript:(function() { " +
                    "var videos = document.getElementsByTagName('video'); " +
                    "for(var i=0;i<videos.length;i++){videos[i].play();}" +
                    "})()");
        }
    }

    public static final String TAG = "SHIPBOX.MainActivity";

    private static final boolean DEBUG_MODE = true;
    private static final boolean LOCAL_LOG_MODE = false;
    /**
     * Read once in initMainActivityWithHotspot; while it is true, the BoxServiceWatcher thread is
     * started there to expire a box that stops announcing itself.
     */
    private static final boolean ENABLE_BOX_SERVICE_WATCHER = true;
    private static final boolean GREEN_MODE = false;

    /**
     * Returned by getMainPageUrlFromNetwork for mobile data and for Wi-Fi networks whose SSID
     * lacks the hotspot name, and passed to followLink on every navigation.
     */
    private static final String MAIN_WWW_PAGE_URL = "http://www.portal.example/";
    /**
     * Holds a path only; getMainPageUrlFromNetwork prefixes it with the scheme, this device's
     * local IP and BOX_PORT.
     */
    private static final String MAIN_BOX_PAGE_URL = "/web/Html/home.html";
    /**
     * Shown by processFirstRunning and used as the starting value in getMainPageUrlFromNetwork.
     */
    private static final String WIZARD_PAGE_URL   = "file:///android_asset/embed/wizard.html";
    /**
     * Loaded after any WebView load error, and returned by getMainPageUrlFromNetwork when there is
     * no connection or the connection is neither mobile nor Wi-Fi.
     */
    private static final String ERROR_PAGE_URL    = "file:///android_asset/embed/error.html";

    /**
     * Handled only by m_launchHandler, so sharing the value 1 with MSG_SEARCH_BOX_START, which
     * goes to m_boxSearchHandler, causes no clash.
     */
    private static final int MSG_WELCOME_TIMEOUT = 1;
    /**
     * The codes from here on are the what values for m_boxSearchHandler. START, FAILED and
     * DEVICE_ERROR are posted only by UdpBroadcastReceiveThread, and the handler has no branch for
     * them, so they pass through with no effect.
     */
    private static final int MSG_SEARCH_BOX_NOT_FOUND = 0;
    private static final int MSG_SEARCH_BOX_START = 1;
    private static final int MSG_SEARCH_BOX_FOUND = 2;
    private static final int MSG_SEARCH_BOX_FAILED = 3;
    private static final int MSG_SEARCH_BOX_DEVICE_ERROR = 4;
    /**
     * Posted by processBoxRegisterOrNotifyBox when a box first announces itself over UDP; obj
     * carries the address string from the message content.
     */
    private static final int MSG_CONNECT_BOX_SUCCESS = 5;
    private static final int MSG_DISCONNECT_WIFI_SUCCESS = 6;
    /**
     * Posted when this device is already on the box's Wi-Fi; obj carries the device's local IP,
     * and the handler answers by sending a CLIENT.REGISTER datagram.
     */
    private static final int MSG_CONNECT_BOX_SUCCESS_2 = 7;
    /**
     * Posted by WifiHotspotDisabledReceiver when the access point reports state 11.
     */
    private static final int MSG_WIFI_HOTSPOT_DISABLED = 8;

    private static final String APP_STOP = "STOP";
    /**
     * Key and preferences file for the one-time flag that checkIsFirstRunning reads and flips.
     */
    private static final String SHARE_VAR_IS_FIRST_RUNNING = "SHIPBOX.SHARED.IS_FIRST_RUNNING";
    private static final String SHARE_APP_TAG = "SHIPBOX.SHARED";

    /**
     * Also sets the back-button window in onKeyDown: two presses must come within half of this
     * value, 2000 ms, to exit.
     */
    private static final int WELCOME_DISPLAY_INTERVAL = 4000;

    /**
     * Sent as the second argument of shipBoxCallback, with EVENT_ORIENTATION_CHANGED, when the
     * configuration changes.
     */
    private static final String ORIENTATION_PORTRAIT = "PORTRAIT";
    private static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

    private static final String EVENT_APP_STATUS_CHANGED = "APP_STATUS_CHANGED";
    private static final String EVENT_ORIENTATION_CHANGED = "ORIENTATION_CHANGED";

    /**
     * Every SSID check here matches this name by substring, not by equality. Any network, scan
     * result or hotspot whose SSID contains this text counts as the box.
     */
    private static final String WIFI_HOTSPOT_SSID = "船佳宝";
    /**
     * Passed unchanged to NetworkUtils.setWifiHotspot, both when enabling and when disabling.
     */
    private static final String WIFI_HOTSPOT_PASSWD = null;

    /**
     * Time of the last back press that showed the exit toast. Zero means there has been none, so
     * the first press always shows the toast.
     */
    private long m_exitTime = 0;
    private Handler m_launchHandler;

    protected VideoEnabledWebView webView;
    protected VideoChromeClient webChromeClient;
    private ShipBoxScriptBridge m_scriptBridge = null;

    /**
     * Written on the main thread by m_boxSearchHandler and read by the bridge getters and by the
     * CLIENT.REGISTER reply.
     */
    protected volatile String m_httpServerAddress = null; //the box watcher and UDP threads share these
    protected volatile boolean m_httpServerAvaliable = false;
    /**
     * Opened in initMainActivityWithHotspot and closed in onDestroy; the bridge's executeSQL and
     * selectSQL call it directly on the bridge thread.
     */
    protected ShipBoxDatabase m_database = null;

    /**
     * Set inside UdpBroadcastReceiveThread.run and checked by startUdpBroadcastReceiveThread so a
     * second receiver is not started.
     */
    private boolean m_isBroadcastReceiveThreadRunning = false;
    private static final String DEFAULT_BROADCAST_DEVICE = "wlan0";
    /**
     * The single UDP port used here: the UdpServer listens on it, and every reply, registration
     * and forwarded status message is sent to this port on the remote side.
     */
    public static final int BROADCAST_PORT = 38105;

    /**
     * Page function names registered through the bridge. Each stays null until set, and
     * callWebViewJsFunction drops the call while its name is null.
     */
    private String m_searchServerCallbackMethodName = null;
    private String m_boxConnectedCallbackMethodName = null;
    private String m_serviceStatusOnChangedCallbackMethodName = null;
    private String m_disconnectedCallbackMethodName = null;
    private String m_disableWifiHotspotCallbackMethodName = null;

    /**
     * Created at init; only UdpBroadcastReceiveThread acquires and releases it, around its
     * multicast receive loop.
     */
    private WifiManager.MulticastLock m_multicastLock = null;

    /**
     * Built on the first startLocationService call. The listener instance exists from
     * construction, so it can be registered at once.
     */
    private LocationClient m_locationClient = null;
    private BDLocationListener m_bdLocationListener = new MyLocationListener();
    private String m_locationServiceCallbackMethodName = null;
    /**
     * Remembers that the page asked for location, so onResume restarts the updates that onPause
     * stopped.
     */
    private boolean m_isLocationServiceEnabled = false;

    /**
     * Guards the scan-results branch of WifiReceiver so a burst of SCAN_RESULTS broadcasts handles
     * one list at a time. It also keeps a connectivity change from starting a rescan while a list
     * is being searched.
     */
    private volatile boolean m_wifiScanRunning = false;
    /**
     * Stays true until the page calls searchAndConnectServer. Until then, joining a non-box Wi-Fi
     * network does not start an automatic rescan.
     */
    private volatile boolean m_isFirstScan = true;
    private WifiManager m_wifiManager = null;
    private WifiReceiver m_wifiReceiver = null;
    private WifiDisconnectedReceiver m_wifiDisconnectedReceiver = null;
    private WifiHotspotDisabledReceiver m_wifiHotspotDisabledReceiver = null;
    /**
     * Tracks whether WifiReceiver is registered, so register and unregister can each be called
     * repeatedly without registering it twice or unregistering it when absent.
     */
    private boolean m_wifiReceiverRegistered = false;

    /**
     * True once a box has been announced, and while true WifiReceiver skips scan results.
     * startScanWifi, disconnectWifi and the BoxServiceWatcher timeout clear it, and after any
     * clearing the next announcement posts MSG_CONNECT_BOX_SUCCESS again.
     */
    private volatile boolean m_foundBox = false;
    /**
     * Refreshed on every BOX.REGISTER or NOTIFY.BOX. BoxServiceWatcher compares it with the clock,
     * and null means no box is being tracked.
     */
    private volatile Date m_lastBoxRegisterTime = null; //最后一次收到box注册的时间

    private UdpServer m_udpServer = null;
    /**
     * Addresses of clients that sent CLIENT.REGISTER; key and value are both the remote address,
     * so a repeated registration still leaves one entry. While this device has the hotspot role,
     * status messages are forwarded to each of them.
     */
    private ConcurrentHashMap<String, String> m_udpClientMap = new ConcurrentHashMap<String, String>();
    /**
     * Set by the last box message: ROLE_HOTSPOT after BOX.REGISTER, ROLE_CLIENT after NOTIFY.BOX,
     * and null before either.
     */
    private String m_currentRole = null;
    /**
     * Port of the box's HTTP service. It is appended to the local IP both in the address a scan
     * finds and in the main page URL.
     */
    private static final int BOX_PORT = 8089;
    private static final String ROLE_HOTSPOT = "APP.HOTSPOT";
    private static final String ROLE_CLIENT = "APP.CLIENT";

    /**
     * Sent to the page's status callback as the text "1" or "2".
     */
    private static final int SERVICE_STATUS_STARTED = 1;
    private static final int SERVICE_STATUS_STOPPED = 2;

    private ScreenChangedReceiver m_screenReceiver = null;

    /**
     * Parses each datagram's text into a UdpMessage with Gson and dispatches on its type. Box
     * announcements set the role and mark the box found. A client registration gets a NOTIFY.BOX
     * reply and is remembered. Service start and stop events go to the page and, in the hotspot
     * role, on to registered clients. Null data and unknown types are ignored.
     */
    private UdpServerEventListener m_udpServerEventListener = new UdpServerEventListener() {
        @Override
        public void onReceive(UdpServerEvent event) {
            Log.d(TAG, "UdpServer::onReceive: data=" + event.getData()+",remote="+event.getRemoteAddress());

            if (event.getData() != null) {
                UdpMessage message = new Gson().fromJson(event.getData(), UdpMessage.class);

                // The box spoke to this device directly, so this device takes the hotspot role and
                // relays for other clients.
                if (message.getType().equals("BOX.REGISTER")) { //服务器注册消息
                    m_currentRole = ROLE_HOTSPOT;

                    processBoxRegisterOrNotifyBox(message);

                } else if (message.getType().equals("NOTIFY.BOX")) { //服务器通知消息
                    // A relay answered, so this device is only a client and has no one to forward
                    // status to; earlier client registrations are discarded.
                    m_currentRole = ROLE_CLIENT;
                    m_udpClientMap.clear();

                    processBoxRegisterOrNotifyBox(message);

                } else if (message.getType().equals("CLIENT.REGISTER")) { //客户端注册消息
                    // The reply tells the registering client where the box is. When no box is
                    // known the content is empty, so the client still gets a reply, but without an
                    // address.
                    UdpMessage reply = new UdpMessage();
                    reply.setType("NOTIFY.BOX");
                    reply.setFrom(ROLE_HOTSPOT);
                    if (m_httpServerAvaliable) {
                        reply.setContent(m_httpServerAddress);
                        Log.d(TAG, "UdpServer::onReceive: box is valid,sending message,content=" + reply.toString()+",to="+event.getRemoteAddress());
                    } else {
                        reply.setContent("");
                        Log.d(TAG, "UdpServer::onReceive: box is invalid. sending message, content=" + reply.toString()+",to="+event.getRemoteAddress());
                    }

                    //send message.
                    m_udpServer.send(reply, event.getRemoteAddress(), BROADCAST_PORT);

                    //add to list.
                    m_udpClientMap.put(event.getRemoteAddress(), event.getRemoteAddress());

                } else if (message.getType().equals("SERVICE.STARTED")) { //服务启动事件
                    // The page's status callback receives "1"; the address in the message content
                    // is only logged.
                    notifyJsServiceStatusChanged(SERVICE_STATUS_STARTED);

                    Log.d(TAG, "UdpServer::onReceive: box service started,address=" + message.getContent()+",notification for this event.");

                    //当前角色为热点时，转发给已注册的客户端。
                    notifyServiceStatusToClients(message);

                } else if (message.getType().equals("SERVICE.STOPPED")) { //服务停止事件
                    notifyJsServiceStatusChanged(SERVICE_STATUS_STOPPED);

                    Log.d(TAG, "UdpServer::onReceive: box service stopped,address=" + message.getContent()+",notification for this event.");

                    //当前角色为热点时，转发给已注册的客户端。
                    notifyServiceStatusToClients(message);
                }
            }
        }
        // Only the hotspot role forwards. A client, or a hotspot with no registered clients, sends
        // nothing; otherwise the same message is resent unchanged to each stored address on
        // BROADCAST_PORT.
        private void notifyServiceStatusToClients(UdpMessage message) {
            if (ROLE_HOTSPOT.equals(m_currentRole) && m_udpClientMap.size()>0) {
                Iterator<Map.Entry<String,String>> itor = m_udpClientMap.entrySet().iterator();
                while (itor.hasNext()) {
                    Map.Entry<String,String> entry = itor.next();
                    m_udpServer.send(message, entry.getValue(), BROADCAST_PORT);
                }
            }
        }
        // Refreshes the timestamp on every announcement so BoxServiceWatcher keeps the box alive.
        // It posts MSG_CONNECT_BOX_SUCCESS only for the first announcement after m_foundBox was
        // cleared. For example, if the watcher expires the box after 15 s of silence, the next
        // announcement counts as a first one and notifies the page again.
        private void processBoxRegisterOrNotifyBox(UdpMessage message) {
            m_lastBoxRegisterTime = new Date();

            if (!m_foundBox) {
                m_foundBox = true;
                Message msg = new Message();
                msg.what = MSG_CONNECT_BOX_SUCCESS;
                msg.obj = message.getContent();
                m_boxSearchHandler.sendMessage(msg);
            } else {
                Log.d(TAG, "UdpServer::onReceive: already connected box, notification for MSG_CONNECT_BOX_SUCCESS skipped.");
            }
        }
    };

    /**
     * Created as a field initializer, so it binds to the thread that constructs the activity,
     * which is the main thread. The receivers, the UDP listener and scan processing all post here,
     * so the shared fields and page callbacks change on one thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler m_boxSearchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_SEARCH_BOX_NOT_FOUND) {
                // A scan found no SSID containing the hotspot name, so this device offers its own
                // access point. startWifiHotspot does nothing if a matching one is already up.
                Log.d(TAG, "handleMessage: MSG_SEARCH_BOX_NOT_FOUND, enabling local wifi hotspot.");
                //start a local wifi hotspot.
                startWifiHotspot();

            } else if(msg.what == MSG_SEARCH_BOX_FOUND) {
                // obj is "localIp:BOX_PORT" as built by processReceiveNewNetworks. WifiReceiver is
                // unregistered so that later scan results stop re-running discovery.
                m_httpServerAvaliable = true;
                m_httpServerAddress = msg.obj.toString();
                notifyJsBoxFound(m_httpServerAddress);

                Log.d(TAG, "handleMessage: MSG_SEARCH_BOX_FOUND, service.address=" + m_httpServerAddress);

                //only called once.
                unregisterWifiReceiver();

            } else if(msg.what == MSG_CONNECT_BOX_SUCCESS) { //connect successed.
                // Same bookkeeping as a scan find, except that the address comes from the UDP
                // message content and the page's connected callback fires instead of the found
                // callback.
                m_httpServerAvaliable = true;
                m_httpServerAddress = msg.obj.toString();
                notifyJsBoxConnected(m_httpServerAddress);

                Log.d(TAG, "handleMessage: MSG_CONNECT_BOX_SUCCESS, address=" + m_httpServerAddress);

                //only called once.
                unregisterWifiReceiver();

            } else if (msg.what == MSG_CONNECT_BOX_SUCCESS_2) { //already connected box hotspot.
                //send 'register' udp message here.
                String ssid = msg.obj.toString();
                // The value held in ssid is the local IP that WifiReceiver or startScanWifi put in
                // obj. The CLIENT.REGISTER datagram goes to that address, and any NOTIFY.BOX reply
                // comes back through the UDP listener.
                String device = NetworkUtils.getDeviceName(MainActivityWithHotspot.this);

                UdpMessage message = new UdpMessage();
                message.setType("CLIENT.REGISTER");
                message.setFrom(device);
                message.setContent(device);

                m_udpServer.send(message, ssid, BROADCAST_PORT);

                Log.d(TAG, "handleMessage: MSG_CONNECT_BOX_SUCCESS_2, sending register message, content=" + message.toString()+",to="+ssid);

            } else if (msg.what == MSG_DISCONNECT_WIFI_SUCCESS) { //wifi disconnected.
                // Fires once Wi-Fi reports DISABLED after disconnectWifi. The one-shot receiver is
                // then removed, so later Wi-Fi toggles do not call the page again.
                Log.d(TAG, "handleMessage: MSG_DISCONNECT_WIFI_SUCCESS, address=" + m_httpServerAddress);

                notifyJsDisconnected();

                unregisterWifiDisconnectedReceiver();

            } else if (msg.what == MSG_WIFI_HOTSPOT_DISABLED) {
                Log.d(TAG, "handleMessage: MSG_WIFI_HOTSPOT_DISABLED");

                // Reports "1" to whichever callback name disableWifiHotspot stored last; nothing
                // is sent while no name has been stored.
                notifyJsWifiHotspotDisabled();
            }
        }
    };

    /**
     * Each call resets a fresh Configuration to its defaults and applies it to the resources, so
     * app text does not follow the system font size. This runs on every getResources call, not
     * just once.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        //禁止app字体大小跟随系统字体大小调节
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //禁止app字体大小跟随系统字体大小调节
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Setting scaledDensity equal to density makes sp units render like dp, which is the
        // second half of ignoring the system font scale.
        metrics.scaledDensity = metrics.density;

        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //App启动页
        setContentView(R.layout.activity_welcome);

        //wifi禁止休眠
        Settings.System.putInt(getContentResolver(),Settings.System.WIFI_SLEEP_POLICY,Settings.System.WIFI_SLEEP_POLICY_NEVER);

        // Created on the main thread, so initMainActivityWithHotspot runs there and can call
        // setContentView and build views, even though the message is sent from a worker thread.
        m_launchHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_WELCOME_TIMEOUT) {
                    initMainActivityWithHotspot();
                }
            }
        };

        //展示HTML
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is sent at once with no delay, so the welcome layout is replaced as
                // soon as the main looper handles it.
                m_launchHandler.sendEmptyMessage(MSG_WELCOME_TIMEOUT);
            }
        }).start();
    }

    /**
     * Must run after setContentView with the main layout, because webview, nonVideoLayout and
     * videoLayout are looked up in that layout. The chrome client also needs webView to be
     * assigned already.
     */
    private void initWebView() {
        webView = (VideoEnabledWebView)findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");// 设置编码格式
        {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);

            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }

        webSettings.setJavaScriptEnabled(true);
        {
            // Every load goes to the network instead of the HTTP cache, so reloadPage always
            // fetches fresh content.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        {
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSaveFormData(true);
        }

        //使缩放更灵活
        webView.setInitialScale(0);

        //增加禁止跳转 要不然默认访问会跳系统的浏览器
        webView.setWebViewClient(new CustomerWebViewClient());

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);

        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The empty onProgressChanged override means progress updates do nothing.
        webChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Set the client to support webview fullscreen
        webChromeClient.setOnToggledFullscreen(new VideoChromeClient.ToggledFullscreenListener() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen video forces landscape, hides the status bar, keeps the
                // screen on and dims the system bars. Leaving forces portrait and clears both
                // flags, which also removes the keep-screen-on flag set in onCreate.
                if (fullscreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    //设置全屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    //设置全屏后保持屏幕常亮
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    //退出全屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    //退出全屏后取消屏幕常亮
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        webView.setWebChromeClient(webChromeClient);

        //清除history记录
        webView.clearHistory();

        //增加js接口,方便调用(第二个参数是javaScript中的对象)
        m_scriptBridge = new ShipBoxScriptBridge(this);
        // Pages call the methods marked @JavascriptInterface as shipboxScriptBridge.name(...).
        // Those calls arrive on a WebView background thread, not the UI thread, so the bridge
        // posts any view work back to the UI thread.
        webView.addJavascriptInterface(m_scriptBridge, "shipboxScriptBridge");
    }

    /**
     * Runs once the welcome message is handled. The content view is set before initWebView looks
     * up its views, and the UDP server and the receivers are set up before the test page is
     * requested.
     */
    private void initMainActivityWithHotspot() {
        //切换成正式页面
        setContentView(R.layout.activity_main_hotspot);

        //更新Service
        startUpdateService();

        //init base resources.
        initWebView();

        // Starts out undiscovered; only a box message or a scan find handled by m_boxSearchHandler
        // sets it to true.
        m_httpServerAvaliable = false;

        m_database = ShipBoxDatabase.getInstance(this);

        registerScreenReceiver();

        m_multicastLock = NetworkUtils.createMulticastLock(this);

        // The null check keeps a single UdpServer even if this method runs again. The listener is
        // added before start is called.
        if (m_udpServer == null) {
            m_udpServer = new UdpServer(BROADCAST_PORT, "ShipBox.UdpServer");
            m_udpServer.addListener(m_udpServerEventListener);
            m_udpServer.start();
        }

        if (ENABLE_BOX_SERVICE_WATCHER) {
            startBoxServiceWatcher();
        }

        initWifiFeature();

        // The first page shown is a bundled test page. The page chosen by network type loads only
        // when the page calls launchApp or reloadPage.
        webView.loadUrl("file:///android_asset/test.html");
    }

    /**
     * Called from the bridge thread, so the load is posted to the WebView. initWifiFeature does
     * nothing here once init has created the Wi-Fi manager.
     */
    private void launchApplication() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getMainPageUrlFromNetwork());
            }
        });

        initWifiFeature();
    }

    /**
     * The m_wifiManager check means the four receivers are created only once. Only the scan
     * receiver and the hotspot-disabled receiver are registered now; the others are registered
     * when needed.
     */
    private void initWifiFeature() {
        if (m_wifiManager == null) {
            m_wifiManager = NetworkUtils.getWifiManager(this);
            m_wifiReceiver = new WifiReceiver();
            m_wifiDisconnectedReceiver = new WifiDisconnectedReceiver();
            m_wifiHotspotDisabledReceiver = new WifiHotspotDisabledReceiver();
            m_wifiEnabledForScanReceiver = new wifiEnabledForScanReceiver();

            registerWifiReceiver();
            registerWifiHotspotDisabledReceiver();
        }
    }

    /**
     * Checks first, so a hotspot that already uses the hotspot name is not reconfigured.
     * stopWifiHotspot mirrors this and disables only a matching hotspot.
     */
    private void startWifiHotspot() {
        if (!checkWifiHotspotValid()) {
            NetworkUtils.setWifiHotspot(WIFI_HOTSPOT_SSID, WIFI_HOTSPOT_PASSWD, true, MainActivityWithHotspot.this);
        }
    }

    private void stopWifiHotspot() {
        if (checkWifiHotspotValid()) {
            NetworkUtils.setWifiHotspot(WIFI_HOTSPOT_SSID, WIFI_HOTSPOT_PASSWD, false, MainActivityWithHotspot.this);
        }
    }

    /**
     * True only when tethering is on and its SSID contains the hotspot name. A hotspot with any
     * other name counts as not valid, so stopWifiHotspot leaves it alone.
     */
    private boolean checkWifiHotspotValid() {
        boolean enabled = NetworkUtils.isWifiHotspotEnabled(MainActivityWithHotspot.this);
        Log.d(TAG, "checkWifiHotspotValid: enabled=" + enabled);
        if (enabled) {
            String ssid = NetworkUtils.getHotspotSsid(MainActivityWithHotspot.this);
            Log.d(TAG, "checkWifiHotspotValid: ssid=" + ssid);
            if (ssid != null && ssid.contains(WIFI_HOTSPOT_SSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The filter covers scan results, Wi-Fi and access-point state, signal strength, network state
     * and connectivity changes. Registration happens only while the flag says the receiver is not
     * registered.
     */
    private void registerWifiReceiver() {
        Log.d(TAG, "registerWifiReceiver: .....");

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!m_wifiReceiverRegistered && m_wifiReceiver != null) {
            registerReceiver(m_wifiReceiver, filter);
            m_wifiReceiverRegistered = true;
        }
    }

    /**
     * The flag is cleared only when unregisterReceiver returns normally; any exception is
     * swallowed and leaves the flag set.
     */
    private void unregisterWifiReceiver() {
        Log.d(TAG, "unregisterWifiReceiver: .....");

        if (m_wifiReceiverRegistered && m_wifiReceiver != null) {
            try {
                unregisterReceiver(m_wifiReceiver);
                m_wifiReceiverRegistered = false;
            } catch(Exception ex) {}
        }
    }

    /**
     * This receiver has no registered flag. disconnectWifi registers it each time Wi-Fi is on, and
     * the MSG_DISCONNECT_WIFI_SUCCESS branch removes it after the first DISABLED broadcast.
     */
    private void registerWifiDisconnectedReceiver() {
        if (m_wifiDisconnectedReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(m_wifiDisconnectedReceiver, filter);
        }
    }

    private void unregisterWifiDisconnectedReceiver() {
        try {
            if (m_wifiDisconnectedReceiver != null) {
                unregisterReceiver(m_wifiDisconnectedReceiver);
            }
        } catch(Exception ex) {}
    }

    /**
     * Registered once from initWifiFeature and kept until onDestroy. So every access-point
     * shutdown, not only one the page requested, reaches the page's callback whenever a name is
     * stored.
     */
    private void registerWifiHotspotDisabledReceiver() {
        if (m_wifiHotspotDisabledReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            registerReceiver(m_wifiHotspotDisabledReceiver, filter);
        }
    }

    private void unregisterWifiHotspotDisabledReceiver() {
        try {
            if (m_wifiHotspotDisabledReceiver != null) {
                unregisterReceiver(m_wifiHotspotDisabledReceiver);
            }
        } catch(Exception ex) {}
    }

    private void processFirstRunning() {
        webView.loadUrl(WIZARD_PAGE_URL);
    }

    /**
     * Reads the flag with a default of true. On a fresh install the first call writes false and
     * returns true, and every later call returns false. commit writes synchronously, so the stored
     * value is in place before this returns.
     */
    private boolean checkIsFirstRunning() {
        boolean result = true;

        SharedPreferences preferences = getSharedPreferences(SHARE_APP_TAG, MODE_PRIVATE);
        boolean isFirstRuning = preferences.getBoolean(SHARE_VAR_IS_FIRST_RUNNING, true);
        SharedPreferences.Editor editor = preferences.edit();

        if (isFirstRuning) {
            editor.putBoolean(SHARE_VAR_IS_FIRST_RUNNING, false); //并将true改为false 存入到Sharedpreferences中
            editor.commit();

            Log.d(TAG, "checkIsFirstRunning: true.");
        } else {
            Log.d(TAG, "checkIsFirstRunning: false.");

            result = false;
        }

        return result;
    }

    /**
     * Requires an active Wi-Fi connection, not mobile data. The substring test also matches an
     * SSID that comes back wrapped in quote characters.
     */
    private boolean checkCurrWifiHotspotIsBox() {
        boolean result = false;

        if (!NetworkUtils.isNetworkConnected(MainActivityWithHotspot.this) ||
                NetworkUtils.getConnectedType(MainActivityWithHotspot.this) != ConnectivityManager.TYPE_WIFI) {
            return result;
        }

        String ssid = NetworkUtils.getWifiSsid(MainActivityWithHotspot.this);
        Log.d(TAG, "checkCurrWifiHotspotIsBox: wifi_ssid=" + ssid);

        if (ssid != null && ssid.contains(WIFI_HOTSPOT_SSID)) {
            result = true;
        }

        return result;
    }

    /**
     * The receiver is registered before Wi-Fi is switched off so the DISABLED broadcast is not
     * missed. m_foundBox is reset so the next box announcement is reported again. If Wi-Fi is
     * already off nothing happens, and the page's disconnected callback is never called.
     */
    private void disconnectWifi() {
        if (m_wifiManager.isWifiEnabled()) {
            registerWifiDisconnectedReceiver();

            m_wifiManager.setWifiEnabled(false);

            m_foundBox = false;
        }
    }

    private String getMainPageUrlFromNetwork() {
        String result = WIZARD_PAGE_URL;

        if (NetworkUtils.isNetworkConnected(MainActivityWithHotspot.this)) { //已联网
            int type = NetworkUtils.getConnectedType(MainActivityWithHotspot.this);

            if (type == ConnectivityManager.TYPE_MOBILE) { //移动网络
                Log.d(TAG, "getMainPageUrlFromNetwork: connectedType is mobile.");

                result = MAIN_WWW_PAGE_URL;

            } else if (type == ConnectivityManager.TYPE_WIFI) { //无线网络
                Log.d(TAG, "getMainPageUrlFromNetwork: connectedType is wifi.");

                String ssid = NetworkUtils.getWifiSsid(MainActivityWithHotspot.this);
                Log.d(TAG, "getMainPageUrlFromNetwork: wifi_ssid=" + ssid);

                if (null == ssid || !ssid.contains(WIFI_HOTSPOT_SSID)) {
                    Log.d(TAG, "getMainPageUrlFromNetwork: hotspot is not ShipBoxCenter.");

                    result = MAIN_WWW_PAGE_URL;
                } else {
                    //获得本地IP地址.
                    String ip = NetworkUtils.getLocalIp(MainActivityWithHotspot.this);

                    //构造体验端地址，并拼接到URL上.
                    String address = ip + ":" + BOX_PORT;
                    result = "http://" + address + MAIN_BOX_PAGE_URL;

                    Log.d(TAG, "getMainPageUrlFromNetwork: hotspot is ShipBoxCenter. url=" + result);
                }
            } else {
                Log.d(TAG, "getMainPageUrlFromNetwork: unknown connectedType, connectedType=" + type);

                result = ERROR_PAGE_URL;
            }
        } else { //未联网

            Log.d(TAG, "getMainPageUrlFromNetwork: checkNetworkConnected = false");

            result = ERROR_PAGE_URL;
        }

        return result;
    }

    /**
     * Builds the client only once; later calls reuse it. The scan span of 120000 ms asks for a fix
     * every two minutes, and the listener pushes each result to the page.
     */
    private void initLocation() {
        if (m_locationClient == null) {
            m_locationClient = new LocationClient(getApplicationContext());
            m_locationClient.registerLocationListener(m_bdLocationListener);  //注册监听函数

            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式为高精度
            option.setCoorType("bd09ll"); //设置返回的定位结果坐标系
            option.setScanSpan(120000); //设置发起定位请求的间隔
            option.setIsNeedAddress(true); //设置需要地址信息
            option.setOpenGps(true); //设置使用gps
            option.setLocationNotify(true); //设置当GPS有效时按照1S/1次频率输出GPS结果
            option.setIsNeedLocationDescribe(true); //设置需要位置语义化结果
            option.setIsNeedLocationPoiList(true); //设置需要POI结果
            option.setIgnoreKillProcess(false); //设置是否在stop的时候杀死定位进程
            option.SetIgnoreCacheException(false); //设置是否收集CRASH信息
            option.setEnableSimulateGps(false); //设置是否需要过滤GPS仿真结果
            m_locationClient.setLocOption(option);

            Log.d(TAG, "initLocation: set option success...");
        }
    }

    /**
     * The two guards make start and stop idempotent. Both do nothing before initLocation has built
     * the client.
     */
    private void startLocation() {
        if (m_locationClient != null && !m_locationClient.isStarted()) {
            m_locationClient.start();

            Log.d(TAG, "startLocation: success...");
        }
    }

    private void stopLocation() {
        if (m_locationClient != null && m_locationClient.isStarted()) {
            m_locationClient.stop();

            Log.d(TAG, "stopLocation: success...");
        }
    }

    /**
     * Starts UpdateService with an explicit intent each time the main layout is set up.
     */
    private void startUpdateService() {
        // 启动更新Service
        Intent intent = new Intent();
        intent.setClass(MainActivityWithHotspot.this, UpdateService.class);

        startService(intent);
    }

    // escapes a value for use inside a single-quoted javascript string literal
    private static String escapeJsString(String value) {
        // A null value is returned as null, which StringBuilder then appends as the text null, so
        // the page receives 'null' as a string.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled. For example, the value it's becomes it\'s inside the single quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds a guarded call such as javascript:if(typeof(cb) == 'function') { cb('a','b'); }, with
     * every argument single-quoted and escaped, so nothing happens if the page has not defined the
     * function. The load is posted to the WebView, so any thread may call this. A null function
     * name, or a webView not yet created, means no call is made.
     */
    private void callWebViewJsFunction(final String funcName, String... args) {
        if (funcName == null) {
            Log.d(TAG, "callWebViewJsFunction: failed, funcName is null.");
            return;
        }
        if (webView != null) {
            final StringBuilder scriptBuilder = new StringBuilder();
            scriptBuilder.append("javascript:")
                    .append("if(typeof(").append(funcName).append(") == 'function') { ")
                    .append(funcName).append("(");

            // Zero varargs give an empty array and a call with no arguments, such as cb(); the
            // null test covers an explicit null array.
            if (args != null) {
                final int argLength = args.length;
                for (int i=0;i<argLength;i++) {
                    final String arg = args[i];
                    scriptBuilder.append("'").append(escapeJsString(arg)).append("'");
                    if (i < argLength - 1) {
                        scriptBuilder.append(",");
                    }
                }
            }
            scriptBuilder.append("); }");
            Log.d(TAG, "callWebViewJsFunction: " + scriptBuilder.toString());

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(scriptBuilder.toString());
                }
            });
        }
    }

    /**
     * Every generic event goes through one page function, shipBoxCallback(event, value).
     */
    private void notifyJsEvent(String eventName, String value) {
        callWebViewJsFunction("shipBoxCallback", eventName, value);
    }

    private void notifyJsBoxFound(String address) {
        callWebViewJsFunction(m_searchServerCallbackMethodName, address);
    }

    private void notifyJsBoxConnected(String address) {
        callWebViewJsFunction(m_boxConnectedCallbackMethodName, address);
    }

    private void notifyJsDisconnected() {
        callWebViewJsFunction(m_disconnectedCallbackMethodName);
    }

    private void notifyJsWifiHotspotDisabled() {
        callWebViewJsFunction(m_disableWifiHotspotCallbackMethodName, "1"); //success
    }

    private void notifyJsServiceStatusChanged(int status) {
        callWebViewJsFunction(m_serviceStatusOnChangedCallbackMethodName, String.valueOf(status));
    }

    /**
     * Portrait and landscape each map to a string sent to shipBoxCallback; any other orientation
     * value sends nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged,orientation=" + newConfig.orientation);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created and registered only once. SCREEN_ON and SCREEN_OFF reach only receivers registered
     * at run time, as this one is.
     */
    private void registerScreenReceiver() {
        if (m_screenReceiver == null) {
            m_screenReceiver = new ScreenChangedReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(m_screenReceiver, filter);
        }
    }

    private void unregisterScreenReceiver() {
        if (m_screenReceiver != null) {
            unregisterReceiver(m_screenReceiver);
        }
    }

    /**
     * Each screen action maps to a fixed page function called with no arguments: screenOnCallback,
     * screenOffCallback and unlockCallback.
     */
    private final class ScreenChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                callWebViewJsFunction("screenOnCallback");

                Log.d(TAG, "ScreenReceiver::onReceive: action=ACTION_SCREEN_ON, will notify webview.");

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                callWebViewJsFunction("screenOffCallback");

                Log.d(TAG, "ScreenReceiver::onReceive: action=ACTION_SCREEN_OFF, will notify webview.");

            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                callWebViewJsFunction("unlockCallback");

                Log.d(TAG, "ScreenReceiver::onReceive: action=ACTION_USER_PRESENT, will notify webview.");
            }
        }
    }

    /**
     * Drives discovery from Wi-Fi broadcasts. Scan results are searched for the box unless a list
     * is already being searched or a box is known. A new Wi-Fi connection either reports the box
     * network or starts another scan. Access-point changes are only logged, and the signal and
     * network-state actions take no action.
     */
    private final class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) { //热点状态监听
                int wifiApState = intent.getIntExtra("wifi_state", 0);
                Log.d(TAG, "WifiReceiver::onReceive: action=WIFI_AP_STATE_CHANGED, state=" + wifiApState+"(10:closing,11:closed,12:enabling,13:enabled)");

                // 13 is the enabled state listed in the log text; the only effect is that the SSID
                // is logged.
                if (wifiApState == 13) {
                    String ssid = NetworkUtils.getHotspotSsid(MainActivityWithHotspot.this);
                    Log.d(TAG, "WifiReceiver::onReceive: hotspot enabled,ssid="+ssid);
                }
            } else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (m_wifiScanRunning) {
                    Log.d(TAG, "WifiReceiver::onReceive action=SCAN_RESULTS_AVAILABLE_ACTION, wifiScanning already running, skipped.");

                } else if (m_foundBox) {
                    Log.d(TAG, "WifiReceiver::onReceive action=SCAN_RESULTS_AVAILABLE_ACTION, box.service already found, skipped.");

                }else {
                    // The flag is set before the results are read and cleared on both the empty
                    // and the non-empty path. processReceiveNewNetworks only posts to the handler,
                    // so the flag covers just the list search.
                    m_wifiScanRunning = true;

                    List<ScanResult> wifiList = m_wifiManager.getScanResults();
                    if (wifiList == null || wifiList.size() == 0) {
                        Log.d(TAG, "WifiReceiver::onReceive: action=SCAN_RESULTS_AVAILABLE_ACTION, wifiList is empty.");

                        m_wifiScanRunning = false;
                    } else {
                        Log.d(TAG, "WifiReceiver::onReceive: action=SCAN_RESULTS_AVAILABLE_ACTION, wifiList.size=" + wifiList.size());

                        processReceiveNewNetworks(wifiList);

                        m_wifiScanRunning = false;
                    }
                }
            } else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { //wifi状态改变.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "WifiReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state=" + wifiState+"(0:disabling,1:disabled,2:enabling,3:enabled,4:unknown)");

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED: break;
                    case WifiManager.WIFI_STATE_DISABLING: break;
                    case WifiManager.WIFI_STATE_ENABLED: break;
                    case WifiManager.WIFI_STATE_ENABLING: break;
                    case WifiManager.WIFI_STATE_UNKNOWN: break;
                    default: break;
                }
            } else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) { //wifi网络状态改变
                ConnectivityManager connectivityManager = NetworkUtils.getConnectivityManager(MainActivityWithHotspot.this);

                NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //null without a mobile radio
                NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : NetworkInfo.State.UNKNOWN;
                Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, wifiState=" + wifiState+",mobileState="+mobileState);

                // Only a CONNECTED Wi-Fi state is acted on; every other state, disconnects
                // included, is logged and ignored.
                if (wifiState == NetworkInfo.State.CONNECTED) {
                    boolean isBoxWifi = checkCurrWifiHotspotIsBox();

                    Log.d(TAG, "WifiReceiver::onReceive: wifi.state=CONNECTED, checkCurrWifiHotspotIsBox=" + isBoxWifi);

                    // On the box network, the local IP goes out with MSG_CONNECT_BOX_SUCCESS_2 so
                    // a CLIENT.REGISTER is sent. On any other network a new scan starts, once the
                    // page has started a search and no list is being searched.
                    if (isBoxWifi) { //已经连接了box的wifi热点.
                        Message msg = new Message();
                        msg.what = MSG_CONNECT_BOX_SUCCESS_2;
                        msg.obj = NetworkUtils.getLocalIp(MainActivityWithHotspot.this);
                        m_boxSearchHandler.sendMessage(msg);

                        Log.d(TAG, "WifiReceiver::onReceive: checkCurrWifiHotspotIsBox=true, sending message for MSG_CONNECT_BOX_SUCCESS_2,hotspot.ip="+msg.obj.toString());

                    } else if (!m_wifiScanRunning && !m_isFirstScan) {
                        Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, checkCurrWifiHotspotIsBox=false, need to scan again. ");

                        startScanWifi(); //重新搜索.
                    }
                } else {
                    Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, wifi.state unknown.");
                }
            } else if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            } else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            }
        }
    }

    /**
     * Acts only on access-point state 11. It stops WifiReceiver so scans no longer feed discovery,
     * and tells the page through MSG_WIFI_HOTSPOT_DISABLED.
     */
    private final class WifiHotspotDisabledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int wifiApState = intent.getIntExtra("wifi_state", 0);
                Log.d(TAG, "WifiHotspotDisabledReceiver::onReceive: action=WIFI_AP_STATE_CHANGED, state=" + wifiApState+"(10:closing,11:closed,12:enabling,13:enabled)");

                if (wifiApState == 11) { //热点已关闭
                    unregisterWifiReceiver();

                    Message msg = new Message();
                    msg.what = MSG_WIFI_HOTSPOT_DISABLED;
                    m_boxSearchHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Waits for WIFI_STATE_DISABLED after disconnectWifi and then posts
     * MSG_DISCONNECT_WIFI_SUCCESS, whose handler removes this receiver. Other states are ignored.
     */
    private final class WifiDisconnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "WifiDisconnectedReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state=" + wifiState);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED: {
                        Message msg = new Message();
                        msg.what = MSG_DISCONNECT_WIFI_SUCCESS;
                        m_boxSearchHandler.sendMessage(msg);
                    }
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Created by initWifiFeature and registered only while startScanWifi waits for Wi-Fi to turn
     * on.
     */
    private wifiEnabledForScanReceiver m_wifiEnabledForScanReceiver = null;
    private boolean m_wifiEnabledForScanReceiverRegistered = false;

    /**
     * A one-shot continuation of startScanWifi. When Wi-Fi reaches ENABLED it unregisters itself,
     * restores WifiReceiver so the coming scan results are seen, calls NetworkUtils.prepareHotspot
     * with the hotspot name, and starts the scan. The enabling, disabling and other states are
     * ignored.
     */
    private final class wifiEnabledForScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "wifiEnabledForScanReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION,state=" + wifiState);

                if (wifiState == WifiManager.WIFI_STATE_ENABLED) { //wifi已打开
                    Log.d(TAG, "wifiEnabledForScanReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state=enabled, start scan wifi.");

                    unregisterWifiEnabledForScanReceiver();
                    registerWifiReceiver();
                    NetworkUtils.prepareHotspot(WIFI_HOTSPOT_SSID, MainActivityWithHotspot.this);
                    m_wifiManager.startScan();
                }
            }
        }
    }

    /**
     * The flag prevents a double registration if startScanWifi runs twice before Wi-Fi comes up.
     */
    private void registerWifiEnabledForScanReceiver() {
        Log.d(TAG, "registerWifiEnabledForScanReceiver...");

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (!m_wifiEnabledForScanReceiverRegistered && m_wifiEnabledForScanReceiver != null) {
            registerReceiver(m_wifiEnabledForScanReceiver, filter);
            m_wifiEnabledForScanReceiverRegistered = true;
        }
    }

    private void unregisterWifiEnabledForScanReceiver() {
        Log.d(TAG, "unregisterWifiEnabledForScanReceiver: ");

        if (m_wifiEnabledForScanReceiverRegistered && m_wifiEnabledForScanReceiver != null) {
            try {
                unregisterReceiver(m_wifiEnabledForScanReceiver);
                m_wifiEnabledForScanReceiverRegistered = false;
            } catch(Exception ex) {}
        }
    }

    /**
     * GPS, network and offline fixes pass real coordinates. Server, network and criteria errors,
     * and any other type, pass 0, 0, so the page has to check the type code to tell a failure from
     * a real position.
     */
    private final class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location.getLocType() == BDLocation.TypeGpsLocation) { //GPS
                Log.d(TAG, "onReceiveLocation: type=gps" + ",lon=" + location.getLongitude() + ",lat=" + location.getLatitude());

                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());

            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) { //网络
                Log.d(TAG, "onReceiveLocation: type=network" + ",lon=" + location.getLongitude() + ",lat=" + location.getLatitude());

                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());

            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) { //离线
                Log.d(TAG, "onReceiveLocation: type=offline" + ",lon=" + location.getLongitude() + ",lat=" + location.getLatitude());

                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());

            } else if (location.getLocType() == BDLocation.TypeServerError) {
                Log.d(TAG, "onReceiveLocation: type=serverError");

                notifyJsLocationInterface(0, 0, location.getLocType());

            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                Log.d(TAG, "onReceiveLocation: type=networkException");

                notifyJsLocationInterface(0, 0, location.getLocType());

            } else if (location.getLocType() == BDLocation.TypeCriteriaException) { //位置错误.
                Log.d(TAG, "onReceiveLocation: type=criteriaException");

                notifyJsLocationInterface(0, 0, location.getLocType());

            } else {
                Log.d(TAG, "onReceiveLocation: locType=" + location.getLocType());

                notifyJsLocationInterface(0, 0, location.getLocType());
            }
        }

        /**
         * Returns at once when the page has not named a callback. The coordinates and the type are
         * appended bare, so the page receives numbers, as in cb(lon, lat, type), not strings. The
         * callback name is read again on the UI thread, so a later startLocationService call
         * changes which function receives a pending result.
         */
        private void notifyJsLocationInterface(final double lon, final double lat, final int locType) {
            if (null == m_locationServiceCallbackMethodName || m_locationServiceCallbackMethodName.isEmpty())
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final StringBuilder scriptBuilder = new StringBuilder();
                    scriptBuilder.append("javascript:")
                            .append("if(typeof(").append(m_locationServiceCallbackMethodName).append(") == 'function') ")
                            .append(m_locationServiceCallbackMethodName).append("(").append(lon).append(", ").append(lat).append(", ").append(locType).append(");");

                    webView.loadUrl(scriptBuilder.toString());
                }
            });
        }
    }

    //实现类，接收JS传递的方法
    @SuppressLint("SetJavaScriptEnabled")
    private class ShipBoxScriptBridge {
        private Context m_context = null;
        private RequestQueue m_queue = null;

        /**
         * Every public method here is exposed to page scripts and runs on the WebView's bridge
         * thread. Methods that touch views post to the UI thread, while database calls run
         * synchronously before they return.
         */
        public ShipBoxScriptBridge(Context context) {
            m_context = context;

            // One Volley queue serves every remote request, and onDestroy stops it through this
            // field.
            m_queue = Volley.newRequestQueue(m_context);
        }

        /**
         * Posts a load of the page chosen by network type and makes sure the Wi-Fi receivers
         * exist.
         */
        @JavascriptInterface
        public void launchApp() {
            launchApplication();
        }

        @JavascriptInterface
        public void reloadPage() {
            //运行于外部线程.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(getMainPageUrlFromNetwork());
                }
            });
        }

        @JavascriptInterface
        public void shutdownApp() {
            finish();
        }

        /**
         * Returns null until a box is found, and again after BoxServiceWatcher expires it.
         */
        @JavascriptInterface
        public String getAvaliableServer() {
            return m_httpServerAddress;
        }

        /**
         * True only when the given address matches the current one and that address is still
         * marked available; a page holding an expired address gets false.
         */
        @JavascriptInterface
        public boolean checkServerAvaliable(String address) {
            return address.equals(m_httpServerAddress) && m_httpServerAvaliable;
        }

        /**
         * Stores the three callback names before scanning so the results have somewhere to go. It
         * also clears m_isFirstScan, so later connections to non-box Wi-Fi start automatic
         * rescans.
         */
        @JavascriptInterface
        public void searchAndConnectServer(String selectedCallback, String connectedCallback, String statusOnChangedCallback) {
            m_searchServerCallbackMethodName = selectedCallback;
            m_boxConnectedCallbackMethodName = connectedCallback;
            m_serviceStatusOnChangedCallbackMethodName = statusOnChangedCallback;

            m_isFirstScan = false;

            startScanWifi();
        }

        @JavascriptInterface
        public void searchServer(String methodName) {
        }

        @JavascriptInterface
        public void stopSearchServer() {
        }

        /**
         * Stores the callback before disconnectWifi is called, so the DISABLED handler can call
         * it.
         */
        @JavascriptInterface
        public void disconnectServer(String methodName) {
            m_disconnectedCallbackMethodName = methodName;

            disconnectWifi();
        }

        /**
         * Uses the class's fixed SSID and password, and does nothing if a matching hotspot is
         * already up.
         */
        @JavascriptInterface
        public void enableWifiHotspot(String ssid, String passwd, String methodName) {
            startWifiHotspot();
        }

        /**
         * The callback fires from WifiHotspotDisabledReceiver once the access point reaches state
         * 11, not from this call.
         */
        @JavascriptInterface
        public void disableWifiHotspot(String methodName) {
            m_disableWifiHotspotCallbackMethodName = methodName;

            stopWifiHotspot();
        }

        @JavascriptInterface
        public void registerEventListener(String methodName) {
        }

        /**
         * Returns a JSON object whose values are all strings. Offline with no hotspot, it gives
         * hotspot "0", state "0", and an empty type and ssid. On Wi-Fi, ssid becomes the connected
         * network's SSID with double quotes removed, which replaces the hotspot name when both
         * apply.
         */
        @JavascriptInterface
        public String getNetworkState() {
            String type = "", ssid = "";
            int state = 0, hotspot = 0; //false or true

            if (checkWifiHotspotValid()) {
                hotspot = 1;
                ssid = WIFI_HOTSPOT_SSID;
            }
            if (NetworkUtils.isNetworkConnected(MainActivityWithHotspot.this)) {
                state = 1;
                int connectedType = NetworkUtils.getConnectedType(MainActivityWithHotspot.this);
                if (connectedType == ConnectivityManager.TYPE_MOBILE) {
                    type = "MOBILE";

                } else if (connectedType == ConnectivityManager.TYPE_WIFI) {
                    type = "WIFI";
                    ssid = NetworkUtils.getWifiSsid(MainActivityWithHotspot.this);
                    if (null != ssid && !ssid.isEmpty()) {
                        ssid = ssid.replaceAll("\"", "");
                    }
                } else {
                    type = "UNKNOWN";
                }
            }

            StringBuilder builder = new StringBuilder();
            builder.append("{ \"hotspot\": \"").append(hotspot).append("\", ")
                    .append("\"state\": \"").append(state).append("\", ")
                    .append("\"type\": \"").append(type).append("\", ")
                    .append("\"ssid\": \"").append(ssid).append("\" }");

            return builder.toString();
        }

        //屏幕旋转的方向设置
        @JavascriptInterface
        public int setScreenOrientation(final int orientation) {
            // Blocks the bridge thread until the UI thread has run this same method, then returns
            // its answer; an exception from that wait gives -1.
            if (Looper.myLooper() != Looper.getMainLooper()) { //a page's call comes on the bridge's thread: the window is the UI thread's
                FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return setScreenOrientation(orientation);
                    }
                });
                runOnUiThread(task);
                try {
                    return task.get();
                } catch (Exception ex) {
                    return -1;
                }
            }
            // Code 1 asks for landscape and 2 for portrait. The result is 0 after a change, 1 when
            // that orientation was already requested or the code is neither, and -1 if applying it
            // throws.
            int result = 0;
            try {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();

                switch (orientation) {
                    case 1: //横屏
                    {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                //noinspection all
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }
                        } else {
                            result = 1;
                        }
                    }
                    break;
                    case 2: //竖屏
                    {
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                            //退出全屏
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                //noinspection all
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                            }
                        } else {
                            result = 1;
                        }
                    }
                    break;
                    default:
                        result = 1;
                        break;
                }
            } catch (Exception ex) {
                result = -1;
                ex.printStackTrace();
            }

            return result;
        }

        @JavascriptInterface
        public void startLocationService(String methodName) {
            // A null or empty name is ignored entirely, so location never starts without a
            // callback.
            if (null == methodName || methodName.isEmpty())
                return;

            // Prompts only when location services are off, and the request goes on whether or not
            // the user opens the settings.
            checkOrOpenLocationService();

            m_locationServiceCallbackMethodName = methodName;
            m_isLocationServiceEnabled = true;

            initLocation();

            startLocation();
        }

        /**
         * Clearing the flag stops onResume from restarting updates; the callback name is kept.
         */
        @JavascriptInterface
        public void stopLocationService() {
            m_isLocationServiceEnabled = false;

            stopLocation();
        }
        //remote control interface.
        private void notifyJsRemoteInterface(final String methodName, final String data, final String message) {
            // Calls name(data, message) with both strings quoted and escaped, behind a typeof
            // check, on the WebView's thread. A null or empty name makes this a no-op.
            if (null == methodName || methodName.isEmpty())
                return;

            final StringBuilder scriptBuilder = new StringBuilder();
            scriptBuilder.append("javascript:")
                    .append("if(typeof(").append(methodName).append(") == 'function') ")
                    .append(methodName).append("('").append(escapeJsString(data)).append("', '").append(escapeJsString(message)).append("')");

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(scriptBuilder.toString());
                }
            });
        }

        /**
         * Sends a GET through the shared queue. On success the page gets (response, ""), and on
         * failure ("", error message), so the page tells them apart by which argument is empty.
         */
        private void sendRemoteRequest(final String srcName, String url, final String methodName) {

            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, srcName +"::onResponse: response=" + response);

                    notifyJsRemoteInterface(methodName, response, "");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, srcName + "::onErrorResponse: error=" + error.getMessage());

                    notifyJsRemoteInterface(methodName, "", error.getMessage());
                }
            });

            m_queue.add(request);
        }

        @JavascriptInterface
        public void callRemoteControl(String ipAddress, String destination, String command, String methodName) {
            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append("http://").append(ipAddress).append("/RemoteControl").
                    append("?target=").append(destination).
                    append("&script=").append(command);

            Log.d(TAG, "callRemoteControl: url="+urlBuilder.toString());

            sendRemoteRequest("callRemoteControl", urlBuilder.toString(), methodName);
        }

        /**
         * Same pattern, with method=SET and the data passed as a query value.
         */
        @JavascriptInterface
        public void setRemoteUserData(String ipAddress, String data, String methodName) {
            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append("http://").append(ipAddress).append("/RemoteControlUserData").
                    append("?method=").append("SET").
                    append("&data=").append(data);

            Log.d(TAG, "setServerUserData: url="+urlBuilder.toString());

            sendRemoteRequest("setRemoteUserData", urlBuilder.toString(), methodName);
        }

        /**
         * Uses method=GET; the stored data reaches the page callback as the response text.
         */
        @JavascriptInterface
        public void getRemoteUserData(String ipAddress, String methodName) {
            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append("http://").append(ipAddress).append("/RemoteControlUserData").
                    append("?method=").append("GET");

            Log.d(TAG, "setServerUserData: url="+urlBuilder.toString());

            sendRemoteRequest("setServerUserData", urlBuilder.toString(), methodName);
        }

        /**
         * Runs the statement synchronously on the bridge thread. The page gets
         * {"result":"success"} with an empty message, or {"result":"failed"} with the database's
         * last error after an EXECUTE_ERROR: prefix.
         */
        @JavascriptInterface
        public void executeSQL(String sql, String methodName) {
            boolean result = m_database.execute(sql);
            if (result) {
                Log.d(TAG, "executeSQL: sql="+sql+",result="+result);
                notifyJsRemoteInterface(methodName, "{\"result\":\"success\"}", "");
            } else {
                notifyJsRemoteInterface(methodName, "{\"result\":\"failed\"}", "EXECUTE_ERROR:" + m_database.getLastError());
            }
        }

        /**
         * Holds the last select result as JSON text, which the page reads afterwards through
         * getLastSelectionResult; selectSQL empties it at the start of each query.
         */
        private final StringBuilder m_dbResultBuilder = new StringBuilder();

        /**
         * Turns rows into an array of objects, using the selection args in order as keys and the
         * row's value at the same index. For example, args id and name with one row 3, a give
         * [{"id":"3","name":"a"}]. A null cell becomes the quoted text "null", and no rows give
         * [].
         */
        private void convertDbResultToJsonString(ArrayList<String[]> list, String[] args) {
            synchronized (m_dbResultBuilder) {
                m_dbResultBuilder.append("[");

                final int listSize = list.size();
                final int argSize = args.length;

                Log.d(TAG, "convertDbResultToJsonString: listSize="+listSize+",argSize="+argSize);

                for (int i = 0; i < listSize; i++) {
                    String[] row = list.get(i);

                    m_dbResultBuilder.append("{");
                    for (int j = 0; j < argSize; j++) {
                        m_dbResultBuilder.append(JSONObject.quote(args[j])).append(":").append(JSONObject.quote(String.valueOf(row[j])));

                        if (j < argSize - 1) {
                            m_dbResultBuilder.append(",");
                        }
                    }
                    m_dbResultBuilder.append("}");
                    if (i < listSize - 1) {
                        m_dbResultBuilder.append(",");
                    }
                }
                m_dbResultBuilder.append("]");
            }
        }

        /**
         * Splits on commas and trims each piece, so "id, name" gives id and name. String.split
         * drops trailing empty strings, so "id," gives just id.
         */
        private String[] filterSelectionArgs(String selectionArgs) {
            String[] rawArgs = selectionArgs.split(",");
            String[] args = new String[rawArgs.length];
            for (int i=0;i<rawArgs.length;i++) {
                args[i] = rawArgs[i].trim();
            }
            return args;
        }

        /**
         * The comma test decides whether the args are valid, so a single column needs a trailing
         * comma: "id," becomes one key, while "id" alone is rejected as
         * SELECTION_ARGUMENTS_INVALID. The args are passed to select and also used as the JSON
         * keys. On success the page is only told to fetch the result through
         * getLastSelectionResult.
         */
        @JavascriptInterface
        public void selectSQL(String sql, String selectionArgs, String methodName) {
            m_dbResultBuilder.delete(0, m_dbResultBuilder.length());

            if (selectionArgs.indexOf(",") != -1) {
                //参数放在同步发起请求并返回结果.
                String[] args = filterSelectionArgs(selectionArgs);

                ArrayList<String[]> list = m_database.select(sql, args);
                if (list != null) {
                    convertDbResultToJsonString(list, args);

                    Log.d(TAG, "selectSQL: sql="+sql+",result="+m_dbResultBuilder.toString());

                    notifyJsRemoteInterface(methodName, "{\"result\":\"success\", \"returnMethod\":\"getLastSelectionResult\"}", "");
                } else {
                    notifyJsRemoteInterface(methodName, "{\"result\":\"failed\"}", "SELECT_ERROR:" + m_database.getLastError());
                }
            } else {
                notifyJsRemoteInterface(methodName, "{\"result\":\"failed\"}", "SELECTION_ARGUMENTS_INVALID");
            }
        }

        @JavascriptInterface
        public String getLastSelectionResult() {
            // Returns empty text before any select or after a failed one, because selectSQL clears
            // the builder first.
            return m_dbResultBuilder != null ? m_dbResultBuilder.toString() : "";
        }
    }

    /**
     * Handles two starting states. With Wi-Fi off, it parks WifiReceiver, arms the one-shot enable
     * receiver and turns Wi-Fi on, and the scan continues when ENABLED arrives. With Wi-Fi on, it
     * either reports the box network at once through MSG_CONNECT_BOX_SUCCESS_2, or resets
     * m_foundBox and starts a scan whose results WifiReceiver handles.
     */
    private void startScanWifi() {
        NetworkUtils.prepareWifiScan(this);

        if (m_wifiManager != null) {
            if (!m_wifiManager.isWifiEnabled()) { //wifi.state=false
                // Reset because WifiReceiver skips scan results while a box is known.
                m_foundBox = false;

                unregisterWifiReceiver();
                registerWifiEnabledForScanReceiver();

                // 如果是6.0以上手机,先检测定位开关是否打开,没打开则弹窗提醒打开.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    checkOrOpenLocationService(); //需要6.0以上才弹出打开提示.
                }

                //开启wifi
                boolean enabled = m_wifiManager.setWifiEnabled(true);
                Log.d(TAG, "startScanWifi: wifi.enabled=false, open it before scan, enable=" + enabled);
            } else {
                Log.d(TAG, "startScanWifi: wifi.enabled=true.");

                boolean isBoxWifi = checkCurrWifiHotspotIsBox();
                if (isBoxWifi) {
                    //已连接到box的wifi，直接发送ip地址
                    String ip = NetworkUtils.getLocalIp(MainActivityWithHotspot.this);
                    Log.d(TAG, "startScanWifi: current hotspot is ShipBoxCenter, ip="+ip+", fire hotspotConnectedEvent.");
                    Message msg = new Message();
                    msg.what = MSG_CONNECT_BOX_SUCCESS_2;
                    msg.obj = ip;
                    m_boxSearchHandler.sendMessage(msg);
                } else {
                    //切换wifi
                    m_foundBox = false;
                    registerWifiReceiver();

                    // 如果是6.0以上手机,先检测定位开关是否打开,没打开则弹窗提醒打开.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        checkOrOpenLocationService(); //需要6.0以上才弹出打开提示.
                    }

                    NetworkUtils.prepareHotspot(WIFI_HOTSPOT_SSID, MainActivityWithHotspot.this);

                    boolean success = m_wifiManager.startScan();
                    Log.d(TAG, "startScanWifi: current hotspot is not ShipBoxCenter, begin scan, return=" + success);
                }
            }
        }
    }

    /**
     * Takes the first scan result whose SSID contains the hotspot name. The address it posts is
     * this device's own local IP with BOX_PORT, not an address taken from the scan. With no match,
     * MSG_SEARCH_BOX_NOT_FOUND leads to startWifiHotspot.
     */
    public void processReceiveNewNetworks(List<ScanResult> wifiList) {
        String ssid = null;
        for (ScanResult scanResult : wifiList) {
            if(scanResult.SSID.contains(WIFI_HOTSPOT_SSID)) { //匹配wifi热点,包含"船佳宝"
                ssid = scanResult.SSID;

                Log.d(TAG, "processReceiveNewNetworks: found ShipBoxCenter hotspot.");

                break;
            }
        }
        if(ssid != null) { //找到合法热点,发出连接事件.
            String local_ip = NetworkUtils.getLocalIp(MainActivityWithHotspot.this);
            String address = local_ip + ":" + BOX_PORT;

            Message msg = new Message();
            msg.what = MSG_SEARCH_BOX_FOUND; //发出带有合法服务地址的事件.
            msg.obj = address;
            m_boxSearchHandler.sendMessage(msg);
        } else { //热点不存在,开启本地热点.
            Log.d(TAG, "processReceiveNewNetworks: ShipBoxCenter hotspot not exists.");

            Message msg = new Message();
            msg.what = MSG_SEARCH_BOX_NOT_FOUND;
            m_boxSearchHandler.sendMessage(msg);
        }
    }

    /**
     * Earlier discovery path, started only through startUdpBroadcastReceiveThread. It joins a
     * multicast group on the found interface, waits up to 30 s per packet, and treats any packet
     * containing BROADCAST_ACTION as an announcement; the text after the first comma is the
     * address. A timeout reports not found, any other error reports failure, and either one ends
     * the loop.
     */
    @Deprecated
    private class UdpBroadcastReceiveThread extends Thread {
        private InetAddress m_inetAddress = null;
        private MulticastSocket m_sock = null;
        private DatagramPacket m_packet = null;

        public static final String BROADCAST_IP = "234.0.0.1";
        /**
         * Same value as the outer BROADCAST_PORT, which this constant hides inside the thread.
         */
        public static final int BROADCAST_PORT = 38105;
        public static final String BROADCAST_ACTION = "SHIPBOX.HTTP_BROADCAST_ACTION";

        public UdpBroadcastReceiveThread() { }

        private boolean init() {
            boolean result = false;

            try {
                NetworkInterface iface = NetworkUtils.getNetworkInterface(MainActivityWithHotspot.this);
                Log.d(TAG, "UdpBroadcastReceiveThread:init local.ip=" + NetworkUtils.getLocalIp(MainActivityWithHotspot.this));

                if (iface != null) {
                    Log.d(TAG, "UdpBroadcastReceiveThread:init broadcast receiver:iface found, name=" + iface.getName());

                    m_inetAddress = InetAddress.getByName(BROADCAST_IP);
                    m_sock = new MulticastSocket(BROADCAST_PORT);
                    m_sock.setSoTimeout(30000);
                    m_sock.joinGroup(new InetSocketAddress(m_inetAddress, BROADCAST_PORT), iface);

                    Log.d(TAG, "UdpBroadcastReceiveThread:init broadcast receiver success.");

                    result = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "UdpBroadcastReceiveThread:init broadcast receiver failed.", e);
            }
            return result;
        }

        private void sendMessage(int what, Object obj) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            m_boxSearchHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            // Looper.prepare here and Looper.loop at the end keep the thread alive after the
            // socket work ends, because loop blocks until the looper is quit.
            Looper.prepare();

            if (init()) {
                m_isBroadcastReceiveThreadRunning = true;

                m_multicastLock.acquire();

                byte[] inputBuf = new byte[1024];
                sendMessage(MSG_SEARCH_BOX_START, null);

                while (!isInterrupted()) {
                    try {
                        m_packet = new DatagramPacket(inputBuf, inputBuf.length);
                        if (m_sock != null) {
                            Log.d(TAG, "UdpBroadcastReceiveThread: waitting udp packet...");

                            m_sock.receive(m_packet);
                            if (m_packet.getAddress() != null) {
                                String recvData = new String(inputBuf, 0, m_packet.getLength(), "UTF-8");
                                Log.d(TAG, "UdpBroadcastReceiveThread: receive.data=" + recvData);

                                if (recvData.indexOf(BROADCAST_ACTION) != -1) {
                                    String address = recvData.substring(recvData.indexOf(",") + 1);
                                    sendMessage(MSG_SEARCH_BOX_FOUND, address);

                                    Log.d(TAG, "http.service broadcast received,address=" + address);
                                }
                            }
                        }

                        // Pauses 3 s between packets; each following receive can again wait up to
                        // the 30 s timeout.
                        Thread.sleep(3000);
                    } catch (SocketTimeoutException ex) { //接收超时
                        sendMessage(MSG_SEARCH_BOX_NOT_FOUND, null);

                        Log.w(TAG, "receive http.service broadcast timeout. ");

                        break;
                    } catch (Exception ex) {
                        sendMessage(MSG_SEARCH_BOX_FAILED, null);

                        Log.e(TAG, "receive http.service broadcast failed. ", ex);

                        break;
                    }
                }

                // Leaves the group and closes the socket before the multicast lock is released;
                // errors during this cleanup are ignored.
                try {
                    if (m_sock != null) {
                        Log.d(TAG, "close broadcast receiver.");
                        m_sock.leaveGroup(m_inetAddress);
                        m_sock.close();
                        m_sock = null;
                    }
                } catch (Exception ex) {
                }

                m_isBroadcastReceiveThreadRunning = false;

                m_multicastLock.release();
            } else {
                sendMessage(MSG_SEARCH_BOX_DEVICE_ERROR, null);

                m_isBroadcastReceiveThreadRunning = false;
            }

            Looper.loop();
        }
    }

    @Deprecated
    private void startUdpBroadcastReceiveThread() {
        if (!m_isBroadcastReceiveThreadRunning) {
            Log.d(TAG, "startUdpBroadcastReceiveThread: start broadcast receive thread.");

            new UdpBroadcastReceiveThread().start();

        } else {
            Log.d(TAG, "startUdpBroadcastReceiveThread: broadcast receive thread already running");
        }
    }

    @Deprecated
    private void stopUdpBroadcastReceiveThread() {

    }

    /**
     * About every 5 s it compares the clock with the last box announcement. After 15000 ms or more
     * of silence it clears the timestamp, the found flag, the availability flag and the address.
     * For example, with the last announcement at t=0, the first check at 15 s or later expires the
     * box. The page is not called; it sees the change only through the bridge getters.
     */
    private class BoxServiceWatcher extends Thread {
        @Override
        public void run() {
            Looper.prepare();

            while (!isInterrupted()) {
                try {
                    if (m_lastBoxRegisterTime != null) {
                        long timeDiff = new Date().getTime() - m_lastBoxRegisterTime.getTime();

                        Log.d(TAG, "BoxServiceWatcher: check service avaliable, time.diff="+timeDiff);

                        if (timeDiff >= 15000) { //超时
                            m_lastBoxRegisterTime = null;
                            m_foundBox = false;
                            m_httpServerAvaliable = false;
                            m_httpServerAddress = null;

                            Log.d(TAG, "BoxServiceWatcher: check timeout, so service unavailable.");
                        }
                    } else {
                        Log.d(TAG, "BoxServiceWatcher: checking skipped, last.time is null. ");
                    }

                    // The interrupt from stopBoxServiceWatcher makes this sleep throw
                    // InterruptedException, which ends the loop.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    Log.d(TAG, "BoxServiceWatcher: thread interrupted.");

                    break;
                }
            }
            Looper.myLooper().quit(); //nothing is posted here: loop() returns and the thread ends
            Looper.loop();
        }
    }

    /**
     * Records that start was called, since a Thread object can be started only once.
     */
    private boolean m_isBoxServiceWatcherRunning = false;
    private BoxServiceWatcher m_boxServiceWatcher = null;

    /**
     * Creates the thread on first use; the flag keeps a second call from starting it again.
     */
    private void startBoxServiceWatcher() {
        if (m_boxServiceWatcher == null) {
            m_boxServiceWatcher = new BoxServiceWatcher();
        }

        if (!m_isBoxServiceWatcherRunning) {
            m_boxServiceWatcher.start();

            m_isBoxServiceWatcherRunning = true;

            Log.d(TAG, "startBoxServiceWatcher: start thread success.");
        } else {
            Log.d(TAG, "startBoxServiceWatcher: thread already running.");
        }
    }

    /**
     * The interrupt wakes the watcher's sleep, so it exits within one pass of its loop; the flag
     * is cleared in every case.
     */
    private void stopBoxServiceWatcher() {
        if (m_boxServiceWatcher != null) {
            if (m_isBoxServiceWatcherRunning) {
                m_boxServiceWatcher.interrupt();
            }
        }
        m_isBoxServiceWatcherRunning = false;
    }

    /**
     * Shows a prompt only when location services are off. The settings button opens the system
     * location settings, and the cancel button just closes the dialog.
     */
    private void checkOrOpenLocationService() {
        if (!LocationServiceHelper.isLocationServiceEnabled(MainActivityWithHotspot.this)) {
            AlertDialog dialog = new AlertDialog.Builder(MainActivityWithHotspot.this)
                    .setTitle("提示")
                    .setMessage("检测到位置服务尚未开启，您将无法使用船佳宝提供的所有功能，是否马上开启?")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LocationServiceHelper.openLocationSettings(MainActivityWithHotspot.this);
                }
            }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) { }
            }).create();

            dialog.show();
        }
    }

    /**
     * The back key never moves back through WebView history. Two presses within 2000 ms exit: a
     * press at t=0 shows the toast and one at t=1500 finishes, but one at t=2500 shows the toast
     * again and restarts the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if((System.currentTimeMillis()-m_exitTime)> WELCOME_DISPLAY_INTERVAL/2){
                Toast.makeText(this, "再按一次返回键退出船佳宝", Toast.LENGTH_SHORT).show();
                m_exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the activity while on the box's Wi-Fi turns Wi-Fi off completely. This resets
        // m_foundBox and, through the disconnected receiver, calls the page's disconnected
        // callback if one was stored.
        if (checkCurrWifiHotspotIsBox()) {
            Log.d(TAG, "onStop: checkCurrWifiHotspotIsBox=true, disconnectWifi......");

            disconnectWifi();
        } else {
            Log.d(TAG, "onStop: checkCurrWifiHotspotIsBox=false...");
        }
        super.onStop();

        stopLocation();
    }

    @Override
    protected void onPause() {
        // Updates stop whenever the activity leaves the foreground; onResume restarts them only if
        // the page asked for location.
        super.onPause();

        stopLocation();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: app resume................");
        super.onResume();

        if (m_isLocationServiceEnabled)
            startLocation();
    }

    /**
     * Stops the watcher, then unregisters each receiver in its own try so that one failure does
     * not skip the rest. After that the WebView is stopped and destroyed, the Volley queue is
     * stopped, the database is closed, and the UDP listener is removed before the server stops.
     */
    @Override
    protected void onDestroy() {
        stopBoxServiceWatcher();

        try {
            unregisterWifiReceiver();
        } catch (Exception ex) {}

        try {
            unregisterWifiDisconnectedReceiver();
        } catch (Exception ex) {}

        try {
            unregisterWifiHotspotDisabledReceiver();
        } catch (Exception ex) {}

        try {
            unregisterWifiEnabledForScanReceiver();
        } catch (Exception ex) {}

        try {
            unregisterScreenReceiver();
        } catch (Exception ex) {}

        NetworkUtils.prepareWifiScan(MainActivityWithHotspot.this);

        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }

        if (m_scriptBridge != null) {
            m_scriptBridge.m_queue.stop();
        }

        if (m_database != null) {
            m_database.close();
        }

        if (m_udpServer != null) {
            m_udpServer.removeListener(m_udpServerEventListener);
            m_udpServer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        //禁止app字体大小跟随系统字体大小调节
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Repeats the density step from onCreate, because onCreate does not run again when the
        // activity restarts.
        m.scaledDensity = m.density;

        super.onRestart();

    }

    //重写 onTrimMemory 方法
    @Override
    public void onTrimMemory(int level) {
        // Every trim level only breaks, so the superclass alone handles memory trimming.
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                // app切入后台
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                break;

            case TRIM_MEMORY_COMPLETE:
                break;

            case TRIM_MEMORY_RUNNING_LOW:
                break;

            case TRIM_MEMORY_MODERATE:
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                break;

            case TRIM_MEMORY_BACKGROUND:
                break;

            default:
                break;
        }
    }
}
