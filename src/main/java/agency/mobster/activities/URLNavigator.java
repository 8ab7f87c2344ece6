/*
 * Shows a single web page inside the app, taken from the "url" string extra, with back, forward
 * and close buttons. Every link followed from that page also opens in the same view, so the user
 * stays in this activity until closing it.
 */
package agency.mobster.activities;

import agency.mobster.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView to open url, loaded from banner
 */
public final class URLNavigator extends Activity implements View.OnClickListener {

    WebView webView;

    @SuppressWarnings("ConstantConditions")
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_url_navigator);
        // Without a "url" string the activity finishes right away, before any button listener or
        // WebView setup runs, so onClick can never see a null webView.
        final String url = getIntent().getExtras().getString("url");

        if (url == null) {
            finish();
            return;
        }

        // All three buttons share onClick, which tells them apart by view id.
        findViewById(R.id.close_webview).setOnClickListener(this);
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.go_forward).setOnClickListener(this);

        // Init WebView
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new NavigatorWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // No cached copy is used, so each page load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Back and forward act only when the WebView history has a page in that direction;
        // otherwise the tap does nothing.
        if (id == R.id.go_back && webView.canGoBack()) webView.goBack();
        if (id == R.id.go_forward && webView.canGoForward()) webView.goForward();
        if (id == R.id.close_webview) finish();
    }

    private final class NavigatorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation in this WebView instead of
            // passing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }

}
