/*
 * Static helpers: null-tolerant comparisons through ObjectUtils.compare, formatting with the JVM's
 * default locale and time zone, cause-chain descriptions, directory creation, and a strictly
 * increasing timestamp shared through one AtomicLong. One reflectively built Void instance backs
 * nullVoidFunction.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import com.google.common.base.Function;

public final class GeneralUtils {
	/**
	 * createVoid returns null when reflection fails, so this may be null.
	 */
	public static final Void nullVoid = createVoid();
	public static final Random random = new Random();
	private static final AtomicLong lastTimestamp = new AtomicLong();

	public static final Function<Long, Long> secondsToMillis = new Function<Long, Long>() {
		@Override public Long apply(@Nonnull Long input) {
			return TimeUnit.SECONDS.toMillis(input);
		}};

	public static <T extends Comparable<? super T>> boolean lessThan(T first, T second) {
		// ObjectUtils.compare ranks null below non-null, so lessThan(null, x) is true for non-null
		// x, and two nulls compare equal.
		return ObjectUtils.compare(first, second) < 0; 
	}

	public static <T extends Comparable<? super T>> boolean greaterThan(T o1, T o2) {
		return ObjectUtils.compare(o1, o2) > 0;
	}

	public static <T extends Comparable<? super T>> boolean lessOrEqual(T o1, T o2) {
		return ObjectUtils.compare(o1, o2) <= 0; 
	}

	public static <T extends Comparable<? super T>> boolean greaterOrEqual(T o1, T o2) {
		return ObjectUtils.compare(o1, o2) >= 0; 
	}
	
	public static Function<Object, Void> nullVoidFunction() {
		return NullVoidFunction.instance;
	}

	@SuppressWarnings("MagicNumber")
	public static String formatTime(long value) {
		// A new formatter is built per call, using the default locale and time zone, so no
		// formatter is shared between threads.
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(value));
	}

	@SuppressWarnings("MagicNumber")
	public static String formatDate(long value) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(value));
	}
	
	public static String describeThrowable(Throwable t) {
		Iterable<String> chain = CollectionUtils.transform(ThrowableUtils.causeChain(t), FunctionCombinators.throwableMessage);
		// Joins with no space after the colon, e.g. "outer\nCaused by:inner".
		return StringUtils2.join(chain, "\nCaused by:");
	}
	
	
	public static Optional<File> ensureDirectory(File dir) {
		if (      dir.isDirectory()) { return Optional.of(dir); }
		// mkdirs also returns false when dir already exists as a plain file, which gives absent.
		return dir.mkdirs()          ? Optional.of(dir) : Optional.<File>absent();
	}
	
	public static boolean containsNewline(CharSequence input) { return StringUtils2.containsChar(input, '\n'); }

	public static int compareLongs(long x, long y) {
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}
	
	/** Returns current time in millis, always greater than any previously returned value. */
	public static long nextUniqueTime() {
		long now = System.currentTimeMillis();
		
		while (true) {
			long last = lastTimestamp.get();
			
			if (last >= now) {
				// E.g. last 1000 and clock 1000 give 1001; if the clock moves backwards, values
				// keep rising from last.
				now = last + 1;
			}
			
			// If another thread changed lastTimestamp since the read, the compareAndSet fails and
			// the loop re-reads it, keeping now's bumped value as the new lower bound.
			if (lastTimestamp.compareAndSet(last, now)) { return now; }
		}
	}
	
	private static Void createVoid() {
		try {
			Constructor<Void> noArgsConstructor = Void.class.getDeclaredConstructor();
			// Void's constructor is private; if making it accessible or invoking it throws, the
			// catch yields null.
			noArgsConstructor.setAccessible(true);
			return noArgsConstructor.newInstance();
		} catch (Exception ex) {
			return null;
		}
	}
	
	/** Resolves an empty path to the root path. */
	public static URI rootIfEmpty(URI uri) {
		String path = uri.getPath();
		return StringUtils2.isEmpty(path) ? uri.resolve("/") : uri;
	}
	
	
	public static final class NullVoidFunction implements Function<Object, Void> {
		public static final NullVoidFunction instance = new NullVoidFunction();

		private NullVoidFunction() { }

		@Override public Void apply(Object ignored) { return nullVoid; }
	}
}
