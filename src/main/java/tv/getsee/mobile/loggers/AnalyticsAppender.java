/*
 * Logback appender that forwards log events to Flurry as errors: any event carrying an exception
 * is reported with the exception's class name, otherwise only ERROR-level events are reported,
 * tagged with this appender's class name.
 */
package tv.getsee.mobile.loggers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.flurry.android.FlurryAgent;

public class AnalyticsAppender extends AppenderBase<ILoggingEvent> {

    PatternLayoutEncoder encoder;

    @Override
    protected void append(ILoggingEvent event) {
        // The encoder must be set through setEncoder before the first event; every event is laid
        // out, even those that are then dropped.
        String message = encoder.getLayout().doLayout(event);
        if (event.getThrowableProxy() != null)
            FlurryAgent.onError(event.getMessage(), message, event.getThrowableProxy().getClassName());
        else if (event.getLevel() == Level.ERROR) {
            FlurryAgent.onError(event.getMessage(), message, getClass().getName());
        }
    }

    public PatternLayoutEncoder getEncoder() {
        return encoder;
    }

    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
