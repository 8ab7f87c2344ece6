/*
 * Periodically checks whether stored proxy settings require Orbot and clears them when Orbot
 * cannot serve them. run reads the "profile-opts" JSON property and, if trackerProxy or peersProxy
 * is true while Orbot is missing or stopped, notifies every registered listener and then strips
 * both keys from the stored options. The rewrite uses compare-and-set against the value just read,
 * so a concurrent change to the options causes a re-read instead of being overwritten.
 */
package tv.getsee.mobile.orbot;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;

public class OrbotWatchDog implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(OrbotWatchDog.class);

    public static final OrbotWatchDog INSTANCE = new OrbotWatchDog();
    /**
     * Keyed by class, so each class holds at most one listener and re-adding replaces it.
     */
    private Map<Class<?>, OrbotWatchDogListener> listeners = new ConcurrentHashMap<Class<?>, OrbotWatchDogListener>();
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private DBDownloadInfoHelper dbHelper;

    public static OrbotWatchDog getInstance() {
        return INSTANCE;
    }

    private OrbotWatchDog() {
        dbHelper = DBDownloadInfoHelper.getInstance(GetseeApp.getAppContext());
    }

    public void addListener(Class<?> clazz, OrbotWatchDogListener listener) {
        listeners.put(clazz, listener);
    }

    @Override
    public void run() {
        try {
            log.debug("orbot watchdog: run");
            String profileOptsStr = dbHelper.getProperty("profile-opts");
            // A missing property yields an empty object, so both flags come out false and nothing
            // happens.
            JSONObject profileOptsJsonObj = (profileOptsStr == null) ? new JSONObject() : new JSONObject
                    (profileOptsStr);
            // isNull covers both an absent key and JSON null; a non-boolean value makes getBoolean
            // throw, which the outer catch logs.
            boolean trackerProxy = !profileOptsJsonObj.isNull("trackerProxy") && profileOptsJsonObj.getBoolean("trackerProxy");
            boolean peersProxy = !profileOptsJsonObj.isNull("peersProxy") && profileOptsJsonObj.getBoolean("peersProxy");

            if (trackerProxy || peersProxy) {
                boolean isInstalled = OrbotHelper.isOrbotInstalled(GetseeApp.getAppContext());
                // Short-circuits so the running check is made only when Orbot is installed.
                boolean isRunning = isInstalled && OrbotHelper.isOrbotRunning(GetseeApp.getAppContext());
                if (!isInstalled || !isRunning) {
                    log.debug("orbot watchdog: orbot disabled");
                    for (Class<?> key : listeners.keySet()) {
                        OrbotWatchDogListener listener = listeners.get(key);
                        listener.onDisabled();
                    }
                    // Listeners are notified before the flags are cleared.
                    replaceProperties();
                    log.debug("orbot watchdog: finished");
                } else {
                    log.debug("orbot watchdog: orbot enabled");
                }
            } else {
                log.debug("orbot watchdog: proxy disabled");
            }
        } catch (Throwable t) {
            log.warn("Exception on schedule orbot-watchdog", t);
        }
    }

    private void replaceProperties() throws JSONException {
        String profileOptsStr;
        // Retry until the stored options were not changed concurrently
        while (true) {
            log.debug("orbot watchdog: try replace properties");
            profileOptsStr = dbHelper.getProperty("profile-opts");
            JSONObject profileOptsJsonObj = new JSONObject(profileOptsStr);
            profileOptsJsonObj.remove("trackerProxy");
            profileOptsJsonObj.remove("peersProxy");
            String newProfileOptsStr = profileOptsJsonObj.toString();
            log.debug("orbot watchdog: replace {} to new profile-opts {}", profileOptsStr, newProfileOptsStr);
            // Succeeds only if the stored value still equals profileOptsStr; otherwise the loop
            // re-reads and retries.
            if (dbHelper.compareAndSetProperty("profile-opts", profileOptsStr, newProfileOptsStr)) {
                break;
            }
        }
    }
}
