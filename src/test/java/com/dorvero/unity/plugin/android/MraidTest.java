/*
 * Robolectric tests of the MRAID calls an ad page makes. Each test builds an mraid URL whose JSON
 * names the function and carries optional args, and passes it to the page's mraidCall. It then
 * checks the effect on the view tree, the activity's requested orientation, the intents started,
 * the messages to the game and the stub server's requests. banner() loads a banner and returns its
 * web view, and call() also checks the page's completion script. started() takes the next intent
 * the activity started, and resolve() registers a handler for a VIEW intent on a URI.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.network.AdNetworkClient;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The ad's page calls MRAID as mraid.js does, through its web view's JavaScript interface. */
public class MraidTest extends UnityHostTest {

    /**
     * Loads the ad, waits for onAdStarted, and returns the web view that is then the ad view's
     * first child.
     */
    private AdWebView banner(UnityBridge bridge) throws InterruptedException {
        bridge.loadAd();
        await("onAdStarted");
        return (AdWebView) bridge.adView.getChildAt(0);
    }

    /** Makes the call and checks that the page is told it is complete. */
    private void call(AdWebView page, String function, String args) {
        // When args is null, the JSON holds only functionName. Otherwise args is appended as raw
        // JSON text, so callers pass valid JSON.
        String url = "mraid://{\"functionName\":\"" + function + "\"" + (args == null ? "" : ",\"args\":" + args) + "}";
        page.mraidCall(url);
        advance(0);
        // The URL is quoted with JSONObject.quote. This assertion only holds when the completion
        // script is the last script the page ran.
        assertEquals("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(url) + ");", shadowOf(page).getLastEvaluatedJavascript());
    }

    private Intent started() {
        // Robolectric removes the intent it returns, and returns null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void resolve(String uri) {
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
    }

    @Test
    public void readyEventFollowsThePage() throws Exception {
        AdWebView page = banner(bridge("banner", 0));
        // After the page's web view client is told the page finished, the last script run is the
        // MRAID ready event.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        assertEquals("window.mraidbridge.fireReadyEvent();", shadowOf(page).getLastEvaluatedJavascript());
        interstitial();
        ViewGroup popup = (ViewGroup) latestPopup().getContentView();
        page = (AdWebView) popup.getChildAt(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        // For an interstitial, the page finishing also hides the popup's progress bar.
        assertEquals(View.GONE, popup.findViewById(id("pb_billBoard_progress")).getVisibility());
        assertEquals("window.mraidbridge.fireReadyEvent();", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void expandWithCustomCloseAndLockedOrientationThenClose() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        AdWebView page = banner(bridge);
        // Custom close is set first, so the expanded popup keeps its own close button hidden.
        call(page, "usecustomclose", "{\"shouldUseCustomClose\":\"true\"}");
        // Locking the orientation sends onAdExpand and makes the activity request orientation 1,
        // which is portrait.
        call(page, "expand", "{\"lockOrientation\":\"true\"}");
        assertEquals("0", await("onAdExpand"));
        assertEquals(1, activity.getRequestedOrientation());
        advance(300);
        PopupWindow popup = latestPopup();
        assertSame(popup.getContentView(), page.getParent());
        assertEquals(View.GONE, popup.getContentView().findViewById(id("iv_close_button")).getVisibility());
        // After 300 ms the page sits in the popup, and the change event reports the expanded size
        // of 320 by 470.
        assertEquals("window.mraidbridge.fireChangeEvent({\"size\":{\"width\":320,\"height\":470}});", shadowOf(page).getLastEvaluatedJavascript());
        call(page, "getOrientationProperties", "{}");
        // A configuration broadcast makes the page get another size change event.
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        advance(300);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"size\""));
        // close returns the page to the ad view, resets the requested orientation to -1
        // (unspecified) and sets the state to DEFAULT.
        call(page, "close", "{}");
        assertEquals("0", await("onAdCollapsed"));
        assertSame(bridge.adView, page.getParent());
        assertEquals(-1, activity.getRequestedOrientation());
        assertEquals("DEFAULT", bridge.getAdState());
    }

