package com.dorvero.android.ads.common.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.AdWebView;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.BaseAdController;
import com.dorvero.android.ads.network.AdNetworkClient;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.FilenameUtils;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.webview.WebViewFullscreenActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Controller implements the Mraid API rules & functionalities for the ad
 * view.
 */
public final class MraidController extends BaseAdController implements View.OnClickListener, PopupWindow.OnDismissListener,
        BaseAdController.CallbackListener, Constants.MraidCommands, Constants.MraidJsonKeys, Constants.VideoAdParameters {

    /**
     * Static, so only one receiver exists across all controllers. Expand, resize and showAdPopup
     * each install a new one, and dismissExpandView or an empty load unregisters it and sets it to
     * null. While registered it keeps its controller reachable.
     */
    public static ConfigurationReceiver configReceiver;
    /**
     * Set to this just before OPEN starts WebViewFullscreenActivity, and cleared again when
     * onCallBack(true) arrives.
     */
    public static BaseAdController.CallbackListener activeController;
    /**
     * Root of the inflated popup layout; the ad WebView sits at index 0 while the popup is up, and
     * onDismiss removes it from here.
     */
    public RelativeLayout popupRoot;
    /**
     * The standard close image found by id iv_close_button in the popup layout; setupCloseButton,
     * the back-key listeners and MraidKeyListener all read its visibility, the last one directly.
     */
    ImageView closeButton;
    VmaxAdView adView;
    private View contentView;
    /**
     * The WebView currently driven by this controller: taken from adView's first child on expand
     * or resize, or passed to showAdPopup. executeJavascript targets it first.
     */
    private AdWebView adWebView;
    private PopupWindow popupWindow;
    private OrientationProperties orientationProperties;
    private Handler callbackHandler;
    /**
     * Cleared by resize and by shouldUseCustomClose equal to "true"; it is read only when a
     * popup's close button is set up, so a change affects the next popup, not the current one.
     */
    private boolean showCloseButton = true;
    /**
     * True once setOrientation or a forced orientation has changed the activity's orientation;
     * onDismiss restores the previous orientation and clears it.
     */
    private boolean orientationLocked = false;
    /**
     * True between a resize and the next expand or showAdPopup. While true, closing skips the
     * dismissAd and onAdCollapsedVmax callbacks, and showPopup skips onAdExpandVmax.
     */
    boolean isResized = false;
    /**
     * Arguments of the last setResizeProperties command; the resize command reads them instead of
     * its own arguments, so resize does nothing until they have been set.
     */
    private Map<String, Object> resizeProperties;
    /**
     * When false, loadAdContent passes the response through unchanged and ignores every header.
     */
    private boolean parserEnabled = true;
    private List<String> supportedFeatures;
    /**
     * The value flag holds whether the header equals "1", and the matching Set flag records that
     * the header was present with any non-empty value. Without the Set flag, showPopup leaves the
     * WebView setting untouched.
     */
    private boolean autoLaunchWindows = false;
    private boolean autoLaunchSet = false;
    /**
     * Same pair as above for the header that controls whether media playback needs a user gesture.
     */
    private boolean manualMediaPlayback = false;
    private boolean manualMediaSet = false;
    private ProgressBar loadingBar;
    /**
     * Remembers a hideLoadingBar call made before the progress bar was found; showAdPopup hides
     * the bar and resets this flag once.
     */
    private boolean progressHidden;
    /**
     * When true for an interstitial, showPopup leaves the content view's own layout params in
     * place instead of centring it.
     */
    private boolean fillParent;
    private int spareCounter = 0;
    private int zeroCounter = 0;
    /**
     * Written by scaleImage with the scaled bitmap size; applyFrameLayout converts these values
     * with convertDpToPixel to size the frame image and its container.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Passed to Color.parseColor in showPopup, so it must be in a format that method accepts, such
     * as #RRGGBB.
     */
    private String backgroundColor = "#000000";
    private int spareInt1 = 0;
    /**
     * Added to the content size to get the bounding box for the frame image, once or on both sides
     * depending on width.
     */
    private int frameMarginWidth = 0;
    private int frameMarginHeight = 0;
    /**
     * Drawable names resolved at run time with getIdentifier against the app's package.
     */
    private String landFrameResource = "vmax_frame_land";
    private String portFrameResource = "vmax_frame_port";
    private ImageView backgroundImage;
    /**
     * Stays -1 until getScreenOrientation runs. setOrientation then locks to it, and OPEN passes
     * it to the full-screen activity.
     */
    private int unityOrientation = -1;
    // Frame views; never assigned in this controller, so the frame-ad paths read them as null.
    private FrameLayout frameContainer;
    ImageView frameCloseButton;

    /**
     * Message 0 carries the raw ad response under the key "response" and loads it with the ad
     * settings' headers. Other message codes are ignored. Returning true marks every message as
     * handled.
     */
    private final Handler.Callback callbackHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    String response = data.getString("response");
                    loadAdContent(response, getAdSettings().getHeaders());
                    break;
                default:
                    break;

            }
            return true;
        }
    };

    /**
     * Stores the listener and view, then queues the response as message 0 instead of loading it
     * directly. The load therefore runs after the constructor returns, on the creating thread's
     * looper, so the controller must be built on a thread that has a Looper.
     */
    public MraidController(String response, Map<String, String> serverParams, BaseAdController.ResponseListener responseListener,
                           VmaxAdView adView) {
        callbackHandler = new Handler(callbackHandlerCallback);
        this.responseListener = responseListener;
        this.adView = adView;
        setHeaders(serverParams);
        final Bundle bundle = new Bundle();
        bundle.putString("response", response);
        final Message message = callbackHandler.obtainMessage(0);
        message.setData(bundle);
        callbackHandler.sendMessage(message);
    }

    /**
     * Wraps contentView in the inflated popup layout and a focusable PopupWindow of the given
     * size. It returns the popup's content view, or null when the host activity is finishing,
     * destroyed or not reachable. The window itself appears only after a 200 ms delay, so callers
     * work on views that are not yet shown. isInterstitial skips onAdExpandVmax and the background
     * drawable.
     */
    private View showPopup(View contentView, int width, int height, boolean isInterstitial) {
        Log.d("vmax", "MraidController showing popup");
        this.contentView = contentView;
        // Only an expand of a non-interstitial ad counts as an expansion; resize and interstitials
        // report none.
        if (!isResized && !isInterstitial) {
            adView.onAdExpandVmax();
        }
        // The layout is looked up by name, so the host app's package must provide
        // vmax_billboard_layout with the ids pb_billBoard_progress and iv_close_button that
        // callers search for.
        popupRoot = (RelativeLayout) ((LayoutInflater) adView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                adView.getContext().getResources().getIdentifier("vmax_billboard_layout", "layout",
                        adView.getContext().getPackageName()), null);
        popupRoot.setBackgroundColor(Color.parseColor(backgroundColor));
        RelativeLayout.LayoutParams layoutParams = null;
        Rect rect = new Rect();
        contentView.getLocalVisibleRect(rect);
        this.contentView.getLocalVisibleRect(rect);
        // The horizontal offset comes from the content's visible rect and the vertical one from
        // adView's top. Both are passed through convertPixelsToDp as the offsets for
        // showAtLocation.
        int left = rect.left;
        int top = adView.getTop();

        // These header-driven WebView settings are applied here, just before showing, and only
        // when the header was present.
        if (autoLaunchSet) {
            if (autoLaunchWindows) {
                ((WebView) contentView).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            } else {
                ((WebView) contentView).getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            }
        }
        if (manualMediaSet) {
            // setMediaPlaybackRequiresUserGesture exists from API 17, so older devices keep their
            // default.
            if (Build.VERSION.SDK_INT >= 17) {
                if (manualMediaPlayback) {
                    ((WebView) contentView).getSettings().setMediaPlaybackRequiresUserGesture(true);
                } else {
                    ((WebView) contentView).getSettings().setMediaPlaybackRequiresUserGesture(false);
                }
            }
        }

        // An interstitial with fillParent leaves layoutParams null, so the sizing block below only
        // sets params for other cases.
        if (adView.getUxType() == VmaxAdView.UX_INTERSTITIAL) {
            if (!fillParent) {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }


        if (!fillParent) {
            if (layoutParams != null) {
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // A non-zero content height replaces the full-size params with full width and that
                // height converted by convertDpToPixel, still centred. A height of 0 keeps
                // MATCH_PARENT in both directions.
                int contentHeight = ((WebView) contentView).getContentHeight();
                Log.d("vmax", "assigning params in MraidController: " + contentHeight);
                if (contentHeight != 0) {
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.convertDpToPixel(contentHeight));
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            }
            contentView.setLayoutParams(layoutParams);
        }

        // Added at index 0 so the layout's own children, such as the progress bar and close
        // button, are drawn above the ad.
        popupRoot.addView(contentView, 0);
        // The focusable flag lets the popup take key events, which the back-key listeners depend
        // on.
        popupWindow = new PopupWindow(popupRoot, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
        if (!isInterstitial)
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setOnDismissListener(this);
        popupWindow.getContentView().setFocusableInTouchMode(true);

        try {

            // Unwraps a MutableContextWrapper to reach the real context, and the cast assumes it
            // is an Activity. A ClassCastException lands in the outer catch, which dismisses the
            // ad and returns null.
            Context baseContext = adView.getContext() instanceof MutableContextWrapper ? ((MutableContextWrapper) adView.getContext()).getBaseContext() : adView.getContext();
            boolean isTargetActivityFinished = false;
            WeakReference<Activity> holder = new WeakReference<Activity>((Activity) baseContext);
            // Activity.isDestroyed exists from API 17; below it, only isFinishing is checked.
            if (Build.VERSION.SDK_INT >= 17) {
                isTargetActivityFinished = holder.get().isDestroyed();
            }

            Log.i("vmax", "WeakReference Activity isTargetActivityFinished: " + isTargetActivityFinished);
            // Showing a window on a finishing or destroyed activity is refused here. The ad is
            // dismissed and callers get null, which leads them to dismissExpandView.
            if (holder.get() == null || holder.get().isFinishing() || isTargetActivityFinished) {
                // finished
                Log.i("vmax", "Ad dismissed trying to show ad on finish of Activity.");
                adView.dismissAd();
                return null;
            } else {
                Log.i("vmax", "WeakReference Activity.");
                // The window is shown 200 ms later through a Handler on the current thread's
                // looper. If showAtLocation throws then, the ad is dismissed, but the caller has
                // already gone ahead with the returned view.
                int delay = 200;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Log.i("vmax", "showatlocation Activity." + left + " " + top);
                            popupWindow.showAtLocation(popupRoot, Gravity.CENTER, Utility.convertPixelsToDp(left), Utility.convertPixelsToDp(top));
                        } catch (Exception e) {
                            Log.i("vmax", "WeakReference showAtLocation ." + e.getMessage());
                            adView.dismissAd();
                        }
                    }
                }, delay);
            }
        } catch (Exception e) {
            Log.i("vmax", "WeakReference  ." + e.getMessage());
            adView.dismissAd();
            return null;
        }
        return popupWindow.getContentView();
    }


    /**
     * Scales the ImageView's bitmap to fit inside the box while keeping its aspect ratio, and
     * writes the result size into the controller's bitmapWidth and bitmapHeight. The drawable must
     * be a BitmapDrawable. For example, a 1200x800 bitmap in a 600x600 box gives xScale 0.5 and
     * yScale 0.75, so the scale is 0.5 and the result is 600x400.
     */
    static ImageView scaleImage(MraidController mraidController, ImageView view, int boundBoxWidthDp, int boundBoxHeightDp) {
        // Get the ImageView and its bitmap
        Drawable drawing = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

        // Get current dimensions
        mraidController.bitmapWidth = bitmap.getWidth();
        mraidController.bitmapHeight = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) boundBoxWidthDp) / mraidController.bitmapWidth;
        float yScale = ((float) boundBoxHeightDp) / mraidController.bitmapHeight;
        // Using the smaller factor keeps both sides inside the box.
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Builds a new bitmap through the matrix without filtering, and the ImageView then shows
        // this copy.
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);
        // Overwrites the source size with the scaled size that applyFrameLayout reads next.
        mraidController.bitmapWidth = scaledBitmap.getWidth();
        mraidController.bitmapHeight = scaledBitmap.getHeight();

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        return view;
    }

    /**
     * Shared by expand and resize, and acts only when adView's first child is an AdWebView. That
     * view is detached from adView first because a view can have only one parent before showPopup
     * adds it to the popup. A null result closes everything through dismissExpandView. Any
     * exception is swallowed, leaving the state wherever it stopped.
     */
    private void showPopupSized(int width, int height) {
        try {
            if (adView.getChildAt(0) instanceof AdWebView) {
                adWebView = (AdWebView) adView.getChildAt(0);
                adView.removeViewAt(0);
                View layoutContainer = showPopup(adWebView, width, height, false);
                if (layoutContainer == null) {
                    dismissExpandView();
                } else {
                    // Banner refresh is paused while the ad is out of its slot, and onDismiss
                    // resumes it.
                    if (getAdSettings().getUxType() == VmaxAdView.UX_BANNER && adView.mRefreshHandler != null) {
                        adView.mRefreshHandler.pauseRefresh();
                    }
                    ((ProgressBar) layoutContainer.findViewById(adView.getContext().getResources()
                            .getIdentifier("pb_billBoard_progress", "id", adView.getContext().getPackageName())))
                            .setVisibility(View.GONE);
                    // Frame ads leave the close button alone here; for other ads the standard
                    // close image is stored in closeButton and shown or hidden by showCloseButton.
                    // After a resize it is hidden, because handleResize clears that flag first.
                    ImageView closeView;
                    if (adView.isFrameAd()) {
                        closeView = null;
                    } else {
                        closeView = closeButton = (ImageView) layoutContainer.findViewById(adView.getContext().getResources()
                                .getIdentifier("iv_close_button", "id", adView.getContext().getPackageName()));
                    }
                    if (closeView != null && showCloseButton) {
                        closeView.setVisibility(View.VISIBLE);
                        closeView.setOnClickListener(this);
                    } else if (closeView != null) {
                        closeView.setVisibility(View.GONE);
                    }
                    // The orientation is forced only when the settings give a value other than -1
                    // and adView asks for a specific orientation.
                    if (getAdSettings() != null && getAdSettings().getOrientation(adView.getRequestedOrientation()) != -1
                            && adView.isSpecificOrientation()) {
                        setOrientation((getAdSettings() != null) ? getAdSettings().getOrientation(adView.getRequestedOrientation())
                                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sizes a framed ad by posting four runnables: the frame image, its container, the content
     * view and the close button. The first sets bitmapWidth and bitmapHeight through scaleImage
     * and the second reads them, so the code relies on the runnables running in the order they
     * were posted.
     */
    private void applyFrameLayout(final int widthDp, final int heightDp, final String frameResource) {
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    backgroundImage.setImageResource(adView.getContext().getResources().getIdentifier(frameResource, "drawable", adView.getContext().getPackageName()));
                } catch (Exception e) {
                    Log.i("vmax", "res excep : " + e);
                    e.printStackTrace();
                }
                // At 600 dp or wider, the margin is added on both sides, otherwise once. With a 20
                // dp margin, a width of 700 gives a box 740 wide, and a width of 400 gives 420.
                if (widthDp >= 600) {
                    backgroundImage = scaleImage(MraidController.this, backgroundImage, widthDp + frameMarginWidth + frameMarginWidth, heightDp + frameMarginHeight + frameMarginHeight);
                } else {
                    backgroundImage = scaleImage(MraidController.this, backgroundImage, widthDp + frameMarginWidth, heightDp + frameMarginHeight);
                }
                // The scaled bitmap size is converted with convertDpToPixel to give the frame
                // image's pixel size, centred in its parent.
                int frameUpdatedWidth = Utility.convertDpToPixel(bitmapWidth);
                int frameUpdatedHeight = Utility.convertDpToPixel(bitmapHeight);
                FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(frameUpdatedWidth, frameUpdatedHeight);
                layParams.gravity = Gravity.CENTER;
                backgroundImage.setLayoutParams(layParams);
            }
        });

        // The container takes the same size as the frame image and is centred in popupRoot, so the
        // frame sits exactly around it.
        frameContainer.post(new Runnable() {
            @Override
            public void run() {
                int updatedWidth = Utility.convertDpToPixel(bitmapWidth);
                int updatedHeight = Utility.convertDpToPixel(bitmapHeight);
                RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(updatedWidth, updatedHeight);
                popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                frameContainer.setLayoutParams(popupParams);
            }
        });
        // The content keeps the requested size in dp, converted to pixels and centred inside the
        // frame.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Utility
                        .convertDpToPixel(widthDp), Utility
                        .convertDpToPixel(heightDp));

                params.gravity = Gravity.CENTER;
                contentView.setLayoutParams(params);
            }
        });

        // The close image uses the same 600 dp threshold, with a large or a small frame-specific
        // drawable when the ad view reports one is present, and vmax_close_advertisement
        // otherwise. setupCloseButton runs last so the delayed reveal starts once the button has
        // its image and params.
        frameCloseButton.post(new Runnable() {
            @Override
            public void run() {
                if (widthDp >= 600) {
                    if (adView.isCloseFramePresent) {
                        frameCloseButton.setImageResource(adView.getContext().getResources().getIdentifier("vmax_close_frame", "drawable", adView.getContext().getPackageName()));
                    } else {
                        frameCloseButton.setImageResource(adView.getContext().getResources().getIdentifier("vmax_close_advertisement", "drawable", adView.getContext().getPackageName()));
                    }
                } else {
                    if (adView.isCloseSmallFramePresent) {
                        frameCloseButton.setImageResource(adView.getContext().getResources().getIdentifier("vmax_close_small_frame", "drawable", adView.getContext().getPackageName()));
                    } else {
                        frameCloseButton.setImageResource(adView.getContext().getResources().getIdentifier("vmax_close_advertisement", "drawable", adView.getContext().getPackageName()));
                    }
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                frameCloseButton.setLayoutParams(params);
                setupCloseButton((WebView) contentView);
            }
        });

    }

    /**
     * Sets up the frame or standard close button from showCloseButton and the settings' close
     * delay, given in seconds. A negative delay keeps the button hidden with its listener
     * attached, and the back-key handlers check visibility, so back cannot close the ad. A delay
     * of 5 shows the button after 5000 ms. With no settings the delay is 0, so the button appears
     * on the next pass of the message queue. When showCloseButton is false the button is hidden
     * and gets no listener.
     */
    private void setupCloseButton(final WebView contentView) {
        int delay = 0;
        if (adView.isFrameAd()) {
            if (showCloseButton) {
                if (getAdSettings() != null) {
                    delay = getAdSettings().getCloseDelay();
                }
                if (delay < 0) {
                    frameCloseButton.setVisibility(View.GONE);
                    frameCloseButton.setOnClickListener(this);
                } else {
                    delay = delay * 1000;
                    contentView.postDelayed(new Runnable() {
                        public void run() {
                            frameCloseButton.setOnClickListener(MraidController.this);
                            frameCloseButton.setVisibility(View.VISIBLE);
                        }
                    }, delay);
                }
            } else {
                frameCloseButton.setVisibility(View.GONE);
            }

        } else {
            if (showCloseButton) {
                if (getAdSettings() != null) {
                    delay = getAdSettings().getCloseDelay();
                }
                if (delay < 0) {
                    closeButton.setVisibility(View.GONE);
                    closeButton.setOnClickListener(this);
                } else {
                    delay = delay * 1000;
                    contentView.postDelayed(new Runnable() {
                        public void run() {
                            closeButton.setOnClickListener(MraidController.this);
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }, delay);
                }
            } else {
                closeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null argument means adView's previous orientation. When VmaxAdView.isUnityPresent is set,
     * the argument is ignored: getScreenOrientation stores the current orientation in
     * unityOrientation and the activity is locked to it. Otherwise only
     * SCREEN_ORIENTATION_LANDSCAPE maps to sensor landscape; any other value, including
     * SCREEN_ORIENTATION_SENSOR_LANDSCAPE, becomes sensor portrait. The cast requires
     * adView.sContext to be an Activity.
     */
    private void setOrientation(Integer forceOrientation) {
        int orientation = (forceOrientation == null) ? adView.getPreviousOrientation() : forceOrientation;
        if(VmaxAdView.isUnityPresent) {
            Log.i("vmax","Unity orientation set for Ad");
            getScreenOrientation();
            ((Activity) adView.sContext).setRequestedOrientation(unityOrientation);
        } else {
           Log.i("vmax","Native orientation set for Ad");
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                ((Activity) adView.sContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        // Marks the lock so onDismiss puts back adView's previous orientation.
        orientationLocked = true;
    }

    /**
     * Acts only when orientationProperties contains both allowOrientationChange and
     * forceOrientation. The stored OrientationProperties always gets true whatever
     * allowOrientationChange says, and it is echoed to the page. Only "landscape" or "portrait"
     * lock the activity, to the fixed rather than the sensor variants. "none" or any other value
     * leaves the orientation as it is.
     */
    private void handleOrientationProperties(Map<String, Object> properties) {
        if (properties != null && properties.containsKey("orientationProperties")) {
            try {
                JSONObject orientationPropertiesJson = new JSONObject((Map) properties.get("orientationProperties"));
                if (orientationPropertiesJson.has("allowOrientationChange")
                        && orientationPropertiesJson.has("forceOrientation")) {
                    String forceOrientation = orientationPropertiesJson.getString("forceOrientation");
                    orientationProperties = new OrientationProperties(true, forceOrientation);
                    fireStateChange(orientationProperties);
                    if (!orientationPropertiesJson.getString("forceOrientation").equals("none")) {
                        if (orientationPropertiesJson.getString("forceOrientation").equals("landscape")) {
                            orientationLocked = true;
                            ((Activity) adView.sContext)
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else if (orientationPropertiesJson.getString("forceOrientation").equals("portrait")) {
                            orientationLocked = true;
                            ((Activity) adView.sContext)
                                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the static receiver, hides the standard close button, marks the ad as resized and
     * shows the popup at the requested size. Width and height are parsed from strings when both
     * are strings, so {"width":"320","height":"50"} gives 320 and 50 before convertDpToPixel.
     * Otherwise both are cast to Integer. Mixed types or non-numeric strings are caught and
     * logged, and no state change is sent.
     */
    private void handleResize(Map<String, Object> properties) {
        Log.i("vmax", "HandleCommandResize");
        if (properties != null && properties.get("resizeProperties") != null) {
            if (configReceiver != null) {
                configReceiver.unregister();
            }
            configReceiver = new ConfigurationReceiver();
            configReceiver.register(adView.getContext());
            showCloseButton = false;
            Map<String, Object> requestedSize = (HashMap) properties.get("resizeProperties");
            isResized = true;
            try {
                if (requestedSize.get("width") instanceof String
                        && requestedSize.get("height") instanceof String) {
                    showPopupSized(Utility.convertDpToPixel(Integer.valueOf((String) requestedSize.get("width"))),
                            Utility.convertDpToPixel(Integer.valueOf((String) requestedSize.get("height"))));
                } else {
                    showPopupSized(Utility.convertDpToPixel((Integer) requestedSize.get("width")),
                            Utility.convertDpToPixel((Integer) requestedSize.get("height")));
                }
                // Resized is reported as soon as the popup is set up, although the window appears
                // 200 ms later.
                fireStateChange(StateChangeEvent.of(VmaxAdView.AdState.RESIZED));
                Resources resources = adView.getContext().getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                float screenWidthDp = Utility.convertPixelsToDp(metrics.widthPixels);
                float screenHeightDp = Utility.convertPixelsToDp(metrics.heightPixels);
                // The size reported is the whole screen in dp, not the requested resize size.
                fireStateChange(SizeChangeEvent.create(screenWidthDp, screenHeightDp));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interstitial path: stores the style flags, shows contentView full-screen as an interstitial
     * popup, and then sets up back keys, the progress bar, the close button and orientation. A
     * null popup closes everything through dismissExpandView. Any exception ends the method
     * silently. contentView must be an AdWebView.
     */
    public void showAdPopup(WebView contentView, boolean orientationLocked,
                            String backgroundColor, boolean fillParent) {
        try {
            configReceiver = new ConfigurationReceiver();
            configReceiver.register(adView.getContext());
            this.backgroundColor = backgroundColor;
            this.isResized = false;
            this.fillParent = fillParent;
            adWebView = (AdWebView) contentView;
            View layoutContainer = showPopup(contentView, RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT, true);
            if (layoutContainer == null) {
                dismissExpandView();
            } else {

                Log.i("vmax", "setBackKeyListnrToPopup");
                if (popupWindow != null) {
                    // Two back-key handlers are installed, MraidKeyListener on the popup root and
                    // setBackKeyListener's on the ad view inside it, so back is caught wherever
                    // focus sits.
                    popupWindow.getContentView().setOnKeyListener(new MraidKeyListener(this));
                }
                setBackKeyListener();

                loadingBar = ((ProgressBar) layoutContainer.findViewById(adView.getContext().getResources()
                        .getIdentifier("pb_billBoard_progress", "id", adView.getContext().getPackageName())));

                if(progressHidden) {
                    loadingBar.setVisibility(View.GONE);
                    progressHidden = false;
                }
                if (!adView.isFrameAd()) {

                    closeButton = ((ImageView) layoutContainer.findViewById(adView
                            .getContext()
                            .getResources().getIdentifier("iv_close_button", "id",
                                    adView.getContext().getPackageName())));
                    setupCloseButton(contentView);
                }
                this.orientationLocked = orientationLocked;
                // A settings orientation other than -1 is applied directly. With -1, a frame ad
                // that has only a landscape frame is locked to landscape and one with only a
                // portrait frame to portrait. Frame ads with both or neither frame, and all other
                // ads, fall back to adView.setPrevOrientation. With null settings nothing is
                // changed.
                if(getAdSettings() != null && getAdSettings().getOrientation(adView.getRequestedOrientation()) != -1){
                    setOrientation((getAdSettings() != null) ?  getAdSettings().getOrientation(adView.getRequestedOrientation()) : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }else {
                    if(getAdSettings() != null && getAdSettings().getOrientation(adView.getRequestedOrientation()) == -1){
                        if (adView.isFrameAd()) {
                            if (adView.isLandFramePresent && !adView.isPortFramePresent) {
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else if (!adView.isLandFramePresent && adView.isPortFramePresent) {
                                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }else {
                                adView.setPrevOrientation();
                            }
                        }else{
                            adView.setPrevOrientation();
                        }
                    }
                }

            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Adds braces around the event's toString, so each MraidEvent must render as the members of a
     * JSON object without its own braces. The result is passed to the page's bridge as an object
     * literal.
     */
    public void fireStateChange(MraidEvent mraidEvent) {
        String fireEvent = "{" + mraidEvent.toString() + "}";
        executeJavascript("window.mraidbridge.fireChangeEvent(" + fireEvent + ");");
    }

    public void handleMraidCommand(String url) {
        Log.i("unity", "url in handleMraidJsCallBack in MraidAdController " + url);
        String functionName = null;
        String commandJson = url.substring(url.indexOf("mraid://") + "mraid://".length());
        Map<String, Object> properties = new HashMap<String, Object>();
        JSONObject json;
        try {
            json = new JSONObject(commandJson);
            try {
                JSONObject arguments = json.getJSONObject("args");
                functionName = json.getString("functionName");
                if (arguments != null) {
                    properties = Utility.toMap(arguments);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MraidCommand command = MraidCommand.UNSPECIFIED;
            // Matching is exact and case-sensitive, so "useCustomClose" does not match
            // "usecustomclose" and falls through to UNSPECIFIED. A null functionName matches no
            // constant, which also gives UNSPECIFIED.
            for (MraidCommand c : MraidCommand.values()) {
                if (c.commandName.equals(functionName)) {
                    command = c;
                    break;
                }
            }
            switch (command) {
                case CLOSE:
                    // Close acts only on a popup that is currently showing; otherwise only the
                    // completion notice is sent.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        dismissExpandView();
                    }
                    break;
                case EXPAND:
                    // Expand starts a fresh receiver and clears isResized, so closing after this
                    // reports dismissal or collapse again.
                    if (configReceiver != null) {
                        configReceiver.unregister();
                    }
                    configReceiver = new ConfigurationReceiver();
                    configReceiver.register(adView.getContext());
                    isResized = false;
                    boolean lockOrientation = false;
                    if (properties != null) {
                        // Only the string "true" counts for either flag; any other value turns
                        // custom close off and leaves the lock off.
                        if (properties.containsKey("shouldUseCustomClose")) {
                            showCloseButton = !properties.get("shouldUseCustomClose").equals("true");
                        }
                        if (properties.containsKey("lockOrientation")) {
                            lockOrientation = properties.get("lockOrientation").equals("true");
                        }
                    }
                    showPopupSized(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    if (lockOrientation) {
                        // With lockOrientation, setOrientation(null) locks to adView's previous
                        // orientation.
                        setOrientation(null);
                    }
                    Resources resources = adView.getContext().getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    float expandWidthInDp = Utility.convertPixelsToDp(metrics.widthPixels);
                    float expandHeightInDp = Utility.convertPixelsToDp(metrics.heightPixels);
                    // From KitKat on, the size event waits 200 ms, the same delay showPopup uses
                    // before showing the window. The screen size is read before the delay.
                    if (Utility.isKitkatandAbove()) {
                        fireStateChange(StateChangeEvent.of(VmaxAdView.AdState.EXPANDED));
                        adView.postDelayed(new Runnable() {
                            public void run() {
                                fireStateChange(SizeChangeEvent.create(expandWidthInDp,
                                        expandHeightInDp));
                            }
                        }, 200);
                    } else {
                        fireStateChange(StateChangeEvent.of(VmaxAdView.AdState.EXPANDED));
                        fireStateChange(SizeChangeEvent.create(expandWidthInDp, expandHeightInDp));
                    }
                    break;

                case USECUSTOMCLOSE:
                    // Only the flag changes; the close button already on screen keeps its
                    // visibility until the next popup sets it up.
                    if (properties != null && properties.get("shouldUseCustomClose") != null) {
                        if (properties.get("shouldUseCustomClose").equals("true")) {
                            showCloseButton = false;
                        } else {
                            showCloseButton = true;
                        }
                    }
                    break;
                // tel, sms and market links go to an external ACTION_VIEW activity, each only when
                // the matching capability check passes, and otherwise nothing happens. Every other
                // scheme opens in WebViewFullscreenActivity and counts as a click.
                case OPEN: {
                    Log.i("vmax", "HandleCommandOpen");
                    if (properties != null && properties.get("url") != null) {
                        String urlOpen = (String) properties.get("url");
                        Intent intentOpen = null;
                        Uri uri = Uri.parse(urlOpen);
                        String scheme = uri.getScheme();

                        if ("tel".equals(scheme) || "sms".equals(scheme) || "market".equals(scheme)) {
                            intentOpen = new Intent(Intent.ACTION_VIEW);
                            if ("sms".equals(uri.getScheme())) {
                                // With parameters, the SMS target runs from "sms:" up to the first
                                // ";" and the text after ";body=" is decoded into the sms_body
                                // extra. For example, sms:12345;body=Hi%20there gives data
                                // sms:12345 and the body "Hi there".
                                if (uri.toString().contains(";")) {
                                    intentOpen.setData(Uri.parse(uri.toString().substring(uri.toString().indexOf("sms:"), uri.toString().indexOf(";"))));
                                    if (uri.toString().contains(";body=")) {
                                        intentOpen.putExtra("sms_body", Uri.decode(uri.toString().substring(uri.toString().indexOf(";body=") + 6)));
                                    }
                                } else {
                                    intentOpen.setData(Uri.parse(uri.toString()));
                                }
                                if (IntentUtils.isSmsAvailable(adView.getContext())) {
                                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    adView.willLeaveApp();
                                    adView.getContext().startActivity(intentOpen);
                                }
                            } else if ("tel".equals(uri.getScheme())) {
                                if (IntentUtils.isTelAvailable(adView.getContext())) {
                                    intentOpen.setData(uri);
                                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    adView.willLeaveApp();
                                    adView.getContext().startActivity(intentOpen);
                                }
                            } else {
                                Log.i("vmax", "HandleCommandOpen browser");
                                if (IntentUtils.isBrowserAvailable(adView.getContext())) {
                                    intentOpen.setData(uri);
                                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    adView.willLeaveApp();
                                    adView.getContext().startActivity(intentOpen);
                                }
                            }

                        } else {
                            Log.i("vmax", "HandleCommandOpen browser2");
                            // A banner reports an expansion before the full-screen page covers it.
                            if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                                adView.onAdExpandVmax();
                            }
                            // Click tracking is sent at most once per ad view; see fireClickEvent.
                            fireClickEvent(urlOpen);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", urlOpen);
                            if (VmaxAdView.isUnityPresent) {
                                Log.i("vmax", "Add Unity orientation value :" + unityOrientation);
                                bundle.putInt("unityOrientation",unityOrientation);
                            }
                            // The full-screen page gets the settings orientation, or -1 when there
                            // are no settings.
                            bundle.putInt("screen_orientation", (getAdSettings() != null) ? getAdSettings().getOrientation(adView.getRequestedOrientation()) : -1);
                            Intent intent = new Intent(adView.getContext(), WebViewFullscreenActivity.class);
                            intent.putExtras(bundle);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activeController = this;
                            adView.getContext().startActivity(intent);
                        }
                    }
                    break;
                }

                case RESIZE: {
                    // Uses the properties saved by setResizeProperties, not this command's
                    // arguments; without an earlier call the value is null and nothing happens.
                    handleResize(resizeProperties);
                    break;
                }

                case CREATE_CALENDAR_EVENT:
                    // All five fields must be present, and each is cast to String for the calendar
                    // intent.
                    if (properties != null && properties.get("start") != null
                            && properties.get("end") != null && properties.get("location") != null
                            && properties.get("summary") != null && properties.get("description") != null) {
                        Intent intent = Utility.getCallenderEvent((String) properties.get("start"), (String) properties.get("end"), (String) properties.get("location"),
                                (String) properties.get("summary"), (String) properties.get("description"));
                        adView.getContext().startActivity(intent);
                    }
                    break;

                case GET_ORIENTATION_PROPERTIES:
                    // Answers only after an earlier setOrientationProperties has stored
                    // properties.
                    if (orientationProperties != null) {
                        fireStateChange(orientationProperties);
                    }
                    break;

                case PLAY_VIDEO:
                    if (properties != null && properties.get("uri") != null) {
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                        videoIntent.setDataAndType(Uri.parse((String) properties.get("uri")), "video/*");
                        adView.getContext().startActivity(videoIntent);
                    }
                    break;

                case SET_RESIZE_PROPERTIES:
                    resizeProperties = properties;
                    break;

                case SET_ORIENTATION_PROPERTIES:
                    handleOrientationProperties(properties);
                    break;

                // The download result is only logged; the base name appears only in the success
                // log line.
                case STORE_PICTURE:
                    if (properties != null && properties.get("uri") != null) {
                        String baseName = FilenameUtils.getBaseName(((String) properties.get("uri")));
                        AdNetworkClient imageDownloader = new AdNetworkClient();
                        imageDownloader.downloadPicture(new AdNetworkClient.SuccessListener() {

                            @Override
                            public void onSuccess(Object response) {
                                Log.i("vmax", "storePicture downloaded: " + baseName);
                            }

                        }, new AdNetworkClient.ErrorListener() {
                            @Override
                            public void onError(Object error) {
                                Log.i("vmax", "storePicture failed");
                            }
                        }, (String) properties.get("uri"));

                    }
                    break;
                default:
                    break;
            }
            // Every parsed command, known or not, is acknowledged with the original URL, including
            // the getters that have no case above.
            notifyCommandComplete(url);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * callbackFromParent false closes the popup. Below Marshmallow a non-banner is dismissed here,
     * while from Marshmallow on onDismiss does it during dismissExpandView. An unresized banner
     * reports collapse here. callbackFromParent true reinstalls the back-key listener, reports an
     * unresized banner as collapsed and clears activeController.
     */
    @Override
    public void onCallBack(boolean callbackFromParent) {
        Log.i("vmax", "onCallBack : " + callbackFromParent);
        if (!callbackFromParent) {
            if (adView.getUxType() != VmaxAdView.UX_BANNER) {
                if (!Utility.isMarshmallowandAbove()) {
                    adView.dismissAd();
                }
            } else if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                if (!isResized) {
                    adView.onAdCollapsedVmax();
                }
            }
            dismissExpandView();
        } else {
            setBackKeyListener();
            if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                if (!isResized) {
                    adView.onAdCollapsedVmax();
                }
            }
            activeController = null;
        }
    }

    /**
     * An empty response clears the content, drops the receiver and reports null. Otherwise, with
     * the parser on, the two WebView headers set their flags, and the content gets a
     * caching-indicator script in front unless the media-cache header is "1". The flags are only
     * ever set to true here, never reset. With the parser off, the response is used unchanged.
     */
    public void loadAdContent(String response, Map<String, String> headerMap) {

        Log.i("vmax", "mraid invokeParser " + parserEnabled);

        if (parserEnabled) {
            String html;
            if (TextUtils.isEmpty(response)) {
                setContent(null);
                if (configReceiver != null) {
                    if (configReceiver.isRegistered()) {
                        configReceiver.unregister();
                    }
                    configReceiver = null;
                }
                responseListener.onResponse(null);
            } else {
                if (headerMap != null
                        && headerMap.containsKey("X-VSERV-AUTO-LAUNCH-WINDOWS")
                        && !TextUtils
                        .isEmpty(headerMap.get("X-VSERV-AUTO-LAUNCH-WINDOWS"))) {
                    if (headerMap.get("X-VSERV-AUTO-LAUNCH-WINDOWS").equals("1")) {
                        autoLaunchWindows = true;
                    }
                    autoLaunchSet = true;
                }
                if (headerMap != null
                        && headerMap.containsKey("X-VSERV-MANUAL-MEDIA-PLAYBACK")
                        && !TextUtils
                        .isEmpty(headerMap.get("X-VSERV-MANUAL-MEDIA-PLAYBACK"))) {
                    if (headerMap.get("X-VSERV-MANUAL-MEDIA-PLAYBACK").equals(
                            "1")) {
                        manualMediaPlayback = true;
                    }
                    manualMediaSet = true;
                }

                if (headerMap != null
                        && headerMap.containsKey("X-VSERV-DISABLE-MEDIACACHE")
                        && !TextUtils
                        .isEmpty(headerMap.get("X-VSERV-DISABLE-MEDIACACHE"))
                        && headerMap
                        .get("X-VSERV-DISABLE-MEDIACACHE").equals("1")) {
                    html = response;
                } else {
                    // The prefixed script defines a global the ad page can read to learn that
                    // caching is enabled.
                    final String mVservIndicatorScript = "<script>var vservIsCachingEnabled=1;</script>";
                    html = mVservIndicatorScript + response;
                }

                // setContent gets the same string that the listener receives.
                setContent(html);
                responseListener.onResponse(html);
            }
        } else {
            if (TextUtils.isEmpty(response)) {
                setContent(null);
                if (configReceiver != null) {
                    if (configReceiver.isRegistered()) {
                        configReceiver.unregister();
                    }
                    configReceiver = null;
                }
                responseListener.onResponse(null);
            } else {
                setContent(response);
                responseListener.onResponse(response);
            }
        }
    }

    public void setSupportedFeatures(List<String> features) {
        supportedFeatures = features;
    }

    /**
     * JSONObject.quote turns the URL into an escaped JavaScript string literal, so quotes or
     * backslashes in it keep the call well-formed. For example, a " in the URL becomes \".
     */
    public void notifyCommandComplete(String command) {
        executeJavascript("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(command) + ");");
    }

    public void setParserEnabled(boolean parserEnabled) {
        this.parserEnabled = parserEnabled;
    }

    public void fireClickEvent(String source) {
        Log.i("vmax", "mraidadcontroller fireClickEvent");
        // adView.isClickTracked makes the tracker fire at most once per ad view, with the clicked
        // URL as the source.
        if (adView != null) {
            Log.i("vmax", "mraidadcontroller fireClickEvent mAdView not null");
            if (!adView.isClickTracked) {
                adView.isClickTracked = true;
                AdNetworkClient clickTracker = new AdNetworkClient();
                clickTracker.trackClick(VmaxAdView.mAdvertisingId, source);
            }
        }
    }

    /**
     * Sends the screen size, supported features, placement type, viewable true, the default state
     * and adView's own size in dp, then the ready event last, so the page's ready handler sees all
     * earlier values. inlineVideo is reported as supported on every device. Any exception skips
     * the remaining events, including ready.
     */
    public void fireReadyEvent() {
        try {
            Resources resources = adView.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float screenWidthDp = Utility.convertPixelsToDp(metrics.widthPixels);
            float screenHeightDp = Utility.convertPixelsToDp(metrics.heightPixels);
            fireStateChange(new ScreenSizeEvent(screenWidthDp, screenHeightDp));
            SupportedFeatures mraidFeatures = new SupportedFeatures();
            boolean isTelAvailable = IntentUtils.isTelAvailable(adView.getContext());
            boolean isSmsAvailable = IntentUtils.isSmsAvailable(adView.getContext());
            boolean isCalenderAvailable = IntentUtils.isCalendarAvailable(adView.getContext());
            boolean isStorePictureSupported = IntentUtils
                    .isStorePictureSupported(adView.getContext());
            mraidFeatures.tel(isTelAvailable);
            mraidFeatures.sms(isSmsAvailable);
            mraidFeatures.calendar(isCalenderAvailable);
            mraidFeatures.storePicture(isStorePictureSupported);
            mraidFeatures.inlineVideo(true);

            fireStateChange(mraidFeatures);

            VmaxAdView.PlacementType placementType = adView.getPlacementType();
            fireStateChange(new PlacementTypeEvent(placementType));
            fireStateChange(new ViewableEvent(true));
            fireStateChange(StateChangeEvent.of(VmaxAdView.AdState.DEFAULT));
            fireStateChange(SizeChangeEvent.create(Utility.convertPixelsToDp(adView.getWidth()),
                    Utility.convertPixelsToDp(adView.getHeight())));
            executeJavascript("window.mraidbridge.fireReadyEvent();");

        } catch (Exception e) {

        }
    }

    public void applyOrientationFrame() {

        // Runs only when both frames exist and a frame container is present. Landscape uses the
        // landscape frame and portrait the portrait frame, and any other orientation changes
        // nothing.
        if (adView.isLandFramePresent && adView.isPortFramePresent && frameContainer != null) {
            if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {
                    applyFrameLayout(0, 0, landFrameResource);
                } else {
                    applyFrameLayout(0, 0, landFrameResource);
                }
            } else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyFrameLayout(0, 0, portFrameResource);
            }
        }
    }

    /**
     * Installs the back handler on the ad view inside the popup: index 0 of the popup root for
     * standard ads, or child 1 of its first child for frame ads. Back-down is consumed in every
     * case, but it closes the ad only while the close button is visible. A resized ad is closed
     * without dismissal or collapse callbacks.
     */
    public void setBackKeyListener() {
        Log.i("vmax", "back key on webview");
        if (!adView.isFrameAd()) {
            if (popupWindow != null && ((ViewGroup) popupWindow.getContentView()).getChildAt(0) != null) {
                ((ViewGroup) popupWindow.getContentView()).getChildAt(0).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (closeButton.getVisibility() == View.VISIBLE) {
                                if (!isResized && adView.getUxType() != VmaxAdView.UX_BANNER) {
                                    adView.dismissAd();
                                } else if (!isResized && (adView.getUxType() == VmaxAdView.UX_BANNER)) {
                                    adView.onAdCollapsedVmax();
                                }
                                dismissExpandView();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        } else {
            if (popupWindow != null && ((ViewGroup) ((ViewGroup) popupWindow.getContentView()).getChildAt(0)).getChildAt(1) != null) {
                ((ViewGroup) ((ViewGroup) popupWindow.getContentView()).getChildAt(0)).getChildAt(1).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (frameCloseButton != null && frameCloseButton.getVisibility() == View.VISIBLE) {
                                if (!isResized && (adView.getUxType() != VmaxAdView.UX_BANNER)) {
                                    adView.dismissAd();
                                } else if (!isResized && (adView.getUxType() == VmaxAdView.UX_BANNER)) {
                                    adView.onAdCollapsedVmax();
                                }
                                dismissExpandView();
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Works before or after showAdPopup: the flag covers a bar that has not been found yet.
     */
    public void hideLoadingBar() {
        progressHidden = true;
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each step is guarded by a null or registration check, so repeated calls only repeat
     * dismissDummyPopupImmediat. PopupWindow.dismiss invokes the dismiss listener, so onDismiss
     * runs before the field is set to null and still sees the popup.
     */
    public void dismissExpandView() {
        Log.i("vmax", "dismissExpandView");
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (adView != null) {
            adView.dismissDummyPopupImmediat();
        }
        if (configReceiver != null) {
            if (configReceiver.isRegistered()) {
                configReceiver.unregister();
            }
            configReceiver = null;
        }
    }

    public List<String> getSupportedFeatures() {
        return supportedFeatures;
    }

    /**
     * Frame ads compare the click with the frame close button's id, and other ads with the
     * iv_close_button id. Non-banners are dismissed here only below Marshmallow, because onDismiss
     * handles it from Marshmallow on. Banners report collapse, and both paths close through
     * dismissExpandView.
     */
    @Override
    public void onClick(View v) {
        Log.i("vmax", "onClick");
        if (adView.isFrameAd()) {

            if (v.getId() == frameCloseButton.getId()) {
                if (adView.getUxType() != VmaxAdView.UX_BANNER) {
                    if (!Utility.isMarshmallowandAbove()) {
                        adView.dismissAd();
                    }
                } else if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                    adView.onAdCollapsedVmax();
                }
                dismissExpandView();
            }

        } else {
            if (v.getId() == adView.getContext().getResources().getIdentifier("iv_close_button", "id", adView.getContext().getPackageName())) {
                if (adView.getUxType() != VmaxAdView.UX_BANNER) {
                    if (!Utility.isMarshmallowandAbove()) {
                        adView.dismissAd();
                    }
                } else if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                    adView.onAdCollapsedVmax();
                }
                dismissExpandView();
            }
        }
    }

    /**
     * Runs whenever the popup is dismissed, by any route. From Marshmallow on, an unresized ad is
     * dismissed or collapsed here. Then the WebView leaves popupRoot, a locked orientation is
     * restored, and a banner's WebView returns to adView at the settings size while other WebViews
     * are stopped and destroyed. Exceptions are swallowed.
     */
    @Override
    public void onDismiss() {
        Log.i("vmax", "onDismiss");
        try {
            Log.i("vmax", "HandleCommandClose");
            if (popupWindow != null) {
                if (Utility.isMarshmallowandAbove() && !isResized) {
                    if (adView.getUxType() != VmaxAdView.UX_BANNER) {
                        Log.i("vmax", "HandleCommandClose willDismissAd");
                        adView.dismissAd();
                    } else if (adView.getUxType() == VmaxAdView.UX_BANNER) {
                        Log.i("vmax", "HandleCommandClose onAdCollapsed");
                        adView.onAdCollapsedVmax();
                    }
                    dismissExpandView();
                }
                // The WebView must leave popupRoot before adView.addView below can take it, since
                // a view has one parent.
                popupRoot.removeView(adWebView);
                if (orientationLocked) {
                    orientationLocked = false;
                    ((Activity) adView.sContext).setRequestedOrientation(adView
                            .getPreviousOrientation());
                }
                // Uses the settings size in dp converted to pixels, so a 320x50 slot becomes the
                // pixels convertDpToPixel gives for those values, centred in adView.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utility.convertDpToPixel(getAdSettings().getWidth()), Utility.convertDpToPixel(getAdSettings().getHeight()));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                if (getAdSettings().getUxType() == VmaxAdView.UX_BANNER) {
                    adView.addView(adWebView, layoutParams);
                    fireStateChange(StateChangeEvent.of(VmaxAdView.AdState.DEFAULT));
                    // The page is told it is back in the default state at the settings size in dp.
                    fireStateChange(SizeChangeEvent.create(getAdSettings().getWidth(), getAdSettings().getHeight()));
                } else
                {
                    adWebView.setLayoutParams(layoutParams);
                    adWebView.stopLoading();
                    adWebView.destroy();

                }
                if (getAdSettings().getUxType() == VmaxAdView.UX_BANNER) {
                    if (adView.mRefreshHandler != null) adView.mRefreshHandler.resumeRefresh();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listens for ACTION_CONFIGURATION_CHANGED while a popup is up and pushes the new screen size
     * in dp to the page. appContext is non-null only while registered, which makes repeated
     * register or unregister calls do nothing. Exceptions in every method are swallowed.
     */
    public final class ConfigurationReceiver extends BroadcastReceiver {
        private Context appContext;

        public void register(Context c) {
            try {
                if (!isRegistered()) {
                    this.appContext = c;
                    c.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
                }
            } catch (Exception e) {

            }
        }

        public boolean isRegistered() {
            return (this.appContext != null);
        }

        public void unregister() {
            try {
                if (isRegistered()) {
                    this.appContext.unregisterReceiver(this);
                    this.appContext = null;
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (isRegistered()) {
                    if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                        // Metrics are read when the broadcast arrives; from KitKat on only the
                        // sending of the event waits 200 ms.
                        Resources resources = adView.getContext().getResources();
                        DisplayMetrics metrics = resources.getDisplayMetrics();
                        final float screenWidthDp = Utility.convertPixelsToDp(metrics.widthPixels);
                        final float screenHeightDp = Utility.convertPixelsToDp(metrics.heightPixels);
                        if (Utility.isKitkatandAbove()) {
                            adView.postDelayed(new Runnable() {
                                public void run() {
                                    fireStateChange(SizeChangeEvent.create(screenWidthDp,
                                            screenHeightDp));
                                    Log.d("kitkat", "onreceive onrientation change wifth :" + screenWidthDp + "  height :" + screenHeightDp);
                                }
                            }, 200);
                        } else {
                            fireStateChange(SizeChangeEvent.create(screenWidthDp, screenHeightDp));
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

    }
    /**
     * Sends script to adWebView when it exists and is not destroyed, or else to a WebView at
     * adView's child 0 or 1; with none of these the script is dropped. KitKat and later use
     * evaluateJavascript without a result callback, and earlier versions use a javascript: URL. A
     * null script and any exception are ignored.
     */
    @SuppressLint("NewApi")
    private void executeJavascript(final String javascript) {
        try{
            if (javascript != null) {
                if (adWebView != null && !adWebView.isDestroyed()) {
                    if(Utility.isKitkatandAbove()){
                        adWebView.evaluateJavascript(javascript, null);
                    }else {
                        adWebView.loadUrl("javascript:" + javascript);
                    }
                } else {
                    if (adView != null && adView.getChildAt(0) instanceof WebView) {
                        if(Utility.isKitkatandAbove()){
                            ((WebView) adView.getChildAt(0)).evaluateJavascript(javascript, null);
                        }else {
                            ((WebView) adView.getChildAt(0)).loadUrl("javascript:" + javascript);
                        }
                    } else if (adView != null && adView.getChildAt(1) instanceof WebView) {
                        if(Utility.isKitkatandAbove()){
                            ((WebView) adView.getChildAt(1)).evaluateJavascript(javascript, null);
                        }else {
                            ((WebView) adView.getChildAt(1)).loadUrl("javascript:" + javascript);
                        }
                    }
                }
            }

        }catch (Exception e){

        }
    }

    /**
     * Maps the display rotation to an ActivityInfo orientation and stores it in unityOrientation
     * as a side effect. A tall display at rotation 0 or 180, or a wide one at 90 or 270, uses the
     * first table, so a 1080x1920 phone at 90 degrees reports 1920x1080 and gives LANDSCAPE.
     * Otherwise the second table applies, so a 1280x800 display at rotation 0 gives LANDSCAPE. A
     * square display also takes the second table. A null adView stores -1.
     */
    private int getScreenOrientation() {
        int orientation = -1;
        try {
            if (adView != null) {
                int rotation = ((Activity) adView.sContext).getWindowManager().getDefaultDisplay().getRotation();
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) adView.sContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                if ((rotation == Surface.ROTATION_0
                        || rotation == Surface.ROTATION_180) && height > width ||
                        (rotation == Surface.ROTATION_90
                                || rotation == Surface.ROTATION_270) && width > height) {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        default:
                            Log.e("vmax", "Unknown screen orientation. Defaulting to " +
                                    "portrait.");
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                    }
                } else {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        default:
                            Log.e("vmax", "Unknown screen orientation. Defaulting to " +
                                    "landscape.");
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                }
            }
            Log.i("vmax", "getScreenOrientation" + orientation);
            unityOrientation = orientation;
        }catch (Exception e){

        }
        return orientation;
    }

    /**
     * Maps the functionName sent by the page to a command by exact string. Getters such as
     * getMaxSize or supports have no case in handleMraidCommand and only get the completion
     * notice. UNSPECIFIED catches every unmatched name.
     */
    enum MraidCommand {
        CLOSE("close"), EXPAND("expand"), USECUSTOMCLOSE("usecustomclose"), OPEN("open"), RESIZE(
                "resize"), GET_RESIZE_PROPERTIES("getResizeProperties"), GET_EXPAND_PROPERTIES(
                "getExpandProperties"), SET_RESIZE_PROPERTIES("setResizeProperties"), SET_EXPAND_PROPERTIES(
                "setExpandProperties"), SET_ORIENTATION_PROPERTIES("setOrientationProperties"), GET_ORIENTATION_PROPERTIES(
                "getOrientationProperties"), GET_PLACEMENT_TYPE("getPlacementType"), PLAY_VIDEO(
                "playVideo"), STORE_PICTURE("storePicture"), GET_CURRENT_POSITION(
                "getCurrentPosition"), GET_DEFAULT_POSITION("getDefaultPosition"), GET_MAX_SIZE(
                "getMaxSize"), SUPPORTS("supports"), GET_SCREEN_SIZE("getScreenSize"), CREATE_CALENDAR_EVENT(
                "createCalendarEvent"), UNSPECIFIED("");

        private String commandName;

        MraidCommand(String commandName) {
            this.commandName = commandName;
        }
    }


}
