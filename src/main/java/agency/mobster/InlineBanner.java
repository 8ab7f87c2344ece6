/*
 * Shows a web banner inline as this view itself, with a web view and a close button as its
 * children. init starts a worker thread and binds a Handler to its looper, and show or the XML
 * auto-show posts a request keyed as phash there. The worker answers through the listener
 * callbacks: parameters size the web view and place the button before the page loads, readiness
 * injects the banner data, and loading shows the close button after its delay and makes the view
 * visible. Closing hides the view, reports the close URL and disposes the worker's banner, while
 * the open-close callback reloads instead.
 */
package agency.mobster;

import agency.mobster.activities.URLNavigator;
import agency.mobster.data.BannerData;
import agency.mobster.enumerations.BannerType;
import agency.mobster.extensions.CloseButton;
import agency.mobster.extensions.CustomWebView;
import agency.mobster.interfaces.OnBannerListener;
import agency.mobster.services.BannerWorker;
import agency.mobster.services.HttpCallTask;
import agency.mobster.utils.OSUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.HashMap;

public final class InlineBanner extends FrameLayout implements OnBannerListener {

    /**
     * Parameters of the banner on show; null before parameters arrive and after a close, which
     * turns later closes and onMeasure resizing into no-ops.
     */
    private BannerData bannerData;
    private BannerWorker bannerWorker;
    /**
     * Bound to the worker's looper, so posted show, reload and dispose calls run on the worker
     * thread.
     */
    private Handler handler;
    private CustomWebView webView;
    private CloseButton button;
    private boolean isReady = false;
    private Context context;

    /**
     * Only the XML constructors read attributes; code-created instances wait for show.
     */
    public InlineBanner(@NonNull Context context) {
        super(context);
        init(context);
    }

