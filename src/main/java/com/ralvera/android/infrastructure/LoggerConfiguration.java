/*
 * Configures logback for the app. setup resets the root logger context and always attaches a
 * rolling file appender. On debuggable or Testflight builds it also attaches a logcat appender and
 * sets the root level to DEBUG; otherwise the level is ERROR. It then silences one library logger
 * and routes OrmLite logging through SLF4J. Every encoder masks JSON "password" values. For events
 * that carry an exception, the encoder appends the exception message to the text instead of
 * rendering a stack trace. setup must run before logDirectory or logFilePath, since both read the
 * supplier that setup stores.
 */
package com.ralvera.android.infrastructure;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import com.google.common.base.Supplier;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.utils.FilesDirSupplier;
import com.ralvera.utils.CodeStyle;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public final class LoggerConfiguration {

	private static Supplier<File> logDirSupplier;
	/**
	 * A file line holds the timestamp, thread name, level padded to five characters and logger
	 * name cut to 36 characters, followed by the masked message.
	 */
	private static final String logfilePattern =
		"%date{dd MMM yyyy;HH:mm:ss.SSS} | [%thread{}] %-5level | %.36logger{36} - " + LoggerConfiguration.passwordHiddenMsg + "%n";

	/**
	 * Case-insensitive regex over the message. For "password" : "abc" the lazy group stops at the
	 * next quote, so the output is "password" : "************". Only quoted values after a
	 * "password" key are masked.
	 */
	private static final String passwordHiddenMsg = "%replace(%msg){'(?i)(\"password\"\\s*:\\s*\")(.+?)(\")', '\"password\" : \"************\"'}";

	private LoggerConfiguration() {
		CodeStyle.stub();
	}

	public static void setup(Context androidContext) {
		BuildInfo buildInfo = new BuildInfo(androidContext);
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
		LoggerConfiguration.rootLogger = rootLogger;

		logDirSupplier = FilesDirSupplier.of("logs", androidContext);

		LoggerContext loggerContext = rootLogger.getLoggerContext();
		// Reset removes earlier appenders and levels, so a second setup call does not stack a
		// second set of appenders.
		loggerContext.reset();

		if (buildInfo.isDebugable() || buildInfo.isTestflight()) {
			rootLogger.addAppender(createLogcatAppender(loggerContext));
			rootLogger.addAppender(createFileAppender(loggerContext));
			rootLogger.setLevel(Level.DEBUG);
		} else {
			// Release builds write only to the file, and only ERROR and above.
			rootLogger.addAppender(createFileAppender(loggerContext));
			rootLogger.setLevel(Level.ERROR);
		}

		tuneLoggers(logDirectory());
	}

	public static File logDirectory() {
		return logDirSupplier.get();
	}

	public static String logFilePath() {
		// This is the active file the appender writes to; rolled copies use indexes 1 to 3.
		return logDirectory().getAbsolutePath().concat("/wiper.0.log");
	}

	private static Appender<ILoggingEvent> createFileAppender(ch.qos.logback.core.Context loggerContext) {
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
		fileAppender.setContext(loggerContext);
		fileAppender.setPrudent(false);
		fileAppender.setAppend(true);
		fileAppender.setFile(logFilePath());

		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(loggerContext);
		rollingPolicy.setParent(fileAppender);
		// On a roll, wiper.0.log becomes wiper.1.log, older files shift up to wiper.3.log and the
		// previous wiper.3.log is dropped, so at most four files exist.
		rollingPolicy.setFileNamePattern(logDirectory().getAbsolutePath() + "/wiper.%i.log");
		rollingPolicy.setMinIndex(1);
		rollingPolicy.setMaxIndex(3);
		rollingPolicy.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
		triggeringPolicy.setContext(loggerContext);
		// A roll happens once the active file passes 3 MB, which keeps the log set near 12 MB
		// across four files.
		triggeringPolicy.setMaxFileSize("3MB");
		triggeringPolicy.start();

		fileAppender.setRollingPolicy(rollingPolicy);
		fileAppender.setTriggeringPolicy(triggeringPolicy);

		fileAppender.setEncoder(createPatternLayoutEncoder(logfilePattern, loggerContext));

		// Started only after the policies and encoder are attached, because the appender uses them
		// once it is running.
		fileAppender.start();
		return fileAppender;
	}


	private static Appender<ILoggingEvent> createLogcatAppender(ch.qos.logback.core.Context loggerContext) {
		LogcatAppender appender = new LogcatAppender();
		appender.setContext(loggerContext);
		// The logcat line includes the caller method and line number, which come from the event's
		// caller data.
		appender.setEncoder(createPatternLayoutEncoder("[%thread{}] %logger{20}.%method{}\\(\\):%line{}" +
			" - " + passwordHiddenMsg + "%n{}", loggerContext));

		appender.setTagEncoder(createTagEncoder(loggerContext));
		appender.start();
		return appender;
	}

	private static PatternLayoutEncoder createTagEncoder(ch.qos.logback.core.Context loggerContext) {
		// %nopex stops the automatic exception output from being added, so the tag stays the fixed
		// text.
		return createPatternLayoutEncoder("WIPER%nopex{}", loggerContext);
	}

	private static PatternLayoutEncoder createPatternLayoutEncoder(String pattern, ch.qos.logback.core.Context loggerContext) {
		// Every appender is given this encoder, so the exception-folding layout applies to both
		// file and logcat output.
		ExceptionPatternLayoutEncoder exceptionPatternLayoutEncoder = new ExceptionPatternLayoutEncoder();
		exceptionPatternLayoutEncoder.setContext(loggerContext);
		exceptionPatternLayoutEncoder.setPattern(pattern);
		exceptionPatternLayoutEncoder.start();
		return exceptionPatternLayoutEncoder;
	}

	private static void tuneLoggers(File logDir) {
		// Turns this logger fully off, whatever the root level is.
		setLogLevelFor("org.squirrelframework.foundation.fsm.impl.StateImpl", Level.OFF);

		// These properties select SLF4J as OrmLite's backend and name database.log in the log
		// directory. They are set before the OrmLite logger is obtained below.
		System.setProperty(
			"com.j256.ormlite.logger.type", com.j256.ormlite.logger.LoggerFactory.LogType.SLF4J.name());
		System.setProperty(
			"com.j256.ormlite.logger.file", logDir.getAbsolutePath() + File.separator + "database.log");

		com.j256.ormlite.logger.LoggerFactory.getLogger(LoggerConfiguration.class).debug("OrmLite logger tuned!");
	}

	private static void setLogLevelFor(String loggerName, Level level) {
		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(loggerName);
		logger.setLevel(level);
	}

	public static void setLogLevelFor(Class<?> clazz, Level level) {
		setLogLevelFor(clazz.getName(), level);
	}

	private static Logger rootLogger;

	// @formatter:off
	private static class ExceptionPatternLayout extends PatternLayout {
		/**
		 * Events without an exception use the normal layout. Otherwise the event is wrapped so the
		 * pattern sees the exception message inside the text and no throwable, so no stack trace
		 * is rendered.
		 */
		@Override public String doLayout(ILoggingEvent event) {
			return event.getThrowableProxy() == null
						  ? super.doLayout(event)
						  : super.doLayout(ExceptionEventProxy.of(event));
		}
	}

	private static class ExceptionPatternLayoutEncoder extends PatternLayoutEncoder {
		@Override public void start() {
			super.start();
			// super.start builds a plain PatternLayout. It is then replaced by an
			// ExceptionPatternLayout that uses the same context, pattern and header flag.
			layout = createAndStartLayout();
		}

		private ExceptionPatternLayout createAndStartLayout() {
			ExceptionPatternLayout patternLayout = new ExceptionPatternLayout();
			patternLayout.setContext(context);
			patternLayout.setPattern(getPattern());
			patternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
			patternLayout.start();
			return patternLayout;
		}
	}

	/**
	 * Delegating event that changes only the message getters and the throwable proxy.
	 */
	private static class ExceptionEventProxy implements ILoggingEvent {
		private final ILoggingEvent loggingEvent;

		private ExceptionEventProxy(ILoggingEvent loggingEvent) {
			this.loggingEvent = loggingEvent;
		}

		public static ExceptionEventProxy of(ILoggingEvent loggingEvent) {
			return new ExceptionEventProxy(loggingEvent);
		}

		@Override public Object[] getArgumentArray() { return loggingEvent.getArgumentArray(); }

		@Override public StackTraceElement[] getCallerData() { return loggingEvent.getCallerData(); }

		@Override public Level getLevel() { return loggingEvent.getLevel(); }

		@Override public LoggerContextVO getLoggerContextVO() { return loggingEvent.getLoggerContextVO(); }

		@Override public String getLoggerName() { return loggingEvent.getLoggerName(); }

		@Override public Map<String, String> getMDCPropertyMap() { return loggingEvent.getMDCPropertyMap(); }

		@Override public Marker getMarker() { return loggingEvent.getMarker(); }

		@Deprecated
		@Override public Map<String, String> getMdc() { return loggingEvent.getMdc(); }

		@Override public String getThreadName() { return loggingEvent.getThreadName(); }

		@Override public long getTimeStamp() { return loggingEvent.getTimeStamp(); }

		@Override public boolean hasCallerData() { return loggingEvent.hasCallerData(); }

		@Override public void prepareForDeferredProcessing() { loggingEvent.prepareForDeferredProcessing(); }

		@Override public String getMessage() {
			// For message "Save failed: " and exception message "disk full", the result is "Save
			// failed: disk full"; no separator is inserted.
			return loggingEvent.getMessage() + loggingEvent.getThrowableProxy().getMessage();
		}
		/**
		 * Returns the formatted message, with {} placeholders filled, followed by the exception message.
		 */
		@Override public String getFormattedMessage() { return loggingEvent.getFormattedMessage() + loggingEvent.getThrowableProxy().getMessage(); }
		/**
		 * Returning null makes the layout treat the wrapped event as having no exception.
		 */
		@Override public IThrowableProxy getThrowableProxy() { return null; }

		private interface ExceptionEvent {
			String getMessage();
			String getFormattedMessage();
			IThrowableProxy getThrowableProxy();
		}
	}
	// @formatter:on
}
