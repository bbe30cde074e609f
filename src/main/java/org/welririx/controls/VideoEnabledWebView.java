package org.welririx.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The screens' web view; its full-screen video is shown by VideoChromeClient. */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
