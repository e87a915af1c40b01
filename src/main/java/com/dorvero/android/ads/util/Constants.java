package com.dorvero.android.ads.util;

/**
 * Names shared by the SDK: the ad server's response headers, the resources the SDK looks up and
 * the MRAID and VAST names.
 */
public final class Constants {

    /**
     * This is the resource's name, not the URL; getServerUrl looks it up in the host app's
     * strings.
     */
    public static final String SERVER_URL_RESOURCE = "vmax_ad_server_url";

    /**
     * Ad server response headers; Response.headers matches them in any case.
     */
    public static final String HEADER_CLOSE_DELAY = "X-VSERV-CLOSE-DELAY";
    public static final String HEADER_AD_WIDTH = "X-VSERV-AD-WIDTH";
    public static final String HEADER_AD_HEIGHT = "X-VSERV-AD-HEIGHT";
    public static final String HEADER_REWARD = "X-VSERV-REWARD";
    public static final String HEADER_PARTNER_NAME = "X-VSERV-PARTNER-NAME";
    public static final String HEADER_PARTNER_SDK_VERSION = "X-VSERV-PARTNER-SDK-VERSION";

    /** MraidController implements this; it names its commands in its MraidCommand enum. */
    public interface MraidCommands {
    }

    /** MraidController implements this; it reads the keys of a command's JSON by name. */
    public interface MraidJsonKeys {
    }

    /** The VAST elements and attributes an in-stream ad is read from. */
    public interface VideoAdParameters {
        /**
         * DOM lookups by tag name are case sensitive, so these must match the VAST spelling
         * exactly.
         */
        String VAST_DURATION = "Duration";
        String VAST_LINEAR = "Linear";
        /**
         * An attribute of Linear, not an element.
         */
        String VAST_SKIP_OFFSET = "skipoffset";
        String VAST_MEDIA_FILE = "MediaFile";
    }

    private Constants() {
    }
}
