/*
 * Configures logback from scratch. It resets the root context, routes java.util.logging into
 * SLF4J, and attaches appenders: CrashlyticsAppender for INFO and above, an asynchronous logcat
 * appender in debug mode, and a size-rolled file appender built on the given executor. Each
 * appender gets the ORMLite logger-name filter, and every message pattern masks passwords. The
 * root level is DEBUG in debug mode and INFO otherwise, and several third-party loggers are
 * silenced. getLogDirectory depends on initialize having run first.
 */
package com.ralvera;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.google.common.collect.ImmutableSet;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.table.TableUtils;
import com.j256.ormlite.dao.DaoManager;
import org.bitcoinj.core.BitcoinSerializer;
import org.bitcoinj.core.Peer;
import org.bitcoinj.core.PeerSocketHandler;
import org.bitcoinj.net.NioClientManager;
import org.bitcoinj.store.SPVBlockStore;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.bitcoinj.core.AbstractBlockChain;
import org.bitcoinj.core.HeadersMessage;
import org.bitcoinj.core.PeerGroup;
import org.bitcoinj.core.Wallet;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.bridge.SLF4JBridgeHandler;
import com.google.common.base.Supplier;
import com.j256.ormlite.misc.TransactionManager;

public final class LoggingConfig {
    /**
     * This is set by initialize; until then getLogDirectory has no supplier to read.
     */
    private static Supplier<File> logDirectory;
    /**
     * These are the ORMLite classes whose loggers attachFilter holds to WARN and above on every
     * appender.
     */
    private static final ImmutableSet<Class<?>> ignoredClasses =
            ImmutableSet.<Class<?>>of(TransactionManager.class, StatementExecutor.class, TableUtils.class, DaoManager.class, StatementBuilder.class);

    /**
     * Wraps an event so a layout prints the throwable's message inline, with no stack trace. It
     * adds the throwable's message to the text and reports no throwable, so %xThrowable prints
     * nothing. For example, the message "Load failed: " with an IOException "disk full" becomes
     * "Load failed: disk full"; no separator is added.
     */
    static final class ThrowableMessageEvent implements ILoggingEvent {
        private final ILoggingEvent event;

        private ThrowableMessageEvent(final ILoggingEvent event) {
            this.event = event;
        }

        public static ThrowableMessageEvent wrap(ILoggingEvent event) {
            return new ThrowableMessageEvent(event);
        }

        @Override
        public final Object[] getArgumentArray() {
            return event.getArgumentArray();
        }

        @Override
        public final StackTraceElement[] getCallerData() {
            return event.getCallerData();
        }

        @Override
        public final String getFormattedMessage() {
            // The wrapped event must have a throwable proxy; ThrowableLayout only wraps events
            // that do.
            return event.getFormattedMessage() + event.getThrowableProxy().getMessage();
        }

        @Override
        public final Level getLevel() {
            return event.getLevel();
        }

        @Override
        public final LoggerContextVO getLoggerContextVO() {
            return event.getLoggerContextVO();
        }

        @Override
        public final String getLoggerName() {
            return event.getLoggerName();
        }

        @Override
        public final Map<String, String> getMDCPropertyMap() {
            return event.getMDCPropertyMap();
        }

        @Override
        public final Marker getMarker() {
            return event.getMarker();
        }

        @Override
        @Deprecated
        public final Map<String, String> getMdc() {
            return event.getMdc();
        }

        @Override
        public final String getMessage() {
            return event.getMessage() + event.getThrowableProxy().getMessage();
        }

        @Override
        public final String getThreadName() {
            return event.getThreadName();
        }

        @Override
        public final IThrowableProxy getThrowableProxy() {
            // Returning null hides the stack trace from the %xThrowable converter, because its
            // text was already folded into the message.
            return null;
        }

        @Override
        public final long getTimeStamp() {
            return event.getTimeStamp();
        }

        @Override
        public final boolean hasCallerData() {
            return event.hasCallerData();
        }

        @Override
        public final void prepareForDeferredProcessing() {
            event.prepareForDeferredProcessing();
        }
    }

    /**
     * Only events that carry a throwable are wrapped; all others are formatted unchanged.
     */
    static final class ThrowableLayout extends PatternLayout {
        @Override
        public final String doLayout(ILoggingEvent event) {
            return event.getThrowableProxy() == null ? super.doLayout(event)
                    : super.doLayout(ThrowableMessageEvent.wrap(event));
        }
    }

