package com.dorvero.android.ads.api;

import com.dorvero.android.ads.util.Constants;

import java.util.Map;

/**
 * How an ad is shown: its ux type, the web view's scale and what the ad server's headers ask for.
 */
public class VmaxAdSettings {

    /**
     * 0 by default, so no scale is set unless one is given.
     */
    private int adScale;
    private int uxType;
    private Map<String, String> headers;

    /** The web view's initial scale in percent; 0 or less keeps the page's own. */
    public void setAdScale(int adScale) {
        this.adScale = adScale;
    }

    public int getAdScale() {
        return adScale;
    }

    public int getUxType() {
        return uxType;
    }

    public void setUxType(int uxType) {
        this.uxType = uxType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /** The ad's width in dp. */
    public int getWidth() {
        return getHeader(Constants.HEADER_AD_WIDTH, 320);
    }

    /** The ad's height in dp. */
    public int getHeight() {
        return getHeader(Constants.HEADER_AD_HEIGHT, 50);
    }

    /** Seconds before the close button shows; -1 hides it. */
    public int getCloseDelay() {
        return getHeader(Constants.HEADER_CLOSE_DELAY, 0);
    }

    /** The orientation the ad was requested in: 0 landscape, 1 portrait, else -1. */
    public int getOrientation(int requestedOrientation) {
        // Any other value, for example 2, gives -1.
        return requestedOrientation == 0 || requestedOrientation == 1 ? requestedOrientation : -1;
    }

    /**
     * A null map or a missing header gives the default. A present value is trimmed and parsed, so
     * " 300 " gives 300. A non-number throws NumberFormatException.
     */
    private int getHeader(String name, int defaultValue) {
        String value = headers == null ? null : headers.get(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
