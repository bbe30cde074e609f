/*
 * Hosts a web page in a WebView as the app's main screen and links it to a local HttpService and
 * to remote boxes. onCreate configures the WebView, exposes ShipBoxScriptBridge to page scripts,
 * loads the stored web-root path and binds HttpService with it. The service's status reply comes
 * back through ClientMessageHandler, which updates the URL label and the on/off switch. A
 * broadcast with action SHIPBOX.HTTP_BROADCAST_ACTION carries a box address, which is passed to
 * the page callback named in searchServer, while the bridge's remote calls go through a Volley
 * queue and report back to named page functions. Every call into the page is a javascript: URL
 * loaded into the same WebView, and onDestroy releases the receiver, the binding and the queue.
 */
package org.welririx.shipbox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.welririx.utils.StoragePaths;
import org.welririx.db.model.ConfigEntry;
import org.welririx.database.ShipBoxDatabase;
import org.welririx.controls.VideoChromeClient;
import org.welririx.controls.VideoEnabledWebView;
import org.welririx.services.HttpService;

@SuppressLint({ "SetJavaScriptEnabled" })
public class MainDrawerActivity extends AppCompatActivity {
	public static final String TAG = "SHIPBOX.MainActivity";

	// Event codes and values that notifyJsEvent passes as the two string arguments of the page's
	// shipBoxCallback function.
	private static final String EVENT_APP_STATUS_CHANGED = "APP_STATUS_CHANGED";
	private static final String APP_STOP = "STOP";
	private static final String EVENT_ORIENTATION_CHANGED = "ORIENTATION_CHANGED";
	private static final String ORIENTATION_PORTRAIT = "PORTRAIT";
	private static final String ORIENTATION_LANDSCAPE = "LANDSCAPE";

	// 网站主页
	private static final String MAIN_PAGE_URL = "http://203.0.113.10:91/Index.html";

	protected VideoEnabledWebView webView;
	protected VideoChromeClient webChromeClient;
	protected DrawerLayout drawerLayout;
	// Holds the editable web-root path; it is read when the switch is turned on and filled in by
	// initWwwRootPath.
	protected EditText txtWwwRootPath;
	// Toggles the binding to HttpService; ClientMessageHandler also sets it to mirror the reported
	// service status.
	protected Switch switchService;
	protected TextView txtServiceURL;

	// Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
	// the first press always shows it.
	private long m_exitTime = 0;
	// Box address from the last accepted broadcast; getAvaliableServer returns it to the page, and
	// it is null until one arrives.
	private String m_httpServerAddress = null;
	// Set true by an accepted broadcast and overwritten by each status reply from HttpService.
	private boolean m_httpServerAvaliable = false;
	
	private String m_httpServerURL = null;

	// Tracks whether the receiver is registered so repeated register or unregister calls do
	// nothing; both methods set it in finally, whether or not the framework call threw.
	private boolean m_broadcastReceiverRegistered = false;

	// HttpService消息句柄
	private Handler m_clientMsgHandler = new ClientMessageHandler();
	// Sent as replyTo with the status request, so the service's answers arrive in
	// ClientMessageHandler on the looper of the thread that constructed the activity.
	private Messenger m_clientMessenger = new Messenger(m_clientMsgHandler);
	// Set in onServiceConnected from the service's binder; null until the first connection.
	private Messenger m_serverMessenger; 

	
	// Web-root directory placed in the bind intent; set by initWwwRootPath or by turning the
	// switch on.
	private String m_currWwwRootPath = null;
	
	private ShipBoxDatabase m_database = null;

	// Kept so onDestroy can stop its Volley queue.
	private ShipBoxScriptBridge m_scriptBridge = null;
	
