package com.dorvero.android.ads.api;

/** Told when an ad could not be requested for want of a connection. */
public interface ViewMandatoryListener {

    /**
     * Called for any failed request that is neither an HTTP status nor a timeout, offline
     * included. It is not called when the last ad is replayed offline.
     */
    void onConnectionFailure();
}
