/*
 * Checked exception; getMessage always says the banner's activity was closed.
 */
package agency.mobster.exceptions;

public class BannerActivityException extends Exception {
    @Override
    public String getMessage() {
        return "Activity with banner was closed";
    }
}
