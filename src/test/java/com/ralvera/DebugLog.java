package com.ralvera;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import org.slf4j.LoggerFactory;

final class DebugLog {
    static void attach() {
        if (System.getProperty("debuglog") == null) return;
        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        LoggerContext ctx = root.getLoggerContext();
        PatternLayoutEncoder enc = new PatternLayoutEncoder();
        enc.setContext(ctx);
        enc.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{20} - %msg%n%ex{8}");
        enc.start();
        ConsoleAppender<ILoggingEvent> app = new ConsoleAppender<>();
        app.setContext(ctx);
        app.setEncoder(enc);
        app.start();
        root.addAppender(app);
        root.setLevel(ch.qos.logback.classic.Level.DEBUG);
    }
}
