/*
 * Callback that receives a banner request URL once the banner may show.
 */
package agency.mobster.interfaces;

public interface OnBannerVisibilityListener {
    void onBannerShowing(String url);
}
