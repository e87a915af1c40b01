/*
 * Holds static helpers: dp and pixel conversion using the system display metrics, turning JSON
 * into nested maps, API level checks, and building a calendar insert intent from ISO 8601 dates.
 */
package com.dorvero.android.ads.util;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.TypedValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utility {

    private static final String[] ISO_DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    public static int convertDpToPixel(int dp) {
        // Uses the system display metrics, not an activity's; at density 2.0, 50 dp gives 100 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }

    public static int convertPixelsToDp(int px) {
        // Rounds to the nearest dp; at density 2.0, 75 px is 37.5 and becomes 38.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /** The members of a JSON object, nested objects as nested maps. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Recurses only into nested objects; arrays stay JSONArray values and JSON null stays
            // JSONObject.NULL.
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }

    public static boolean isKitkatandAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowandAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** An intent that asks the calendar to insert the event; start and end are ISO 8601 dates. */
    public static Intent getCallenderEvent(String start, String end, String location, String summary, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseIsoDate(start));
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseIsoDate(end));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.Events.TITLE, summary);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        return intent;
    }

    private static long parseIsoDate(String date) {
        // Tries each format in order and returns the first that parses, with a new formatter on
        // each try.
        for (String format : ISO_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            } catch (ParseException e) {
                Log.i("vmax", "date " + date + " is not in " + format);
            }
        }
        // A date that matches no format gives 0, the epoch, rather than an exception.
        return 0;
    }

    private Utility() {
    }
}
