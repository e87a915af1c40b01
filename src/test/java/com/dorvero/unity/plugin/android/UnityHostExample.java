package com.dorvero.unity.plugin.android;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part for one zone and ux type, printing the log, where "UnityPlayer" lines are
 * what the game gets: mvn -q test -Dtest=UnityHostExample -Dzone=banner -Dux=0
 */
public class UnityHostExample extends UnityHostTest {

    @Test
    public void playUnity() throws Exception {
        // Echoes every log line to the console, so the UnityPlayer messages print as they come.
        ShadowLog.stream = System.out;
        UnityBridge bridge = bridge(System.getProperty("zone", "banner"), Integer.getInteger("ux", 0));
        bridge.loadAd();
        await("onAdReady|onAdError");
        // Shows only after a successful load; after onAdError the run ends with the error printed.
        if ("READY".equals(bridge.getAdState())) {
            bridge.showAd();
            await("onAdStarted");
        }
    }
}
