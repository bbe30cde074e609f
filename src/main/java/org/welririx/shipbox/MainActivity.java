/*
 * Runs the app as a single activity around a WebView. A welcome layout is shown for a fixed delay,
 * then the main layout is built and the WebView loads either a wizard page on first run or a page
 * picked from the current network. Pages drive native features through a JavaScript bridge object,
 * and native results flow back by loading javascript: URLs that call a page function by name. Box
 * discovery uses Wi-Fi scans, connectivity broadcasts or a multicast listener thread, and each
 * reports to one main-thread Handler. Location fixes feed a second Handler, which checks a local
 * points database for nearby entries and alarms; that database is replaced when a broadcast
 * reports a newer version and the download completes.
 */
package org.welririx.shipbox;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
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

import io.netty.util.internal.StringUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.welririx.utils.AlarmSoundPlayer;
import org.welririx.utils.HttpTransferHelper;
import org.welririx.utils.HttpTransferHelper.DownloadTaskInfo;
import org.welririx.utils.LocationServiceHelper;
import org.welririx.utils.NetworkUtils;
import org.welririx.utils.PhoneSmsHelper;
import org.welririx.utils.PhotoStorage;
import org.welririx.utils.StoragePaths;
import org.welririx.utils.UriFileResolver;
import org.welririx.database.model.NaviPoint;
import org.welririx.database.model.NaviVersion;
import org.welririx.database.ShipBoxDatabase;
import org.welririx.database.NaviDatabase;
import org.welririx.geo.GeoUtil;
import org.welririx.controls.VideoChromeClient;
import org.welririx.controls.VideoEnabledWebView;
import org.welririx.services.UpdateService;
import org.welririx.services.protocols.AlarmParam;

