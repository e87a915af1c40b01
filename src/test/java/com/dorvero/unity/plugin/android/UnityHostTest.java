package com.dorvero.unity.plugin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;

import adserver.AdServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // Set again for each test, since each test builds a new activity.
        UnityPlayer.currentActivity = activity;
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected static AdServer startServer(File folder) throws IOException {
        // The port is fixed, so a second server can only start once the previous one is stopped.
        AdServer server = new AdServer(8089, folder);
        server.start();
        return server;
    }

    /** Serves only this file from now on. */
    protected void serve(String name, String content) throws IOException {
        // The new folder holds just this file, so every other zone answers 204 and every other
        // path 404.
        File folder = Files.createTempDirectory("ads").toFile();
        Files.write(new File(folder, name).toPath(), content.getBytes("UTF-8"));
        // Stop first, because the new server binds the same port. The new server also starts an
        // empty requests list, so earlier requests are gone.
        server.stop();
        server = startServer(folder);
    }

    /** A bridge as a game makes it: handler, listener, bottom centre. */
    protected UnityBridge bridge(String zone, int uxType) {
        UnityBridge bridge = new UnityBridge(zone, uxType);
        bridge.setCallbackHandlerName("Game");
        bridge.setAdListener();
        bridge.setPosition(8);
        return bridge;
    }

    /** An interstitial cached, shown and on screen. */
    protected UnityBridge interstitial() throws InterruptedException {
        UnityBridge bridge = bridge("interstitial", 1);
        bridge.cacheAd();
        await("onAdReady");
        bridge.showAd();
        await("onAdStarted");
        advance(300);
        return bridge;
    }

    /** The next message Unity gets for one of the methods (a|b), waiting up to 10 s; null if none comes. */
    protected String await(String methods) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit, plus the time spent running looper tasks.
        for (int i = 0; i < 200; i++) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnityPlayer");
            // Starts after the last match, so each message is returned at most once. Non-matching
            // messages passed before a match are skipped for good, and later awaits no longer see
            // them.
            for (int j = seen; j < items.size(); j++) {
                // The methods string is used as a regex, so "a|b" matches either name. For
                // "Game.onAdReady: 0|READY" the result is "0|READY".
                if (items.get(j).msg.matches("Game\\.(" + methods + "): .*")) {
                    seen = j + 1;
                    return items.get(j).msg.substring(items.get(j).msg.indexOf(": ") + 2);
                }
            }
            settle(50);
        }
        return null;
    }

    /** How many messages Unity got for the method. */
    protected static int count(String method) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Counts every message with this tag, including ones await has already returned.
            count += item.msg.startsWith("Game." + method + ": ") ? 1 : 0;
        }
        return count;
    }

    /** Waits until the ad server got a request starting so; false after 10 s. */
    protected boolean awaitRequest(String start) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The server thread may add requests while this loops. The copy-on-write list lets the
            // loop go on without a ConcurrentModificationException.
            for (String request : server.requests) {
                if (request.startsWith(start)) {
                    return true;
                }
            }
            settle(50);
        }
        return false;
    }

    /** Lets background work finish for a while and runs what it posted. */
    protected static void settle(long millis) throws InterruptedException {
        // Real time lets other threads progress. idle() then runs only what is already due on the
        // main looper, without moving its clock.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main thread has due within the next millis. */
    protected static void advance(long millis) {
        // Moves the looper's clock instead of sleeping, so timed main-thread work runs at once.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
