/*
 * Sends a "PING" analytics event to Flurry on a background thread every 60 seconds once started.
 */
package tv.getsee.mobile.loggers;

import com.flurry.android.FlurryAgent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FlurryPinger implements Runnable {


    public void startSheduler() {
        // Each call creates another one-thread pool and schedule; the first ping runs at once,
        // then 60 seconds after each previous run finishes.
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleWithFixedDelay(this, 0, 60, TimeUnit.SECONDS);

    }

    @Override
    public void run() {
        FlurryAgent.logEvent("PING");
    }
}
