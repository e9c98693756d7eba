/*
 * Logback event filters built on this base abstain with NEUTRAL until started, and only then pass
 * each event to the subclass's decideEvent. DECIDE_FUNCTION wraps any filter's decide call as a
 * two-argument function.
 */
package com.ralvera;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public abstract class AbstractEventFilter extends Filter<ILoggingEvent> {
    public static final BinaryFunction<Filter<ILoggingEvent>, ILoggingEvent, FilterReply> DECIDE_FUNCTION =
            new BinaryFunction<Filter<ILoggingEvent>, ILoggingEvent, FilterReply>() {
                @Override
                public FilterReply apply2(Filter<ILoggingEvent> filter, ILoggingEvent event) {
                    return filter.decide(event);
                }
            };

    protected abstract FilterReply decideEvent(ILoggingEvent event);

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // A filter that was never started, or has been stopped, must not sway the appender's
        // chain, so it abstains instead of calling the subclass.
        return isStarted() ? decideEvent(event) : FilterReply.NEUTRAL;
    }
}
