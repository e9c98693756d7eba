/*
 * Stand-in for org.slf4j.LoggerWithDefaultMarker, which no slf4j artifact holds: a Logger that adds
 * its default marker to every call made without one and hands every call on to the wrapped logger.
 */
package org.slf4j;

public class LoggerWithDefaultMarker implements Logger {
    private final Logger delegate;
    private final Marker marker;

    public LoggerWithDefaultMarker(Logger delegate, Marker marker) {
        this.delegate = delegate;
        this.marker = marker;
    }

    @Override public String getName() { return delegate.getName(); }
    @Override public boolean isTraceEnabled() { return delegate.isTraceEnabled(marker); }
    @Override public void trace(String msg) { delegate.trace(marker, msg); }
    @Override public void trace(String format, Object arg) { delegate.trace(marker, format, arg); }
    @Override public void trace(String format, Object arg1, Object arg2) { delegate.trace(marker, format, arg1, arg2); }
    @Override public void trace(String format, Object... arguments) { delegate.trace(marker, format, arguments); }
    @Override public void trace(String msg, Throwable t) { delegate.trace(marker, msg, t); }
    @Override public boolean isTraceEnabled(Marker m) { return delegate.isTraceEnabled(m); }
    @Override public void trace(Marker m, String msg) { delegate.trace(m, msg); }
    @Override public void trace(Marker m, String format, Object arg) { delegate.trace(m, format, arg); }
    @Override public void trace(Marker m, String format, Object arg1, Object arg2) { delegate.trace(m, format, arg1, arg2); }
    @Override public void trace(Marker m, String format, Object... arguments) { delegate.trace(m, format, arguments); }
    @Override public void trace(Marker m, String msg, Throwable t) { delegate.trace(m, msg, t); }
    @Override public boolean isDebugEnabled() { return delegate.isDebugEnabled(marker); }
    @Override public void debug(String msg) { delegate.debug(marker, msg); }
    @Override public void debug(String format, Object arg) { delegate.debug(marker, format, arg); }
    @Override public void debug(String format, Object arg1, Object arg2) { delegate.debug(marker, format, arg1, arg2); }
    @Override public void debug(String format, Object... arguments) { delegate.debug(marker, format, arguments); }
    @Override public void debug(String msg, Throwable t) { delegate.debug(marker, msg, t); }
    @Override public boolean isDebugEnabled(Marker m) { return delegate.isDebugEnabled(m); }
    @Override public void debug(Marker m, String msg) { delegate.debug(m, msg); }
    @Override public void debug(Marker m, String format, Object arg) { delegate.debug(m, format, arg); }
    @Override public void debug(Marker m, String format, Object arg1, Object arg2) { delegate.debug(m, format, arg1, arg2); }
    @Override public void debug(Marker m, String format, Object... arguments) { delegate.debug(m, format, arguments); }
    @Override public void debug(Marker m, String msg, Throwable t) { delegate.debug(m, msg, t); }
    @Override public boolean isInfoEnabled() { return delegate.isInfoEnabled(marker); }
    @Override public void info(String msg) { delegate.info(marker, msg); }
    @Override public void info(String format, Object arg) { delegate.info(marker, format, arg); }
    @Override public void info(String format, Object arg1, Object arg2) { delegate.info(marker, format, arg1, arg2); }
    @Override public void info(String format, Object... arguments) { delegate.info(marker, format, arguments); }
    @Override public void info(String msg, Throwable t) { delegate.info(marker, msg, t); }
    @Override public boolean isInfoEnabled(Marker m) { return delegate.isInfoEnabled(m); }
    @Override public void info(Marker m, String msg) { delegate.info(m, msg); }
    @Override public void info(Marker m, String format, Object arg) { delegate.info(m, format, arg); }
    @Override public void info(Marker m, String format, Object arg1, Object arg2) { delegate.info(m, format, arg1, arg2); }
    @Override public void info(Marker m, String format, Object... arguments) { delegate.info(m, format, arguments); }
    @Override public void info(Marker m, String msg, Throwable t) { delegate.info(m, msg, t); }
    @Override public boolean isWarnEnabled() { return delegate.isWarnEnabled(marker); }
    @Override public void warn(String msg) { delegate.warn(marker, msg); }
    @Override public void warn(String format, Object arg) { delegate.warn(marker, format, arg); }
    @Override public void warn(String format, Object arg1, Object arg2) { delegate.warn(marker, format, arg1, arg2); }
    @Override public void warn(String format, Object... arguments) { delegate.warn(marker, format, arguments); }
    @Override public void warn(String msg, Throwable t) { delegate.warn(marker, msg, t); }
    @Override public boolean isWarnEnabled(Marker m) { return delegate.isWarnEnabled(m); }
    @Override public void warn(Marker m, String msg) { delegate.warn(m, msg); }
    @Override public void warn(Marker m, String format, Object arg) { delegate.warn(m, format, arg); }
    @Override public void warn(Marker m, String format, Object arg1, Object arg2) { delegate.warn(m, format, arg1, arg2); }
    @Override public void warn(Marker m, String format, Object... arguments) { delegate.warn(m, format, arguments); }
    @Override public void warn(Marker m, String msg, Throwable t) { delegate.warn(m, msg, t); }
    @Override public boolean isErrorEnabled() { return delegate.isErrorEnabled(marker); }
    @Override public void error(String msg) { delegate.error(marker, msg); }
    @Override public void error(String format, Object arg) { delegate.error(marker, format, arg); }
    @Override public void error(String format, Object arg1, Object arg2) { delegate.error(marker, format, arg1, arg2); }
    @Override public void error(String format, Object... arguments) { delegate.error(marker, format, arguments); }
    @Override public void error(String msg, Throwable t) { delegate.error(marker, msg, t); }
    @Override public boolean isErrorEnabled(Marker m) { return delegate.isErrorEnabled(m); }
    @Override public void error(Marker m, String msg) { delegate.error(m, msg); }
    @Override public void error(Marker m, String format, Object arg) { delegate.error(m, format, arg); }
    @Override public void error(Marker m, String format, Object arg1, Object arg2) { delegate.error(m, format, arg1, arg2); }
    @Override public void error(Marker m, String format, Object... arguments) { delegate.error(m, format, arguments); }
    @Override public void error(Marker m, String msg, Throwable t) { delegate.error(m, msg, t); }
}
