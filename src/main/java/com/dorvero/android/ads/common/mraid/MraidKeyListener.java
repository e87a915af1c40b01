/*
 * Back-key handler that showAdPopup attaches to the popup root. On a back-down while the frame
 * close button (for frame ads) or the standard close button is visible, it dismisses the ad unless
 * it was resized, then calls dismissExpandView. Every back-down is consumed; other keys pass
 * through.
 */
package com.dorvero.android.ads.common.mraid;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

final class MraidKeyListener implements View.OnKeyListener {
    private MraidController controller;

    MraidKeyListener(final MraidController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        boolean flag = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (controller.adView.isFrameAd()) {
                final ImageView imageView = controller.frameCloseButton;
                if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                    // Unlike setBackKeyListener, there is no banner branch: dismissAd is called
                    // for every ad type.
                    if (!controller.isResized) {
                        controller.adView.dismissAd();
                    }
                    controller.dismissExpandView();
                }
            } else if (controller.closeButton.getVisibility() == View.VISIBLE) {
                if (!controller.isResized) {
                    controller.adView.dismissAd();
                }
                controller.dismissExpandView();
            }
            flag = true;
        }
        else {
            flag = false;
            Log.i("vmax", "dismiss");
        }
        return flag;
    }
}
