/*
 * Stand-in for Millennial Media's SDK entry point, which no registry here serves. It only checks
 * its argument and logs; a real game brings the real SDK. Left out of the jar.
 */
package com.millennialmedia;

import android.app.Application;
import android.util.Log;

public class MMSDK {

    public static void initialize(Application application) throws MMException {
        if (application == null) {
            throw new MMException("Unable to initialize, application is null");
        }
        Log.i("MMSDK", "initialized for " + application.getPackageName());
    }
}
