package com.dorvero.android.ads.common.mraid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A change that the controller tells the ad's page through window.mraidbridge.fireChangeEvent.
 * toString() gives the event's JSON members without the braces around them.
 */
public class MraidEvent {

    protected final Map<String, Object> members = new LinkedHashMap<String, Object>();

    static Map<String, Object> dimensions(float width, float height) {
        Map<String, Object> size = new LinkedHashMap<String, Object>();
        // Math.round rounds half up, so 320.5 becomes 321.
        size.put("width", Math.round(width));
        size.put("height", Math.round(height));
        return size;
    }

    @Override
    public String toString() {
        String json = new JSONObject(members).toString();
        // Strips the outer braces so the members can be joined into a larger object: {"a":1}
        // becomes "a":1, and no members give "".
        return json.substring(1, json.length() - 1);
    }
}
