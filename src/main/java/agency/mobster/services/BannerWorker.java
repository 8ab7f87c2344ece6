/*
 * Requests banner parameters from an ad server over HTTPS and hands the parsed result to an
 * OnBannerListener on the main thread. show() builds the request URL from device, screen, location
 * and caller-supplied fields. It also starts a 500 ms poll that tracks whether the view is on
 * screen, and queues the request behind a gate that waits until the view is visible or no request
 * is pending. bannerDataParse() stores the fetched result as a BannerData; while one is stored,
 * show() does nothing until dispose() clears it. The isVisible, isRequesting and shutdown flags
 * are shared between the polling loops and the request path.
 */
package agency.mobster.services;

import agency.mobster.Mobster;
import agency.mobster.data.BannerData;
import agency.mobster.enumerations.BannerType;
import agency.mobster.exceptions.BannerActivityException;
import agency.mobster.interfaces.OnBannerListener;
import agency.mobster.interfaces.OnBannerVisibilityListener;
import agency.mobster.utils.OSUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread executor for banner loading task
 * Set context and view by corresponding method.
 * Set implementation listener for callback by method {@link OnBannerListener}.
 * Call {@link BannerWorker#show(HashMap extraParams)} to start load banner meta
 *
 * Call {@link BannerWorker#dispose()} to clear loaded banner data.
 *
 * Call {@link BannerWorker#reloadBanner(String params)} to reload banner
 */
public class BannerWorker extends HandlerThread implements OnBannerVisibilityListener {
    private Context context;
    private View view;
    private OnBannerListener bannerListener;
    private BannerType bannerType;
    /**
     * Set by a successful parse; while non-null, show() skips the request. Cleared only by
     * dispose().
     */
    private BannerData bannerData;

    /**
     * Alias of this; gated actions reach the request method through it.
     */
    private final OnBannerVisibilityListener bannerVisibilityListener = this;
    /**
     * Posts every listener callback onto the main thread, whichever thread the polling loops run
     * on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object locker = new Object();

    /**
     * Set by quit() and quitSafely(); read only by the gate loop in startVisibilityHandlerLoop().
     */
    private boolean shutdown = false;
    /**
     * Last on-screen state seen by the daemon poll, so listener callbacks fire only on a change.
     */
    private boolean isVisible = false;
    /**
     * Raised by show() and cleared when a response is parsed or fails; the gate waits on it while
     * the view is off screen.
     */
    private boolean isRequesting = false;

    public BannerWorker(String name) {
        super(name);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setOnBannerListener(OnBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void setBannerType(BannerType bannerType) {
        this.bannerType = bannerType;
    }

    /**
     * Polls the view's on-screen state on the calling thread's Looper, since new Handler() binds
     * to that thread, and a thread without a Looper makes the constructor throw. Each poll
     * compares against isVisible and posts onBannerInScreen or onBannerOutOfScreen only on a
     * transition, so a view that stays visible is reported once. A null view is skipped, but the
     * poll still reschedules.
     */
    private void startBannerDeamon(){
        final Handler h = new Handler();
        // First check runs immediately, then every 500 ms
        new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    try {
                        if (OSUtils.isViewOnScreen(view)) {
                            if (!isVisible) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bannerListener.onBannerInScreen();
                                    }
                                });
                                isVisible = true;
                            }
                        } else {
                            if (isVisible) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bannerListener.onBannerOutOfScreen();
                                    }
                                });
                                isVisible = false;
                            }
                        }
                    } catch (BannerActivityException e) {
                        // When OSUtils reports the activity is gone, the listener is told, and the
                        // return ends this poll for good because no further postDelayed is
                        // scheduled.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bannerListener.onBannerActivityClosed();
                            }
                        });
                        return;
                    }
                }

                h.postDelayed(this, 500);
            }
        }.run();
    }

    /**
     * Runs action once the gate opens: the view is visible, or no request is in flight. Otherwise
     * it re-checks every 500 ms on the calling thread's Looper until one of these holds, or drops
     * action if shutdown is set. Example: show() sets isRequesting to true while the view is off
     * screen, so the request waits until the daemon flips isVisible to true.
     */
    private void startVisibilityHandlerLoop(final Runnable action) {
        final Handler h = new Handler();
        // Waits while a request is pending and the banner is off screen
        new Runnable() {
            @Override
            public void run() {
                if (shutdown) { return; }

                if (isVisible || !isRequesting) {
                    // action is posted rather than run inline, so it executes on h's thread after
                    // the current check returns.
                    h.post(action);
                } else {
                    h.postDelayed(this, 500);
                }
            }
        }.run();
    }

    /**
     * Sends url through the same visibility gate as show(), but skips the bannerData check and the
     * URL building, so the caller supplies the full request URL.
     */
    public void reloadBanner(final String url) {
        startVisibilityHandlerLoop(new Runnable() {
            @Override
            public void run() {
                Log.d(Mobster.getTAG(), "Banner is visible for reload :" + isVisible);
                bannerVisibilityListener.onBannerShowing(url);
            }
        });
    }

    /**
     * Starts a request only when no banner is stored and the type, context and view are all set;
     * otherwise it resets isRequesting and returns. isRequesting is raised first so that the gate
     * below waits for visibility.
     */
    public final void show(@Nullable HashMap<String, String> extraParams) {
        this.isRequesting = true;
        if (bannerData == null && bannerType != null && context != null && view != null) {
            startBannerDeamon();

            // The endpoint is the base URL, then app/ssp/, then the banner type string.
            Uri.Builder builder = Uri.parse(Mobster.getBaseUrl() + "app/ssp/" + bannerType.getType()).buildUpon();

            builder.appendQueryParameter("appid", Mobster.getAppId())
                    .appendQueryParameter("uid", OSUtils.getDeviceId(context))
                    .appendQueryParameter("make", OSUtils.getManufacturer())
                    .appendQueryParameter("device", OSUtils.getDeviceType(context))
                    .appendQueryParameter("model", OSUtils.getDeviceModel())
                    .appendQueryParameter("os", "android")
                    .appendQueryParameter("osv", OSUtils.getOSVersion())
                    .appendQueryParameter("con", OSUtils.getConnectionType(context))
                    .appendQueryParameter("lang", OSUtils.getLocale(context))
                    .appendQueryParameter("langs", OSUtils.getLocales(context))
                    .appendQueryParameter("sdk", "AN_" + OSUtils.getSDKVersion(context))
                    .appendQueryParameter("t", OSUtils.getCurrentTime());

            // Caller extras go between the device and screen fields. appendQueryParameter adds
            // rather than replaces, so an extra reusing a standard key such as h sends both
            // values.
            if (extraParams != null) {
                for (Map.Entry<String, String> entry: extraParams.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            builder.appendQueryParameter("w", String.valueOf(OSUtils.getScreenWidth(context)))
                    .appendQueryParameter("h", String.valueOf(OSUtils.getScreenHeight(context)))
                    .appendQueryParameter("o", OSUtils.getOrientation(context))
                    .appendQueryParameter("dpi", String.valueOf(OSUtils.getScreenDensity(context)));

            // Location fields are sent only when Mobster reports having a location.
            if (Mobster.isHasLocation()) {
                builder.appendQueryParameter("glat", String.valueOf(Mobster.getLatitude()))
                        .appendQueryParameter("glon", String.valueOf(Mobster.getLongitude()))
                        .appendQueryParameter("grad", String.valueOf(Mobster.getAccuracy()));
            }

            final String url = builder.build().toString();

            // Without a network, no request is queued, but the daemon started above keeps polling.
            if (!OSUtils.isNetworkConnected(context)) {
                Log.d(Mobster.getTAG(), "Banner loading is stopped. No internet connection");
            } else {
                Log.d(Mobster.getTAG(), "Banner loading... '" + url + "'");
                startVisibilityHandlerLoop(new Runnable() {
                    public void run() { bannerVisibilityListener.onBannerShowing(url); }
                });
                isRequesting = true;
            }
        } else {
            isRequesting = false;
        }
    }

    /**
     * Performs a blocking HTTPS GET on the calling thread and reads the whole body, joining lines
     * with no separator. Only HTTP 200 yields a body; any other code, or any exception, leaves
     * result null and ends with isRequesting false. A URL whose connection is not an
     * HttpsURLConnection fails the cast and is logged like any other error.
     */
    @Override
    public void onBannerShowing(@NonNull String uri) {
        isRequesting = true;

        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        InputStream stream = null;
        String result = null;

        try {
            URL url = new URL(uri);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
                BufferedInputStream buffer = new BufferedInputStream(stream);
                reader = new BufferedReader(new InputStreamReader(buffer));

                StringBuilder strBuff = new StringBuilder();
                String newLine;

                while ((newLine = reader.readLine()) != null) {
                    strBuff.append(newLine);
                }

                result = strBuff.toString();
                Log.d(Mobster.getTAG(), "loaded: " + result);
            }
        } catch (Exception e) {
            Log.d(Mobster.getTAG(), "load ERR: " + e.toString());

            isRequesting = false;
        } finally {
            // Reader, stream and connection are closed before parsing, and close failures are
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }

            if (connection != null) {
                connection.disconnect();
            }

            // Parsing runs in finally, after cleanup, so every successful read reaches it.
            if (result != null) {
                bannerDataParse(result);
            } else {
                isRequesting = false;
            }
        }
    }

    /**
     * Parses the response as JSON. When it names a non-empty resource and a listener is set, it
     * stores a BannerData and posts it to the listener. Missing fields take defaults: height and
     * close_delay -1, scroll true, close_pos TOP_LEFT, and empty strings for the rest. Invalid
     * JSON, an empty body or a missing resource store nothing and leave bannerData unchanged.
     */
    private void bannerDataParse(@NonNull final String json) {
        isRequesting = true;

        if (!TextUtils.isEmpty(json)) {
            JSONObject data = null;

            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                Log.d(Mobster.getTAG(), "Banner loading is failed");
            }

            if (data != null) {
                Log.d(Mobster.getTAG(), json);

                int height = data.optInt("height", -1);
                int closeButtonShowDelay = data.optInt("close_delay", -1);
                String position = data.optString("position");
                boolean scroll = data.optBoolean("scroll", true);
                String close_pos = data.optString("close_pos", "TOP_LEFT");
                String url = data.optString("resource");
                String banner_data = data.optString("banner_data");
                String close_url = data.optString("close_url");

                if (!TextUtils.isEmpty(url) && bannerListener != null) {
                    bannerData = new BannerData(
                            height,
                            closeButtonShowDelay,
                            position,
                            scroll,
                            close_pos,
                            url,
                            banner_data,
                            close_url
                    );

                    // The listener gets the data parsed here, even if dispose() or another parse
                    // runs before the post does.
                    final BannerData loaded = bannerData;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() { bannerListener.onBannerParamsLoaded(loaded); }
                    });
                }
            }
        }
        // Reached on every path, so the gate opens for a later reload even when parsing fails.
        isRequesting = false;
    }

    /**
     * Clearing the data lets the next show() request again; the polling loops keep running.
     */
    public void dispose() {
        bannerData = null;
    }

    /**
     * Sets shutdown so the gate loop stops at its next check, then quits the Looper.
     */
    @Override
    public boolean quit() {
        shutdown = true;
        return super.quit();
    }

    /**
     * Same as quit(), but lets messages already due run first.
     */
    @Override
    public boolean quitSafely() {
        shutdown = true;
        return super.quitSafely();
    }
}