    @Test
    public void closeButtonAndBackKeyCollapseTheExpandedBannerOnce() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        AdWebView page = banner(bridge);
        call(page, "expand", "{}");
        advance(300);
        // The popup's close button collapses the banner, and onAdCollapsed is sent once.
        latestPopup().getContentView().findViewById(id("iv_close_button")).performClick();
        assertEquals("0", await("onAdCollapsed"));
        assertEquals(1, count("onAdCollapsed"));
        assertSame(bridge.adView, page.getParent());
        call(page, "expand", "{}");
        advance(300);
        bridge.onBackPressed();
        assertEquals("0", await("onAdCollapsed"));
        assertSame(bridge.adView, page.getParent());
        call(page, "expand", "{}");
        // Back pressed before the 300 ms pass is not acted on. The page still ends up in the
        // popup, and only the next back collapses it.
        bridge.onBackPressed();
        advance(300);
        assertSame(latestPopup().getContentView(), page.getParent());
        bridge.onBackPressed();
        assertEquals("0", await("onAdCollapsed"));
        assertSame(bridge.adView, page.getParent());
        call(page, "expand", "{}");
        advance(300);
        call(page, "open", "{\"url\":\"http://advertiser.test/page\"}");
        ActivityController<WebViewFullscreenActivity> fullscreen = Robolectric.buildActivity(WebViewFullscreenActivity.class, started()).setup();
        fullscreen.get().onBackPressed();
        fullscreen.destroy();
        // The page's key listener is read by reflection from the View's listener info. After the
        // full-screen page closes, that listener's back handling collapses the banner.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(bridge.adView, page.getParent());
    }

    @Test
    public void frameAdExpandLocksTheOrientationAndRotates() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.loadAdWithOrientation(0);
        await("onAdStarted");
        AdWebView page = (AdWebView) bridge.adView.getChildAt(0);
        // Both frame flags are set and the configuration change is handled, so expand then
        // requests portrait.
        bridge.adView.isLandFramePresent = bridge.adView.isPortFramePresent = true;
        bridge.onConfigurationChanged();
        advance(0);
        call(page, "expand", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void resizeShowsThePageAtItsSize() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        AdWebView page = banner(bridge);
        // At xhdpi, a density of 2 turns the 300 by 100 dp resize properties into a 600 by 200
        // pixel popup.
        call(page, "setResizeProperties", "{\"resizeProperties\":{\"width\":300,\"height\":100}}");
        call(page, "resize", "{}");
        advance(300);
        assertEquals(600, latestPopup().getWidth());
        assertEquals(200, latestPopup().getHeight());
        assertSame(latestPopup().getContentView(), page.getParent());
        // Closing a resized page returns it to the ad view without onAdCollapsed, unlike closing
        // after an expand.
        call(page, "close", "{}");
        assertSame(bridge.adView, page.getParent());
        assertEquals(0, count("onAdCollapsed"));
    }

    @Test
    public void openShowsAWebPageAndTracksTheClickOnce() throws Exception {
        AdWebView page = banner(bridge("banner", 0));
        // open sends onAdExpand and starts the full-screen web activity with the URL as the url
        // extra. Leaving that activity sends onAdCollapsed.
        call(page, "open", "{\"url\":\"http://advertiser.test/page\"}");
        assertEquals("0", await("onAdExpand"));
        Intent intent = started();
        assertEquals(WebViewFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://advertiser.test/page", intent.getStringExtra("url"));
        ActivityController<WebViewFullscreenActivity> fullscreen = Robolectric.buildActivity(WebViewFullscreenActivity.class, intent).setup();
        fullscreen.get().onBackPressed();
        fullscreen.destroy();
        assertEquals("0", await("onAdCollapsed"));
        // Two opens leave two requests: the ad and one click. The click ends with the URL encoded,
        // with colon as %3A and slashes as %2F.
        call(page, "open", "{\"url\":\"http://advertiser.test/page\"}");
        assertTrue(awaitRequest("/click?"));
        settle(300);
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(1).endsWith("&url=http%3A%2F%2Fadvertiser.test%2Fpage"));
    }

    @Test
    public void openTelSmsAndMarketLeaveTheApp() throws Exception {
        AdWebView page = banner(bridge("banner", 0));
        call(page, "open", "{\"url\":\"tel:123\"}");
        // No handler is registered for tel yet, so the first open starts nothing.
        assertNull(started());
        resolve("tel:");
        resolve("sms:");
        resolve("http://");
        call(page, "open", "{\"url\":\"tel:123\"}");
        assertEquals(Uri.parse("tel:123"), started().getData());
        // The ;body= part is split off an sms URL. The data keeps only the number, and the text
        // goes into sms_body.
        call(page, "open", "{\"url\":\"sms:123;body=hi\"}");
        Intent sms = started();
        assertEquals(Uri.parse("sms:123"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        call(page, "open", "{\"url\":\"market://details?id=game\"}");
        assertEquals("market", started().getScheme());
        // A URL without a scheme is passed as is to the full-screen web activity.
        call(page, "open", "{\"url\":\"advertiser.test/page\"}");
        assertEquals("advertiser.test/page", started().getStringExtra("url"));
        assertEquals(3, count("onAdLeftApplication"));
    }

    @Test
    public void calendarVideoAndPicture() throws Exception {
        AdWebView page = banner(bridge("banner", 0));
        // The start has seconds and a +01:00 offset, while the end has only minutes. Both parse
        // with the offset applied, giving 1798108200000 - 1798102800000 = 5400000 ms, which is 90
        // minutes.
        call(page, "createCalendarEvent", "{\"start\":\"2026-12-24T10:00:00+01:00\",\"end\":\"2026-12-24T11:30+01:00\","
                + "\"location\":\"Pune\",\"summary\":\"Sale\",\"description\":\"Big sale\"}");
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(1798102800000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1798108200000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Pune", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Sale", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Big sale", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // Times that have milliseconds and a Z suffix are read as UTC.
        call(page, "createCalendarEvent", "{\"start\":\"2027-03-01T13:00:00.000Z\",\"end\":\"2027-03-01T14:00:00.000Z\","
                + "\"location\":\"Pune\",\"summary\":\"Sale\",\"description\":\"Big sale\"}");
        assertEquals(1803906000000L, started().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        call(page, "playVideo", "{\"uri\":\"http://advertiser.test/v.mp4\"}");
        assertEquals("video/*", started().getType());
        // storePicture fetches the image from the stub server and saves it in the public Pictures
        // folder under the URL's file name. The saved size must match the stub file.
        call(page, "storePicture", "{\"uri\":\"" + AdNetworkClient.getServerUrl() + "picture.png\"}");
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picture.png");
        assertTrue(awaitRequest("/picture.png"));
        settle(300);
        assertEquals(new File("stubs/ads/picture.png").length(), picture.length());
    }

    @Test
    public void orientationPropertiesForceTheOrientation() throws Exception {
        AdWebView page = banner(bridge("banner", 0));
        // Forcing landscape with changes disallowed requests orientation 0, which is landscape.
        // Forcing portrait with changes allowed requests 1.
        call(page, "setOrientationProperties", "{\"orientationProperties\":{\"allowOrientationChange\":\"false\",\"forceOrientation\":\"landscape\"}}");
        assertEquals(0, activity.getRequestedOrientation());
        call(page, "getOrientationProperties", "{}");
        call(page, "setOrientationProperties", "{\"orientationProperties\":{\"allowOrientationChange\":\"true\",\"forceOrientation\":\"portrait\"}}");
        assertEquals(1, activity.getRequestedOrientation());
    }

    @Test
    public void callWithoutArgsIsAnsweredButNotRun() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        AdWebView page = banner(bridge);
        // A call with no args still gets nativeCallComplete, as call() checks. However, expand
        // neither moves the page nor sends onAdExpand.
        call(page, "expand", null);
        assertSame(bridge.adView, page.getParent());
        assertEquals(0, count("onAdExpand"));
    }

    @Test
    public void closeEndsAnInterstitial() throws Exception {
        interstitial();
        AdWebView page = (AdWebView) ((ViewGroup) latestPopup().getContentView()).getChildAt(0);
        // The URL is passed directly here, so the completion script goes unchecked. close ends and
        // dismisses the interstitial and destroys its web view.
        page.mraidCall("mraid://{\"functionName\":\"close\",\"args\":{}}");
        assertEquals("0|false|0", await("onAdEnd"));
        assertEquals("0", await("onAdDismissed"));
        assertTrue(page.isDestroyed());
    }
}
