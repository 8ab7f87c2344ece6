/*
 * Schedules periodic runs of the recommendation IntentService that RecommendationServiceProvider
 * picks. A boot-completed broadcast triggers scheduling, and scheduleRecommendationUpdate can also
 * be called directly. Each call cancels the earlier PendingIntent for the same service intent
 * before registering a new repeating alarm, so repeated calls leave a single schedule. When the
 * provider returns null, nothing is scheduled.
 */
package tv.getsee.mobile.tv.recommendations;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(RecommendationReceiver.class);
    /**
     * Used as the trigger time of an ELAPSED_REALTIME alarm, so this means 5000 ms after boot, not
     * 5000 ms after the call; if that moment has passed, the first run fires soon.
     */
    private static final long INITIAL_DELAY = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        log.info("tv-recommendations: receive intent {}", intent.getAction());
        // Other actions are only logged.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    /**
     * Synchronized on the class so that two concurrent callers cannot interleave the cancel and
     * re-register steps.
     */
    public static synchronized void scheduleRecommendationUpdate(Context context) {
        log.info("tv-recommendations: try schedule recommendation updater");
        Class<? extends IntentService> servise = RecommendationServiceProvider.getServise();
        if (servise == null) {
            log.info("tv-recommendations: not supported");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recommendationIntent = new Intent(context, servise);

        // If an alarm has already been set,cancel it.
        PendingIntent alarm = PendingIntent.getService(context, 0, recommendationIntent,
                PendingIntent.FLAG_NO_CREATE);
        if (alarm != null) {
            alarm.cancel();
            log.info("tv-recommendations: cancel scheduled recommendation updater");
        }

        alarm = PendingIntent.getService(context, 0, recommendationIntent, 0);
        // The alarm repeats every 10 minutes (600000 ms), inexactly, and wakes the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, INITIAL_DELAY,
                DateUtils.MINUTE_IN_MILLIS*10, alarm);
        log.info("tv-recommendations: success scheduled recommendation updater");
    }
}