    public InlineBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        attrParser(context, attrs);
    }

    public InlineBanner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        attrParser(context, attrs);
    }

    private void attrParser(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InlineBanner);
            if (typedArray != null) {
                final String hash = typedArray.getString(R.styleable.InlineBanner_inline_id);
                boolean autoShow = typedArray.getBoolean(R.styleable.InlineBanner_inline_auto_show, false);
                // The request is posted only when an id is given, auto-show is true and the worker
                // is running; attrParser runs after init, which creates the handler and worker.
                if ((hash != null) && autoShow && (handler != null) && bannerWorker.isAlive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bannerWorker.show(new HashMap<String, String>() {{
                                put("phash", hash);
                            }});
                        }
                    });
                }
                typedArray.recycle();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        this.context = context;
        // The view's own layout params ask for full width and content height.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bannerWorker = new BannerWorker("Inline Worker");
        bannerWorker.setOnBannerListener(this);
        bannerWorker.setContext(context);
        // The worker is handed this view itself as its target.
        bannerWorker.setView(this);
        bannerWorker.setBannerType(BannerType.INLINE);
        bannerWorker.start();
        handler = new Handler(bannerWorker.getLooper());

        webView = new CustomWebView(context, this);
        addView(webView);

        button = new CloseButton(context);
        button.setOnBannerCloseListener(this);
        addView(button);
    }

    public void show(final String hash) {
        // Requests are dropped once the worker has stopped.
        if ((handler != null) && bannerWorker.isAlive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerWorker.show(new HashMap<String, String>() {{
                        put("phash", hash);
                    }});
                }
            });
        }
    }

    @Override
    public void onBannerParamsLoaded(BannerData data) {
        if ((data != null) && (webView != null) && (button != null) && (context != null)) {
            this.bannerData = data;
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            // The web height is data.getHeight() percent of the screen height, capped at 100, for
            // example 1920 px and 30 give 576 px; the button is a square one fifteenth of the
            // screen width, for example 72 px at 1080.
            webParams.height = (OSUtils.getScreenHeight(context) * Math.min(data.getHeight(), 100) / 100);
            int buttonSize = OSUtils.getScreenWidth(context) / 15;
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            buttonParams.height = buttonSize;
            buttonParams.width = buttonSize;
            // Gravity uses absolute LEFT and RIGHT; an unknown close position leaves the button's
            // gravity as it was.
            switch (data.getClosePosition()) {
                case "TOP_RIGHT":
                    buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    break;
                case "TOP_LEFT":
                    buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                    break;
                case "BOTTOM_RIGHT":
                    buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    break;
                case "BOTTOM_LEFT":
                    buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;
            }
            button.setImageResource(R.drawable.ic_mobster_cross_square);
            webView.loadUrl(data.getUrl());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are recomputed on each measure pass from the current screen size, before
        // super.onMeasure uses the params.
        if ((bannerData != null) && (webView != null) && (button != null)) {
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            webParams.height = (OSUtils.getScreenHeight(context) * Math.min(bannerData.getHeight(), 100) / 100);
            int buttonSize = OSUtils.getScreenWidth(context) / 15;
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            buttonParams.height = buttonSize;
            buttonParams.width = buttonSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onBannerActivityClosed() {
        // Clears the page and reports the close URL of a banner still shown before the worker
        // thread is stopped. The stopped worker makes repeated calls do nothing.
        if (bannerWorker.isAlive() && (webView != null)) {
            webView.loadUrl("about:blank");
            if (bannerData != null) {
                HttpCallTask call = new HttpCallTask();
                call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GET", bannerData.getClose_url());
            }
            bannerData = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bannerWorker.quitSafely();
            } else {
                bannerWorker.quit();
            }
        }
    }

    @Override
    public void onBannerLoaded() {
        if ((bannerData != null) && (webView != null) && (button != null)) {
            // The Handler binds to the calling thread's looper; a negative delay keeps the button
            // hidden, zero shows it on the next pass, and a positive value is in seconds, for
            // example 2 becomes 2000 ms.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(VISIBLE);
                }
            };
            if (bannerData.getCloseButtonShowDelay() < 0) {
                if (button.getVisibility() != GONE) {
                    button.setVisibility(GONE);
                }
            } else {
                if (bannerData.getCloseButtonShowDelay() == 0) {
                    handler.post(runnable);
                } else {
                    handler.postDelayed(runnable, bannerData.getCloseButtonShowDelay() * 1000);
                }
            }
            // The whole view becomes visible only in this callback, once the banner is loaded.
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onBannerOutOfScreen() {
        if (webView != null) {
            Log.d(Mobster.getTAG(), "Banner out of screen");
        }
    }

    @Override
    public void onBannerInScreen() {
        if (webView != null) {
            Log.d(Mobster.getTAG(), "Banner on screen");
        }
    }

    @Override
    public void onBannerReady() {
        if ((webView != null) && (bannerData != null)) {
            // The banner data is inserted verbatim as the JavaScript argument, so it must be a
            // valid expression such as a JSON object.
            webView.loadUrl("javascript:Mobster.setBannerData(" + bannerData.getBanner_data() + ")");
            isReady = true;
        }
    }

    @Override
    public void onBannerReload(final String url) {
        // Null URLs and a stopped worker drop the request.
        if ((handler != null) && bannerWorker.isAlive() && (url != null)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerWorker.reloadBanner(url);
                }
            });
        }
    }

    @Override
    public void onBannerOpenClose(String reloadURL) {
        // A reload URL triggers a reload in place; without one nothing happens and the banner
        // stays.
        if (reloadURL != null) {
            onBannerReload(reloadURL);
        }
    }

    @Override
    public void onBannerOpenLink(String url) {
        if ((url != null) && (context != null)) {
            Intent urlNavigator = new Intent(context, URLNavigator.class);
            urlNavigator.putExtra("url", url);
            urlNavigator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity.
            context.startActivity(urlNavigator);
        }
    }

    @Override
    public void onBannerClose() {
        // Clearing bannerData below makes a repeated close a no-op; dispose is posted so it runs
        // on the worker thread after work already queued there.
        if ((bannerData != null) && (button != null) && (webView != null) && (handler != null)) {
            setVisibility(GONE);
            webView.loadUrl("about:blank");
            HttpCallTask call = new HttpCallTask();
            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GET", bannerData.getClose_url());
            bannerData = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerWorker.dispose();
                }
            });
        }
    }
}
