/*
 * Puts the ad's placement type into the event as placementType, its enum name in lower case, so
 * INTERSTITIAL is sent as interstitial.
 */
package com.dorvero.android.ads.common.mraid;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Locale;

public class PlacementTypeEvent extends MraidEvent {

    public PlacementTypeEvent(VmaxAdView.PlacementType placementType) {
        members.put("placementType", placementType.name().toLowerCase(Locale.US));
    }
}
