package org.welririx.controls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

/** The screens' web view; its full-screen video is shown by VideoChromeClient. */
public class VideoEnabledWebView extends WebView {
    private static final String TAG = "SHIPBOX.VideoEnabledWebView";

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows a link: the app's own pages (its assets, and the origins of appPages) load here, where the page
     * bridge is; other sites open in the browser, without it.
     */
    public void followLink(String url, String... appPages) {
        Uri uri = Uri.parse(url);
        boolean own = url.startsWith("file:///android_asset/");
        for (String page : appPages) {
            Uri app = Uri.parse(page);
            own |= app.getHost() != null && app.getHost().equalsIgnoreCase(uri.getHost())
                    && app.getPort() == uri.getPort() && app.getScheme().equalsIgnoreCase(uri.getScheme());
        }
        if (own) {
            loadUrl(url);
        } else {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "followLink: no app opens " + url);
            }
        }
    }
}
