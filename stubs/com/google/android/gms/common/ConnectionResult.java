/*
 * Stand-in for Play services' ConnectionResult, which no registry here serves. Left out of the jar.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
