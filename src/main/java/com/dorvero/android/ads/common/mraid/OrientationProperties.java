package com.dorvero.android.ads.common.mraid;

import java.util.LinkedHashMap;
import java.util.Map;

/** The page's orientation properties: whether the orientation may change, and the one forced. */
public class OrientationProperties extends MraidEvent {

    public OrientationProperties(boolean allowOrientationChange, String forceOrientation) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("allowOrientationChange", allowOrientationChange);
        properties.put("forceOrientation", forceOrientation);
        // Nested under one member, giving
        // "orientationProperties":{"allowOrientationChange":true,"forceOrientation":"portrait"}.
        members.put("orientationProperties", properties);
    }
}