    /**
     * After normal startup, this encoder swaps its layout for a ThrowableLayout with the same
     * context, pattern and header flag.
     */
    static final class ThrowableLayoutEncoder extends PatternLayoutEncoder {
        @Override
        public final void start() {
            // super.start builds its own layout, so the replacement must come after it; otherwise
            // the default layout would overwrite the throwable layout.
            super.start();

            final ThrowableLayout throwableLayout = new ThrowableLayout();

            throwableLayout.setContext(context);
            throwableLayout.setPattern(getPattern());
            throwableLayout.setOutputPatternAsHeader(outputPatternAsHeader);
            throwableLayout.start();

            layout = throwableLayout;
        }
    }

    /**
     * Every encoder in this class is made here, so all appenders share the throwable-folding
     * layout. The encoder is returned already started.
     */
    private static PatternLayoutEncoder createEncoder(String pattern, Context context) {
        final ThrowableLayoutEncoder encoder = new ThrowableLayoutEncoder();

        encoder.setContext(context);
        encoder.setPattern(pattern);
        encoder.start();

        return encoder;
    }

    private static Appender<ILoggingEvent> attachFilter(Appender<ILoggingEvent> appender) {
        // Each call creates a new LoggerNameFilter, so no filter instance is shared between
        // appenders.
        final Set<Filter<ILoggingEvent>> filters = ImmutableSet.<Filter<ILoggingEvent>>of(LoggerNameFilter.create(ignoredClasses));

        for (Filter filter: filters) {
            appender.addFilter(filter);
            // The filter is started after being added; until it starts, AbstractEventFilter would
            // return NEUTRAL and not filter anything.
            filter.start();
        }

        return appender;
    }

    public static File getLogDirectory() {
        return logDirectory.get();
    }

