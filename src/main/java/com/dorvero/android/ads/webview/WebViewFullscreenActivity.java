/*
 * Loads the url extra into a full-screen WebView, with the orientation chosen by the extras. Back
 * steps through the page history first and closes the activity only when no history is left. On
 * destroy, the static active MraidController learns whether the user left by going back.
 */
package com.dorvero.android.ads.webview;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.android.ads.common.mraid.MraidController;

/**
 * Shows the web page an ad opens, full screen. When it ends, the controller that opened it is told
 * whether the user went back from it.
 */
public class WebViewFullscreenActivity extends Activity {

    private WebView webView;
    private boolean wentBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The extras must be present, since they are read without a null check. unityOrientation
        // wins over screen_orientation, and -1 marks screen_orientation as absent.
        if (extras.containsKey("unityOrientation")) {
            setRequestedOrientation(extras.getInt("unityOrientation"));
        } else if (extras.getInt("screen_orientation", -1) != -1) {
            setRequestedOrientation(extras.getInt("screen_orientation"));
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(extras.getString("url"));
        setContentView(webView);
    }

    @Override
    public void onBackPressed() {
        // wentBack is set only when the user backs out with no page history left; any other way of
        // finishing reports false.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            wentBack = true;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("vmax", "WebViewFullscreenActivity ends, back: " + wentBack);
        // The controller is read from a static field and may be null when no controller is active.
        if (MraidController.activeController != null) {
            MraidController.activeController.onCallBack(wentBack);
        }
        webView.destroy();
        super.onDestroy();
    }
}
