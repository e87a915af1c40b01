/*
 * Checks the MRAID pieces under Robolectric. It tests JSON to nested maps, the JSON text each
 * event renders, and how the controller's response headers change the HTML it delivers and the
 * WebView settings after an expand. load builds a controller from one header, then runs the main
 * looper so the HTML reaches content.
 */
package com.dorvero.android.ads.common.mraid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MraidRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final VmaxAdView adView = new VmaxAdView(activity, "banner", VmaxAdView.UX_BANNER);
    /**
     * Starts as none, so a test can tell a delivered null from no delivery at all.
     */
    private String content = "none";

    private MraidController load(String response, String header, String value) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(header, value);
        MraidController controller = new MraidController(response, headers, new BaseAdController.ResponseListener() {
            @Override
            public void onResponse(String html) {
                content = html;
            }
        }, adView);
        // The controller's work is posted to the main looper; running the looper here lets content
        // be set before load returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void toMapKeepsNestedObjectsAsMaps() throws Exception {
        Map<String, Object> map = Utility.toMap(new JSONObject("{\"a\":{\"b\":{\"c\":1}},\"d\":\"x\"}"));
        // Each nested level must come back as a map; the number stays an Integer.
        assertEquals(1, ((Map) ((HashMap) map.get("a")).get("b")).get("c"));
        assertEquals("x", map.get("d"));
    }

    @Test
    public void eventsAreTheJsonMembersThePageReads() {
        assertEquals("\"state\":\"expanded\"", StateChangeEvent.of(VmaxAdView.AdState.EXPANDED).toString());
        // The width 320.4 is expected to render as 320, so dimensions must produce whole numbers.
        assertEquals("\"size\":{\"width\":320,\"height\":50}", SizeChangeEvent.create(320.4f, 50f).toString());
        assertEquals("\"screenSize\":{\"width\":360,\"height\":640}", new ScreenSizeEvent(360, 640).toString());
        assertEquals("\"placementType\":\"interstitial\"", new PlacementTypeEvent(VmaxAdView.PlacementType.INTERSTITIAL).toString());
        assertEquals("\"viewable\":true", new ViewableEvent(true).toString());
        assertEquals("\"orientationProperties\":{\"allowOrientationChange\":true,\"forceOrientation\":\"none\"}",
                new OrientationProperties(true, "none").toString());
        SupportedFeatures features = new SupportedFeatures();
        features.tel(true);
        features.sms(false);
        features.calendar(false);
        features.storePicture(true);
        features.inlineVideo(true);
        // The expected order matches the order the setters were called, which the LinkedHashMap
        // inside SupportedFeatures keeps.
        assertEquals("\"supports\":{\"tel\":true,\"sms\":false,\"calendar\":false,\"storePicture\":true,\"inlineVideo\":true}", features.toString());
    }

    @Test
    public void headersDecideTheContentAndThePageSettings() {
        // A cache header of 0 must prepend the script that sets vservIsCachingEnabled to 1, while
        // 1 leaves the HTML as it is.
        load("<p>ad</p>", "X-VSERV-DISABLE-MEDIACACHE", "0");
        assertEquals("<script>var vservIsCachingEnabled=1;</script><p>ad</p>", content);
        load("<p>ad</p>", "X-VSERV-DISABLE-MEDIACACHE", "1");
        assertEquals("<p>ad</p>", content);
        // An empty response must be delivered as null.
        load("", "X-VSERV-DISABLE-MEDIACACHE", "1");
        assertNull(content);
        MraidController controller = load("<p>ad</p>", "X-VSERV-AUTO-LAUNCH-WINDOWS", "1");
        AdWebView page = new AdWebView(activity, controller);
        adView.addView(page);
        // The expand command comes from the controller itself here, and the page added to adView
        // must then allow script to open windows automatically.
        controller.handleMraidCommand("mraid://{\"functionName\":\"expand\",\"args\":{}}");
        assertTrue(page.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        page = new AdWebView(activity, load("<p>ad</p>", "X-VSERV-MANUAL-MEDIA-PLAYBACK", "0"));
        adView.addView(page, 0);
        // This time the command goes through the page, and the looper runs before the check so any
        // posted work completes; a manual-playback header of 0 must then let media play without a
        // user gesture.
        page.mraidCall("mraid://{\"functionName\":\"expand\",\"args\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