    public static void initialize(final android.content.Context context, final UserInfo userInfo, Executor executor) {
        final Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        // This must be set before the file-appender task runs, because that task calls
        // getLogDirectory.
        logDirectory = StorageDirectories.getFilesDirSupplier(context, "logs");

        final LoggerContext loggerContext = rootLogger.getLoggerContext();
        // reset drops any previously configured appenders and filters, so the setup below starts
        // from an empty root logger.
        loggerContext.reset();

        // Existing java.util.logging root handlers are removed first, so those records go only
        // through SLF4J and are not also printed by the old handlers.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

        // The pattern masks passwords in two passes. For example, {"password": "abc"} becomes
        // "password" : "************", and "password=abc, user=x" becomes "password=*********
        // user=x", because the replacement drops the comma. A password= value with no comma after
        // it is left as is.
        final CrashlyticsAppender crashlyticsAppender = CrashlyticsAppender.create(loggerContext,
                createEncoder("%date | %-5level | [%thread{}] | %marker | %.36logger{0} - %replace(%replace(%msg){'(?i)(\"password\"\\s*:\\s*\")(.+?)(\")', '\"password\" : \"************\"'}){'(?i)(password=)(.+?)(,)', 'password=*********'}%xThrowable{full}%n",
                        loggerContext));
        // The name filter runs first and decides every listed ORMLite event on its own. Only
        // NEUTRAL events from other loggers reach the INFO threshold after it.
        final Appender<ILoggingEvent> crashlyticsAppenderWithLevelFilter = addFilter(attachFilter(crashlyticsAppender),
                LevelFilter.create(Level.INFO));

        rootLogger.addAppender(crashlyticsAppenderWithLevelFilter);

        if (userInfo.debugMode) {
            final LogcatAppender logcatAppender = new LogcatAppender();

            logcatAppender.setContext(loggerContext);
            logcatAppender.setEncoder(createEncoder("[%thread{}]> %marker | %highlight(%logger{20}.%method{}\\(\\):%line{}) - %replace(%replace(%msg){'(?i)(\"password\"\\s*:\\s*\")(.+?)(\")', '\"password\" : \"************\"'}){'(?i)(password=)(.+?)(,)', 'password=*********'}%xThrowable{full}%n{}",
                    loggerContext));
            // This second encoder builds the logcat tag, so every entry is tagged WIPER.
            logcatAppender.setTagEncoder(createEncoder("%boldCyan(WIPER) ", loggerContext));
            logcatAppender.start();

            // Logcat writes happen on the async appender's worker thread, and the wrapper gets its
            // own name filter from createAsyncAppender.
            final Appender<ILoggingEvent> asyncLogcat = createAsyncAppender(loggerContext, userInfo, logcatAppender);

            rootLogger.addAppender(asyncLogcat);
            rootLogger.setLevel(Level.DEBUG);
        } else {
            rootLogger.setLevel(Level.INFO);
        }

        // The file appender is built on the executor, so directory lookup and file opening stay
        // off the calling thread. Until this task runs, events are not written to any file.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                final RollingFileAppender<ILoggingEvent> rollingAppender = new RollingFileAppender<>();

                rollingAppender.setContext(loggerContext);
                rollingAppender.setPrudent(false);
                // Appending keeps the current log across restarts instead of truncating it.
                rollingAppender.setAppend(true);
                // wiper.0.log is the active file. When it passes 3MB it rolls into wiper.1.log,
                // older files shift up to wiper.3.log, and the oldest is deleted, leaving four
                // files at most.
                rollingAppender.setFile(getLogDirectory().getAbsolutePath().concat("/wiper.0.log"));

                final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
                rollingPolicy.setContext(loggerContext);
                rollingPolicy.setParent(rollingAppender);
                rollingPolicy.setFileNamePattern(getLogDirectory().getAbsolutePath() + "/wiper.%i.log");
                rollingPolicy.setMinIndex(1);
                rollingPolicy.setMaxIndex(3);
                rollingPolicy.start();

                final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
                triggeringPolicy.setContext(loggerContext);
                triggeringPolicy.setMaxFileSize("3MB");
                triggeringPolicy.start();

                rollingAppender.setRollingPolicy(rollingPolicy);
                rollingAppender.setTriggeringPolicy(triggeringPolicy);
                rollingAppender.setEncoder(createEncoder("%date | %-5level | [%thread{}] | %marker | %.36logger{0} - %replace(%replace(%msg){'(?i)(\"password\"\\s*:\\s*\")(.+?)(\")', '\"password\" : \"************\"'}){'(?i)(password=)(.+?)(,)', 'password=*********'}%xThrowable{full}%n",
                        loggerContext));
                rollingAppender.start();

                final Appender<ILoggingEvent> asyncRolling = createAsyncAppender(loggerContext, userInfo, rollingAppender);
                // In debug mode every level reaches the file; otherwise a level filter admits only
                // ERROR and above.
                final Appender<ILoggingEvent> filtered = userInfo.debugMode ? asyncRolling
                        : addFilter(asyncRolling, LevelFilter.create(Level.ERROR));

                rootLogger.addAppender(filtered);
                rootLogger.warn("---<<<=== Wiper application [{}] file logger started ===>>>---", userInfo.versionName);
            }
        });

        // Level OFF stops all events from these loggers and from any child logger that inherits
        // its level.
        setLoggerLevel("org.squirrelframework.foundation.fsm.impl.StateImpl", Level.OFF);

        setLoggerLevel(Peer.class, Level.OFF);
        setLoggerLevel(PeerSocketHandler.class, Level.OFF);
        setLoggerLevel(AbstractBlockChain.class, Level.OFF);
        setLoggerLevel(HeadersMessage.class, Level.OFF);
        setLoggerLevel(SPVBlockStore.class, Level.OFF);

        // These two loggers are kept only at WARN and above instead of being silenced.
        setLoggerLevel(PeerGroup.class, Level.WARN);
        setLoggerLevel(Wallet.class, Level.WARN);
        setLoggerLevel(NioClientManager.class, Level.OFF);
        setLoggerLevel(BitcoinSerializer.class, Level.OFF);

        // This makes ORMLite log through SLF4J, so its output reaches these appenders and the
        // ORMLite name filter.
        System.setProperty("com.j256.ormlite.logger.type", com.j256.ormlite.logger.LoggerFactory.LogType.SLF4J.name());
    }

    /**
     * Uses the same fully qualified name that SLF4J gives a logger created from the class.
     */
    private static void setLoggerLevel(Class<?> type, Level level) {
        setLoggerLevel(type.getName(), level);
    }

    private static void setLoggerLevel(String name, Level level) {
        ((Logger)LoggerFactory.getLogger(name)).setLevel(level);
    }

    /**
     * The filter is added after any existing filters, so it runs later in the appender's chain.
     */
    private static Appender<ILoggingEvent> addFilter(Appender<ILoggingEvent> appender, Filter<ILoggingEvent> filter) {
        appender.addFilter(filter);
        filter.start();

        return appender;
    }

    private static Appender<ILoggingEvent> createAsyncAppender(Context context, final UserInfo userInfo, Appender<ILoggingEvent> appender) {
        // In debug mode nothing is discarded. Otherwise AsyncAppender's default rule applies: INFO
        // and lower events may be dropped when the queue is nearly full.
        final AsyncAppender async = new AsyncAppender() {
            @Override
            protected final boolean isDiscardable(final ILoggingEvent event) {
                return !userInfo.debugMode && super.isDiscardable(event);
            }
        };

        async.setContext(context);
        async.addAppender(appender);
        async.start();
        // AsyncAppender checks this flag on each event it queues, so setting it after start still
        // takes effect. Caller data must be captured on the logging thread for the logcat
        // pattern's method and line fields.
        async.setIncludeCallerData(true);

        // The returned wrapper carries its own ORMLite name filter in addition to any filters on
        // the inner appender.
        return attachFilter(async);
    }
}
