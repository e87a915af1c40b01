package com.dorvero.unity.plugin.android;

import static org.junit.Assert.*;

import com.dorvero.android.ads.network.AdNetworkClient;

import org.junit.Test;

public class VastTest extends UnityHostTest {

    @Test
    public void vastAdGivesTheGameItsMarkupAndFacts() throws Exception {
        UnityBridge bridge = bridge("video", 2);
        bridge.loadAd();
        assertEquals("0|READY", await("onAdReady"));
        assertTrue(bridge.getVastMarkup().contains("<MediaFile"));
        assertEquals(15, bridge.getVideoLength());
        assertEquals(5, bridge.getAdSkipTime());
        assertEquals(0, bridge.getAdExposureTime());
        bridge.showAd();
        assertEquals("0", await("onAdStarted"));
        advance(3000);
        assertEquals(3, bridge.getAdExposureTime());
        bridge.dismissAd();
        assertEquals("0|false|0", await("onAdEnd"));
        assertEquals("0", await("onAdDismissed"));
        // After dismissal, 5000 more ms leave the exposure at 3, so it stops counting when the ad
        // ends; caching again resets it to 0.
        advance(5000);
        assertEquals(3, bridge.getAdExposureTime());
        bridge.cacheAd();
        await("onAdReady");
        assertEquals(0, bridge.getAdExposureTime());
    }

    @Test
    public void cachingDownloadsTheMediaFirst() throws Exception {
        UnityBridge bridge = bridge("video", 2);
        bridge.downloadVastMediaOnCache(true);
        bridge.cacheAd();
        assertEquals("0|READY", await("onAdReady"));
        // Request 0 is the ad call, so index 1 shows the media was fetched before onAdReady.
        assertEquals("/video.mp4", server.requests.get(1));
        String markup = bridge.getVastMarkup();
        assertTrue(markup.contains("file://" + activity.getCacheDir().getAbsolutePath() + "/vast/video.mp4"));
        assertFalse(markup.contains(AdNetworkClient.getServerUrl() + "video.mp4"));
    }

    @Test
    public void vastWithoutMediaOrNotParsingIsInvalid() throws Exception {
        UnityBridge bridge = bridge("video", 2);
        serve("video.xml", "<VAST><Ad><InLine><Creatives/></InLine></Ad></VAST>");
        bridge.loadAd();
        assertEquals("0|1004|ERROR_INVALID_RESPONSE|The ad server's answer is not a valid ad", await("onAdError"));
        // This cut-short VAST cannot be parsed.
        serve("video.xml", "<VAST><Ad>");
        bridge.loadAd();
        assertTrue(await("onAdError").startsWith("0|1004|"));
    }
}
