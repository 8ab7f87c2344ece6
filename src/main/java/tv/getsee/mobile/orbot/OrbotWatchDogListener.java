/*
 * Notified by OrbotWatchDog when proxying is enabled but Orbot is down.
 */
package tv.getsee.mobile.orbot;

public interface OrbotWatchDogListener {
    public void onDisabled();
}
