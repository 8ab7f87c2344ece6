package agency.mobster.extensions;

import agency.mobster.Mobster;
import agency.mobster.interfaces.OnBannerActionListener;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class CustomWebViewClient extends WebViewClient {

    // CONSTANTS
    private static final String MOBSTER = "mobster";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBannerActionListener listener;

    void setBannerActionListener(OnBannerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Stays false for non-mobster schemes and unknown authorities, so the WebView loads the
        // URL itself.
        boolean answer = false;
        Log.d(Mobster.getTAG(), "Banner MSG: '" + url + "'");
        Uri uri = Uri.parse(url);

        if (uri != null) {

            if (uri.getScheme().equals(MOBSTER)) {

                switch (uri.getAuthority()) {

                    case "close":
                        listener.onBannerClose();
                        answer = true;
                        break;

                    case "open_close":
                        // In open_close, onBannerOpenLink runs only when a link parameter is
                        // present, and onBannerOpenClose always runs, with rlink null if absent.
                        String link = uri.getQueryParameter("link");

                        if (link != null) {
                            listener.onBannerOpenLink(link);
                        }

                        String rLink = uri.getQueryParameter("rlink");
                        listener.onBannerOpenClose(rLink);
                        answer = true;

                        break;

                    case "ready":
                        listener.onBannerReady();
                        answer = true;
                        break;

                    case "reload":
                        // A reload command without a link is still consumed, returning true, but
                        // calls nothing.
                        String reload_link = uri.getQueryParameter("link");

                        if (reload_link != null) {
                            listener.onBannerReload(reload_link);
                        }

                        answer = true;
                        break;

                    case "open":
                        String open_link = uri.getQueryParameter("link");

                        // An open command with no link parameter is consumed without calling the
                        // listener.
                        if (open_link != null) {
                            listener.onBannerOpenLink(open_link);
                        }

                        answer =  true;
                        break;
                }

            }
        }

        return answer;
    }

}
