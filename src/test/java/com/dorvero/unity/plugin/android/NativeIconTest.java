/*
 * Robolectric tests of the native zone through the bridge. They cover the image described in the
 * ready message, failures to attach or parse, the popup an icon click opens, its refit on
 * rotation, and playback of the media view. serve swaps the stub response so a test can feed a
 * broken ad.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.dorvero.android.ads.network.AdNetworkClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class NativeIconTest extends UnityHostTest {

    /**
     * Sets which image element the ready message describes, loads, and checks the message starts
     * with the 0| code. It then parses the rest: substring(2) turns "0|{...}" into the JSON. The
     * object under imageIcon is returned whichever element was chosen.
     */
    private JSONObject ready(UnityBridge bridge, String element) throws Exception {
        bridge.setNativeIconAdElement(element);
        bridge.loadAd();
        String message = await("onAdReady");
        assertTrue(message.startsWith("0|"));
        return new JSONObject(message.substring(2)).getJSONObject("imageIcon");
    }

    @Test
    public void readyNamesTheChosenImage() throws Exception {
        UnityBridge bridge = bridge("native", 3);
        JSONObject image = ready(bridge, "imageMain");
        assertEquals(AdNetworkClient.getServerUrl() + "main.png", image.getString("imageurl"));
        assertEquals(320, image.getInt("width"));
        assertEquals(180, image.getInt("height"));
        assertEquals(AdNetworkClient.getServerUrl() + "icon.png", ready(bridge, "imageIcon").getString("imageurl"));
        // An element that has no image, here imageTile, gives an empty imageIcon object.
        assertEquals(0, ready(bridge, "imageTile").length());
    }

    @Test
    public void adWithoutMainImageFailsToAttach() throws Exception {
        UnityBridge bridge = bridge("native", 3);
        // An ad with an icon and a link but no main image fails to attach with 1010 and leaves the
        // state IDLE. A later showAd starts nothing.
        serve("native.json", "{\"icon\":{\"url\":\"http://ads.test/i.png\"},\"link\":\"http://ads.test\"}");
        bridge.loadAd();
        assertEquals("0|1010|ERROR_RENDITION_ERROR|onAttachFailed", await("onAdError"));
        assertEquals("IDLE", bridge.getAdState());
        bridge.showAd();
        assertEquals(0, count("onAdStarted"));
        // JSON that cannot be parsed fails with 1004 instead.
        serve("native.json", "{");
        bridge.loadAd();
        assertTrue(await("onAdError").startsWith("0|1004|"));
    }

    @Test
    public void iconClickShowsTheAdAndItsClickOpensTheLink() throws Exception {
        UnityBridge bridge = bridge("native", 3);
        ready(bridge, "imageIcon");
        // The icon click shows the popup and fetches the main image. Clicking its first child
        // opens the landing page, sends onAdInteracted and closes the popup.
        bridge.onNativeIconClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertTrue(awaitRequest("/main.png"));
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdNetworkClient.getServerUrl() + "landing.html", link.getDataString());
        assertEquals("0", await("onAdInteracted"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void orientationChangesRefitTheShownAd() throws Exception {
        UnityBridge bridge = bridge("native", 3);
        ready(bridge, "imageIcon");
        bridge.onNativeIconClick();
        PopupWindow popup = latestPopup();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        bridge.onOrientationChangedToLandscape();
        // In landscape, the popup swaps the portrait screen sizes, so a 480 by 800 screen gives a
        // popup 800 wide and 480 high.
        assertEquals(screen.heightPixels, popup.getWidth());
        assertEquals(screen.widthPixels, popup.getHeight());
        bridge.onOrientationChangedToPortrait();
        assertEquals(screen.widthPixels, popup.getWidth());
        bridge.onOrientationChangedToLandscape();
        // After the landscape refit, the static changePopUpOrientation leaves the popup with the
        // portrait height again.
        UnityBridge.changePopUpOrientation();
        assertEquals(screen.heightPixels, popup.getHeight());
    }

    @Test
    public void mediaViewPlaysAtOnceOrWhenAsked() throws Exception {
        UnityBridge bridge = bridge("native", 3);
        ready(bridge, "imageIcon");
        // The media view is the ad view's first child and gets the stub video URL. It starts only
        // when asked, or at once if auto play was set before the load.
        VideoView media = (VideoView) bridge.adView.getChildAt(0);
        assertEquals(AdNetworkClient.getServerUrl() + "video.mp4", shadowOf(media).getVideoURIString());
        assertNotEquals(ShadowVideoView.START, shadowOf(media).getCurrentVideoState());
        bridge.playVmaxNativeMediaView();
        assertEquals(ShadowVideoView.START, shadowOf(media).getCurrentVideoState());
        bridge.setNativeMediaViewAutoPlayMode(true);
        ready(bridge, "imageIcon");
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) bridge.adView.getChildAt(0)).getCurrentVideoState());
    }
}
