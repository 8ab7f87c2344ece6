/*
 * Callbacks for banner readiness, reload, link opening and closing, plus the inherited close and
 * loading callbacks.
 */
package agency.mobster.interfaces;

import android.support.annotation.Nullable;

public interface OnBannerActionListener extends OnBannerCloseListener, OnBannerLoadingListener {
    void onBannerReady();
    void onBannerReload(String url);
    void onBannerOpenLink(String extra);
    void onBannerOpenClose(@Nullable String close_url);
}
