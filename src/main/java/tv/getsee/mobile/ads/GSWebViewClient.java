package tv.getsee.mobile.ads;

import android.webkit.WebViewClient;

/**
 * The banner's web client: with it the banner's links load inside the banner, not in a browser.
 */
public class GSWebViewClient extends WebViewClient {
}
