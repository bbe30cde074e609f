/*
 * Swaps a page's full-screen video in and out. onShowCustomView hides nonVideoLayout and shows the
 * given view filling videoLayout, and onHideCustomView undoes this in reverse order and hands
 * control back to the WebView through the saved callback. The view and callback are kept between
 * the two calls, so a hide only acts after a show. The optional listener hears true on each show
 * and false on each hide that acts.
 */
package org.welririx.controls;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Shows a page's full-screen video in videoLayout in place of nonVideoLayout, and tells the listener. */
public class VideoChromeClient extends WebChromeClient {
    public interface ToggledFullscreenListener {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View m_nonVideoLayout;
    private final ViewGroup m_videoLayout;
    private final View m_loadingView;

    private View m_videoView = null;
    private CustomViewCallback m_videoViewCallback = null;
    private ToggledFullscreenListener m_toggledFullscreenListener = null;

    public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        m_nonVideoLayout = nonVideoLayout;
        m_videoLayout = videoLayout;
        m_loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenListener listener) {
        m_toggledFullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Kept so that onHideCustomView can remove this view and call back the WebView.
        m_videoView = view;
        m_videoViewCallback = callback;
        m_nonVideoLayout.setVisibility(View.INVISIBLE);
        m_videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_videoLayout.setVisibility(View.VISIBLE);
        if (m_toggledFullscreenListener != null) {
            m_toggledFullscreenListener.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // There is nothing to undo when no video is shown, as on a hide without a show or a second
        // hide.
        if (m_videoView == null) {
            return;
        }
        m_videoLayout.setVisibility(View.INVISIBLE);
        m_videoLayout.removeView(m_videoView);
        m_nonVideoLayout.setVisibility(View.VISIBLE);
        // Tells the WebView that its custom view is gone; the fields are cleared after this so a
        // later hide returns early.
        m_videoViewCallback.onCustomViewHidden();
        m_videoView = null;
        m_videoViewCallback = null;
        if (m_toggledFullscreenListener != null) {
            m_toggledFullscreenListener.toggledFullscreen(false);
        }
    }

    /** Shown in the video's place while it loads. */
    @Override
    public View getVideoLoadingProgressView() {
        return m_loadingView;
    }
}
