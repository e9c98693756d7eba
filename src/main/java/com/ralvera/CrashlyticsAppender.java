/*
 * Logback appender that formats each event with the given encoder's layout and sends the resulting
 * text to ErrorReporter.log. The create method sets the context and name and starts it, so it is
 * usable as soon as it returns.
 */
package com.ralvera;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Context;

import lombok.NonNull;

public final class CrashlyticsAppender extends AppenderBase {
    @lombok.NonNull
    private final PatternLayoutEncoder encoder;

    private CrashlyticsAppender(@NonNull PatternLayoutEncoder encoder) {
        super();

        this.encoder = encoder;
    }

    public static CrashlyticsAppender create(Context context, PatternLayoutEncoder encoder) {
        final CrashlyticsAppender appender = new CrashlyticsAppender(encoder);

        appender.setContext(context);
        appender.setName("Crashlytics");
        appender.start();

        return appender;
    }

    @Override
    protected final void append(Object loggingEvent) {
        ILoggingEvent event = (ILoggingEvent) loggingEvent;

        // Events that arrive while the appender is stopped are dropped without being formatted.
        if (isStarted()) {
            ErrorReporter.log(encoder.getLayout().doLayout(event));
        }
    }
}
