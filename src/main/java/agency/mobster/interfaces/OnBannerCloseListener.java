/*
 * Single-method callback with no arguments and no result, used for banner closing.
 */
package agency.mobster.interfaces;

public interface OnBannerCloseListener {
    void onBannerClose();
}
