package com.dorvero.android.ads.common.mraid;

/**
 * The screenSize member the page reads, e.g. {"width":360,"height":640}.
 */
public class ScreenSizeEvent extends MraidEvent {

    /** Width and height in dp. */
    public ScreenSizeEvent(float width, float height) {
        members.put("screenSize", dimensions(width, height));
    }
}
