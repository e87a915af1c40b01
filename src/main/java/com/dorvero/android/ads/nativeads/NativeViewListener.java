package com.dorvero.android.ads.nativeads;

import android.view.ViewGroup;

/** Told whether a native ad's view could be built. */
public interface NativeViewListener {

    /**
     * VmaxNativeIcon passes its expanded view here, before it is shown.
     */
    void onAttachSuccess(ViewGroup nativeAdWrapperView);

    void onAttachFailed(String message);
}
