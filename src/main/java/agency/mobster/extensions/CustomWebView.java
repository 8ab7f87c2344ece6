/*
 * A WebView set up to show banner content. Its constructor hands the same OnBannerActionListener
 * to a CustomWebViewClient and, through setBannerListener, to a CustomWebChromeClient, so
 * navigation commands from the banner page reach that listener. It enables JavaScript, plugins and
 * media autoplay, and starts transparent, full width and zero height.
 */
package agency.mobster.extensions;

import agency.mobster.interfaces.OnBannerActionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Custom {@link WebView} implementation.
 */
public class CustomWebView extends WebView {

    private OnBannerActionListener listener;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context, OnBannerActionListener listener) {
        super(context);
        CustomWebViewClient webViewClient = new CustomWebViewClient();
        webViewClient.setBannerActionListener(listener);
        setWebViewClient(webViewClient);

        CustomWebChromeClient webChromeClient = new CustomWebChromeClient();
        webChromeClient.setBannerListener(listener);
        setWebChromeClient(webChromeClient);

        WebSettings settings = CustomWebView.this.getSettings();

        // Every setting is skipped if getSettings returns null.
        if (settings != null) {
            CustomWebView.this.getSettings().setJavaScriptEnabled(true);

            settings.setBuiltInZoomControls(false);
            settings.setSupportZoom(false);
            settings.setLoadWithOverviewMode(false);
            settings.setPluginState(WebSettings.PluginState.ON);
            // Media on the banner page can start playing without a user tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, compatibility mode lets a secure page load some insecure
                // resources instead of blocking them all.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        // KitKat and later draw through a hardware layer; older versions use a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            super.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setVisibility(View.VISIBLE);
        // Zero height keeps the banner from taking vertical space until its height is set; width
        // follows the parent.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        setBackgroundColor(Color.TRANSPARENT);
    }
}
