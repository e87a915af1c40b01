/*
 * Decides which MRAID features to report by asking the package manager whether any activity
 * handles a sample intent. Storing pictures is decided by the storage permission instead of by an
 * intent.
 */
package com.dorvero.android.ads.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Tells which of the MRAID features the device supports: an app must resolve the intent.
 */
public final class IntentUtils {

    public static boolean isSmsAvailable(Context context) {
        return isResolvable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
    }

    public static boolean isTelAvailable(Context context) {
        return isResolvable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:")));
    }

    public static boolean isBrowserAvailable(Context context) {
        return isResolvable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://")));
    }

    public static boolean isCalendarAvailable(Context context) {
        // The same insert intent as Utility.getCallenderEvent, so a true result means that intent
        // has an activity to handle it.
        return isResolvable(context, new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
    }

    public static boolean isStorePictureSupported(Context context) {
        // Checks the manifest permission rather than resolving an intent, because the picture is
        // written straight to public storage by AdNetworkClient.downloadPicture.
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isResolvable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private IntentUtils() {
    }
}
