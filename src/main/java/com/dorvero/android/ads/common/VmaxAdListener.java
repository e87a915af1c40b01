package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

/**
 * Receives what happens to the ads of one VmaxAdView. The four abstract methods must be handled;
 * the others are optional.
 */
public abstract class VmaxAdListener {

    public abstract void onAdReady(VmaxAdView vmaxAdView);

    public abstract void onAdError(VmaxAdError vmaxAdError);

    /**
     * Comes before onAdDismissed. rewardQuantity is 0 when the ad is not rewarded.
     */
    public abstract void onAdEnd(boolean rewardedView, long rewardQuantity);

    public abstract void onAdDismissed(VmaxAdView vmaxAdView);

    public void onAdInteracted(VmaxAdView vmaxAdView) {
    }

    public void onAdLeftApplication(VmaxAdView vmaxAdView) {
    }

    /**
     * Called from showAd for every ux type, after the ad is put on screen.
     */
    public void onAdStarted(VmaxAdView vmaxAdView) {
    }

    public void onAdCollapsed() {
    }

    public void onAdExpand() {
    }

    public void onAdPaused() {
    }

    public void onAdResumed() {
    }
}
