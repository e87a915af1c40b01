package com.dorvero.unity.plugin.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.dorvero.android.ads.api.AdWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BannerSmokeTest extends UnityHostTest {
    @Test
    public void banner() throws Exception {
        ShadowLog.stream = System.out;
        UnityBridge b = bridge("banner", 0);
        b.loadAd();
        assertEquals("0|READY", await("onAdReady"));
        assertEquals("0", await("onAdStarted"));
        AdWebView w = (AdWebView) b.adView.getChildAt(0);
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/");
        System.out.println("JS " + shadowOf(w).getLastEvaluatedJavascript());
        w.mraidCall("mraid://{\"functionName\":\"expand\",\"args\":{}}");
        advance(300);
        assertEquals("0", await("onAdExpand"));
        System.out.println("JS " + shadowOf(w).getLastEvaluatedJavascript());
        w.mraidCall("mraid://{\"functionName\":\"close\",\"args\":{}}");
        advance(300);
        assertEquals("0", await("onAdCollapsed"));
        assertSame(w, b.adView.getChildAt(0));
    }

    @Test
    public void interstitial() throws Exception {
        ShadowLog.stream = System.out;
        UnityBridge b = bridge("interstitial", 1);
        b.cacheAd();
        assertEquals("0|READY", await("onAdReady"));
        b.showAd();
        assertEquals("0", await("onAdStarted"));
        advance(2500);
        b.onBackPressed();
        assertEquals("0|false|0", await("onAdEnd"));
        assertEquals("0", await("onAdDismissed"));
    }
}
