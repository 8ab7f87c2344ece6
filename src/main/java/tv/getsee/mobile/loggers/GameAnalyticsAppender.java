/*
 * Sends each Logback event to GameAnalytics as an error event, formatting its text with the
 * configured encoder's layout and turning its level into a GameAnalytics severity.
 */
package tv.getsee.mobile.loggers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.gameanalytics.sdk.GAErrorSeverity;
import com.gameanalytics.sdk.GameAnalytics;

public class GameAnalyticsAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Must be set through setEncoder before events arrive, because append calls its layout
     * directly.
     */
    PatternLayoutEncoder encoder;

    @Override
    protected void append(ILoggingEvent eventObject) {
        String message = encoder.getLayout().doLayout(eventObject);
        GAErrorSeverity severity = toGAErrorSeverity(eventObject.getLevel());
        GameAnalytics.addErrorEventWithSeverity(severity, message);

    }

    /**
     * Matches on the level's integer value. TRACE and any unmatched level fall back to Debug, so
     * no severity finer than Debug is ever sent.
     */
    private GAErrorSeverity toGAErrorSeverity(Level level) {
        GAErrorSeverity severity;
        switch (level.toInt()) {
            case Level.ERROR_INT:
                severity = GAErrorSeverity.Error;
                break;
            case Level.WARN_INT:
                severity = GAErrorSeverity.Warning;
                break;
            case Level.INFO_INT:
                severity = GAErrorSeverity.Info;
                break;
            case Level.DEBUG_INT:
                severity = GAErrorSeverity.Debug;
                break;
            case Level.TRACE_INT:
                severity = GAErrorSeverity.Debug;
                break;
            default:
                severity = GAErrorSeverity.Debug;
                break;
        }
        return severity;
    }

    public PatternLayoutEncoder getEncoder() {
        return encoder;
    }

    /**
     * Lets Logback configuration supply the encoder as a property.
     */
    public void setEncoder(PatternLayoutEncoder encoder) {
        this.encoder = encoder;
    }
}
