package com.dorvero.android.ads.api;

/** Told the reward of a rewarded interstitial when the user has watched it. */
public abstract class VmaxAdReward {

    /**
     * message is the reward quantity as a decimal string, such as "10".
     */
    public abstract void onReward(String message);
}
