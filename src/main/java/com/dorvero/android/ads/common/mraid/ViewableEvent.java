/*
 * Tells the page whether the ad is viewable, as the boolean member viewable.
 */
package com.dorvero.android.ads.common.mraid;

public class ViewableEvent extends MraidEvent {

    public ViewableEvent(boolean viewable) {
        members.put("viewable", viewable);
    }
}
