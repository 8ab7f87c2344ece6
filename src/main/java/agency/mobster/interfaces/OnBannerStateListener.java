/*
 * Callbacks for when the banner view enters or leaves the screen.
 */
package agency.mobster.interfaces;

public interface OnBannerStateListener {
    void onBannerInScreen();
    void onBannerOutOfScreen();
}
