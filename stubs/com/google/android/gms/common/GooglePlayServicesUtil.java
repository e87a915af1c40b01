/*
 * Stand-in for Play services' GooglePlayServicesUtil, which no registry here serves: the stand-in
 * services are always there. Left out of the jar.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike Play services.
        return ConnectionResult.SUCCESS;
    }
}
