/*
 * Logback filter that accepts events at or above a fixed threshold and denies the rest. Events
 * logged at level OFF are always denied.
 */
package com.ralvera;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

public class LevelFilter extends AbstractEventFilter {
    private final Level level;

    public LevelFilter(Level level) {
        super();

        this.level = level;
    }

    public static LevelFilter create(Level level) {
        return new LevelFilter(level);
    }

    @Override
    protected FilterReply decideEvent(ILoggingEvent event) {
        // It never answers NEUTRAL, so later filters on the same appender are not consulted. With
        // an INFO threshold, WARN is accepted and DEBUG is denied.
        return event.getLevel() == Level.OFF ? FilterReply.DENY
                : (event.getLevel().isGreaterOrEqual(level) ? FilterReply.ACCEPT : FilterReply.DENY);
    }
}
