/*
 * Turns the ad view's native ad into a full-screen expanded view for a game. The order is
 * setNativeViewListener, then setUnityNativeAd, which builds the view around the main image and
 * hands it to the listener, then showUnityNativeIconAd to open it in a popup. dismissExpandView
 * closes the popup. The orientation methods resize the popup to the screen while it is shown.
 * imageElement is only logged in this code.
 */
package com.dorvero.android.ads.nativeHelper.Icon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeAd;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.network.AdNetworkClient;

import java.io.File;

/**
 * A native icon ad for a game: the game draws the icon from the chosen image element, and a tap on
 * it shows the ad's expanded view, its main image, full screen. A click there opens the ad's link.
 */
public class VmaxNativeIcon {

    private final VmaxAdView adView;
    private String imageElement;
    private NativeViewListener nativeViewListener;
    private RelativeLayout expandedView;
    private PopupWindow popupWindow;

    public VmaxNativeIcon(VmaxAdView adView) {
        this.adView = adView;
    }

    public void setImageElement(String imageElement) {
        this.imageElement = imageElement;
    }

    public void setNativeViewListener(NativeViewListener nativeViewListener) {
        this.nativeViewListener = nativeViewListener;
    }

    /** Builds the expanded view of the view's native ad and tells the listener. */
    public void setUnityNativeAd() {
        final NativeAd nativeAd = adView.getNativeAd();
        // The listener is called here with no null check, so setNativeViewListener must come
        // first; a missing ad, main image or link cancels the ad and ends here.
        if (nativeAd == null || nativeAd.getImageMain() == null || nativeAd.getLink() == null) {
            adView.cancelAd();
            nativeViewListener.onAttachFailed("native ad without a main image or link");
            return;
        }
        Log.i("vmax", "native icon ad for element " + imageElement);
        final ImageView mainImage = new ImageView(adView.getContext());
        mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAd.getLink()));
                // The ad view's context may not be an Activity, and starting an activity from a
                // context that is not one needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                adView.getContext().startActivity(intent);
                adView.onAdInteractedVmax();
            }
        });
        // The image downloads asynchronously into the cache folder and is set on the main thread
        // when it arrives; the view reaches the listener before that. If the download fails, the
        // view stays plain black.
        new AdNetworkClient().download(nativeAd.getImageMain().getUrl(), adView.getContext().getCacheDir(),
                new AdNetworkClient.SuccessListener() {
                    @Override
                    public void onSuccess(Object response) {
                        mainImage.setImageBitmap(BitmapFactory.decodeFile(((File) response).getPath()));
                    }
                }, new AdNetworkClient.ErrorListener() {
                    @Override
                    public void onError(Object error) {
                        Log.i("vmax", "native main image failed: " + error);
                    }
                });
        expandedView = new RelativeLayout(adView.getContext());
        expandedView.setBackgroundColor(0xFF000000);
        expandedView.addView(mainImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener gets the view at once; it is not shown until showUnityNativeIconAd is
        // called.
        nativeViewListener.onAttachSuccess(expandedView);
    }

    /** Shows the expanded view full screen. */
    public void showUnityNativeIconAd() {
        // Does nothing before setUnityNativeAd has built the view, and does not open a second
        // popup while one is already showing.
        if (expandedView == null || (popupWindow != null && popupWindow.isShowing())) {
            return;
        }
        popupWindow = new PopupWindow(expandedView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // VmaxAdView.sContext must be an Activity here, or the cast throws; the popup is anchored
        // to its window and centred.
        popupWindow.showAtLocation(((Activity) VmaxAdView.sContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        onConfigurationChanged();
    }

    public void dismissExpandView() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void onConfigurationChanged() {
        fitToScreen(adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void onOrientationChangedToLandscape() {
        fitToScreen(true);
    }

    public void onOrientationChangedToPortrait() {
        fitToScreen(false);
    }

    /** Sizes the shown expanded view to the screen: its long side across in landscape. */
    private void fitToScreen(boolean landscape) {
        if (popupWindow == null) {
            return;
        }
        DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();
        // Taking max and min means the result does not depend on which orientation the metrics
        // report. For example, 1080 by 1920 gives 1920 wide by 1080 high in landscape and 1080 by
        // 1920 in portrait.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        popupWindow.update(landscape ? longSide : shortSide, landscape ? shortSide : longSide);
    }
}
