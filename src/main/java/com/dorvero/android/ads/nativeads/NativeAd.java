/*
 * Reads a native ad from the ad server's JSON once, in the constructor, into final fields that the
 * getters return. There are five optional images, each a url with a width and height, plus an
 * optional link and video. An absent image or string becomes null, which callers such as the
 * native icon check before use.
 */
package com.dorvero.android.ads.nativeads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native ad as the ad server describes it in JSON: its images, the link a click opens and an
 * optional video for the media view.
 */
public class NativeAd {

    private final NativeImage icon;
    private final NativeImage imageMain;
    private final NativeImage imageMedium;
    private final NativeImage imageBanner;
    private final NativeImage imageTile;
    private final String link;
    private final String video;

    public NativeAd(JSONObject json) throws JSONException {
        // optJSONObject gives null for a missing or non-object member, and NativeImage.from then
        // returns null rather than throwing.
        icon = NativeImage.from(json.optJSONObject("icon"));
        imageMain = NativeImage.from(json.optJSONObject("imageMain"));
        imageMedium = NativeImage.from(json.optJSONObject("imageMedium"));
        imageBanner = NativeImage.from(json.optJSONObject("imageBanner"));
        imageTile = NativeImage.from(json.optJSONObject("imageTile"));
        // has() is checked first because getString throws for a missing key; without the check an
        // ad with no link or video would fail to parse.
        link = json.has("link") ? json.getString("link") : null;
        video = json.has("video") ? json.getString("video") : null;
    }

    public NativeImage getIcon() {
        return icon;
    }

    public NativeImage getImageMain() {
        return imageMain;
    }

    public NativeImage getImageMedium() {
        return imageMedium;
    }

    public NativeImage getImageBanner() {
        return imageBanner;
    }

    public NativeImage getImageTile() {
        return imageTile;
    }

    public String getLink() {
        return link;
    }

    public String getVideo() {
        return video;
    }

    public static class NativeImage {
        private final String url;
        private final int width;
        private final int height;

        NativeImage(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        static NativeImage from(JSONObject json) throws JSONException {
            // url is required and throws JSONException when absent, which fails the whole
            // NativeAd; a missing width or height becomes 0.
            return json == null ? null : new NativeImage(json.getString("url"), json.optInt("width"), json.optInt("height"));
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
