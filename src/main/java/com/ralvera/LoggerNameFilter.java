/*
 * Applies a WARN threshold only to events from the listed loggers. A logger name that matches a
 * listed class name is accepted at WARN and above and denied below. Events from any other logger
 * get NEUTRAL and move on to the appender's next filter.
 */
package com.ralvera;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;

public final class LoggerNameFilter extends LevelFilter {
    /**
     * Maps a class to its fully qualified name, which is the name given to SLF4J loggers created
     * from that class.
     */
    private static final Function<Class<?>, String> NAME_FUNCTION =
            new Function<Class<?>, String>() {
                @Override
                public final String apply(@Nonnull Class<?> type) {
                    return type.getName();
                }
            };

    private final ImmutableSet<String> loggerNames;

    private LoggerNameFilter(ImmutableSet<String> loggerNames) {
        super(Level.WARN);

        this.loggerNames = Preconditions.checkNotNull(loggerNames);
    }

    public static LoggerNameFilter create(ImmutableSet<Class<?>> loggers) {
        // Classes are turned into names, and ImmutableSet.copyOf drops any duplicates.
        final Iterable<String> names = CollectionUtils.transform(loggers, NAME_FUNCTION);
        final ImmutableSet<String> immutableNames = ImmutableSet.copyOf(names);

        return new LoggerNameFilter(immutableNames);
    }

    @Override
    protected final FilterReply decideEvent(final ILoggingEvent event) {
        final boolean isListedLogger = CollectionUtils.any(loggerNames,
                new Predicate<String>() {
                    @Override
                    public final boolean apply(@Nullable String name) {
                        // The event's logger name is the first argument and the listed name the
                        // second; a single match among the listed names is enough.
                        return StringUtils2.matches(event.getLoggerName(), name);
                    }
                });

        // For example, a DEBUG event from a listed class is denied by the WARN threshold, while a
        // DEBUG event from any other logger is NEUTRAL and left to the other filters.
        return isListedLogger ? super.decideEvent(event) : FilterReply.NEUTRAL;
    }
}
