package com.ralvera;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The error reporters that the application registered at start.
 */
public final class ReporterRegistry {
    public static final List<ErrorReporter> reporters = new CopyOnWriteArrayList<ErrorReporter>();

    private ReporterRegistry() {
    }

    public static void register(final Context context, final ErrorReporter reporter) {
        reporters.add(reporter);
    }
}
