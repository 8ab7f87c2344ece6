/*
 * Reports a finished page load to the banner listener set through setBannerListener; progress
 * below 100 is ignored.
 */
package agency.mobster.extensions;

import agency.mobster.interfaces.OnBannerActionListener;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells the banner when its page has loaded.
 */
class CustomWebChromeClient extends WebChromeClient {

    private OnBannerActionListener listener;

    void setBannerListener(OnBannerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // With no listener set, reaching 100 only runs the base class's handling.
        if (newProgress == 100 && listener != null) {
            listener.onBannerLoaded();
        }
    }
}
