package com.dorvero.android.ads.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.android.ads.common.mraid.MraidController;

/**
 * The web view an MRAID ad's page runs in. mraid.js sends each call of the page as
 * "mraid://" + JSON to {@link #mraidCall(String)}, which hands it to the controller on the main
 * thread; a finished page gets the controller's ready event.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class AdWebView extends WebView {

    /** The name mraid.js finds this view's interface under. */
    public static final String JAVASCRIPT_INTERFACE = "vmaxNative";

    private final MraidController controller;
    // @JavascriptInterface methods run on a WebView background thread, so each call is posted here
    // to reach the controller on the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public AdWebView(Context context, final MraidController controller) {
        super(context);
        this.controller = controller;
        getSettings().setJavaScriptEnabled(true);
        // mraid.js looks this view up by JAVASCRIPT_INTERFACE, so the name and the constant must
        // stay the same.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every page that finishes loading in this view, so a second load
                // fires the ready event again.
                controller.fireReadyEvent();
                controller.hideLoadingBar();
            }
        });
    }

    /** Shows the ad's page; its relative links, such as mraid.js, are the SDK's assets. */
    public void loadAd(String html) {
        // With this base URL, relative links resolve into the app's assets. The null history URL
        // keeps no back entry.
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    // Without this annotation the page cannot see the method (API 17 and up).
    @JavascriptInterface
    public void mraidCall(final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.handleMraidCommand(url);
            }
        });
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // The flag is set first, so isDestroyed is already true while the WebView tears down.
        destroyed = true;
        super.destroy();
    }
}
