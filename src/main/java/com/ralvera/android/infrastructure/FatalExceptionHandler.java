/*
 * Installs a process-wide default uncaught-exception handler that logs the crash, writes a heap
 * dump when the error is an OutOfMemoryError, runs the registered shutdown hooks, and then passes
 * the crash to whatever default handler was installed before it. setup installs it at most once
 * per process, using an atomic flag. Hooks live in a static copy-on-write set, so they can be
 * added or removed from any thread while a crash is iterating over them.
 */
package com.ralvera.android.infrastructure;

import android.content.Context;
import android.os.Debug;

import com.google.common.collect.Sets;
import com.ralvera.android.utils.FilesDirSupplier;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FatalExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger log = LoggerFactory.getLogger(FatalExceptionHandler.class.getSimpleName());

	/**
	 * Flips to true on the first setup call, and later calls return at once, so the handler chain
	 * never wraps this handler twice.
	 */
	private static final AtomicBoolean configured = new AtomicBoolean(false);
	/**
	 * A duplicate runnable is stored only once. Iteration in shutdown walks a snapshot, so a hook
	 * that removes itself does not disturb the loop.
	 */
	private static final Set<Runnable> shutdownOperations = Sets.newCopyOnWriteArraySet();

	private final Thread.UncaughtExceptionHandler previousExceptionHandler;
	private final String dumpFilePath;


	private FatalExceptionHandler(Context androidContext, Thread.UncaughtExceptionHandler previousExceptionHandler) {
		this.previousExceptionHandler = previousExceptionHandler;
		this.dumpFilePath = FilesDirSupplier.of("dumps", androidContext).get().getAbsolutePath()
				  + File.separator + "memory_dump.hprof";
	}

	public static void addShutdownHook(Runnable runnable) {
		shutdownOperations.add(Validate.notNull(runnable));
	}

	public static void removeShutdownHook(Runnable runnable) {
		shutdownOperations.remove(runnable);
	}

	public static void setup(Context androidContext) {
		if (!configured.getAndSet(true)) {
			FatalExceptionHandler fatalExceptionHandler =
					  new FatalExceptionHandler(androidContext, Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(fatalExceptionHandler);

			log.info("FatalExceptionLogger is setted up");
		}
	}

	@Override public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			log.error("Application crashed! Reason is: ", throwable);
			// Only an OutOfMemoryError triggers a dump, and each dump overwrites the same fixed
			// memory_dump.hprof path.
			if (throwable instanceof OutOfMemoryError) {
				Debug.dumpHprofData(dumpFilePath);
			}
			shutdown();
		} catch (Throwable shutdownFailure) {
			log.error("Unknown failure while trying to shutdown app: ", shutdownFailure);
		} finally {
			// Placed in finally so the previous handler still runs even if logging, dumping or a
			// hook throws.
			handleWithParent(thread, throwable);
		}
	}

	private void shutdown() {
		for (Runnable shutdownHook : shutdownOperations) {
			try {
				shutdownHook.run();
			} catch (Throwable shutdownFailure) {
				log.error("Shutdown hook " + shutdownHook + " failed! Reason is: ", shutdownFailure);
			}
		}

	}

	private void handleWithParent(Thread thread, Throwable throwable) {
		if (previousExceptionHandler != null) {
			previousExceptionHandler.uncaughtException(thread, throwable);
		}
	}

}
