/*
 * Callback fired once a banner's resources have finished loading.
 */
package agency.mobster.interfaces;

public interface OnBannerLoadingListener {
    void onBannerLoaded();
}
