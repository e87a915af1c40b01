/*
 * Requests an ad for the zone, turns the server's answer into an ad by ux type, and shows it or
 * waits for showAd. Inline and interstitial answers go to an MraidController, while in-stream
 * answers are parsed as VAST, with the media optionally downloaded first, and native answers are
 * parsed as JSON with an optional VideoView. adState moves from IDLE through LOADING and READY to
 * DEFAULT when shown, to EXPANDED while expanded, and back to IDLE when dismissed or cancelled.
 * showWhenReady separates loadAd from cacheAd, and RefreshHandler reloads a shown inline ad on a
 * timer.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.mraid.MraidController;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.nativeads.NativeAd;
import com.dorvero.android.ads.network.AdNetworkClient;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The view an app places its ads in. It requests an ad for its zone from the ad server and shows
 * it by its ux type: banners and other inline ads in the view itself, interstitials full screen,
 * while in-stream video and native ads are handed to the app to show. What happens reaches the
 * app's VmaxAdListener.
 */
public class VmaxAdView extends RelativeLayout implements BaseAdController.ResponseListener {

    /**
     * Any value other than 1, 2 or 3 counts as inline in isInline, so UX_BANNER and unknown values
     * are both shown inside this view.
     */
    public static final int UX_BANNER = 0;
    public static final int UX_INTERSTITIAL = 1;
    public static final int UX_INSTREAM_VIDEO = 2;
    public static final int UX_NATIVE = 3;

    /**
     * IDLE before a request or after a dismiss or cancel, LOADING while requesting, READY when
     * made but not shown, DEFAULT when shown, and EXPANDED between onAdExpandVmax and a collapse;
     * nothing in this class sets RESIZED.
     */
    public enum AdState {IDLE, LOADING, READY, DEFAULT, EXPANDED, RESIZED}

    /**
     * getPlacementType maps only UX_INTERSTITIAL to INTERSTITIAL; every other ux type is INLINE.
     */
    public enum PlacementType {INLINE, INTERSTITIAL}

    /** The activity the ads show in. */
    public static Context sContext;
    /**
     * Static and set by every constructor, by whether the Unity player class can be loaded.
     */
    public static boolean isUnityPresent;
    /**
     * Sent as the advid request parameter; while it is null the parameter is left out of the URL.
     */
    public static String mAdvertisingId;
    /** This process's session, counted once a process. */
    private static int sessionCount;

    /**
     * Posts its reload on the main looper, and only while a shown inline ad is in the DEFAULT
     * state.
     */
    public final RefreshHandler mRefreshHandler = new RefreshHandler();
    public boolean isClickTracked;
    /**
     * These four are set in the constructor from whether the app's package has the matching
     * drawables; isFrameAd reads the land and port ones.
     */
    public boolean isLandFramePresent;
    public boolean isPortFramePresent;
    public boolean isCloseFramePresent;
    public boolean isCloseSmallFramePresent;

    private String zoneId;
    private int uxType;
    private int requestCode;
    private final Map<String, String> requestParams = new LinkedHashMap<String, String>();
    /**
     * Default of 20 s; setTimeOut takes seconds and multiplies them by 1000.
     */
    private int timeOutMillis = 20000;
    private boolean blockAd;
    /**
     * Stays 0 unless set, so the session check in requestAd passes, since sessionCount is at least
     * 1 after construction.
     */
    private int showAdsSessionCount;
    private boolean displayOffline;
    private boolean refresh = true;
    private int refreshRate = 30;
    private boolean cacheVastMedia;
    private boolean nativeAutoPlay;
    /**
     * Stays -1 until one of the WithOrientation load calls sets it.
     */
    private int requestedOrientation = -1;
    private boolean specificOrientation;
    /**
     * Taken from the activity in showAd, so that setPrevOrientation can restore it.
     */
    private int previousOrientation = -1;

    private VmaxAdSettings adSettings = new VmaxAdSettings();
    private VmaxAdListener adListener;
    private ViewMandatoryListener viewMandatoryListener;
    private AdState adState = AdState.IDLE;
    private AdNetworkClient networkClient;
    /**
     * The latest successful answer, which requestAd replays when offline and displayOffline is on.
     */
    private AdNetworkClient.Response lastResponse;
    /**
     * Headers of the latest answer; dismissAd reads the reward from them.
     */
    private Map<String, String> headers;
    private MraidController controller;
    private VmaxVastAd vastAd;
    private NativeAd nativeAd;
    private VmaxAdPartner adPartner;
    private VideoView mediaView;
    private AdWebView webView;
    private PopupWindow dummyPopup;
    /**
     * True from loadAd and false from cacheAd; it decides whether onResponse shows an inline ad
     * and whether VAST media is downloaded before the ad is ready.
     */
    private boolean showWhenReady;
    /** An interstitial or in-stream ad is shown and not yet dismissed. */
    private boolean adShown;
    /**
     * Uptime in milliseconds when showAd ran; 0 means not shown since the last ready, which makes
     * getAdExposureTime return 0.
     */
    private long shownAt;
    private long dismissedAt;