	/**
	 * HttpService开关控制
	 */
	private final CompoundButton.OnCheckedChangeListener switchServiceOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Turning the switch on saves the typed path before binding, so the next launch's
			// initWwwRootPath reads it; the directory check only warns and never blocks the bind.
			// If a binding already exists, startHttpService does not rebind, so a new path reaches
			// the service only after the switch has been turned off first.
			if (isChecked) {
				m_currWwwRootPath = txtWwwRootPath.getText().toString();
				
				ConfigEntry entry = new ConfigEntry();
				entry.setName("SERVICE_WWWROOT_PATH");
				entry.setValue(m_currWwwRootPath);
				m_database.updateConfig(entry);
				
				Toast.makeText(MainDrawerActivity.this, "HTTP路径设置为:" + m_currWwwRootPath, Toast.LENGTH_SHORT).show();
				checkWwwRootPermission();
				startHttpService();
			} else {
				stopHttpService();
			}
		}
	};

	private ServiceConnection m_httpServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The reply messenger is attached so the service answers this activity; the answer is
			// handled by the MSG_STATUS_RESPONSE branch of ClientMessageHandler.
			if (service != null) {
				m_serverMessenger = new Messenger(service);
				try {
					Log.d(TAG, "onServiceConnected, send status request..");
					Message msg = Message.obtain(null,
							HttpService.MSG_STATUS_REQUEST, 0, 0);
					msg.replyTo = m_clientMessenger;
					m_serverMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected..");
		}
	};
	
	// Holds the result of bindService, so a failed bind leaves it false and a later start tries
	// again.
	private boolean m_isBindService = false;
	private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only non-empty addresses are accepted. The receiver then unregisters itself, so one
			// search reports at most one address until searchServer registers it again.
			if (intent.getAction().equals("SHIPBOX.HTTP_BROADCAST_ACTION")) {
				m_httpServerAddress = intent
						.getStringExtra("WORK_ADDRESS");
				
				if (m_httpServerAddress != null
						&& !m_httpServerAddress.equals("")) {
					Toast.makeText(
							MainDrawerActivity.this,
							"http.service broadcast received,address="
									+ m_httpServerAddress, Toast.LENGTH_LONG)
							.show();
					
					Log.d(TAG, "http.service broadcast received,address="
							+ m_httpServerAddress);
					
					m_httpServerAvaliable = true;
					
					notifyJsBoxFound(m_httpServerAddress);
					
					unregisterBroadcastReceiver();
				}
			}
		}
	};

	private String m_searchServerCallbackMethodName = null;

	@Override
	public Resources getResources(){
        // Resets the returned resources to a default Configuration on every call, which keeps
        // fontScale at 1 whatever the system font size is.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setting scaledDensity equal to density renders sp sizes the same as dp, so text does not
		// follow the system font scale; onRestart repeats this.
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		displayMetrics.scaledDensity = displayMetrics.density;
		
		setContentView(R.layout.activity_main_drawer);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		// The listener only forwards to the default implementation and adds no behaviour.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		});

		webView = (VideoEnabledWebView) findViewById(R.id.webview);
		
		// Enable Javascript
		WebSettings webSettings = webView.getSettings();

		// Zoom is off and the page is laid out on a wide viewport fitted to the screen;
		// LOAD_NO_CACHE sends every load to the network.
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// An initial scale of 0 leaves the scale to the WebView default, together with the
		// overview mode set above.
		webView.setInitialScale(0);
		
		// Force links and redirects to the app's own pages to open in the WebView instead of in a browser
		webView.setWebViewClient(new CustomerWebViewClient());

		View nonVideoLayout = findViewById(R.id.nonVideoLayout);

		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
		
		// onProgressChanged is overridden empty, so load progress is ignored.
		webChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		};
		webChromeClient.setOnToggledFullscreen(new VideoChromeClient.ToggledFullscreenListener() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				// Entering fullscreen forces landscape, hides the status bar and keeps the screen
				// on. Leaving undoes each flag and forces portrait. These are the same window
				// changes setScreenOrientation makes for the values 1 and 2.
				if (fullscreen) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});

		webView.setWebChromeClient(webChromeClient);

		// History is cleared before the first load, so canGoBack in onReceivedError starts with
		// nothing behind the home page.
		webView.clearHistory();

		webView.loadUrl(MAIN_PAGE_URL);
	  
		// 注册js接口
		m_scriptBridge = new ShipBoxScriptBridge(this);
		// Page scripts reach the bridge as window.shipboxScriptBridge, and only its
		// @JavascriptInterface methods can be called.
		webView.addJavascriptInterface(m_scriptBridge, "shipboxScriptBridge");

	    // 注册广播Receiver，用于接收HttpService事件
	    registerBroadcastReceiver();
	    // Order matters below: the database and the path field must exist before initWwwRootPath
	    // runs, and the path must be loaded before startHttpService puts it into the bind intent.
	    m_database = ShipBoxDatabase.getInstance(this);
	    
	    txtWwwRootPath = (EditText) findViewById(R.id.wwwroot_path);
	    switchService = (Switch) findViewById(R.id.service_switch);
	    switchService.setOnCheckedChangeListener(switchServiceOnCheckedChangeListener);
	    txtServiceURL = (TextView) findViewById(R.id.service_url);
	    
	    initWwwRootPath();
	    startHttpService();

	    // Diagnostic button that lists the removable SD path and each non-null external files
	    // directory; getExternalFilesDirs can return null entries for storage that is not
	    // available.
	    Button btnTest = (Button) findViewById(R.id.test_button);
	    final TextView txtTestInfo = (TextView) findViewById(R.id.test_info);
	    btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				sb.append("removable-sd=").append(StoragePaths.getRemovableSdPath(MainDrawerActivity.this, true)).append("\n");
				
				File[] sd_dir_list = getExternalFilesDirs(null);
				for (File dir : sd_dir_list) {
					if (dir != null) {
						sb.append("sd_dir=").append(dir.getAbsoluteFile()).append("\n");
					}
				}
				txtTestInfo.setText(sb.toString());
			}
		});
	}
	
	// Handles three cases. With no stored entry it inserts a default path; with a null or empty
	// value it updates the entry to the default; otherwise it uses the stored value. The default
	// is the storage root plus /movie/, so a root of /sdcard gives /sdcard/movie/.
	private void initWwwRootPath() {
		ConfigEntry entry = m_database.findConfig("SERVICE_WWWROOT_PATH");
		if (entry != null) {
			Log.d(TAG, String.valueOf(entry.getValue() == "null"));
			if (entry.getValue() == null || entry.getValue().equals("")) {
				m_currWwwRootPath = StoragePaths.getStorageRoot(this, true) + "/movie/";
				entry.setValue(m_currWwwRootPath);
				m_database.updateConfig(entry);
				
				Log.d(TAG, "config wwwroot exists(value=empty), update it, wwwroot=" + m_currWwwRootPath);
			}
			else {
				m_currWwwRootPath = entry.getValue();
				Log.d(TAG, "config wwwroot exists, use it, wwwroot=" + m_currWwwRootPath);
			}
		}
		else {
			m_currWwwRootPath = StoragePaths.getStorageRoot(this, true) + "/movie/";
			
			entry = new ConfigEntry();
			entry.setName("SERVICE_WWWROOT_PATH");
			entry.setValue(m_currWwwRootPath);
			m_database.insertConfig(entry);
			Log.d(TAG, "config wwwroot not exists, create it, wwwroot=" + m_currWwwRootPath);
		}
		
		// The directory is created if it is missing before the path is shown, so any warning toast
		// reflects the directory's state after that attempt.
		checkWwwRootPermission();
		
		txtWwwRootPath.setText(m_currWwwRootPath);
	}
	
	// Creates the directory if needed and only warns by toast when it is still missing or is not
	// both readable and writable; callers go on to bind regardless.
	private void checkWwwRootPermission(){
		File dir = new File(m_currWwwRootPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		Log.d(TAG, "dir.exists= " + dir.exists() + ",canRead=" + dir.canRead() + ",canWrite=" + dir.canWrite());
		if (!dir.exists()) {
			Toast.makeText(this, "目录不存在,可能造成服务无法启动!", Toast.LENGTH_SHORT).show();
		}
		else if (!dir.canWrite() || !dir.canRead()){
			Toast.makeText(this, "目录没有读或写权限,可能造成服务无法启动!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 绑定HttpService。
	 * 
	 * <pre>
	 * HTTP服务在后台Service中运行。
	 */
	private void startHttpService() {
		// Binding with BIND_AUTO_CREATE creates the service if needed. The path travels as the
		// WWWROOT_PATH extra, so it stays fixed for the life of the binding.
		if (!m_isBindService) {
			Intent intent = new Intent();
			intent.setClass(this, HttpService.class);
			intent.putExtra("WWWROOT_PATH", m_currWwwRootPath);
			
			m_isBindService = bindService(intent, m_httpServiceConn, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "startHttpService: " + m_isBindService);
		}
		else {
			Toast.makeText(this, "服务已开启!", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "startHttpService: service already bind, nothing to do.");
		}
		
		if (m_httpServerURL != null) { // known once the service has answered (ClientMessageHandler)
			txtServiceURL.setText("HTTP://" + m_httpServerURL);
			Toast.makeText(this, "URL:" + m_httpServerURL, Toast.LENGTH_SHORT).show();
		}
	}

	private void stopHttpService() {
		try {
			// The flag is cleared only after unbindService returns, so an unbind that throws
			// leaves it true.
			if (m_isBindService) {
				unbindService(m_httpServiceConn);				
				m_isBindService = false;
				
				Toast.makeText(this, "服务关闭成功!", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "stopHttpService: service stop ok.");
			}
			else {
				Toast.makeText(this, "服务已关闭!", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "stopHttpService: service already stoped, nothing to do.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void registerBroadcastReceiver() {
		try {
			if (!m_broadcastReceiverRegistered) {
				IntentFilter intentToReceiveFilter = new IntentFilter();
				intentToReceiveFilter
						.addAction("SHIPBOX.HTTP_BROADCAST_ACTION");

				registerReceiver(m_broadcastReceiver, intentToReceiveFilter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			m_broadcastReceiverRegistered = true;
		}
	}
	
	private void unregisterBroadcastReceiver() {
		try {
			if (m_broadcastReceiverRegistered) {
				unregisterReceiver(m_broadcastReceiver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			m_broadcastReceiverRegistered = false;
		}
	}

	// Builds a javascript: URL that calls the page's shipBoxCallback; for landscape it gives
	// javascript:shipBoxCallback('ORIENTATION_CHANGED','LANDSCAPE'). Arguments are inserted
	// without escaping, and only the fixed constants above are passed here.
	private void notifyJsEvent(String eventCode, String eventContent) {
		if (webView != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:shipBoxCallback(").append("'")
					.append(eventCode).append("',").append("'")
					.append(eventContent).append("')");
	
			webView.loadUrl(sb.toString());
		}
	}

	// Calls the function whose name the page passed to searchServer, with the escaped address as
	// one single-quoted argument; the name itself is inserted as given.
	private void notifyJsBoxFound(String address) {

		if (webView != null) {

			StringBuilder sb = new StringBuilder();
			sb.append("javascript:").append(m_searchServerCallbackMethodName)
					.append("(").append("'").append(escapeJsLiteral(address)).append("')");

			webView.loadUrl(sb.toString());
		}
	}

	// 将字符串转为js单引号字符串内容，非字母数字字符以\\uXXXX形式表示
	private static String escapeJsLiteral(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == ':'
					|| c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 界面旋转时的判断，由landscape -> potrait / potrait -> landscape
		Log.d(TAG, "onConfigurationChanged,orientation="
				+ newConfig.orientation);

		// Only landscape and portrait are reported; other orientation values reach the superclass
		// without a page event.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			notifyJsEvent(EVENT_ORIENTATION_CHANGED, ORIENTATION_PORTRAIT);
			break;
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestart() {
		// 字体缩放比例固定为屏幕密度，不随系统字体设置变化
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		displayMetrics.scaledDensity = displayMetrics.density;

		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Because m_exitTime starts at 0, the first press always shows the hint. A second
			// press within 2000 ms, for example at 11 500 after 10 000, sends the task to the
			// background instead of finishing the activity. Back is always consumed.
			if ((System.currentTimeMillis() - m_exitTime) > 2000) {

				Toast.makeText(this, "再按一次返回键退出船家宝", Toast.LENGTH_SHORT).show();

				m_exitTime = System.currentTimeMillis();
			} else {
				moveTaskToBack(true);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The page is told first, while the WebView still exists; then the receiver, the binding
		// and the bridge's request queue are released.
		notifyJsEvent(EVENT_APP_STATUS_CHANGED, APP_STOP);

		unregisterBroadcastReceiver();
		stopHttpService();
		m_scriptBridge.m_queue.stop();
		
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		switch (level) {
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private class ShipBoxScriptBridge {
		private Context m_context = null;
		private RequestQueue m_queue = null;

		public ShipBoxScriptBridge(Context context) {
			m_context = context;
			// One Volley queue per bridge; onDestroy stops it.
			m_queue = Volley.newRequestQueue(m_context);
		}

		@JavascriptInterface
		public void shutdownApp() {
			// finish closes the activity, which leads to onDestroy and with it the unbind.
			finish();
		}

		@JavascriptInterface
		public String getAvaliableServer() {
			// Returns the last broadcast address, or null before any has arrived.
			return m_httpServerAddress;
		}

		// orientation: 1为横屏，2为竖屏；返回0为已切换，1为无需切换，-1为出错
		@JavascriptInterface
		public int setScreenOrientation(final int orientation) {
			if (Looper.myLooper() != Looper.getMainLooper()) { //a page's call comes on the bridge's thread: the window is the UI thread's
				// The task re-enters this method on the UI thread, where the looper check fails
				// and the work below runs. The calling thread blocks in get until that returns,
				// and an interrupt or exception there yields -1.
				FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
					@Override
					public Integer call() {
						return setScreenOrientation(orientation);
					}
				});
				runOnUiThread(task);
				try {
					return task.get();
				} catch (Exception e) {
					return -1;
				}
			}
			// For example, orientation 1 while the requested orientation is already landscape
			// returns 1 without touching the window; any value other than 1 or 2 also returns 1.
			int ret = 0;
			try {
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				switch (orientation) {
				case 1:
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						getWindow().setAttributes(attrs);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					} else {
						ret = 1;
					}

					break;
				case 2:
					if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

						attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						getWindow().setAttributes(attrs);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE);
						}
					} else {
						ret = 1;
					}
					break;
				default:
					ret = 1;
					break;
				}
			} catch (Exception e) {
				ret = -1;
				e.printStackTrace();
			}

			return ret;
		}

		@JavascriptInterface
		public void searchServer(String callback) {

			// Stores the page's callback name for notifyJsBoxFound and re-registers the receiver,
			// which unregisters itself after the first accepted address.
			m_searchServerCallbackMethodName = callback;

			registerBroadcastReceiver();

			Toast.makeText(MainDrawerActivity.this, "start searching BoxServer.",
					Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void registerEventListener(String eventName) {

		}

		// 转义js单引号字符串中的特殊字符
		private String escapeJsString(String value) {
			if (value == null) {
				return null;
			}
			// The backslash is escaped first so the backslashes added for quotes and newlines are
			// not doubled again; for example, it's becomes it\'s inside the quoted argument.
			return value.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r");
		}

		// 通知js远程请求的返回结果，methodName为js中的回调函数名
		private void notifyJsRemoteInterface(String methodName, String result,
				String errMsg) {

			// With no callback name the result is dropped. The typeof guard means a name the page
			// has not defined does nothing instead of raising a script error.
			if (methodName == null || methodName.isEmpty()) {
				return;
			}

			StringBuilder sb = new StringBuilder();
			sb.append("javascript:").append("if(typeof(").append(methodName)
					.append(") == 'function') ").append(methodName).append("('")
					.append(escapeJsString(result)).append("', '").append(escapeJsString(errMsg)).append("')");

			webView.loadUrl(sb.toString());
		}

		private void sendRemoteRequest(final String caller,
				String methodAndParams, final String methodName) {
			// The URL-only StringRequest constructor issues a GET, and Volley delivers both
			// listeners on the main thread, so loadUrl runs on the UI thread. Success reports the
			// body with an empty error; failure reports an empty result with the error message.
			StringRequest request = new StringRequest(methodAndParams, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.d(TAG, caller + "::onResponse: response=" + response);

					notifyJsRemoteInterface(methodName, response, "");
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG,
							caller + "::onErrorResponse: error="
									+ error.getMessage());

					notifyJsRemoteInterface(methodName, "", error.getMessage());
				}
			});

			m_queue.add(request);
		}

		@JavascriptInterface
		public void callRemoteControl(String address, String target,
				String script, String methodName) {
			StringBuilder sb = new StringBuilder();

			sb.append("http://").append(address).append("/RemoteControl")
					.append("?target=").append(target).append("&script=")
					.append(script);

			Log.d(TAG, "callRemoteControl: url=" + sb.toString());

			sendRemoteRequest("callRemoteControl", sb.toString(), methodName);
		}

		@JavascriptInterface
		public void setRemoteUserData(String address, String data,
				String methodName) {

			StringBuilder sb = new StringBuilder();

			// The SET request carries the data as a query parameter appended as given; like every
			// remote call, the reply goes to methodName.
			sb.append("http://").append(address).append("/RemoteControlUserData").append("?method=SET").append("&data=").append(data);

			Log.d(TAG, "setServerUserData: url=" + sb.toString());

			sendRemoteRequest("setRemoteUserData", sb.toString(), methodName);
		}

		@JavascriptInterface
		public void getRemoteUserData(String address, String methodName) {

			StringBuilder sb = new StringBuilder();

			// The GET variant sends no data, and the response body goes to methodName.
			sb.append("http://").append(address).append("/RemoteControlUserData").append("?method=GET");

			Log.d(TAG, "setServerUserData: url=" + sb.toString());

			sendRemoteRequest("setServerUserData", sb.toString(), methodName);
		}
	}

	// 自定义webviewclient
	private class CustomerWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is handed to followLink with the home page URL, and true is
			// returned, so the WebView never loads a link on its own.
			webView.followLink(url, MAIN_PAGE_URL);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Each cleanup step is wrapped separately so a failure in one still lets the rest run;
			// going back leaves the error page when there is history.
			Toast.makeText(MainDrawerActivity.this, description, Toast.LENGTH_SHORT).show();
			try {
				view.stopLoading();
			} catch (Exception e) {
			}

			try {
				view.clearView();
			} catch (Exception e) {
			}

			if (view.canGoBack())
				view.goBack();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	/**
	 * HttpService返回结果处理
	 */
	@SuppressLint("HandlerLeak")
	private class ClientMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Code 2 only logs. A status reply sets the availability flag and URL from its bundle
			// keys and updates the URL label.
			if (msg.what == 2) {
				Log.d(TAG, "receive message from server.");
			} else if (msg.what == HttpService.MSG_STATUS_RESPONSE) {
				m_httpServerAvaliable = msg.getData().getBoolean("MSG_RESPONSE_RESULT");
				m_httpServerURL = msg.getData().getString("MSG_SERVICE_URL");
				txtServiceURL.setText("HTTP://" + m_httpServerURL);
				
				Log.d(TAG, "receive server status:"	+ m_httpServerAvaliable);
				
				if (m_httpServerAvaliable) {
					Toast.makeText(MainDrawerActivity.this, "服务开启成功!", Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(MainDrawerActivity.this, "服务开启失败!", Toast.LENGTH_SHORT).show();
				}
				
				// a started service only shows in the switch: it is not the user's switching
				switchService.setOnCheckedChangeListener(m_httpServerAvaliable ? null : switchServiceOnCheckedChangeListener);
				// With the service up, the listener is detached so checking the switch does not
				// call startHttpService again. On failure the listener stays attached, so a switch
				// that was on is turned off through it and stopHttpService unbinds. The listener
				// is restored either way.
				switchService.setChecked(m_httpServerAvaliable);
				switchService.setOnCheckedChangeListener(switchServiceOnCheckedChangeListener);
			}
		}
	}

}
