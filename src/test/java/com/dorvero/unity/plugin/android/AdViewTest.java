/*
 * Robolectric tests that call the plugin bridge as the game would, then check the messages it
 * sends back, the ad view's layout and visibility, and the requests the stub server records. Each
 * test gets its bridge from bridge(zone, position) and reads each message with await. The payload
 * begins with the request code, then the details, separated by bars, as the 7|READY case shows.
 * The refresh and close-button tests tie advance to milliseconds: a refresh rate of 5 matches
 * advance(5000). settle is called before requests are counted.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.api.VmaxAdView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class AdViewTest extends UnityHostTest {

    @Test
    public void viewIsPlacedOnceAndMovedAmongThePositions() {
        UnityBridge bridge = bridge("banner", 5);
        ViewGroup content = activity.findViewById(android.R.id.content);
        int children = content.getChildCount();
        // The bridge was built for position 5. Moving it to position 1 gives top-left gravity. The
        // child count and parent checks show the same view was moved rather than a second one
        // added.
        bridge.setPosition(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bridge.adView.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        // The expected height is 250 dp scaled by the system density and rounded, so a density of
        // 1.5 would give 375 pixels.
        assertEquals(Math.round(250 * Resources.getSystem().getDisplayMetrics().density), params.height);
        assertEquals(children, content.getChildCount());
        assertSame(content, bridge.adView.getParent());
    }

    @Test
    @Config(qualifiers = "large")
    public void bannersAre90dpHighOnTablets() {
        // With the large-screen qualifier, the banner's height is 90 dp converted the same way.
        assertEquals(Math.round(90 * Resources.getSystem().getDisplayMetrics().density), bridge("banner", 0).adView.getLayoutParams().height);
    }

    @Test
    public void bannerShowsInTheViewAndRefreshes() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setRefreshRate(5);
        bridge.loadAd();
        assertEquals("0|READY", await("onAdReady"));
        assertEquals("0", await("onAdStarted"));
        // The first banner web view is kept so that, after the refresh, the test can show a new
        // child replaced it.
        AdWebView banner = (AdWebView) bridge.adView.getChildAt(0);
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("Banner ad"));
        advance(5000);
        assertEquals("0", await("onAdStarted"));
        assertNotSame(banner, bridge.adView.getChildAt(0));
        bridge.hideBanner();
        assertEquals(View.GONE, bridge.adView.getVisibility());
        advance(5000);
        bridge.showBanner();
        assertEquals(View.VISIBLE, bridge.adView.getVisibility());
        advance(5000);
        bridge.stopRefresh();
        advance(5000);
        settle(300);
        // Only three requests arrive across the first load and four refresh intervals. The
        // intervals spent hidden and after stopRefresh are among those that sent none.
        assertEquals(3, server.requests.size());
        bridge.hideAd();
        assertEquals(View.GONE, bridge.adView.getVisibility());
        advance(100);
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The reload is started from a thread other than the main one, and any exception on that
        // thread is captured. The view is checked for visibility only after advance(0).
        Thread game = new Thread(() -> bridge.loadAdWithOrientation(1));
        game.setUncaughtExceptionHandler((thread, e) -> error.set(e));
        game.start();
        game.join();
        assertNull(error.get());
        advance(0);
        assertEquals(View.VISIBLE, bridge.adView.getVisibility());
    }

    @Test
    public void failedReloadKeepsTheBannerAndRefreshGoesOn() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setRefreshRate(2);
        bridge.loadAd();
        await("onAdStarted");
        AdWebView banner = (AdWebView) bridge.adView.getChildAt(0);
        // An empty no-fill response makes the next refresh report error 1001, and the old banner
        // stays the view's child.
        serve("none.html", "");
        advance(2000);
        assertTrue(await("onAdError").startsWith("0|1001|"));
        assertSame(banner, bridge.adView.getChildAt(0));
        // Serving the banner again shows that refresh goes on after a failed reload.
        serve("banner.html", "<p>Banner ad</p>");
        advance(2000);
        assertEquals("0", await("onAdStarted"));
    }

    @Test
    public void interstitialClosesWithItsButtonAfterTheDelayOnce() throws Exception {
        UnityBridge bridge = interstitial();
        PopupWindow popup = latestPopup();
        // The close button starts hidden and becomes visible once 2000 ms have passed.
        View close = popup.getContentView().findViewById(id("iv_close_button"));
        assertEquals(View.GONE, close.getVisibility());
        advance(2000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertFalse(popup.isShowing());
        // onAdEnd carries the request code, a reward flag and a reward amount. With no reward set
        // up, these are false and 0.
        assertEquals("0|false|0", await("onAdEnd"));
        assertEquals("0", await("onAdDismissed"));
        // Dismissing again and pressing back once the popup has closed add no second end or
        // dismiss message, and the state is back to IDLE.
        bridge.dismissAd();
        bridge.onBackPressed();
        assertEquals(1, count("onAdEnd"));
        assertEquals(1, count("onAdDismissed"));
        assertEquals("IDLE", bridge.getAdState());
    }

    @Test
    public void backKeyAndDismissAdEndTheInterstitial() throws Exception {
        UnityBridge bridge = interstitial();
        bridge.onBackPressed();
        assertEquals("0|false|0", await("onAdEnd"));
        assertEquals("0", await("onAdDismissed"));
        interstitial().dismissAd();
        assertEquals("0", await("onAdDismissed"));
        interstitial();
        advance(2000);
        View content = latestPopup().getContentView();
        content.requestFocus();
        // After the delay, a back key event sent to the popup's own content view also dismisses
        // it.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("0", await("onAdDismissed"));
        assertFalse(latestPopup().isShowing());
        bridge.cacheAd();
        await("onAdReady");
        bridge.showAd();
        PopupWindow dummy = latestPopup();
        // Back is pressed 100 ms after showAd. A further 300 ms later, the popup captured right
        // after showAd is still the latest one and is not showing.
        advance(100);
        bridge.onBackPressed();
        assertEquals("0", await("onAdDismissed"));
        advance(300);
        assertSame(dummy, latestPopup());
        assertFalse(dummy.isShowing());
    }

    @Test
    public void orientationRequestsAndCancel() throws Exception {
        UnityBridge bridge = bridge("interstitial", 1);
        bridge.loadAdWithOrientation(1);
        // Orientation 1 makes the activity request portrait before the ad is ready.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("0|READY", await("onAdReady"));
        bridge.cacheAdWithOrientation(0);
        assertEquals("0|READY", await("onAdReady"));
        bridge.cacheAd();
        // A cacheAd that is cancelled at once never reports ready. The ready count stays at the
        // two earlier loads and the state is IDLE.
        bridge.cancelAd();
        settle(500);
        assertEquals(2, count("onAdReady"));
        assertEquals("IDLE", bridge.getAdState());
    }

    @Test
    public void requestCarriesTheSettingsAndCallbacksTheRequestCode() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        // The zone changes from banner to interstitial before the request, and the request path
        // begins with the new zone.
        bridge.setAdSpotId("interstitial");
        bridge.setUxType(1);
        bridge.setKeyword("cars");
        bridge.setAge("30");
        bridge.setCity("Pune");
        bridge.setEmail("a@b.in");
        bridge.setGender("f");
        bridge.setLoginId("u1");
        bridge.setLanguageOfArticle("en");
        bridge.setSection("news");
        bridge.setUserDidIAP(true);
        bridge.setUserDidIncent(false);
        bridge.setCustomData("{\"level\":3}");
        bridge.setTestDevices(1, "dev1");
        bridge.setTimeOut(5);
        bridge.setRequestCode(7);
        bridge.cacheAd();
        assertEquals("7|READY", await("onAdReady"));
        // The parameters follow a fixed order and their values are URL-encoded. The at sign in the
        // email becomes %40, and the custom data's braces, quotes and colon are escaped.
        // setTestDevices(1, ...) adds testmode=1 and the device list.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/ad?zone=interstitial&ux=1&keyword=cars&age=30&city=Pune"
                + "&email=a%40b.in&gender=f&loginid=u1&loa=en&section=news&iap=true&incent=false"
                + "&customdata=%7B%22level%22%3A%223%22%7D&testmode=1&testdevices=dev1"));
    }

    /**
     * Replaces WebView.setInitialScale so the last scale passed in is kept in a static field for
     * the test to read. Because the field is static, its value stays until another call overwrites
     * it.
     */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        static int scale;

        @Implementation
        protected void setInitialScale(int scaleInPercent) {
            scale = scaleInPercent;
        }
    }

    @Test
    @Config(shadows = ScaleShadow.class)
    public void viewSettingsApply() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setAdviewBackgroundColor("#336699");
        // The hex color string gets full alpha, giving 0xFF336699 as the view's background color.
        assertEquals(0xFF336699, ((ColorDrawable) bridge.adView.getBackground()).getColor());
        bridge.setAdScale(150);
        bridge.loadAd();
        await("onAdStarted");
        // The scale set before loading reaches the banner web view as an initial scale of 150
        // percent.
        assertEquals(150, ScaleShadow.scale);
    }

    @Test
    public void blockedAndEarlySessionsRequestNothing() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        // The blocked load and the load with a session count of 2 both reach the server with
        // nothing. Only after the count is set to 1 does a load succeed.
        bridge.setBlockAd(true);
        bridge.loadAd();
        bridge.setBlockAd(false);
        bridge.setShowAdsSessionCount(2);
        bridge.loadAd();
        settle(300);
        assertTrue(server.requests.isEmpty());
        bridge.setShowAdsSessionCount(1);
        bridge.loadAd();
        assertEquals("0|READY", await("onAdReady"));
    }

    @Test
    public void offlineShowsTheLastAdOnlyWhenAsked() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setViewMandatoryListener();
        bridge.loadAd();
        await("onAdReady");
        // With no active network, the next load fails with 1002 and a no-connection message, and
        // onConnectionFailure follows.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        bridge.loadAd();
        assertEquals("0|1002|ERROR_NETWORK_ERROR|No connection to the ad server", await("onAdError"));
        assertEquals("0", await("onConnectionFailure"));
        // With offline display on, the ad loaded earlier is reported ready again. The server still
        // holds only the first request.
        bridge.setDisplayOffline(true);
        bridge.loadAd();
        assertEquals("0|READY", await("onAdReady"));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void serverFailuresReachUnityAsErrors() throws Exception {
        UnityBridge bridge = bridge("none", 0);
        bridge.loadAd();
        assertEquals("0|1001|ERROR_NO_FILL|No ad for this zone", await("onAdError"));
        // Once the server is stopped, loads fail with network error 1002 and send
        // onConnectionFailure.
        server.stop();
        bridge.setViewMandatoryListener();
        bridge.loadAd();
        assertTrue(await("onAdError").startsWith("0|1002|ERROR_NETWORK_ERROR|"));
        assertEquals("0", await("onConnectionFailure"));
        // This socket listens on port 8089 but never answers. A request there waits until the
        // one-second timeout, which gives 1003.
        try (ServerSocket silent = new ServerSocket(8089, 1, InetAddress.getLoopbackAddress())) {
            bridge.setTimeOut(1);
            bridge.loadAd();
            assertEquals("0|1003|ERROR_TIMEOUT|The ad request timed out", await("onAdError"));
        }
        // Only the network error sent onConnectionFailure. The no-fill and the timeout did not.
        assertEquals(1, count("onConnectionFailure"));
        // stop() above left the old server down, so the field is reassigned to a new server that
        // serves the stubs folder.
        server = startServer(new File("stubs/ads"));
    }

    @Test
    public void adFacts() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        assertEquals("IDLE", bridge.getAdState());
        bridge.cacheAd();
        await("onAdReady");
        assertEquals("READY", bridge.getAdState());
        // The partner string joins a name and the SDK version with a bar. The version is the same
        // one getSDkVersion returns.
        assertEquals("Dorvero|1.0.0", bridge.getVmaxAdPartner());
        assertEquals("1.0.0", bridge.getSDkVersion());
        // An empty event name is refused. A non-empty name is sent as an event request, with its
        // space encoded as a plus.
        assertFalse(bridge.logEvent(""));
        assertTrue(bridge.logEvent("level 1"));
        assertTrue(awaitRequest("/event?zone=banner&id=level+1"));
    }

    @Test
    public void rewardedInterstitialPaysTheRegisteredListener() throws Exception {
        // The rewarded key and the listener are static. The finally block resets the key to null
        // so the state does not carry over.
        UnityBridge.initWithRewardedInterstitial("key1");
        UnityBridge.registerVmaxAdRewardListener();
        try {
            interstitial().dismissAd();
            // The key given at init goes out in the request as accountkey.
            assertTrue(server.requests.get(0).contains("&accountkey=key1"));
            // A rewarded end reports true and 10. With the listener registered, onReward also
            // arrives with the amount.
            assertEquals("0|true|10", await("onAdEnd"));
            assertEquals("10", await("onReward"));
            assertEquals("0", await("onAdDismissed"));
            // After unregistering, the end still reports the reward, but no second onReward is
            // sent.
            UnityBridge.unregisterVmaxAdRewardListener();
            interstitial().dismissAd();
            assertEquals("0|true|10", await("onAdEnd"));
            assertEquals(1, count("onReward"));
        } finally {
            UnityBridge.initWithRewardedInterstitial(null);
        }
        interstitial().dismissAd();
        // With the key back to null, the end reports no reward.
        assertEquals("0|false|0", await("onAdEnd"));
    }

    @Test
    public void lifecycleReachesUnityAndTheView() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.loadAd();
        await("onAdStarted");
        UnityBridge.setOrientation("landscape");
        // setOrientation is static and sends its value back as a message of the same name.
        assertEquals("landscape", await("setOrientation"));
        bridge.onPause();
        assertEquals("0", await("onAdPaused"));
        advance(60000);
        bridge.onResume();
        assertEquals("0", await("onAdResumed"));
        // No request is made during the 60 seconds the bridge is paused. The banner reloads within
        // 30 seconds after resume.
        assertEquals(1, server.requests.size());
        advance(30000);
        assertEquals("0", await("onAdStarted"));
        AdWebView banner = (AdWebView) bridge.adView.getChildAt(0);
        // onDestroy destroys the banner web view. A further 60 seconds add no request beyond the
        // two already made.
        bridge.onDestroy();
        assertTrue(banner.isDestroyed());
        advance(60000);
        settle(300);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void advertisingIdReachesUnityAndRequestsUnlessTrackingIsLimited() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.getIdThread();
        // getIdThread sends the advertising ID as advId and stores it in a static ad-view field.
        // The next request then ends with it.
        String id = await("advId");
        assertEquals(id, VmaxAdView.mAdvertisingId);
        bridge.loadAd();
        await("onAdReady");
        assertTrue(server.requests.get(0).endsWith("&advid=" + id));
        // Once limit_ad_tracking is set in the advertising_id preferences, a second fetch clears
        // the static ID and sends no second advId message.
        activity.getSharedPreferences("advertising_id", 0).edit().putBoolean("limit_ad_tracking", true).commit();
        bridge.getIdThread();
        assertNull(VmaxAdView.mAdvertisingId);
        assertEquals(1, count("advId"));
    }

    @Test
    public void initializesMillennialMedia() {
        bridge("banner", 0).initializeMMSDK();
        // The first log line under the MMSDK tag names the app's package.
        assertEquals("initialized for " + activity.getPackageName(), ShadowLog.getLogsForTag("MMSDK").get(0).msg);
    }
}
