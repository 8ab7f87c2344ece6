package agency.mobster.interfaces;

import agency.mobster.data.BannerData;

/**
 * Banner listener interface.
 * Listen for banner loading and user interactions
 * Call {@link OnBannerListener#onBannerParamsLoaded(BannerData)} when banner meta is loaded.
 * Call {@link OnBannerListener#onBannerLoaded()} when banner resources is loaded.
 * @see OnBannerActionListener including
 */
public interface OnBannerListener extends OnBannerActionListener, OnBannerStateListener {
    /**
     * BannerWorker posts this on the main thread once a non-empty resource URL is parsed.
     */
    void onBannerParamsLoaded(BannerData data);
    /**
     * Posted when the on-screen check throws BannerActivityException; polling stops afterwards.
     */
    void onBannerActivityClosed();
}
