package com.dorvero.unity.plugin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import adserver.AdServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Plays Unity's part: the ad server stand-in on stubs/ads, a game activity and its messages. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {

    protected AdServer server;
    protected Activity activity;
    private int seen;

    @Before
    public void startHost() throws IOException {
        server = startServer(new File("stubs/ads"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected static AdServer startServer(File folder) throws IOException {
        AdServer server = new AdServer(8089, folder);
        server.start();
        return server;
    }

    /** A bridge as a game makes it: handler, listener, bottom centre. */
    protected UnityBridge bridge(String zone, int uxType) {
        UnityBridge bridge = new UnityBridge(zone, uxType);
        bridge.setCallbackHandlerName("Game");
        bridge.setAdListener();
        bridge.setPosition(8);
        return bridge;
    }

    /** The next message Unity gets for one of the methods (a|b), waiting up to 10 s; null if none comes. */
    protected String await(String methods) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnityPlayer");
            for (int j = seen; j < items.size(); j++) {
                if (items.get(j).msg.matches("Game\\.(" + methods + "): .*")) {
                    seen = j + 1;
                    return items.get(j).msg.substring(items.get(j).msg.indexOf(": ") + 2);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs what the main thread has due within the next millis. */
    protected static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
