/*
 * Builds the supports member, a map of feature names to booleans that the setters fill. The map is
 * put into the event once, in the constructor, so a feature set later still appears in it.
 */
package com.dorvero.android.ads.common.mraid;

import java.util.LinkedHashMap;
import java.util.Map;

public class SupportedFeatures extends MraidEvent {

    /**
     * A LinkedHashMap keeps features in the order their setters were first called; calling a
     * setter again replaces the value in place.
     */
    private final Map<String, Object> supports = new LinkedHashMap<String, Object>();

    public SupportedFeatures() {
        members.put("supports", supports);
    }

    public void tel(boolean supported) {
        supports.put("tel", supported);
    }

    public void sms(boolean supported) {
        supports.put("sms", supported);
    }

    public void calendar(boolean supported) {
        supports.put("calendar", supported);
    }

    public void storePicture(boolean supported) {
        supports.put("storePicture", supported);
    }

    public void inlineVideo(boolean supported) {
        supports.put("inlineVideo", supported);
    }
}
