/*
 * Reports the ad's new size to the page as the member size, built from a width and height in dp.
 */
package com.dorvero.android.ads.common.mraid;

public class SizeChangeEvent extends MraidEvent {

    /** Width and height in dp. */
    public static SizeChangeEvent create(float width, float height) {
        SizeChangeEvent event = new SizeChangeEvent();
        event.members.put("size", dimensions(width, height));
        return event;
    }
}
