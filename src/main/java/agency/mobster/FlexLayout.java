/*
 * Hosts the app's content together with an overlay web banner that is loaded through a separate
 * worker thread. init builds two child containers, one for content and one for the banner's web
 * view and close button. It then starts the worker and binds a Handler to its looper, so show, the
 * XML auto-show and reloads run there. The worker answers through the listener callbacks:
 * parameters size and place the banner and load its page, readiness pushes the banner data into
 * the page, and loading reveals the banner and its close button. Closing hides the banner, reports
 * the close URL once and disposes the worker's banner.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

public final class FlexLayout extends FrameLayout implements OnBannerListener {

    private final Object locker = new Object();
    /**
     * Bound to the banner worker's looper, so the show, reloadBanner and dispose calls posted
     * through it run on that thread rather than on the caller's.
     */
    private Handler handler;
    /**
     * Overlay container for the web view and close button; it is also handed to the worker as its
     * view.
     */
    private FrameLayout banner;
    /**
     * Container that receives every child added from outside, through the addView overrides.
     */
    private FrameLayout layout;

    /**
     * Parameters of the banner on show; null before the first onBannerParamsLoaded and again after
     * a close, which turns later closes and onMeasure resizing into no-ops.
     */
    private BannerData bannerData;
    private CustomWebView webView;
    private BannerWorker bannerWorker;
    private CloseButton button;
    private Context context;
    /**
     * When true, onInterceptTouchEvent keeps touches outside the banner from reaching the content;
     * it is set from the banner's scroll flag on load and cleared on close.
     */
    private boolean interceptTouch = false;

    /**
     * Code-created instances never read attributes, so they show nothing until show is called.
     */
    public FlexLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FlexLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        // attrParser runs after init because it needs the handler and the started worker that init
        // creates.
        attrParser(context, attrs);
    }

    public FlexLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        attrParser(context, attrs);
    }

    private final void attrParser(@NonNull Context context, @Nullable AttributeSet attrs) {
        if ((attrs != null) && (context != null)) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlexLayout);
            if (typedArray != null) {
                final String hash = typedArray.getString(R.styleable.FlexLayout_flex_id);
                boolean autoShow = typedArray.getBoolean(R.styleable.FlexLayout_flex_auto_show, false);
                // The show request is posted only when an id is given, auto-show is true and the
                // worker is running; the id is sent keyed as rhash.
                if ((hash != null) && autoShow && (handler != null) && bannerWorker.isAlive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bannerWorker.show(new HashMap<String, String>() {{
                                put("rhash", hash);
                            }});
                        }
                    });
                }
                typedArray.recycle();
            }
        }
    }

    private void init(@NonNull Context context) {
        this.context = context;
        layout = new FrameLayout(context);
        // Each container is assigned to its field before addView is called, so the addView
        // overrides recognise it and attach it to this view instead of routing it into layout;
        // banner is added second, so it is drawn above the content.
        addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        banner = new FrameLayout(context);
        addView(banner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        webView = new CustomWebView(context, this);
        banner.addView(webView);

        button = new CloseButton(context);
        button.setOnBannerCloseListener(this);
        banner.addView(button);

        // The worker is fully configured before start, and the handler is bound to its looper only
        // after start.
        bannerWorker = new BannerWorker("Flex Worker");
        bannerWorker.setBannerType(BannerType.FLEX);
        bannerWorker.setOnBannerListener(this);
        bannerWorker.setContext(context);
        bannerWorker.setView(banner);
        bannerWorker.start();
        handler = new Handler(bannerWorker.getLooper());
    }

    public void show(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bannerWorker.show(new HashMap<String, String>() {{
                    put("rhash", url);
                }});
            }
        });
    }

    @Override
    public void onBannerParamsLoaded(BannerData data) {
        this.bannerData = data;
        // The close button is a square one fifteenth of the screen width, for example 72 px on a
        // 1080 px screen, and the web view is offset by half of it, 36 px, so half the button lies
        // over the web view's edge.
        int buttonSize = OSUtils.getScreenWidth(context) / 15;
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
        buttonParams.height = buttonSize;
        buttonParams.width = buttonSize;
        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // The web view takes data.getHeight() percent of this view's current height, capped at
        // 100; for example 1600 px and 25 give 400 px. onMeasure later recomputes it from the
        // screen height instead.
        webParams.height = (getHeight() * Math.min(data.getHeight(), 100) / 100);
        button.setImageResource(R.drawable.ic_mobster_cross_circle);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Each branch sets exactly one web view margin, after an earlier banner's is cleared.
        // onMeasure relies on this to know which margin to resize.
        webParams.topMargin = 0;
        webParams.bottomMargin = 0;
        switch (data.getPosition()) {
            case "TOP":
                // A banner at the top keeps its close button on the bottom edge
                params.gravity = Gravity.TOP;
                webParams.bottomMargin = buttonSize / 2;
                // Here the close position only picks the side: START for LEFT, END for RIGHT, and
                // START for any other value.
                switch (data.getClosePosition()) {
                    case "TOP_RIGHT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.END;
                        break;
                    case "TOP_LEFT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                    case "BOTTOM_RIGHT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.END;
                        break;
                    case "BOTTOM_LEFT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                    default:
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                }
                break;
            case "CENTER":
                params.gravity = Gravity.CENTER;
                // A centred banner keeps the button on the edge named by the close position and
                // moves the web view away from that edge by half the button; an unknown value is
                // treated as TOP_LEFT.
                switch (data.getClosePosition()) {
                    case "TOP_RIGHT":
                        webParams.topMargin = buttonSize / 2;
                        buttonParams.gravity = Gravity.TOP | Gravity.END;
                        break;
                    case "TOP_LEFT":
                        webParams.topMargin = buttonSize / 2;
                        buttonParams.gravity = Gravity.TOP | Gravity.START;
                        break;
                    case "BOTTOM_RIGHT":
                        webParams.bottomMargin = buttonSize / 2;
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.END;
                        break;
                    case "BOTTOM_LEFT":
                        webParams.bottomMargin = buttonSize / 2;
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                    default:
                        webParams.topMargin = buttonSize / 2;
                        buttonParams.gravity = Gravity.TOP | Gravity.START;
                        break;
                }
                break;
            case "BOTTOM":
                // A banner at the bottom keeps its close button on the top edge
                params.gravity = Gravity.BOTTOM;
                webParams.topMargin = buttonSize / 2;
                // As for TOP, only the left or right side is taken from the close position.
                switch (data.getClosePosition()) {
                    case "TOP_RIGHT":
                        buttonParams.gravity = Gravity.TOP | Gravity.END;
                        break;
                    case "TOP_LEFT":
                        buttonParams.gravity = Gravity.TOP | Gravity.START;
                        break;
                    case "BOTTOM_RIGHT":
                        buttonParams.gravity = Gravity.TOP | Gravity.END;
                        break;
                    case "BOTTOM_LEFT":
                        buttonParams.gravity = Gravity.TOP | Gravity.START;
                        break;
                    default:
                        buttonParams.gravity = Gravity.TOP | Gravity.START;
                        break;
                }
                break;
            // Any unknown position string is laid out exactly like TOP.
            default:
                params.gravity = Gravity.TOP;
                webParams.bottomMargin = buttonSize / 2;
                switch (data.getClosePosition()) {
                    case "TOP_RIGHT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.END;
                        break;
                    case "TOP_LEFT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                    case "BOTTOM_RIGHT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.END;
                        break;
                    case "BOTTOM_LEFT":
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                    default:
                        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
                        break;
                }
                break;
        }
        webView.loadUrl(data.getUrl());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are recomputed on every measure pass so they follow the current screen dimensions;
        // here the web height is a share of the screen height, for example 1920 px at 25 gives 480
        // px.
        if (bannerData != null) {
            int buttonSize = OSUtils.getScreenWidth(context) / 15;
            FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            buttonParams.height = buttonSize;
            buttonParams.width = buttonSize;
            FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            webParams.height = (OSUtils.getScreenHeight(context) * Math.min(bannerData.getHeight(), 100) / 100);
            // Only the margin that onBannerParamsLoaded made nonzero is resized, so the edge
            // chosen for the button is kept.
            if (webParams.topMargin > 0) {
                webParams.topMargin = buttonSize / 2;
            } else if (webParams.bottomMargin > 0) {
                webParams.bottomMargin = buttonSize / 2;
            }
        }
        // The params are changed before super.onMeasure, so this pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onBannerActivityClosed() {
        // The worker's running state gates the whole step, so a second call after quit does
        // nothing.
        if ((webView != null) && bannerWorker.isAlive()) {
            webView.loadUrl("about:blank");
            // quitSafely exists only from API 18, so older devices fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bannerWorker.quitSafely();
            } else {
                bannerWorker.quit();
            }
            // The close URL is reported only if a banner was still shown; clearing bannerData
            // afterwards also makes a later onBannerClose a no-op.
            if (bannerData != null) {
                HttpCallTask call = new HttpCallTask();
                call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GET", bannerData.getClose_url());
            }
            bannerData = null;
            Log.d(Mobster.getTAG(), "Activity with banner was closed");
        }
    }

    @Override
    public void onBannerReady() {
        if ((webView != null) && (bannerData != null)) {
            // The banner data text is inserted verbatim as the call's argument, so it must already
            // be a JavaScript expression such as a JSON object.
            webView.loadUrl("javascript:Mobster.setBannerData(" + bannerData.getBanner_data() + ")");
        }
    }

    @Override
    public void onBannerOutOfScreen() {

    }

    @Override
    public void onBannerInScreen() {

    }

    @Override
    public void onBannerReload(final String url) {
        // Reload requests are dropped once the worker has quit; otherwise they run on the worker
        // thread.
        if ((handler != null) && bannerWorker.isAlive()) {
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
        // The reload URL is not used; this callback simply closes the banner.
        onBannerClose();
    }

    @Override
    public void onBannerOpenLink(String url) {
        if (url != null) {
            Intent urlNavigator = new Intent(context, URLNavigator.class);
            urlNavigator.putExtra("url", url);
            // FLAG_ACTIVITY_NEW_TASK is needed because the view's context need not be an Activity,
            // and starting an activity from any other context requires it.
            urlNavigator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(urlNavigator);
        }
    }

    @Override
    public void onBannerClose() {
        // Every listed part must be present and the worker running; bannerData is cleared below,
        // so a repeated close does nothing.
        if ((bannerData != null) && (webView != null) && (button != null) && (handler != null) && bannerWorker.isAlive()) {
            banner.setVisibility(GONE);
            HttpCallTask call = new HttpCallTask();
            call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GET", bannerData.getClose_url());
            bannerData = null;
            // Disposal is posted so it runs on the worker thread after any work already queued
            // there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerWorker.dispose();
                }
            });
            // Touches reach the content again once the banner is gone.
            interceptTouch = false;
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onBannerLoaded() {
        if ((bannerData != null) && (button != null) && (banner != null)) {
            // new Handler() binds to the calling thread's looper, so this callback must arrive on
            // a thread that has a Looper, and the button is shown on that thread.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(VISIBLE);
                }
            };
            // A negative delay keeps the button hidden, zero shows it on the next loop pass, and a
            // positive value is in seconds, for example 3 becomes 3000 ms.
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
            // A banner that does not allow scrolling turns on interception, so touches outside its
            // band stay away from the content.
            interceptTouch = !bannerData.isScroll();
            banner.setVisibility(VISIBLE);
        }
    }

    // Children other than the content and banner containers go into the content container
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The identity check lets init attach the two containers directly; everything else,
        // including children inflated from XML, lands in layout.
        if ((child == layout) || (child == banner)) {
            super.addView(child, index, params);
        } else {
            layout.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if ((child == layout) || (child == banner)) {
            super.addView(child, params);
        } else {
            layout.addView(child, params);
        }
    }

    @Override
    public void addView(View child) {
        if ((child == layout) || (child == banner)) {
            super.addView(child);
        } else {
            layout.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if ((child == layout) || (child == banner)) {
            super.addView(child, index);
        } else {
            layout.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if ((child == layout) || (child == banner)) {
            super.addView(child, width, height);
        } else {
            layout.addView(child, width, height);
        }
    }

    // While intercepting, touches outside the banner's vertical bounds are swallowed
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouch) {
            // For example, with the banner spanning y 1400 to 1520, touches at y 500 and at y 1520
            // are intercepted, and one at y 1450 is not.
            return (!(ev.getY() >= banner.getTop()) || !(ev.getY() < banner.getBottom()));
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
