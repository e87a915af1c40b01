package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdSettings;

import java.util.Map;

/**
 * The base of the controllers that turn an ad server answer into an ad: it keeps the answer's
 * headers in its settings and the content it made of the answer.
 */
public abstract class BaseAdController {

    /**
     * Set by subclasses; told the content once it is made.
     */
    protected ResponseListener responseListener;
    /**
     * Each controller keeps its own settings, apart from the view's. setHeaders keeps the given
     * map, not a copy.
     */
    private final VmaxAdSettings adSettings = new VmaxAdSettings();
    private String content;

    public void setHeaders(Map<String, String> headers) {
        adSettings.setHeaders(headers);
    }

    public VmaxAdSettings getAdSettings() {
        return adSettings;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** Told the content once the controller has made it, or null when there is none. */
    public interface ResponseListener {
        void onResponse(String content);
    }

    /** Told when a page the ad opened ends: true when the user went back from it. */
    public interface CallbackListener {
        void onCallBack(boolean callbackFromParent);
    }
}
