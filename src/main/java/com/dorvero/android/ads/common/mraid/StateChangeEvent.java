/*
 * Sends the ad's state to the page as the member state, its enum name in lower case; Locale.US
 * keeps the casing the same on every device locale.
 */
package com.dorvero.android.ads.common.mraid;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Locale;

public class StateChangeEvent extends MraidEvent {

    public static StateChangeEvent of(VmaxAdView.AdState state) {
        StateChangeEvent event = new StateChangeEvent();
        event.members.put("state", state.name().toLowerCase(Locale.US));
        return event;
    }
}