    public VmaxAdView(Context context, String zoneId, int uxType) {
        super(context);
        // The static context is overwritten by each new view, so the last constructed view's
        // context is the one kept.
        sContext = context;
        this.zoneId = zoneId;
        this.uxType = uxType;
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            isUnityPresent = true;
        } catch (ClassNotFoundException e) {
            isUnityPresent = false;
        }
        isLandFramePresent = hasDrawable("vmax_frame_land");
        isPortFramePresent = hasDrawable("vmax_frame_port");
        isCloseFramePresent = hasDrawable("vmax_close_frame");
        isCloseSmallFramePresent = hasDrawable("vmax_close_small_frame");
        // The count is static, so only the first view in a process reads, increments and stores
        // it; for example, a stored 4 makes this process session 5, and later views reuse 5.
        if (sessionCount == 0) {
            SharedPreferences preferences = context.getSharedPreferences("vmax", Context.MODE_PRIVATE);
            sessionCount = preferences.getInt("session_count", 0) + 1;
            preferences.edit().putInt("session_count", sessionCount).apply();
        }
    }

    private boolean hasDrawable(String name) {
        return getResources().getIdentifier(name, "drawable", getContext().getPackageName()) != 0;
    }

    public boolean isFrameAd() {
        return isLandFramePresent || isPortFramePresent;
    }

    /** Requests an ad and shows an inline one as soon as it is ready. */
    public void loadAd() {
        // loadAd and cacheAd differ only in this flag; both go through the same request path.
        showWhenReady = true;
        requestAd();
    }

    /** Requests an ad that waits for showAd. */
    public void cacheAd() {
        showWhenReady = false;
        requestAd();
    }

    public void loadAdWithOrientation(int orientation) {
        // Records the orientation for getRequestedOrientation and marks it as specific before
        // requesting as usual.
        requestedOrientation = orientation;
        specificOrientation = true;
        loadAd();
    }

    public void cacheAdWithOrientation(int orientation) {
        requestedOrientation = orientation;
        specificOrientation = true;
        cacheAd();
    }

    private void requestAd() {
        // A blocked or too-early request returns with no listener callback and leaves adState
        // unchanged.
        if (blockAd) {
            Log.i("vmax", "ads are blocked, no request");
            return;
        }
        // For example, a showAdsSessionCount of 3 in session 2 makes no request; session 3 onward
        // does.
        if (sessionCount < showAdsSessionCount) {
            Log.i("vmax", "ads show from session " + showAdsSessionCount + ", this is session " + sessionCount + ", no request");
            return;
        }
        // Drops any request still in flight before this one starts, so only the newest answer is
        // handled.
        cancelRequest();
        adState = AdState.LOADING;
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Offline, the last answer is replayed when displayOffline is on; otherwise the
        // IOException becomes error 1002 and the connection listener is told.
        if (network == null || !network.isConnected()) {
            if (displayOffline && lastResponse != null) {
                Log.i("vmax", "offline, showing the last ad again");
                onAdResponse(lastResponse);
            } else {
                onRequestFailed(new IOException("offline"));
            }
            return;
        }
        networkClient = new AdNetworkClient();
        networkClient.requestAd(getRequestUrl(), timeOutMillis, new AdNetworkClient.SuccessListener() {
            @Override
            public void onSuccess(Object response) {
                // Saved before it is handled, so a later offline request can replay it.
                lastResponse = (AdNetworkClient.Response) response;
                onAdResponse(lastResponse);
            }
        }, new AdNetworkClient.ErrorListener() {
            @Override
            public void onError(Object error) {
                onRequestFailed(error);
            }
        });
    }

    private String getRequestUrl() {
        // The URL is the server URL, then "ad?zone=" with the encoded zone and "&ux=" with the
        // type, then the parameters in insertion order, each value encoded.
        StringBuilder url = new StringBuilder(AdNetworkClient.getServerUrl()).append("ad?zone=")
                .append(AdNetworkClient.encode(zoneId)).append("&ux=").append(uxType);
        // The copy lets advid and accountkey be added per request without storing them in
        // requestParams.
        Map<String, String> params = new LinkedHashMap<String, String>(requestParams);
        params.put("advid", mAdvertisingId);
        params.put("accountkey", VmaxSdk.rewardAccountKey);
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are skipped, for example a missing advertising id or an unset account
            // key.
            if (param.getValue() != null) {
                url.append('&').append(param.getKey()).append('=').append(AdNetworkClient.encode(param.getValue()));
            }
        }
        Log.i("vmax", "ad request " + url);
        return url.toString();
    }

    private void onAdResponse(AdNetworkClient.Response response) {
        // The request is done; clearing the client keeps cancelRequest from acting on a finished
        // one.
        networkClient = null;
        headers = response.headers;
        // A partner is built only when the partner name header is present; its version may be
        // null.
        adPartner = headers.containsKey(Constants.HEADER_PARTNER_NAME)
                ? new VmaxAdPartner(headers.get(Constants.HEADER_PARTNER_NAME), headers.get(Constants.HEADER_PARTNER_SDK_VERSION)) : null;
        isClickTracked = false;
        try {
            // In-stream and native answers reach onResponse here; any other type goes to the
            // MraidController and returns, so its ready state comes only if onResponse is called
            // later.
            if (uxType == UX_INSTREAM_VIDEO) {
                vastAd = new VmaxVastAd(response.body);
                // When cacheAd is used with media caching on, the ad becomes ready only after the
                // download succeeds.
                if (cacheVastMedia && !showWhenReady) {
                    downloadVastMedia();
                    return;
                }
            } else if (uxType == UX_NATIVE) {
                nativeAd = new NativeAd(new JSONObject(response.body));
                prepareMediaView();
            } else {
                controller = new MraidController(response.body, headers, this, this);
                controller.getAdSettings().setUxType(uxType);
                return;
            }
        } catch (Exception e) {
            Log.i("vmax", "invalid ad: " + e);
            fail("1004");
            return;
        }
        // Without a download, VAST and native ads become ready with the raw body as their content.
        onResponse(response.body);
    }

    private void downloadVastMedia() {
        networkClient = new AdNetworkClient();
        // Downloads into the cache directory; on success the local file is set and the VAST markup
        // becomes the content given to onResponse.
        networkClient.download(vastAd.getMediaFileUrl(), new File(getContext().getCacheDir(), "vast"), new AdNetworkClient.SuccessListener() {
            @Override
            public void onSuccess(Object response) {
                networkClient = null;
                vastAd.setLocalMediaFile((File) response);
                onResponse(vastAd.getVastMarkup());
            }
        }, new AdNetworkClient.ErrorListener() {
            @Override
            public void onError(Object error) {
                onRequestFailed(error);
            }
        });
    }

    private void prepareMediaView() {
        // Removes the previous native video first, so the view holds at most one VideoView.
        if (mediaView != null) {
            removeView(mediaView);
            mediaView = null;
        }
        if (nativeAd.getVideo() != null) {
            mediaView = new VideoView(getContext());
            mediaView.setVideoURI(Uri.parse(nativeAd.getVideo()));
            addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The ad is made: it is ready, or there is none. */
    @Override
    public void onResponse(String content) {
        // Ignores content that arrives outside LOADING, for example after cancelAd has set IDLE.
        if (adState != AdState.LOADING) {
            return;
        }
        // Null content is reported as 1001, the same code as a 204 answer.
        if (content == null) {
            fail("1001");
            return;
        }
        adState = AdState.READY;
        // Resets the exposure clock until showAd runs.
        shownAt = 0;
        if (mediaView != null && nativeAutoPlay) {
            mediaView.start();
        }
        if (adListener != null) {
            adListener.onAdReady(this);
        }
        // Interstitial, in-stream and native ads wait for showAd even when loadAd was used.
        if (showWhenReady && isInline()) {
            showAd();
        }
    }

    private void onRequestFailed(Object error) {
        networkClient = null;
        // An Integer is taken as the HTTP status, with 204 giving 1001 and any other status 1004;
        // a socket timeout gives 1003; anything else, including the offline IOException, gives
        // 1002 and tells the connection listener.
        if (error instanceof Integer) {
            fail((Integer) error == 204 ? "1001" : "1004");
        } else if (error instanceof SocketTimeoutException) {
            fail("1003");
        } else {
            fail("1002");
            if (viewMandatoryListener != null) {
                viewMandatoryListener.onConnectionFailure();
            }
        }
    }

    /** A shown inline ad stays on screen after a failed reload, and its refresh goes on. */
    private void fail(String code) {
        // If a banner refresh fails while its page is still attached, the state stays DEFAULT and
        // resumeRefresh reschedules it; otherwise the state is IDLE and nothing is posted.
        adState = isInline() && webView != null && webView.getParent() == this ? AdState.DEFAULT : AdState.IDLE;
        mRefreshHandler.resumeRefresh();
        // Looks up the code in VmaxAdError's list; the codes passed here are 1001 to 1004.
        VmaxAdError error = (VmaxAdError) VmaxAdError.getErrorList().get(code);
        Log.i("vmax", "ad error " + code + " " + error.getErrorTitle());
        if (adListener != null) {
            adListener.onAdError(error);
        }
    }

    private boolean isInline() {
        return uxType != UX_INTERSTITIAL && uxType != UX_INSTREAM_VIDEO && uxType != UX_NATIVE;
    }

    public void showAd() {
        // Works only from READY, so a second call, or one during loading, only logs.
        if (adState != AdState.READY) {
            Log.i("vmax", "showAd: no ad is ready, state " + adState);
            return;
        }
        // Casts the context to Activity, so the view must be built with an activity.
        previousOrientation = ((Activity) getContext()).getRequestedOrientation();
        shownAt = SystemClock.uptimeMillis();
        dismissedAt = 0;
        adState = AdState.DEFAULT;
        if (uxType == UX_INTERSTITIAL) {
            adShown = true;
            // Shows an empty full-screen popup over the decor view; it stays until
            // dismissDummyPopupImmediat or onDestroy.
            dummyPopup = new PopupWindow(new View(getContext()), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dummyPopup.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The interstitial page opens in the controller's popup, in a fresh web view.
            controller.showAdPopup(newWebView(), false, "#000000", false);
        } else if (uxType == UX_INSTREAM_VIDEO) {
            adShown = true;
        } else if (uxType != UX_NATIVE) {
            // Removes and destroys the previous banner page before the new one, so at most one web
            // view sits in this view.
            if (webView != null) {
                removeView(webView);
                webView.destroy();
            }
            // Takes the size from the answer's width and height headers in dp, 320 by 50 by
            // default, converted to pixels.
            LayoutParams params = new LayoutParams(Utility.convertDpToPixel(controller.getAdSettings().getWidth()),
                    Utility.convertDpToPixel(controller.getAdSettings().getHeight()));
            params.addRule(CENTER_IN_PARENT);
            // Index 0 places the page beneath any other children, such as a native media view.
            addView(newWebView(), 0, params);
            // Called after adState is DEFAULT, so the refresh timer can start for this ad.
            mRefreshHandler.resumeRefresh();
        }
        if (adListener != null) {
            adListener.onAdStarted(this);
        }
    }

    /**
     * Replaces the webView field on each call; the scale comes from this view's own adSettings,
     * and the page comes from the controller's content.
     */
    private AdWebView newWebView() {
        webView = new AdWebView(getContext(), controller);
        if (adSettings.getAdScale() > 0) {
            webView.setInitialScale(adSettings.getAdScale());
        }
        webView.loadAd(controller.getContent());
        return webView;
    }

    /** Ends a shown interstitial or in-stream ad, once. */
    public void dismissAd() {
        // Only interstitial and in-stream ads set adShown, and the flag is cleared at once, so a
        // second call does nothing.
        if (!adShown) {
            return;
        }
        adShown = false;
        adState = AdState.IDLE;
        dismissedAt = SystemClock.uptimeMillis();
        if (controller != null) {
            controller.dismissExpandView();
        }
        // A reward needs both an account key and a reward header; for example, "10" gives
        // onAdEnd(true, 10) and each reward listener gets "10", while otherwise onAdEnd(false, 0)
        // is called.
        String reward = headers.get(Constants.HEADER_REWARD);
        boolean rewarded = VmaxSdk.rewardAccountKey != null && reward != null;
        long quantity = rewarded ? Long.parseLong(reward.trim()) : 0;
        if (adListener != null) {
            adListener.onAdEnd(rewarded, quantity);
        }
        if (rewarded) {
            // Iterates over a copy, so a listener may unregister itself during the loop.
            for (VmaxAdReward listener : new ArrayList<VmaxAdReward>(VmaxSdk.rewardListeners)) {
                listener.onReward(String.valueOf(quantity));
            }
        }
        // The order is onAdEnd, then the reward listeners, then onAdDismissed.
        if (adListener != null) {
            adListener.onAdDismissed(this);
        }
    }

    public void dismissDummyPopupImmediat() {
        if (dummyPopup != null) {
            dummyPopup.dismiss();
            dummyPopup = null;
        }
    }

    public void onBackPressed() {
        // A shown full-screen ad is dismissed; otherwise an expanded view is closed only if its
        // root is attached to a window.
        if (adShown) {
            dismissAd();
        } else if (adState == AdState.EXPANDED && controller != null && controller.popupRoot != null
                && controller.popupRoot.isAttachedToWindow()) {
            controller.dismissExpandView();
        }
    }

    /** Drops the request in flight and an ad that is not shown yet. */
    public void cancelAd() {
        cancelRequest();
        // A shown ad is kept; only a request in flight and an ad not yet shown are dropped.
        if (adState == AdState.LOADING || adState == AdState.READY) {
            adState = AdState.IDLE;
            vastAd = null;
            nativeAd = null;
        }
    }

    private void cancelRequest() {
        if (networkClient != null) {
            networkClient.cancel();
            networkClient = null;
        }
    }

    public void hideAd() {
        setVisibility(View.GONE);
    }

    public void onAdExpandVmax() {
        adState = AdState.EXPANDED;
        if (adListener != null) {
            adListener.onAdExpand();
        }
    }

    public void onAdCollapsedVmax() {
        // Collapses only from EXPANDED, so a repeated collapse does not call onAdCollapsed twice.
        if (adState == AdState.EXPANDED) {
            adState = AdState.DEFAULT;
            if (adListener != null) {
                adListener.onAdCollapsed();
            }
        }
    }

    public void willLeaveApp() {
        if (adListener != null) {
            adListener.onAdLeftApplication(this);
        }
    }

    public void onAdInteractedVmax() {
        if (adListener != null) {
            adListener.onAdInteracted(this);
        }
    }

    public void onPause() {
        // Stops the refresh timer; onResume reschedules it only if resumeRefresh's conditions
        // still hold.
        mRefreshHandler.pauseRefresh();
        if (adListener != null) {
            adListener.onAdPaused();
        }
    }

    public void onResume() {
        mRefreshHandler.resumeRefresh();
        if (adListener != null) {
            adListener.onAdResumed();
        }
    }

    public void onDestroy() {
        // With refresh false, later resumeRefresh calls post nothing.
        refresh = false;
        mRefreshHandler.pauseRefresh();
        cancelRequest();
        if (controller != null) {
            controller.dismissExpandView();
        }
        dismissDummyPopupImmediat();
        if (webView != null) {
            webView.destroy();
        }
    }

    public void onConfigurationChanged() {
        if (controller != null) {
            controller.applyOrientationFrame();
        }
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
        // Turning refresh on schedules a reload only for a shown inline ad.
        if (refresh) {
            mRefreshHandler.resumeRefresh();
        } else {
            mRefreshHandler.pauseRefresh();
        }
    }

    /** Seconds between two inline ads. */
    public void setRefreshRate(int refreshRate) {
        // Takes effect at the next resumeRefresh; 0 or less stops reloads from being posted.
        this.refreshRate = refreshRate;
    }

    public void stopRefresh() {
        setRefresh(false);
    }

    /** Reloads a shown inline ad every refresh rate seconds while refresh is on. */
    public class RefreshHandler extends Handler {
        private final Runnable reload = new Runnable() {
            @Override
            public void run() {
                Log.i("vmax", "refreshing the ad");
                // Goes through loadAd, so the reloaded ad is shown as soon as it is ready.
                loadAd();
            }
        };

        RefreshHandler() {
            // Bound to the main looper, so reloads run on the UI thread whichever thread calls
            // resume.
            super(Looper.getMainLooper());
        }

        public void pauseRefresh() {
            removeCallbacks(reload);
        }

        public void resumeRefresh() {
            // Removing first keeps at most one reload pending; for example, a rate of 30 posts it
            // after 30000 ms.
            removeCallbacks(reload);
            if (refresh && refreshRate > 0 && isInline() && adState == AdState.DEFAULT) {
                postDelayed(reload, refreshRate * 1000L);
            }
        }
    }

    public boolean logEvent(String eventId) {
        // A null or empty id returns false; otherwise the event is sent and true is returned
        // without waiting for an answer.
        if (TextUtils.isEmpty(eventId)) {
            return false;
        }
        new AdNetworkClient().send(AdNetworkClient.getServerUrl() + "event?zone=" + AdNetworkClient.encode(zoneId)
                + "&id=" + AdNetworkClient.encode(eventId));
        return true;
    }

    /** Whole seconds since the ad was shown, held once it is dismissed. */
    public int getAdExposureTime() {
        // For example, shown at 10000 ms and dismissed at 25500 ms gives 15; while still shown the
        // current uptime is used, and a shownAt of 0 gives 0.
        return shownAt == 0 ? 0 : (int) (((dismissedAt == 0 ? SystemClock.uptimeMillis() : dismissedAt) - shownAt) / 1000);
    }

    public int getVideoLength() {
        return vastAd == null ? 0 : vastAd.getDuration();
    }

    public int getAdSkipTime() {
        return vastAd == null ? 0 : vastAd.getSkipOffset();
    }

    public void downloadVastMediaOnCache(boolean cacheVastMedia) {
        this.cacheVastMedia = cacheVastMedia;
    }

    public void setNativeMediaViewAutoPlayMode(boolean autoPlay) {
        nativeAutoPlay = autoPlay;
    }

    public void playVmaxNativeMediaView() {
        if (mediaView != null) {
            mediaView.start();
        }
    }

    public void setAdviewBackgroundColor(String color) {
        // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException on a
        // string it cannot parse.
        setBackgroundColor(Color.parseColor(color));
    }

    public void setAdSettings(VmaxAdSettings adSettings) {
        this.adSettings = adSettings;
    }

    public void setAdSpotId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setKeyword(String keyword) {
        requestParams.put("keyword", keyword);
    }

    public void setAge(String age) {
        requestParams.put("age", age);
    }

    public void setCity(String city) {
        requestParams.put("city", city);
    }

    public void setEmail(String email) {
        requestParams.put("email", email);
    }

    public void setGender(String gender) {
        requestParams.put("gender", gender);
    }

    public void setLoginId(String loginId) {
        requestParams.put("loginid", loginId);
    }

    public void setLanguageOfArticle(String languageOfArticle) {
        requestParams.put("loa", languageOfArticle);
    }

    public void setSection(String section) {
        requestParams.put("section", section);
    }

    public void setUserDidIAP(boolean userDidIAP) {
        requestParams.put("iap", String.valueOf(userDidIAP));
    }

    public void setUserDidIncent(boolean userDidIncent) {
        requestParams.put("incent", String.valueOf(userDidIncent));
    }

    public void setCustomData(HashMap<String, String> customData) {
        // Sends the whole map as one JSON string in the customdata parameter.
        requestParams.put("customdata", new JSONObject(customData).toString());
    }

    public void setTestDevices(int testMode, String testDeviceAdvIds) {
        requestParams.put("testmode", String.valueOf(testMode));
        requestParams.put("testdevices", testDeviceAdvIds);
    }

    public void setTimeOut(int seconds) {
        // Read by the next request; for example, 5 becomes 5000 ms.
        timeOutMillis = seconds * 1000;
    }

    public void setBlockAd(boolean blockAd) {
        this.blockAd = blockAd;
    }

    /** Ads are requested from this session of the app on. */
    public void setShowAdsSessionCount(int showAdsSessionCount) {
        this.showAdsSessionCount = showAdsSessionCount;
    }

    /** Offline, show the last ad again. */
    public void setDisplayOffline(boolean displayOffline) {
        this.displayOffline = displayOffline;
    }

    public void setAdListener(VmaxAdListener adListener) {
        this.adListener = adListener;
    }

    public void setViewMandatoryListener(ViewMandatoryListener viewMandatoryListener) {
        this.viewMandatoryListener = viewMandatoryListener;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getUxType() {
        return uxType;
    }

    public void setUxType(int uxType) {
        this.uxType = uxType;
    }

    public AdState getAdState() {
        return adState;
    }

    public PlacementType getPlacementType() {
        // Ads of the in-stream and native types also report INLINE here.
        return uxType == UX_INTERSTITIAL ? PlacementType.INTERSTITIAL : PlacementType.INLINE;
    }

    public VmaxVastAd getVastAd() {
        return vastAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public VmaxAdPartner getVmaxAdPartner() {
        return adPartner;
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }

    public boolean isSpecificOrientation() {
        return specificOrientation;
    }

    public int getPreviousOrientation() {
        return previousOrientation;
    }

    public void setPrevOrientation() {
        ((Activity) sContext).setRequestedOrientation(previousOrientation);
    }
}
