package com.dorvero.android.ads.api;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's version and its rewarded interstitials: once an account key is set, requests carry it
 * and an ad whose answer names a reward pays it to the registered listeners when it ends.
 */
public final class VmaxSdk {

    /**
     * The value getSDKVersion returns.
     */
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Read by VmaxAdView: null means requests carry no accountkey and no ad pays a reward.
     */
    static String rewardAccountKey;
    /**
     * Static and shared by every view in the process.
     */
    static final List<VmaxAdReward> rewardListeners = new ArrayList<VmaxAdReward>();

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void initWithRewardedInterstitial(Activity activity, String accountKey) {
        Log.i("vmax", "rewarded interstitials for " + activity.getPackageName() + " with key " + accountKey);
        rewardAccountKey = accountKey;
    }

    public static void registerVmaxAdRewardListener(VmaxAdReward listener) {
        // Null and duplicate listeners are ignored, so each is paid at most once per reward.
        if (listener != null && !rewardListeners.contains(listener)) {
            rewardListeners.add(listener);
        }
    }

    public static void unregisterVmaxAdRewardListener(VmaxAdReward listener) {
        rewardListeners.remove(listener);
    }

    private VmaxSdk() {
    }
}