/**
 * Most state lives in fields declared after the inner types. Receivers, threads and the bridge all
 * read and write those fields, so their values depend on which callbacks have already run.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity {

    /**
     * Each call replaces the resources' configuration with a default one before returning it.
     * Settings such as the font scale therefore come from defaults and not from the system
     * settings. Together with the scaledDensity override in onCreate, this keeps text sizes fixed.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

    /**
     * Routes link clicks through the custom WebView, shows the bundled error page when a load
     * fails, and starts page videos once a page finishes loading.
     */
    class CustomerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops WebView from loading the URL itself; the custom view decides
            // what to do. It gets the web server base and the network-based start page, both
            // computed fresh on each click.
            webView.followLink(url, UpdateService.getWwwServer(), getMainPageUrlFromNetwork());
            return true ;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Before the error asset loads, the sequence stops the failed load, blanks the view
            // and steps back in history when possible. This way the failed URL is not the page
            // left showing.
            Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show();
            try {
                view.stopLoading();
            } catch (Exception e) {
            }
            try {
                view.clearView();
            } catch (Exception e) {
            }
            if (view.canGoBack()) {
                view.goBack();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(TAG, "CustomerWebViewClient::onReceivedError: status="+errorCode+",description="+description+",url="+failingUrl);
            view.loadUrl(ERROR_PAGE_URL);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Injected into every finished page, including the error and wizard assets. It calls
            // play() on each video element and does nothing when a page has none.
            view.loadUrl("javascript:(function() { var videos = document.getElementsByTagName('video'); for(var i=0;i<videos.length;i++){videos[i].play();}})()");
        }
    }

    /**
     * Shows the welcome layout and defers the real setup. A helper thread sleeps for the welcome
     * interval, then messages a Handler built here on the main thread, so initMainActivity runs on
     * the UI thread about 4000 ms later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        dm.scaledDensity = dm.density; //scaledDensity 强制设置为 density

        //不锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_welcome);
        // Writes the system Wi-Fi sleep policy so the radio stays on while the screen is off.
        // Writing to Settings.System needs the write-settings permission.
        Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);

        // A Handler binds to the looper of the thread that creates it, here the main thread. That
        // is why the worker thread below can post the timeout to it.
        m_launchHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if(msg.what == MSG_WELCOME_TIMEOUT) {
                    initMainActivity();
                }
            }
        };

        //显示WELCOME界面
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is ignored and the timeout message is still sent, so
                    // the main layout is always reached.
                    Thread.sleep(WELCOME_DISPLAY_INTERVAL);
                } catch (InterruptedException e) {
                }
                m_launchHandler.sendEmptyMessage(MSG_WELCOME_TIMEOUT);
            }
        }).start();
    }

    /**
     * Must run after setContentView of the main layout, since every view here is looked up by id
     * in that layout.
     */
    private void initWebView() {
        webView = (VideoEnabledWebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setJavaScriptEnabled(true);
        // No cache combined with DOM storage means pages are fetched fresh each time while their
        // local storage persists.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true); //定位
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        webView.setInitialScale(0); //默认0缩放比例

        webView.setWebViewClient(new CustomerWebViewClient());
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The chrome client moves full-screen video into videoLayout and hides nonVideoLayout. The
        // empty progress override drops progress reporting.
        webChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        // Entering fullscreen video forces landscape, full-screen and keep-screen-on, and dims the
        // system bars. Leaving it reverses each flag and returns to portrait, so the window's own
        // keep-screen-on flag is cleared here as well.
        webChromeClient.setOnToggledFullscreen(new VideoChromeClient.ToggledFullscreenListener() {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                if (fullscreen)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //横屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //不锁屏
                    getWindow().setAttributes(attrs);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //竖屏
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);//显示
                    }
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);

        webView.clearHistory();

        //设置SCRIPT调用接口
        m_scriptBridge = new ShipBoxScriptBridge(this);
        // Pages reach the bridge as a global object with this name. Only methods marked
        // @JavascriptInterface can be called from script, and they run on the WebView's bridge
        // thread, not the UI thread.
        webView.addJavascriptInterface(m_scriptBridge, "shipboxScriptBridge");
    }

    /**
     * Derives both database file paths under the storage root. The database is opened only if the
     * root folder and the main file already exist; otherwise m_naviDatabase stays null and
     * location alarms skip their query. For a root of /sdcard the files are
     * /sdcard/navi/db/navi.db and /sdcard/navi/db/navi.db.update. When no storage path is
     * returned, both File fields keep their earlier values.
     */
    private void initNaviDB() {
        String storagePath = StoragePaths.getStoragePath(this, false);
        if(storagePath != null) {
            String naviRootPath = storagePath + NAVI_DB_FILE_PATH;
            File naviRootPathFile = new File(naviRootPath);
            String naviFilePath = naviRootPath + File.separator + "db" + File.separator;
            m_naviDBFile = new File(naviFilePath + NAVI_DB_FILE_NAME);
            m_naviDBUpdateFile = new File(naviFilePath + NAVI_DB_UPDATE_FILE_NAME);
            // A folder missing on first start is created here. The database stays closed until a
            // download supplies the file and this method runs again.
            if (!naviRootPathFile.exists()) {
                boolean res = naviRootPathFile.mkdirs();
                Log.d(TAG, "initNaviDB: navi.path not exists. mkdir="+res);
                m_naviDatabase = null;
            } else {
                if(m_naviDBFile.exists()) {
                    m_naviDatabase = NaviDatabase.open(this, NAVI_DB_FILE_NAME, naviRootPath);
                } else {
                    m_naviDatabase = null;
                }
            }
        }
    }

    /**
     * Order matters. The main layout must be set before initWebView looks up its views. The
     * database files must be known before the update receiver can install a download. The
     * multicast lock must exist before a page can start the broadcast listener.
     */
    private void initMainActivity() {
        setContentView(R.layout.activity_main);

        //init navi db
        initNaviDB();

        //start update service
        startUpdateService();

        //init webview
        initWebView();

        m_httpServerAvaliable = false;

        //init database
        m_database = ShipBoxDatabase.getInstance(this);

        //screen receiver
        registerScreenReceiver();

        //navi db update receiver
        registerNaviDBUpdateReceiver();

        //load notification player
        m_notificationPlayer = AlarmSoundPlayer.createPlayer(this);

        //multicast lock
        m_multicastLock = NetworkUtils.createMulticastLock(this);

        // The first-run check also clears its flag, so the wizard page appears only once. From the
        // wizard, launchApp on the bridge leads to launchApplication.
        if (checkIsFirstRunning()) {
            processFirstRunning();
        } else {
            this.launchApplication();
        }
    }

    /**
     * Posting to the WebView runs the load on the UI thread, even when this method is reached from
     * the bridge thread through launchApp.
     */
    private void launchApplication() {
        //dispatch url
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getMainPageUrlFromNetwork());
            }
        });

        //init wifi
        initWifiFeature();
    }

    /**
     * Idempotent: the manager and the three receiver objects are created on the first call and
     * reused afterwards. Registration happens elsewhere, as each search step needs it.
     */
    private void initWifiFeature() {
        if (m_wifiManager == null) {
            m_wifiManager = NetworkUtils.getWifiManager(this); //get wifi service

            //wifi broadcast receiver
            m_wifiReceiver = new WifiReceiver();
            m_wifiDisconnectedReceiver = new WifiDisconnectedReceiver();
            m_wifiEnabledForScanReceiver = new wifiEnabledForScanReceiver();
        }
    }

    /**
     * The receiver takes scan results, Wi-Fi and hotspot state, signal strength, network state and
     * connectivity changes. The flag keeps it from being registered twice, and nothing is
     * registered before initWifiFeature has created the receiver.
     */
    private void registerWifiReceiver() {
        Log.d(TAG, "registerWifiReceiver: ......");
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (!m_wifiReceiverRegistered) {
            if (m_wifiReceiver != null) {
                registerReceiver(m_wifiReceiver, filter);
                m_wifiReceiverRegistered = true;
            }
        }
    }

    /**
     * The flag is cleared only when unregistration succeeds. An exception from unregisterReceiver
     * is swallowed and leaves the flag set.
     */
    private void unregisterWifiReceiver() {
        Log.d(TAG, "unregisterWifiReceiver: ......");
        if (m_wifiReceiverRegistered) {
            if (m_wifiReceiver != null) {
                try {
                    unregisterReceiver(m_wifiReceiver);
                    m_wifiReceiverRegistered = false;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Registered each time disconnectWifi turns Wi-Fi off. It is unregistered when the disabled
     * state is reported, or in onDestroy, where the exception for a receiver that is not
     * registered is swallowed.
     */
    private void registerWifiDisconnectedReceiver() {
        if(m_wifiDisconnectedReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(m_wifiDisconnectedReceiver, filter);
        }
    }

    private void unregistWifiDisconnectedReceiver() {
        try {
            unregisterReceiver(m_wifiDisconnectedReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Shown instead of the main page on first start. Wi-Fi objects are not set up on this path.
     */
    private void processFirstRunning() {
        webView.loadUrl(WIZARD_PAGE_URL);
    }

    /**
     * Reads the flag with a default of true, so a fresh install or cleared data counts as first
     * run. commit writes false synchronously before true is returned, so any later start returns
     * false.
     */
    private boolean checkIsFirstRunning() {
        SharedPreferences settings = getSharedPreferences(SHARE_APP_TAG, MODE_PRIVATE);
        boolean isFirstRunning = settings.getBoolean(SHARE_VAR_IS_FIRST_RUNNING, true);
        SharedPreferences.Editor editor = settings.edit();
        boolean ret = false;
        if (isFirstRunning) {
            editor.putBoolean(SHARE_VAR_IS_FIRST_RUNNING, false);
            editor.commit();
            ret = true;
            Log.d(TAG, "checkIsFirstRunning: true.");
        } else {
            Log.d(TAG, "checkIsFirstRunning: false.");
        }
        return ret;
    }

    /**
     * True only when the device is online over Wi-Fi and the current SSID contains the hotspot
     * name. Using contains rather than equals lets a quoted SSID, as the platform reports it,
     * still match.
     */
    private boolean checkCurrWifiHotspotIsBox() {
        if (NetworkUtils.isNetworkConnected(this)) {
            int connectedType = NetworkUtils.getConnectedType(this);
            if (connectedType == ConnectivityManager.TYPE_WIFI) {
                String wifiSsid = NetworkUtils.getWifiSsid(this);
                Log.d(TAG, "getMainPageUrlFromNetwork: wifi_ssid=" + wifiSsid);
                if (wifiSsid != null && wifiSsid.contains(WIFI_HOTSPOT_SSID)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Turns Wi-Fi off only when it is on. The disabled-state receiver then reports back through
     * MSG_DISCONNECT_WIFI_SUCCESS, which calls the page's disconnected callback. When Wi-Fi is
     * already off, nothing is registered and no callback fires. Clearing m_foundBox lets the next
     * scan look for the box again.
     */
    private void disconnectWifi() {
        initWifiFeature(); //the first run shows the wizard before launchApplication sets Wi-Fi up
        if(m_wifiManager.isWifiEnabled()) {
            registerWifiDisconnectedReceiver();
            m_wifiManager.setWifiEnabled(false);
            m_foundBox = false; //找到盒子标志
        }
    }

    private String getMainPageUrlFromNetwork() {
        //检查网络是否可用
        String url;
        if (NetworkUtils.isNetworkConnected(this)) {
            int connectedType = NetworkUtils.getConnectedType(this);
            if (connectedType == ConnectivityManager.TYPE_MOBILE) {
                url = UpdateService.getWwwServer() + MAIN_WWW_PAGE_PATH;
                Log.d(TAG, "getMainPageUrlFromNetwork: connectedType is mobile.");
            } else if (connectedType == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "getMainPageUrlFromNetwork: connectedType is wifi.");
                String wifiSsid = NetworkUtils.getWifiSsid(this);
                Log.d(TAG, "getMainPageUrlFromNetwork: wifi_ssid="+wifiSsid);
                if(wifiSsid!=null && wifiSsid.contains(WIFI_HOTSPOT_SSID)) {
                    String httpServerAddress = NetworkUtils.formatIpAddress(NetworkUtils.getServerIpAddress(this)) + ":" + BOX_PORT;
                    url = "http://" + httpServerAddress + MAIN_BOX_PAGE_URL;
                    Log.d(TAG, "getMainPageUrlFromNetwork: hotspot is ShipBoxCenter. url="+url);
                } else {
                    Log.d(TAG, "getMainPageUrlFromNetwork: hotspot is not ShipBoxCenter.");
                    url = UpdateService.getWwwServer() + MAIN_WWW_PAGE_PATH;
                }
            } else {
                url = ERROR_PAGE_URL;
                Log.d(TAG, "getMainPageUrlFromNetwork: unknown connectedType, connectedType="+connectedType);
            }
        } else {
            url = ERROR_PAGE_URL;
            Log.d(TAG, "getMainPageUrlFromNetwork: checkNetworkConnected = false");
        }
        return url;
    }

    /**
     * Builds the location client once and registers the shared listener before setting options;
     * later calls keep the existing client and its options. Once started, the client reports
     * bd09ll coordinates every 5000 ms.
     */
    private void initLocation() {
        if(m_locationClient == null) {
            m_locationClient = new LocationClient(getApplicationContext());
            m_locationClient.registerLocationListener(m_bdLocationListener);    //注册监听函数
            LocationClientOption locationOption = new LocationClientOption();
            locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//高精度模式
            locationOption.setCoorType("bd09ll");//坐标类型，百度bd0911,国测局gcj02
            locationOption.setScanSpan(5000); //扫描间隔
            locationOption.setIsNeedAddress(true);//需要详细地址位置
            locationOption.setOpenGps(true);//gps
            locationOption.setLocationNotify(true);//扫描到有效的GPS结果是立刻返回
            locationOption.setIsNeedLocationDescribe(true);//地址位置描述
            locationOption.setIsNeedLocationPoiList(true);// 需要POI地址位置
            locationOption.setIgnoreKillProcess(false);
            locationOption.SetIgnoreCacheException(false);
            locationOption.setEnableSimulateGps(false);// 不需要模拟
            m_locationClient.setLocOption(locationOption);
            Log.d(TAG, "initLocation: set option success...");
        }
    }

    /**
     * Both start and stop are guarded by isStarted, so pause, stop and resume can call them in any
     * order without double starts.
     */
    private void startLocation() {
        if(m_locationClient != null && !m_locationClient.isStarted()) {
            m_locationClient.start();
            Log.d(TAG, "startLocation: success...");
        }
    }

    private void stopLocation() {
        if(m_locationClient != null && m_locationClient.isStarted()) {
            m_locationClient.stop();
            Log.d(TAG, "stopLocation: success...");
        }
    }

    /**
     * Started on each initMainActivity. UpdateService supplies the web server base used for page
     * URLs and image uploads.
     */
    private void startUpdateService() {
        Intent intent = new Intent();
        intent.setClass(this, UpdateService.class);
        startService(intent);
    }

    //转义后放入单引号的JS字符串
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the escapes added afterwards are not escaped again.
        // For the input it's, the quote becomes a backslash followed by a quote. A line break
        // becomes the two characters backslash and n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Builds a javascript: URL that calls the named page function only when it exists, passing
     * every argument as a quoted, escaped string. For funcName cb and arguments x and it's, the
     * script is javascript:if(typeof(cb) == 'function') { cb('x','it\'s'); }. A null argument
     * arrives as the string 'null', and no arguments give cb(). Nothing happens before the WebView
     * exists.
     */
    private void callWebViewJsFunction(String funcName, String ... args) {
        if(funcName == null) {
            Log.d(TAG, "callWebViewJsFunction: failed, funcName is null.");
            return;
        }

        if (webView != null) {
            final StringBuilder scriptBuilder = new StringBuilder();
            scriptBuilder.append("javascript:");
            scriptBuilder.append("if(typeof(").append(funcName).append(") == 'function') { ");
            scriptBuilder.append(funcName).append("(");
            if(args != null) {
                int len = args.length;
                for (int i = 0; i < len; i++) {
                    String arg = args[i];
                    scriptBuilder.append("'").append(escapeJsString(arg)).append("'");
                    if (i < len - 1) {
                        scriptBuilder.append(",");
                    }
                }
            }
            scriptBuilder.append("); }");
            Log.d(TAG, "callWebViewJsFunction: "+scriptBuilder.toString());

            //notify webview
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that callers on worker threads, handlers and receivers all load
                    // the script on the UI thread, as WebView requires.
                    webView.loadUrl(scriptBuilder.toString());
                }
            });
        }
    }

    /**
     * A generic event channel: the page function shipBoxCallback receives the event type and value
     * as two strings.
     */
    private void notifyJsEvent(String eventType, String eventValue) {
        callWebViewJsFunction("shipBoxCallback", eventType, eventValue);
    }

    /**
     * An empty address tells the page the search ended without finding a box.
     */
    private void notifyJsBoxFound(String httpServerAddress) {
        callWebViewJsFunction(m_searchServerCallbackMethodName, httpServerAddress);
    }

    /**
     * Uses the second callback name given to searchAndConnectServer. A null name is logged and
     * dropped by callWebViewJsFunction.
     */
    private void notifyJsBoxConnected(String httpServerAddress) {
        callWebViewJsFunction(m_boxConnectedCallbackMethodName, httpServerAddress);
    }

    /**
     * Calls the name stored by disconnectServer with no arguments.
     */
    private void notifyJsDisconnected() {
        callWebViewJsFunction(m_disconnectedCallbackMethodName);
    }

    /**
     * Forwards portrait and landscape to the page as ORIENTATION_CHANGED events. Any other
     * orientation value sends nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged,orientation="+newConfig.orientation);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_LANDSCAPE);
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The same scaledDensity override as in onCreate, applied again each time the activity comes
     * back from being stopped.
     */
    @Override
    protected void onRestart() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        dm.scaledDensity = dm.density; //scaledDensity 强制设置为 density
        super.onRestart();
    }

    /**
     * Back needs two presses within 2000 ms to finish. A press at 10000 ms shows the hint and
     * stores the time. A second press at 11500 ms finishes the activity, while one at 12500 ms
     * only shows the hint again. Back is consumed in both cases, so it never walks the WebView
     * history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if((System.currentTimeMillis() - m_exitTime) > 2000){
                Toast.makeText(this, "再按一次返回键退出船家宝", Toast.LENGTH_SHORT).show();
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

    /**
     * Leaving the screen while on the box hotspot turns Wi-Fi off, so the device does not stay
     * joined to the box in the background. Location updates stop as well.
     */
    @Override
    protected void onStop() {
        if(checkCurrWifiHotspotIsBox()) {
            Log.d(TAG, "onStop: checkCurrWifiHotspotIsBox=true, disconnectWifi......");
            disconnectWifi();
        } else {
            Log.d(TAG, "onStop: checkCurrWifiHotspotIsBox=false...");
        }
        super.onStop();
        this.stopLocation();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: app pause................");
        super.onPause();
        this.stopLocation();
    }

    /**
     * Location restarts only if a page started the location service and has not stopped it.
     * onPause always stops it.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: app resume................");
        super.onResume();
        if (m_isLocationServiceEnabled) {
            this.startLocation();
        }
    }

    /**
     * The unregister calls swallow the exception thrown for receivers that were never registered,
     * so teardown works whichever search paths ran. The WebView is destroyed before the databases
     * are closed.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        //stop wifi scan thread
        unregisterWifiReceiver();

        //stop screen receiver
        unregisterScreenReceiver();
        unregisterWifiEnabledForScanReceiver();
        unregistWifiDisconnectedReceiver();

        //stop receiver
        unregisterNaviDBUpdateReceiver();

        //destroy web view
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }

        //stop the bridge's request queue
        if (m_scriptBridge != null) {
            // Stops the Volley queue's dispatcher threads so no further remote requests are sent.
            m_scriptBridge.m_queue.stop();
        }

        //close database
        if(m_database != null) {
            m_database.close();
        }

        //close navi database
        if(m_naviDatabase != null) {
            m_naviDatabase.close();
        }

        //release alarm player
        if(m_notificationPlayer != null) {
            m_notificationPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                break;
        }
    }

    /**
     * Listens once on a multicast group for a box announcement. It joins the group on the
     * interface NetworkUtils picks, waits up to 30 seconds for a datagram holding the action
     * string, and reports the outcome to m_boxSearchHandler. The thread ends after the first
     * announcement, a timeout or any error.
     */
    private class UdpBroadcastReceiveThread extends Thread
    {
        public static final String BROADCAST_IP = "234.0.1.5";
        public static final int BROADCAST_PORT = 38105;
        public static final String BROADCAST_ACTION = "SHIPBOX.HTTP_BROADCAST_ACTION";

        private InetAddress m_inetAddress = null;
        private MulticastSocket m_sock = null;
        private DatagramPacket m_packet = null;

        public UdpBroadcastReceiveThread() {
            super();
        }

        /**
         * Returns false without opening a socket when no interface is found. An IOException while
         * joining is logged and also returns false, which run reports as
         * MSG_SEARCH_BOX_DEVICE_ERROR.
         */
        private boolean init() {
            boolean ret = false;
            try {
                NetworkInterface iface = NetworkUtils.getNetworkInterface(MainActivity.this);
                if (iface != null) {
                    Log.d(TAG, "init broadcast receiver:iface found, name=" + iface.getName());
                    m_inetAddress = InetAddress.getByName(BROADCAST_IP);
                    m_sock = new MulticastSocket(BROADCAST_PORT);
                    // Each receive call waits at most 30000 ms; the timeout surfaces in run as a
                    // SocketTimeoutException.
                    m_sock.setSoTimeout(30000);
                    m_sock.joinGroup(new InetSocketAddress(m_inetAddress, BROADCAST_PORT), iface);
                    Log.d(TAG, "init broadcast receiver success.");
                    ret = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "init broadcast receiver failed.", e);
            }
            return ret;
        }

        /**
         * Each call creates a new Message that carries the outcome to the main thread, where
         * m_boxSearchHandler handles it.
         */
        private void sendMessage(int messageType, Object obj) {
            Message msg = new Message();
            msg.what = messageType;
            msg.obj = obj;
            m_boxSearchHandler.sendMessage(msg);
        }

        @Override
        public void run() {
            Looper.prepare();

            if (init()) {
                m_isBroadcastReceiveThreadRunning = true;
                // The multicast lock lets the Wi-Fi stack deliver group packets while the socket
                // listens. It is released after the receive loop, whichever way the loop ends.
                m_multicastLock.acquire();
                final byte[] buf = new byte[1024];
                Log.d(TAG, "start broadcast receiver.");
                sendMessage(MSG_SEARCH_BOX_START, null);

                while (!isInterrupted()) {
                    try {
                        // One 1024-byte buffer is reused for every receive; a longer datagram is
                        // cut to the buffer size.
                        m_packet = new DatagramPacket(buf, buf.length);
                        if(m_sock != null) {
                            m_sock.receive(m_packet);
                        } else {
                            continue;
                        }

                        if (m_packet.getAddress() == null) {
                            continue;
                        }

                        String address = new String(buf, 0, m_packet.getLength(), "UTF-8");
                        // A datagram without the action string is ignored, and the next receive
                        // starts with a fresh timeout.
                        if (address.indexOf(BROADCAST_ACTION) == -1) {
                            continue;
                        }

                        address = address.substring(address.indexOf(",") + 1);
                        sendMessage(MSG_SEARCH_BOX_FOUND, address);

                        Log.d(TAG, "http.service broadcast received,address=" + address);
                        break;
                    } catch (SocketTimeoutException se) {
                        sendMessage(MSG_SEARCH_BOX_NOT_FOUND, null);
                        Log.w(TAG, "receive http.service broadcast timeout. ");
                        break;
                    } catch (Exception ex) {
                        // Closing the socket from stopUdpBroadcastReceiveThread lands here as a
                        // socket error. A stopped search therefore reports MSG_SEARCH_BOX_FAILED,
                        // which the handler ignores.
                        sendMessage(MSG_SEARCH_BOX_FAILED, null);
                        Log.e(TAG, "receive http.service broadcast failed. ", ex);
                        break;
                    }

                }

                // Stopping closes the socket without clearing the field, so leaveGroup can throw
                // here. The exception is swallowed, and the running flag and the lock are still
                // reset.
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
                Looper.myLooper().quit(); //nothing is posted here: loop() returns and the thread ends
                Looper.loop();
            } else {
                sendMessage(MSG_SEARCH_BOX_DEVICE_ERROR, null);
                m_isBroadcastReceiveThreadRunning = false;
                Looper.myLooper().quit();
                Looper.loop();
            }
        }
    }

    /**
     * All box search and Wi-Fi results arrive here on the main thread, so the server address
     * fields and page callbacks change from one thread. Both found and connected mark the server
     * available. Not found and connected also drop the Wi-Fi receiver.
     */
    @SuppressLint("HandlerLeak")
    private Handler m_boxSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH_BOX_NOT_FOUND) {
                Log.d(TAG, "handleMessage: MSG_SEARCH_BOX_NOT_FOUND,will stop searching.");
                unregisterWifiReceiver();
                // Unregistering here stops later scan results from restarting the search after a
                // miss.
                notifyJsBoxFound("");
            } else if(msg.what == MSG_SEARCH_BOX_FOUND) {
                m_httpServerAvaliable = true;
                m_httpServerAddress = msg.obj.toString();
                notifyJsBoxFound(m_httpServerAddress);
                Toast.makeText(MainActivity.this, "搜索到船佳宝中心,正在连接.", Toast.LENGTH_LONG).show();
            } else if (msg.what == MSG_SEARCH_BOX_FAILED || msg.what == MSG_SEARCH_BOX_DEVICE_ERROR) {
            } else if (msg.what == MSG_CONNECT_BOX_SUCCESS) {
                m_httpServerAvaliable = true;
                m_httpServerAddress = msg.obj.toString();
                notifyJsBoxConnected(m_httpServerAddress);
                Log.d(TAG, "handleMessage: MSG_CONNECT_BOX_SUCCESS, address="+m_httpServerAddress);
                // Once connected, the Wi-Fi receiver is dropped, so later connectivity changes no
                // longer repost this message.
                unregisterWifiReceiver(); //注销接收器
            } else if(msg.what == MSG_DISCONNECT_WIFI_SUCCESS) {
                Log.d(TAG, "handleMessage: MSG_DISCONNECT_WIFI_SUCCESS, address="+m_httpServerAddress);
                notifyJsDisconnected();
                unregistWifiDisconnectedReceiver();
            }
        }
    };

    /**
     * Drives the scan-and-join search. Scan results look for the hotspot and join it. A later
     * connectivity change either confirms the join with MSG_CONNECT_BOX_SUCCESS or, while a search
     * is active, starts another scan.
     */
    private final class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 0);
                Log.d(TAG, "WifiReceiver::onReceive: action=WIFI_AP_STATE_CHANGED, state="+state);
                if (state == 13) { //热点已开启
                    webView.loadUrl(getMainPageUrlFromNetwork());
                }
            } else if(intent.getAction().equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                //WIFI SCAN_RESULTS
                if (m_wifiScanRunning) {
                    Log.d(TAG, "WifiReceiver::onReceive action=SCAN_RESULTS_AVAILABLE_ACTION, wifiScanning already running, skipped.");
                } else {
                    // After a box result, the remaining scan broadcasts are ignored until a new
                    // scan attempt or a Wi-Fi shutdown clears the flag.
                    if (m_foundBox) {
                        Log.d(TAG, "WifiReceiver::onReceive action=SCAN_RESULTS_AVAILABLE_ACTION, box.service already found, skipped.");
                        return;
                    }
                    // The flag brackets the synchronous processing, so connectivity changes in the
                    // meantime do not start a rescan.
                    m_wifiScanRunning = true;
                    //wifi scan available
                    List<ScanResult> wifiList = m_wifiManager.getScanResults();//得到网络列表
                    if (wifiList == null || wifiList.size() == 0) {
                        Log.d(TAG, "WifiReceiver::onReceive: action=SCAN_RESULTS_AVAILABLE_ACTION, wifiList is empty.");
                        m_wifiScanRunning = false;
                    } else {
                        Log.d(TAG, "WifiReceiver::onReceive: action=SCAN_RESULTS_AVAILABLE_ACTION, wifiList.size=" + wifiList.size());
                        processReceiveNewNetworks(wifiList);
                        m_wifiScanRunning = false;
                    }
                }
            } else if(intent.getAction().equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // wifi change
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "WifiReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state="+wifiState);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }

            } else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager = NetworkUtils.getConnectivityManager(MainActivity.this);

                NetworkInfo.State wifiNetworkState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //null without a mobile radio
                NetworkInfo.State mobileNetworkState = mobileNetworkInfo != null ? mobileNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
                Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, wifiState="
                        +wifiNetworkState+",mobileState="+mobileNetworkState);

                // Only a connected Wi-Fi or mobile network is acted on. Disconnecting and other
                // transient states are logged and ignored.
                if (wifiNetworkState == NetworkInfo.State.CONNECTED || mobileNetworkState == NetworkInfo.State.CONNECTED) {
                    boolean isBoxHotspot = checkCurrWifiHotspotIsBox();
                    Log.d(TAG, "WifiReceiver::onReceive: checkCurrWifiHotspotIsBox="+isBoxHotspot);

                    if (isBoxHotspot) {
                        int serverIP = NetworkUtils.getServerIpAddress(MainActivity.this);
                        String ipAddress = NetworkUtils.formatIpAddress(serverIP);
                        String address = ipAddress + ":" + BOX_PORT;
                        Message msg = new Message();
                        msg.what = MSG_CONNECT_BOX_SUCCESS;
                        msg.obj = address;
                        m_boxSearchHandler.sendMessage(msg);
                    } else {
                        // m_isFirstScan stays true until a page calls searchAndConnectServer, so
                        // connectivity changes before any search request never start a scan.
                        if (!m_wifiScanRunning && !m_isFirstScan) {
                            Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, checkCurrWifiHotspotIsBox=false, need to scan again. ");
                            startScanWifi();
                        }
                    }
                } else {
                    Log.d(TAG, "WifiReceiver::onReceive: action=CONNECTIVITY_CHANGE, unknown network state.");
                }
            } else if(intent.getAction().equals(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION)) {
                //rssi changed
            } else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                //network state changed
            }
        }
    }

    /**
     * A one-shot listener used when a search finds Wi-Fi off. Once the radio reports enabled, it
     * removes itself, hands over to the main Wi-Fi receiver and starts the scan that startScanWifi
     * could not.
     */
    private final class wifiEnabledForScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // wifi change
            if(intent.getAction().equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "wifiEnabledForScanReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION,state=" + wifiState);

                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(TAG, "wifiEnabledForScanReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state=enabled, start scan wifi.");
                    // Unregistering first keeps a later enabled broadcast from starting a second
                    // scan. The main receiver is registered before startScan so the results
                    // broadcast is not missed.
                    unregisterWifiEnabledForScanReceiver();
                    registerWifiReceiver();
                    NetworkUtils.prepareHotspot(WIFI_HOTSPOT_SSID, MainActivity.this);
                    m_wifiManager.startScan();
                }
            }
        }
    }

    /**
     * Only the disabled state completes a disconnect; the intermediate states are ignored.
     */
    private final class WifiDisconnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.d(TAG, "WifiDisconnectedReceiver::onReceive: action=WIFI_STATE_CHANGED_ACTION, state="+wifiState);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Message msg = new Message();
                        msg.what = MSG_DISCONNECT_WIFI_SUCCESS;
                        m_boxSearchHandler.sendMessage(msg);
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }
            }
        }
    }

    /**
     * Maps screen on, screen off and unlock to three fixed page function names. Each is called
     * with no arguments, and only if the page defines it.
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

    private final class MyGpsLocationListener {
        public void UpdateLocation(Location location) {
        }

        public void UpdateStatus(String provider, int status, Bundle extras) {
        }

        public void UpdateGPSProviderStatus(int gpsStatus) {
            switch (gpsStatus) {
                default:
                    break;
            }
        }
    }

    /**
     * Valid GPS, network and offline fixes go to the page with their coordinates, and also to the
     * alarm handler. Error types pass 0, 0 with the type code, so the page can tell them apart,
     * and they never reach the alarm.
     */
    private final class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if(location.getLocType() == BDLocation.TypeGpsLocation){
                Log.d(TAG, "onReceiveLocation: type=gps,lon="+location.getLongitude()+",lat="+location.getLatitude());
                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());
                sendHandleMessage(MSG_LOCATION_RECEIVED, location);
            } else if(location.getLocType() == BDLocation.TypeNetWorkLocation){
                Log.d(TAG, "onReceiveLocation: type=network,lon="+location.getLongitude()+",lat="+location.getLatitude());
                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());
                sendHandleMessage(MSG_LOCATION_RECEIVED, location);
            } else if(location.getLocType() == BDLocation.TypeOffLineLocation){
                Log.d(TAG, "onReceiveLocation: type=offline,lon="+location.getLongitude()+",lat="+location.getLatitude());
                notifyJsLocationInterface(location.getLongitude(), location.getLatitude(), location.getLocType());
                sendHandleMessage(MSG_LOCATION_RECEIVED, location);
            } else if(location.getLocType() == BDLocation.TypeServerError){
                Log.d(TAG, "onReceiveLocation: type=serverError");
                notifyJsLocationInterface(0, 0, location.getLocType());
            } else if(location.getLocType() == BDLocation.TypeNetWorkException){
                Log.d(TAG, "onReceiveLocation: type=networkException");
                notifyJsLocationInterface(0, 0, location.getLocType());
            } else if(location.getLocType() == BDLocation.TypeCriteriaException){
                Log.d(TAG, "onReceiveLocation: type=criteriaException");
                notifyJsLocationInterface(0, 0, location.getLocType());
            } else {
                Log.d(TAG, "onReceiveLocation: locType="+location.getLocType());
                notifyJsLocationInterface(0, 0, location.getLocType());
            }
        }

        /**
         * Skipped when no page asked for locations. The numbers are appended unquoted, so the page
         * function receives longitude, latitude and location type as numbers; a fix at 121.5, 31.2
         * calls cb(121.5, 31.2, type).
         */
        private void notifyJsLocationInterface(final double lon, final double lat, final int locType) {
            //通知JS回调函数
            if(m_locationServiceCallbackMethodName!=null && !m_locationServiceCallbackMethodName.isEmpty()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final StringBuilder scriptBuilder = new StringBuilder();
                        scriptBuilder.append("javascript:");
                        scriptBuilder.append("if(typeof(").append(m_locationServiceCallbackMethodName).append(") == 'function') ");
                        scriptBuilder.append(m_locationServiceCallbackMethodName).append("(").append(lon).append(", ").append(lat).append(", ").append(locType).append(");");
                        webView.loadUrl(scriptBuilder.toString());
                    }
                });
            }
        }

        /**
         * Forwards fixes to the alarm handler only while the navigation alarm is enabled; the
         * bridge thread sets that flag.
         */
        private void sendHandleMessage(int msgWhat, BDLocation loc) {
            if(m_isNaviAlarmEnabled) {
                Message msg = new Message();
                msg.what = msgWhat;
                msg.obj = loc;
                m_locationHandler.sendMessage(msg);
            }
        }
    }

    //当前alarm
    private long m_lastAlarmTs = 0;
    /**
     * Both timestamps are epoch seconds owned by the main-thread location handler. Zero means not
     * yet set, which makes the first fix alarm at once.
     */
    private long m_lastAlarmCheckTs = 0;

    /**
     * Runs on the main thread, where the update receiver also runs, so alarm checks, alert map
     * writes and the database swap do not interleave.
     */
    private Handler m_locationHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOCATION_RECEIVED:
                    processLocationReceived(msg);
                    break;
                default:
                    break;
            }
        }

        // Drops each point whose last alert is at least twelve hours old, so that point can alarm
        // again. A point alerted at 1000 s is removed by the first check at or after 44200 s.
        private void checkAlarmExpired(long nowInSeconds) {
            if(m_alermMap != null) {
                Iterator<ConcurrentHashMap.Entry<Integer, Long>> iter = m_alermMap.entrySet().iterator();
                while (iter.hasNext()) {
                    ConcurrentHashMap.Entry<Integer, Long> entry = iter.next();
                    Long ts = entry.getValue();
                    if (nowInSeconds - ts >= 3600 * 12) {
                        iter.remove();
                    }
                }
            }
        }

        // Queries points inside a box around the fix, sized by the alarm parameters. It alerts
        // once for each point not yet in the alert map and joins their titles into one toast.
        // Nothing happens without parameters or without an open points database.
        private void alarm(BDLocation location) {
            if (m_currentAlarmParam == null) {
                return;
            }

            double currLongitude = location.getLongitude();
            double currLatitude = location.getLatitude();

            double minLongitude;
            double maxLongitude;
            double minLatitude;
            double maxLatitude;

            // getBoundingBox takes latitude first and returns minimum latitude, minimum longitude,
            // maximum latitude and maximum longitude in that order. queryInArea takes longitudes
            // before latitudes.
            double[] areas = GeoUtil.getBoundingBox(currLatitude, currLongitude, m_currentAlarmParam.getQueryRadius());
            minLatitude = areas[0];
            minLongitude = areas[1];
            maxLatitude = areas[2];
            maxLongitude = areas[3];

            List<NaviPoint> naviList;
            if(m_naviDatabase != null) {
                //synchronized
                synchronized (m_naviDatabase) {
                    // Locks on the database object, as the update receiver does when closing it
                    // and checkNaviDBUpdateRequired does when reading its version.
                    naviList = m_naviDatabase.queryInArea(minLongitude, maxLongitude, minLatitude, maxLatitude);
                }

                if (naviList == null) {
                    Log.d(TAG, "processLocationReceived: naviList empty, so skipped alarm.");
                } else {
                    int naviListSize = naviList.size();
                    if (naviListSize > 0) {
                        StringBuilder locationBuilder = new StringBuilder();

                        long curLastAlarmTs = System.currentTimeMillis() / 1000L;

                        for (int i = 0; i < naviListSize; i++) {
                            NaviPoint np = naviList.get(i);
                            Log.d(TAG, "processLocationReceived: longitude="+np.getLongitude()+",latitude="+np.getLatitude()+",title="+np.getTitle()+",type="+np.getType());
                            // The id is recorded before alerting, so a point that stays in range
                            // over many fixes alerts once until checkAlarmExpired removes it. All
                            // points in one fix share the same timestamp.
                            if (!m_alermMap.containsKey(np.getId())) {
                                m_alermMap.put(np.getId(), curLastAlarmTs);
                                locationBuilder.append(np.getTitle()).append(",");
                            }
                        }

                        // Removes the trailing comma: titles A and B give A,B, and then A,B. A
                        // length of zero after this means every point found had already alerted,
                        // so no sound plays.
                        int locationBuilderLen = locationBuilder.length();
                        if (locationBuilderLen > 0) {
                            locationBuilder.delete(locationBuilderLen - 1, locationBuilderLen);
                            --locationBuilderLen;
                        }

                        if (locationBuilderLen > 0) {
                            AlarmSoundPlayer.play(m_notificationPlayer);
                            Toast.makeText(MainActivity.this, "距您500米处(" + locationBuilder.toString() + ")，存在违章监控，请小心驾驶。", Toast.LENGTH_LONG).show();
                        } else {
                            Log.d(TAG, "processLocationReceived: locations empty, so skipped alarm.");
                        }
                    } else {
                        Log.d(TAG, "processLocationReceived: naviList empty, so skipped alarm.");
                    }
                }
            }
        }

        // Alarms at most once per interval from the parameters, and at most every 600 s prunes old
        // alert entries. With an interval of 60 s, fixes at 1000, 1030 and 1060 alarm at 1000 and
        // 1060 only. A fix that runs the alarm updates the time even when no points were found.
        private void processLocationReceived(Message msg) {
            if (m_currentAlarmParam == null) {
                return;
            }

            long nowInSeconds = System.currentTimeMillis() / 1000;
            Log.d(TAG, "processLocationReceived: now="+nowInSeconds+",last.alarm="+m_lastAlarmTs +",alarm.interval="+m_currentAlarmParam.getAlarmInterval()+",last.check="+m_lastAlarmCheckTs);
            if (m_lastAlarmTs == 0 || nowInSeconds - m_lastAlarmTs >= m_currentAlarmParam.getAlarmInterval()) {
                alarm((BDLocation) msg.obj);
                m_lastAlarmTs = nowInSeconds;
            }

            // The first fix starts the 600 s pruning clock instead of pruning at once.
            if (m_lastAlarmCheckTs == 0) {
                m_lastAlarmCheckTs = nowInSeconds;
            }

            if (nowInSeconds - m_lastAlarmCheckTs >= 600) {
                checkAlarmExpired(nowInSeconds);
                m_lastAlarmCheckTs = nowInSeconds;
            }
        }
    };

    private NaviDBUpdateReceiver m_naviDBUpdateReceiver = null;
    /**
     * DownloadManager id of the latest database download, zero before any. The completion
     * broadcast is matched by looking this id up.
     */
    private long m_currentDownloadTaskId = 0;
    /**
     * Set only from the parameter update broadcast. While it is null, location fixes never alarm.
     */
    private AlarmParam m_currentAlarmParam = null;

    private ScreenChangedReceiver m_screenReceiver = null;
    private wifiEnabledForScanReceiver m_wifiEnabledForScanReceiver = null;
    private boolean m_wifiEnabledForScanReceiverRegistered = false;

    /**
     * Guarded by the flag the thread sets after a successful init. A thread whose init failed
     * clears the flag, so searchServer can be called again.
     */
    private void startUdpBroadcastReceiveThread() {
        if(!m_isBroadcastReceiveThreadRunning) {
            m_udpBroadcastReceiveThread = new UdpBroadcastReceiveThread();
            m_udpBroadcastReceiveThread.start();
        }
    }

    /**
     * interrupt alone does not wake a blocked receive; closing the socket does, and the thread
     * then ends through its error path. Does nothing when the thread never opened a socket.
     */
    private void stopUdpBroadcastReceiveThread() {
        if(m_udpBroadcastReceiveThread != null && m_udpBroadcastReceiveThread.m_sock != null) {
            m_udpBroadcastReceiveThread.interrupt();
            m_udpBroadcastReceiveThread.m_sock.close(); //ends the blocking receive
        }
    }

    /**
     * startScanWifi only starts asynchronous work and returns, so the flag covers its setup, not
     * the scan itself.
     */
    private void startWifiScanThread() {
        if(!m_isWifiScanThreadRunning) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    m_isWifiScanThreadRunning = true;
                    startScanWifi();
                    m_isWifiScanThreadRunning = false;
                }
            }).start();
        }
    }

    private void playAlarmSound() {
        AlarmSoundPlayer.createPlayer(this);
    }

    /**
     * The four app actions are accepted only from senders that hold the update permission. The
     * download-complete action comes from the system, so the same receiver is registered a second
     * time without a permission. A single unregisterReceiver call removes both registrations.
     */
    private void registerNaviDBUpdateReceiver() {
        if(m_naviDBUpdateReceiver == null) {
            m_naviDBUpdateReceiver = new NaviDBUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("org.welririx.communication.NAVI_DB_REQUIRE_UPDATE_ACTION"); //start update
            intentFilter.addAction("org.welririx.communication.NAVI_DB_FINISHED_UPDATE_ACTION"); //finish update
            intentFilter.addAction("org.welririx.communication.NAVI_PARAM_UPDATE_ACTION"); //alarm params update
            intentFilter.addAction("org.welririx.communication.NAVI_PARAM_UPDATE_ERROR_ACTION"); //alarm params update error
            registerReceiver(m_naviDBUpdateReceiver, intentFilter, NAVI_UPDATE_PERMISSION, null); //sent by this app alone
            intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE); //download completed
            registerReceiver(m_naviDBUpdateReceiver, intentFilter);
        }
    }

    private void unregisterNaviDBUpdateReceiver() {
        if(m_naviDBUpdateReceiver != null) {
            try {
                unregisterReceiver(m_naviDBUpdateReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * On alarm parameter updates, starts a database download when the remote version is newer.
     * When that download completes, it installs the file by replacing the main file and reopening
     * it.
     */
    private final class NaviDBUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("org.welririx.communication.NAVI_DB_REQUIRE_UPDATE_ACTION")) {
            } else if(intent.getAction().equals("org.welririx.communication.NAVI_DB_FINISHED_UPDATE_ACTION")) {
            } else if(intent.getAction().equals("org.welririx.communication.NAVI_PARAM_UPDATE_ACTION")) {
                //navi alarm parameter update
                m_currentAlarmParam = (AlarmParam)intent.getSerializableExtra("AlarmParam");
                Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=NAVI_PARAM_UPDATE_ACTION,"
                        +" navi.version="+m_currentAlarmParam.getVersion()
                        +",navi.url="+m_currentAlarmParam.getDbUrl());
                // A fresh download into the update file starts on every parameter broadcast that
                // reports a newer version. The returned id replaces any earlier one.
                if(checkNaviDBUpdateRequired(m_currentAlarmParam.getVersion())) {
                    //start download
                    m_currentDownloadTaskId = HttpTransferHelper.startDownload(MainActivity.this,
                            m_currentAlarmParam.getDbUrl(),
                            m_naviDBUpdateFile);
                    Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=NAVI_PARAM_UPDATE_ACTION,navi.db need update, start download from "
                            +m_currentAlarmParam.getDbUrl()+", [task.id="+m_currentDownloadTaskId+"]");
                } else {
                    Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=NAVI_PARAM_UPDATE_ACTION, navi.db don't need update, so skipped.");
                }
            } else if(intent.getAction().equals("org.welririx.communication.NAVI_PARAM_UPDATE_ERROR_ACTION")) {
                Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=NAVI_PARAM_UPDATE_ERROR_ACTION");
            } else if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) { //download completed
                Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=ACTION_DOWNLOAD_COMPLETE");
                // Looks up the task stored when the download started. A missing or unsuccessful
                // task leaves the current database in place.
                DownloadTaskInfo taskInfo = HttpTransferHelper.queryDownload(MainActivity.this, m_currentDownloadTaskId);
                if(taskInfo!=null && taskInfo.getStatus() == DownloadManager.STATUS_SUCCESSFUL) { //download successfully
                    Log.d(TAG, "NaviDBUpdateReceiver::onReceive: download navi.db success. db.uri="+taskInfo.getUri());
                    if (m_naviDBUpdateFile.exists()) {
                        Log.d(TAG, "NaviDBUpdateReceiver::onReceive: action=NAVI_PARAM_UPDATE_ACTION,remove navi.db.");
                        // The open database is closed and its file deleted before the rename,
                        // because File.renameTo does not promise to replace an existing file. If
                        // the rename fails, the database stays null and alarms stay off until a
                        // later download succeeds.
                        removeNaviDB();
                        boolean res = m_naviDBUpdateFile.renameTo(m_naviDBFile);
                        Log.d(TAG, "NaviDBUpdateReceiver::onReceive: navi.db rename="+res);
                        if(res) {
                            initNaviDB();
                        }
                    }
                }
            }
        }
    }

    /**
     * Closing under the lock waits for any query that holds it. The field is then cleared, so
     * later checks and alarms see no database.
     */
    private void removeNaviDB() {
        if (m_naviDatabase != null) {
            synchronized(m_naviDatabase) {
                m_naviDatabase.close();
            }
            m_naviDatabase = null;
        }

        if(m_naviDBFile != null) {
            m_naviDBFile.delete();
        }
    }

    /**
     * Defaults to needing an update. It answers no only when the local file exists, the database
     * is open, its version row is present, and both versions parse as integers with local at least
     * remote. Local 13 against remote 13 gives false. 12 against 13 gives true. A version such as
     * v13 fails to parse and gives true.
     */
    private boolean checkNaviDBUpdateRequired(String remoteVersion) {
        boolean ret = true;
        if (m_naviDBFile != null && m_naviDBFile.exists()) {
            if (m_naviDatabase != null) {
                NaviVersion localVersion = null;
                synchronized(m_naviDatabase) {
                    localVersion = m_naviDatabase.queryVersion();
                }
                if(localVersion != null) {
                    try {
                        int localV = Integer.parseInt(localVersion.getVersion());
                        int remoteV = Integer.parseInt(remoteVersion);
                        if(localV >= remoteV) { //不需要更新
                            ret = false;
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "checkNaviDBUpdateRequired: version string invalid, localVersion="
                                +localVersion.getVersion()+",remoteVersion="+remoteVersion, nfe);
                    }
                }
            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // WIFI SCAN
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void startScanWifi() {
        // Has three outcomes. If Wi-Fi is off, it is switched on and the scan waits for the
        // enabled broadcast. If already on the box hotspot, success is reported at once. Otherwise
        // the main receiver is registered and a scan started, and its results arrive in
        // WifiReceiver.
        NetworkUtils.prepareWifiScan(MainActivity.this);
        if(m_wifiManager != null) {
            if (!m_wifiManager.isWifiEnabled()) { //wifi未开
                m_foundBox = false; //找到盒子标志
                unregisterWifiReceiver(); //首先注销接收器,后面再注册!
                registerWifiEnabledForScanReceiver(); //register wifi enable listen receiver
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //android 6.0
                    checkOrOpenLocationService();
                }
                // setWifiEnabled is called inside this log call, so removing the log line would
                // also remove the switch.
                Log.d(TAG, "startScanWifi: wifi.enabled=false, open it before scan, enable=" + m_wifiManager.setWifiEnabled(true));
            } else {
                //wifi已开
                Log.d(TAG, "startScanWifi: wifi.enabled=true.");
                // Skips scanning when already joined to the box and posts the connected message
                // directly with the box's HTTP address.
                if (checkCurrWifiHotspotIsBox()) {
                    int serverIP = NetworkUtils.getServerIpAddress(MainActivity.this);
                    String ipAddress = NetworkUtils.formatIpAddress(serverIP);
                    String address = ipAddress + ":" + BOX_PORT;
                    Log.d(TAG, "startScanWifi: current hotspot is ShipBoxCenter, ip=" + ipAddress + ", fire hotspotConnectedEvent.");
                    Message msg = new Message();
                    msg.what = MSG_CONNECT_BOX_SUCCESS;
                    msg.obj = address;
                    m_boxSearchHandler.sendMessage(msg);
                } else {
                    //开始搜索盒子
                    m_foundBox = false; //找到盒子标志
                    registerWifiReceiver(); //register wifi receiver
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //android 6.0
                        checkOrOpenLocationService();
                    }
                    NetworkUtils.prepareHotspot(WIFI_HOTSPOT_SSID, MainActivity.this);
                    // startScan is also called inside this log call.
                    Log.d(TAG, "startScanWifi: current hotspot is not ShipBoxCenter, begin scan, return=" + m_wifiManager.startScan());
                }
            }
        }
    }

    /**
     * Checked before scans on Android 6.0 and later, where Wi-Fi scan results require location
     * services to be on. The dialog only offers to open the settings screen.
     */
    private void checkOrOpenLocationService() {
        if(!LocationServiceHelper.isLocationServiceEnabled(MainActivity.this)) {
            runOnUiThread(new Runnable() { //the Wi-Fi scan thread has no Looper for the dialog
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("提示")
                            .setMessage("检测到位置服务尚未开启，您将无法使用船佳宝提供的所有功能，是否马上开启?")
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    LocationServiceHelper.openLocationSettings(MainActivity.this);
                                }})
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }}).create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Only the first scan result whose SSID contains the hotspot name counts. The found message is
     * sent before joining, so the page gets its callback at once; the connected message follows
     * later from WifiReceiver. No match sends not found, which ends the search.
     */
    public void processReceiveNewNetworks(List<ScanResult> wifiList) {
        String findSsid = null;
        for(ScanResult sr : wifiList) {
            if (sr.SSID.contains(WIFI_HOTSPOT_SSID)) {
                m_foundBox = true; //找到盒子标志
                Log.d(TAG, "processReceiveNewNetworks: found ShipBoxCenter hotspot.");
                String httpServerAddress = NetworkUtils.formatIpAddress(NetworkUtils.getServerIpAddress(MainActivity.this)) + ":" + BOX_PORT;
                Message msg = new Message();
                msg.what = MSG_SEARCH_BOX_FOUND;
                msg.obj = httpServerAddress;
                m_boxSearchHandler.sendMessage(msg);
                findSsid = sr.SSID;
                break;
            }
        }

        if (findSsid != null) {
            synchronized(this) {
                // connectToWifi runs under the activity's monitor, so two scan batches processed
                // on different threads join one at a time.
                boolean ok = NetworkUtils.connectToWifi(findSsid, WIFI_HOTSPOT_PASSWD, this);
                Log.d(TAG, "processReceiveNewNetworks: connectToWifi, connected="+ok+",ssid="+findSsid);
            }
        } else {
            Log.d(TAG, "processReceiveNewNetworks: ShipBoxCenter hotspot not exists.");
            Message msg = new Message();
            msg.what = MSG_SEARCH_BOX_NOT_FOUND;
            m_boxSearchHandler.sendMessage(msg);
        }
    }

    /**
     * Registers once per activity instance, because the field stays set after registration.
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
            try {
                unregisterReceiver(m_screenReceiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The flag keeps the receiver from being registered twice while Wi-Fi is still turning on.
     * Nothing is registered before initWifiFeature has created the receiver.
     */
    private void registerWifiEnabledForScanReceiver() {
        Log.d(TAG, "registerWifiEnabledForScanReceiver: ......");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        if (!m_wifiEnabledForScanReceiverRegistered) {
            if (m_wifiEnabledForScanReceiver != null) {
                registerReceiver(m_wifiEnabledForScanReceiver, filter);
                m_wifiEnabledForScanReceiverRegistered = true;
            }
        }
    }

    private void unregisterWifiEnabledForScanReceiver() {
        Log.d(TAG, "unregisterWifiEnabledForScanReceiver: ......");
        if (m_wifiEnabledForScanReceiverRegistered) {
            if (m_wifiEnabledForScanReceiver != null) {
                try {
                    unregisterReceiver(m_wifiEnabledForScanReceiver);
                    m_wifiEnabledForScanReceiverRegistered = false;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Path of the image to upload. It is set by the camera choice or by the gallery result, and
     * cleared whenever a new source is chosen.
     */
    private String m_currImagePath = null;
    private String m_uploadImageCallbackMethodName = null;
    private String m_uploadImageCustData = null;
    private boolean m_isUploadImageThreadRunning = false;

    //选择照片 返回码
    private int SELECT_PICTURE = 1;
    //选择相机 返回码
    private int SELECT_CAMERA = 2;
    //代表编辑内容 ，返回码
    private int CONTENT_EDIT = 3;

    /**
     * Runs on a new thread started from the upload confirmation. It posts the custom data as the
     * form field data and the image as file1 to the web server, then passes the server reply to
     * the page callback. With no path set, it only toggles the busy flag.
     */
    private final Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            m_isUploadImageThreadRunning = true;
            if(!StringUtil.isNullOrEmpty(m_currImagePath)) {
                Map<String, String> customParams = new HashMap<String, String>();
                customParams.put("data", m_uploadImageCustData);
                Map<String, String> filePathes = new HashMap<String, String>();
                filePathes.put("file1", m_currImagePath);
                // uploadFiles returns the server reply directly, which is why this work runs off
                // the UI thread.
                String result = HttpTransferHelper.uploadFiles(UpdateService.getWwwServer() + IMAGE_UPLOAD_PATH, customParams, filePathes, true);
                Log.d(TAG, "uploadImageRunnable: upload.result="+result);
                if(!StringUtil.isNullOrEmpty(m_uploadImageCallbackMethodName)) {
                    callWebViewJsFunction(m_uploadImageCallbackMethodName, result);
                }
            }
            m_isUploadImageThreadRunning = false;
        }
    };

    /**
     * Up to Android 4.2 only the gallery entry is offered, so index 1, the camera, can be chosen
     * only on later versions.
     */
    private void showChoosePhotoDialog() {
        CharSequence[] items;
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            items = new CharSequence[1];
            items[0] = "从相册中选择";
        } else {
            items = new CharSequence[2];
            items[0] = "从相册中选择";
            items[1] = "使用相机拍摄";
        }
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择图片来源")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    public void onClick(DialogInterface dialog, int which) {
                        // 清除上一次的选择
                        m_currImagePath = null;

                        //图片保存文件夹路径
                        String imgPath = PhotoStorage.imageDir;

                        // Index 1 is the camera; index 0 and anything else go to the gallery
                        // branch.
                        switch (which) {
                            case 1: {
                                if (!Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    Toast.makeText(getApplicationContext(),
                                            "无法获取相片,原因为[SD卡状态异常]", Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    String fileName = new SimpleDateFormat("yyyyMMddHHmmss")
                                            .format(new Date());
                                    File out = new File(imgPath, fileName + ".jpg");

                                    Intent intent = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The path is stored before the camera starts, because the
                                    // camera writes to EXTRA_OUTPUT and onActivityResult needs the
                                    // path back. The file name is the current time to the second,
                                    // in yyyyMMddHHmmss form.
                                    m_currImagePath = out.getAbsolutePath();
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
                                    intent.putExtra("outputFormat",
                                            Bitmap.CompressFormat.JPEG.name());
                                    intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    startActivityForResult(intent, SELECT_CAMERA);
                                }

                                break;
                            }

                            default: {
                                Intent intent;
                                // Up to Android 2.3.3 the picker is pointed at the app's image
                                // folder. Later versions ask any app that can open images.
                                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    File rootPath = new File(imgPath);
                                    intent = new Intent(Intent.ACTION_PICK);
                                    intent.setDataAndType(Uri.fromFile(rootPath), "image/*");
                                } else {
                                    intent = new Intent(
                                            Intent.ACTION_GET_CONTENT,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/*");
                                }
                                //调用系统action 后返回码置为1 
                                startActivityForResult(intent, SELECT_PICTURE);
                            }
                        }
                    }

                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create();
        dlg.show();
    }

    /**
     * A camera result uploads the stored path when no data intent comes back. A gallery result
     * first resolves the returned content URI to a file path. Any result other than OK, including
     * a cancel, shows the failure toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_CAMERA) {
                if (data == null && m_currImagePath != null) {
                    Log.d(TAG, "onActivityResult: request=SELECT_CAMERA, image.path="+m_currImagePath);
                    processUploadImage();
                }
            }
            else if (requestCode == SELECT_PICTURE) {
                Uri originalUri = data.getData();
                // 获得图片的uri
                if(originalUri == null) {
                    Toast.makeText(MainActivity.this, "从相册获取图片失败,请重新选择", Toast.LENGTH_SHORT).show();
                    return ;
                } else {
                    // 根据图片的uri获取图片的绝对路径
                    m_currImagePath = UriFileResolver.getPath(this, originalUri);
                }
                Log.d(TAG, "onActivityResult: request=SELECT_PICTURE, image.path="+m_currImagePath);
                processUploadImage();
            } else if (requestCode == CONTENT_EDIT) {
                if (data != null) {
                    data.getStringExtra(INTENT_EXTRA_RESULT);
                }
            }
        } else {
            Toast.makeText(MainActivity.this, "选择图片失败或用户取消选择!", Toast.LENGTH_SHORT).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every upload needs confirmation. A confirmation while an upload is running only shows a busy
     * toast.
     */
    private void processUploadImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("图片上传");
        builder.setMessage("确定要上传这张图片吗?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(m_isUploadImageThreadRunning) {
                    Toast.makeText(MainActivity.this, "系统正忙,请稍后......", Toast.LENGTH_LONG).show();
                } else {
                    new Thread(uploadImageRunnable).start();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //
    // define the java bridge interface exposed to scripts.
    //
    @SuppressLint("SetJavaScriptEnabled")
    private class ShipBoxScriptBridge {
        private Context m_context = null;
        /**
         * One Volley queue serves all remote calls; onDestroy stops it.
         */
        private RequestQueue m_queue = null;

        /**
         * Holds the JSON of the last select. selectSQL clears and refills it and
         * getLastSelectionResult reads it, so only the newest result is available.
         */
        private final StringBuilder m_dbResultBuilder = new StringBuilder();

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //constructor
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        public ShipBoxScriptBridge(Context context) {
            this.m_context = context;
            m_queue = Volley.newRequestQueue(this.m_context);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //Navi alarming
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        @JavascriptInterface
        public void setNaviAlarmEnabled(int enabled) {
            // Only 1 enables the alarm. Any other value disables it, and location fixes then stop
            // reaching the alarm handler.
            m_isNaviAlarmEnabled = (enabled == 1);
        }

        @JavascriptInterface
        public void launchApp() {
            // Called on the bridge thread. The page load it starts is posted to the WebView, but
            // initWifiFeature runs on this thread.
            launchApplication();
        }

        @JavascriptInterface
        public void reloadPage() {
            // Recomputes the network-based start page at reload time, so a reload can switch
            // between the box page and the web server after the network changes.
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

        @JavascriptInterface
        public String getAvaliableServer() {
            // The last address set by a found or connected message, or null before either.
            return m_httpServerAddress;
        }

        @JavascriptInterface
        public boolean checkServerAvaliable(String address) {
            // True only for the exact address string last reported, and only while the server is
            // marked available; an address with a different port or spelling gives false.
            if(address.equals(m_httpServerAddress) && m_httpServerAvaliable) {
                return true;
            } else {
                return false;
            }
        }

        @JavascriptInterface
        public void searchAndConnectServer(String callBackMethod1, String callBackMethod2) {
            Log.d(TAG, "user call searchAndConnectServer: method1="+callBackMethod1+", method2="+callBackMethod2);
            // The first name receives found or not-found results, as the address or an empty
            // string. The second receives the address once the box hotspot is joined.
            m_searchServerCallbackMethodName = callBackMethod1;
            m_boxConnectedCallbackMethodName = callBackMethod2;
            // Clearing m_isFirstScan lets later connectivity changes start rescans.
            m_isFirstScan = false;
            startWifiScanThread();
        }

        @JavascriptInterface
        public void disconnectServer(String callBackMethod1) {
            // The callback fires only after Wi-Fi reports disabled. If Wi-Fi is already off, it
            // never fires.
            m_disconnectedCallbackMethodName = callBackMethod1;
            disconnectWifi();
        }

        @JavascriptInterface
        public String getNetworkState() {
            // 检查网络是否可用
            int avaliable = 0;
            // Returns a small JSON text. Offline gives state "0" with an empty type and ssid. On
            // Wi-Fi the SSID loses its quote characters, so a reported "Dock" becomes Dock.
            String networkType = "";
            String wifiSsid = "";
            if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
                avaliable = 1;
                int connectedType = NetworkUtils.getConnectedType(MainActivity.this);
                if (connectedType == ConnectivityManager.TYPE_MOBILE) {
                    networkType = "MOBILE";
                } else if (connectedType == ConnectivityManager.TYPE_WIFI) {
                    networkType = "WIFI";
                    wifiSsid = NetworkUtils.getWifiSsid(MainActivity.this);
                    if(wifiSsid != null && !wifiSsid.isEmpty()) {
                        wifiSsid = wifiSsid.replaceAll("\"", "");
                    }
                } else {
                    networkType = "UNKNOWN";
                }
            }

            return  "{ " +
                    "\"state\": \"" + avaliable + "\"," +
                    " \"type\": \"" + networkType + "\"," +
                    " \"ssid\": \"" + wifiSsid + "\" }";
        }

        @JavascriptInterface
        public int setScreenOrientation(final int orientationType) {
            if (Looper.myLooper() != Looper.getMainLooper()) { //a page's call comes on the bridge's thread: the window is the UI thread's
                FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        // The same method runs again on the UI thread, where the looper check
                        // passes. The bridge thread blocks on get until it returns, and any
                        // failure there returns -1.
                        return setScreenOrientation(orientationType);
                    }
                });
                runOnUiThread(task);
                try {
                    return task.get();
                } catch (Exception e) {
                    return -1;
                }
            }
            // Returns 0 after changing orientation, 1 when already in the requested orientation or
            // for a type other than 1 or 2, and -1 on an exception.
            int ret = 0;
            try {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                switch (orientationType) {
                    case 1: { //横屏
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        } else {
                            ret =1;
                        }
                    }
                    break;
                    case 2: { //竖屏
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getWindow().setAttributes(attrs);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        } else {
                            ret = 1;
                        }
                    }
                    break;
                    default:
                        ret = 1;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
            return ret;
        }

        @JavascriptInterface
        public void searchServer(String callBackMethod) {
            m_searchServerCallbackMethodName = callBackMethod;
            // Starts the multicast listener. Results come back to this callback as a found
            // address, or as an empty string on timeout.
            startUdpBroadcastReceiveThread();
        }

        @JavascriptInterface
        public void stopSearchServer() {
            stopUdpBroadcastReceiveThread();
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //event listener
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        @JavascriptInterface
        public void registerEventListener(String eventListenerMethodName) {
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //location service
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        @JavascriptInterface
        public void startLocationService(String callBackMethod) {
            // Without a callback name the call is ignored, so location is never started for a page
            // that cannot receive fixes.
            if(callBackMethod==null || callBackMethod.isEmpty()) return;

            Log.d(TAG, "user call startLocationService: method="+callBackMethod);

            //check wifi switch
            if(!checkCurrWifiHotspotIsBox()) {
                NetworkUtils.prepareHotspot(WIFI_HOTSPOT_SSID, MainActivity.this);
            }

            if(!LocationServiceHelper.isLocationServiceEnabled(MainActivity.this)) {//判断GPS模块是否开启，
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("提示")
                        .setMessage("GPS未开启，是否马上设置?")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LocationServiceHelper.openLocationSettings(MainActivity.this);
                            }})
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }}).create().show();
            }

            // m_isLocationServiceEnabled lets onResume restart updates after the activity has been
            // paused.
            m_locationServiceCallbackMethodName = callBackMethod;
            m_isLocationServiceEnabled = true;

            initLocation();
            startLocation();
        }

        @JavascriptInterface
        public void stopLocationService(){
            m_isLocationServiceEnabled = false;
            stopLocation();
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //remote service
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        private void notifyJsRemoteInterface(String callbackMethod, final String result, final String reason) {
            // Calls the page function with a result and a reason, both as escaped single-quoted
            // strings. An empty reason means success; a null error message arrives as the string
            // null.
            if(callbackMethod == null || callbackMethod.isEmpty()) {
                return ;
            }

            final StringBuilder scriptBuilder = new StringBuilder();
            scriptBuilder.append("javascript:");
            scriptBuilder.append("if(typeof(").append(callbackMethod).append(") == 'function') ");
            scriptBuilder.append(callbackMethod).append("('").append(escapeJsString(result)).append("', '").append(escapeJsString(reason)).append("')");

            //notify webview
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(scriptBuilder.toString());
                }
            });
        }

        /**
         * Sends a Volley GET for the URL. Success passes the body with an empty reason; failure
         * passes an empty body with the error message. funcName is used only in log lines.
         */
        private void sendRemoteRequest(final String funcName, String url, final String callbackMethod) {
            //request
            StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Log.d(TAG, funcName+"::onResponse: response="+s);
                    notifyJsRemoteInterface(callbackMethod, s, "");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, funcName+"::onErrorResponse: error="+volleyError.getMessage());
                    notifyJsRemoteInterface(callbackMethod, "", volleyError.getMessage());
                }
            });

            //enqueue
            m_queue.add(request);
        }

        @JavascriptInterface
        public void callRemoteControl(String ipAddress, String serverName, String functionName, String callbackMethod) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://").append(ipAddress)
                    .append("/RemoteControl")
                    .append("?target=").append(serverName)
                    .append("&script=").append(functionName);
            Log.d(TAG, "callRemoteControl: url="+urlBuilder.toString());
            //request
            sendRemoteRequest("callRemoteControl", urlBuilder.toString(), callbackMethod);
        }

        @JavascriptInterface
        public void setRemoteUserData(String ipAddress, String data, String callbackMethod) {
            StringBuilder urlBuilder = new StringBuilder();
            // Same endpoint shape as getRemoteUserData, with method SET and the page's data
            // appended as given.
            urlBuilder.append("http://").append(ipAddress)
                    .append("/RemoteControlUserData")
                    .append("?method=").append("SET")
                    .append("&data=").append(data);
            Log.d(TAG, "setServerUserData: url="+urlBuilder.toString());
            //request
            sendRemoteRequest("setRemoteUserData", urlBuilder.toString(), callbackMethod);
        }

        @JavascriptInterface
        public void getRemoteUserData(String ipAddress, String callbackMethod) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://").append(ipAddress)
                    .append("/RemoteControlUserData")
                    .append("?method=").append("GET");
            Log.d(TAG, "setServerUserData: url="+urlBuilder.toString());
            //request
            sendRemoteRequest("setServerUserData", urlBuilder.toString(), callbackMethod);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        //local service
        ///////////////////////////////////////////////////////////////////////////////////////////////////////

        @JavascriptInterface
        public void executeSQL(String SQL, String callbackMethod) {
            // Runs the statement on the local database and reports success or failure through the
            // page callback, with the database's last error as the reason on failure.
            boolean rc = m_database.execute(SQL);
            if (rc) {
                Log.d(TAG, "executeSQL: sql="+SQL+",result="+rc);
                notifyJsRemoteInterface(callbackMethod, "{\"result\":\"success\"}", "");
            } else {
                notifyJsRemoteInterface(callbackMethod, "{\"result\":\"failed\"}", "EXECUTE_ERROR:" + m_database.getLastError());
            }
        }

        /**
         * Turns each row into an object keyed by the selection names, matching row values by
         * position. For names id and name and rows (1, Ann) and (2, Bo), the text is
         * [{"id":"1","name":"Ann"},{"id":"2","name":"Bo"}]. quote escapes both sides, a null cell
         * becomes "null", and no rows give [].
         */
        private void convertDbResultToJsonString(ArrayList<String[]> dbList, String[] args) {
            synchronized (m_dbResultBuilder) {
                m_dbResultBuilder.append("[");

                int listSize = dbList.size();
                int argSize = args.length;

                Log.d(TAG, "convertDbResultToJsonString: listSize="+listSize+",argSize="+argSize);

                for (int i=0; i<listSize; i++) {
                    String[] rowValues = dbList.get(i);
                    m_dbResultBuilder.append("{");

                    for(int j=0; j<argSize; j++) {
                        String value = args[j];
                        m_dbResultBuilder.append(JSONObject.quote(value)).append(":").append(JSONObject.quote(String.valueOf(rowValues[j])));
                        if(j<argSize-1) {
                            m_dbResultBuilder.append(",");
                        }
                    }

                    m_dbResultBuilder.append("}");

                    if(i < listSize-1) {
                        m_dbResultBuilder.append(",");
                    }
                }
                m_dbResultBuilder.append("]");
            }
        }

        /**
         * Splits on commas and trims each piece: " id , name" becomes id and name. Interior empty
         * pieces stay, while split drops trailing ones.
         */
        private String[] filterSelectionArgs(String selectionArgs) {
            String[] args = selectionArgs.split(",");
            String[] noSpaceArgs = new String[args.length];
            for(int i=0; i<args.length; i++) {
                noSpaceArgs[i] = args[i].trim();
            }
            return noSpaceArgs;
        }

        @JavascriptInterface
        public void selectSQL(String SQL, String selectionArgs, String callbackMethod) {
            m_dbResultBuilder.delete(0, m_dbResultBuilder.length());
            // A selection list without a comma is rejected, so at least two names are needed; a
            // single name fails with SELECTION_ARGUMENTS_INVALID.
            if(selectionArgs.indexOf(",") != -1) {
                String[] args = filterSelectionArgs(selectionArgs);
                ArrayList<String[]> dbResults = m_database.select(SQL, args);
                if (dbResults != null) {
                    convertDbResultToJsonString(dbResults, args);
                    Log.d(TAG, "selectSQL: sql="+SQL+",result="+m_dbResultBuilder.toString());
                    // The rows are not sent in the callback. The page is told to fetch them with
                    // getLastSelectionResult, which returns the buffer until the next selectSQL
                    // clears it.
                    notifyJsRemoteInterface(callbackMethod, "{\"result\":\"success\", \"returnMethod\":\"getLastSelectionResult\"}", "");
                } else {
                    notifyJsRemoteInterface(callbackMethod, "{\"result\":\"failed\"}", "SELECT_ERROR:" + m_database.getLastError());
                }
            } else {
                notifyJsRemoteInterface(callbackMethod, "{\"result\":\"failed\"}", "SELECTION_ARGUMENTS_INVALID");
            }
        }

        @JavascriptInterface
        public String getLastSelectionResult() {
            return m_dbResultBuilder != null ? m_dbResultBuilder.toString() : "";
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // image upload
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        @JavascriptInterface
        public void uploadImage(String customParams, String callbackMethod) {
            // Stored for the upload thread, which reads both values when the user confirms.
            m_uploadImageCallbackMethodName = callbackMethod;
            m_uploadImageCustData = customParams;

            showChoosePhotoDialog();
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        // other
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
        @JavascriptInterface
        public void callPhone(String number) {
            PhoneSmsHelper.callPhone(MainActivity.this, number);
        }

        @JavascriptInterface
        public void sendSMS(String number, String text) {
            PhoneSmsHelper.sendSms(MainActivity.this, number, text);
        }
    }

    /**
     * Maps a point id to the epoch seconds of its last alert. It is a concurrent map so entries
     * can be removed through the iterator while the map is in use.
     */
    private ConcurrentHashMap<Integer, Long> m_alermMap = new ConcurrentHashMap<Integer, Long>();

    private long m_exitTime = 0;

    //http
    protected String m_httpServerAddress = null;
    protected boolean m_httpServerAvaliable = false;

    //local database instance
    protected ShipBoxDatabase m_database = null;

    //local navi db
    protected File m_naviDBFile = null;
    protected File m_naviDBUpdateFile = null;
    protected NaviDatabase m_naviDatabase = null;
    /**
     * Defaults to on, so once alarm parameters have arrived, alarms work before any page calls
     * setNaviAlarmEnabled.
     */
    protected volatile boolean m_isNaviAlarmEnabled = true;

    private boolean m_isBroadcastReceiveThreadRunning = false;
    private UdpBroadcastReceiveThread m_udpBroadcastReceiveThread = null;
    private String m_searchServerCallbackMethodName = null;
    private String m_boxConnectedCallbackMethodName = null;
    private String m_disconnectedCallbackMethodName = null;
    private WifiManager.MulticastLock m_multicastLock = null;

    protected VideoChromeClient webChromeClient;
    protected VideoEnabledWebView webView;
    private ShipBoxScriptBridge m_scriptBridge = null;

    //location service
    private LocationClient m_locationClient = null;
    private BDLocationListener m_bdLocationListener = new MyLocationListener();
    private String m_locationServiceCallbackMethodName = null;
    private boolean m_isLocationServiceEnabled = false;

    //local wifi manager
    private WifiManager m_wifiManager = null;
    private WifiReceiver m_wifiReceiver = null;
    private WifiDisconnectedReceiver m_wifiDisconnectedReceiver = null;
    private boolean m_wifiReceiverRegistered = false;
    private boolean m_foundBox = false;
    /**
     * Stays true until a page calls searchAndConnectServer; WifiReceiver reads it when broadcasts
     * arrive.
     */
    private volatile boolean m_isFirstScan = true;
    private volatile boolean m_wifiScanRunning = false;

    //alarm
    private MediaPlayer m_notificationPlayer = null;

    private volatile boolean m_isWifiScanThreadRunning = false;
    private Handler m_launchHandler = null;

    //
    //welcome interval
    //
    private static final int WELCOME_DISPLAY_INTERVAL = 4000;

    //
    //message code
    //
    private static final int MSG_SEARCH_BOX_NOT_FOUND = 0;
    private static final int MSG_SEARCH_BOX_START = 1; //udp broadcast service start
    private static final int MSG_SEARCH_BOX_FOUND = 2;
    private static final int MSG_SEARCH_BOX_FAILED = 3;
    private static final int MSG_SEARCH_BOX_DEVICE_ERROR = 4;
    private static final int MSG_CONNECT_BOX_SUCCESS = 5;
    private static final int MSG_DISCONNECT_WIFI_SUCCESS = 6;
    /**
     * Shares the value 1 with other codes. This causes no clash because each Handler receives only
     * its own messages.
     */
    private static final int MSG_LOCATION_RECEIVED = 1; //navi alarm case
    private static final int MSG_WELCOME_TIMEOUT = 1; //welcome timeout

    //
    //constant value
    //
    private static final boolean GREEN_MODE = false;
    private static final boolean DEBUG_MODE = false; //调试模式
    private static final boolean LOCAL_LOG_MODE = false; //本地调试模式
    private static final String APP_STOP = "STOP";

    //startup page
    private static final String WIZARD_PAGE_URL = "file:///android_asset/embed/wizard.html";
    private static final String ERROR_PAGE_URL = "file:///android_asset/embed/error.html";
    private static final String MAIN_WWW_PAGE_PATH = "/index.html"; //on the www server (UpdateService.getWwwServer)
    private static final String MAIN_BOX_PAGE_URL = "/web/Html/home.html";
    private static final String IMAGE_UPLOAD_PATH = "/Logistics/UploadImage"; //on the www server (UpdateService.getWwwServer)

    //hotspot config
    private static final String WIFI_HOTSPOT_SSID = "船佳宝";
    private static final String WIFI_HOTSPOT_PASSWD = null;

    //default value
    private static final String DEFAULT_BROADCAST_DEVICE = "wlan0";
    /**
     * Port appended to the box's IP address in every box URL and address string.
     */
    private static final int BOX_PORT = 8089;

    private static final String SHARE_APP_TAG = "SHIPBOX.SHARED";
    /**
     * Preference key, so the first-run flag lives in the SHIPBOX.SHARED file under
     * SHIPBOX.SHARED.IS_FIRST_RUNNING.
     */
    private static final String SHARE_VAR_IS_FIRST_RUNNING = SHARE_APP_TAG + ".IS_FIRST_RUNNING";

    private static final String INTENT_EXTRA_RESULT = "content";

    public static final String TAG = "SHIPBOX.MainActivity";

    //navi.db
    private static final String NAVI_DB_FILE_PATH = "/navi";
    private static final String NAVI_DB_FILE_NAME = "navi.db";
    private static final String NAVI_DB_UPDATE_FILE_NAME = "navi.db.update";
    private static final String NAVI_UPDATE_PERMISSION = "org.welririx.shipbox.permission.NAVI_UPDATE"; //signature: this app's own

    //event callback
    private static final String EVENT_ORIENTATION_CHANGED = "ORIENTATION_CHANGED";
    private static final String EVENT_APP_STATUS_CHANGED = "APP_STATUS_CHANGED";
    private static final String ORIENTATION_PORTRAIT = "PORTRAIT";
    private static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";
}
