/*
 * Logs an uncaught exception with the thread name, then passes it on to the handler that was the
 * default when this instance was built.
 */
package tv.getsee.mobile.workers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetseeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GetseeUncaughtExceptionHandler.class);

    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public GetseeUncaughtExceptionHandler() {
        // Captured at construction, before this object can be installed as the default, so it
        // forwards to the previous handler rather than to itself.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.error("critical exception in thread {}", t.getName(), e);
        // With no previous default handler, the exception is only logged.
        if (defaultUncaughtExceptionHandler!=null) {
            defaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }
}
