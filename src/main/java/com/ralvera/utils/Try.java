/*
 * Holds either a value or the Throwable raised while computing it, built by running a Supplier or
 * Callable through fromSupplier or fromCallable, or directly with success and failure. Accessors
 * differ on failure: get and getValue throw a Failure wrapping the error, while getOrNull, orNull
 * and or return a fallback, and toOptional returns absent.
 */
package com.ralvera.utils;

import java.util.concurrent.Callable;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

public abstract class Try<T> {
    public abstract T getValue();
    /**
     * Never throws, because isFailure is checked first; a failed Try gives null, just as a success
     * holding null does.
     */
    public final T getOrNull() {
        return isFailure() ? null : getValue();
    }
    public final T get() {
        return getValue();
    }

    public final T orNull() {
        return getOrNull();
    }

    /** The value, or the given default on failure. */
    public final T or(final T defaultValue) {
        return isFailure() ? defaultValue : getValue();
    }

    /** The value when there is one; absent on failure or a null value. */
    public final Optional<T> toOptional() {
        return Optional.fromNullable(getOrNull());
    }

    public final Throwable getFailure() {
        return getError();
    }

    public abstract boolean isFailure();
    public final boolean isSuccess() {
        return !isFailure();
    }
    public abstract Throwable getError();

    /**
     * Catches every Throwable, Errors included, so the supplier's exception never propagates and
     * becomes the failure's error instead.
     */
    public static <T> Try<T> fromSupplier(Supplier<T> supplier) {
        Try<T> result;
        try {
            result = success(supplier.get());
        } catch (Throwable error) {
            result = failure(error);
        }
        return result;
    }

    public static <T> Try<T> success(final T value) {
        return new Try<T>() {
            @Override
            public final T getValue() {
                return value;
            }

            @Override
            public final boolean isFailure() {
                return false;
            }

            @Override
            public final Throwable getError() {
                // A success reports no error, so getFailure returns null for it.
                return null;
            }
        };
    }

    public static <T> Try<T> failure(final Throwable error) {
        return new Try<T>() {
            @Override
            public final T getValue() {
                // Each call throws a new unchecked Failure with the stored error as its cause, so
                // callers of get see one exception type whatever was thrown.
                throw new Failure(error);
            }

            @Override
            public final boolean isFailure() {
                return true;
            }

            @Override
            public final Throwable getError() {
                return error;
            }
        };
    }

    public static <T> Try<T> of(Supplier<T> supplier) {
        return fromSupplier(supplier);
    }

    public static <T> Try<T> of(Callable<T> callable) {
        return fromCallable(callable);
    }

    /**
     * Same capture as fromSupplier, but for a Callable, whose checked exceptions also end up as
     * the failure's error.
     */
    public static <T> Try<T> fromCallable(Callable<T> callable) {
        Try<T> result;
        try {
            result = success(callable.call());
        } catch (Throwable error) {
            result = failure(error);
        }
        return result;
    }

    public static class Failure extends RuntimeException {

        private static final long serialVersionUID = -5742048435602000768L;

        public Failure() {
            super();
        }

        public Failure(String message) {
            super(message);
        }

        public Failure(String message, Throwable cause) {
            super(message, cause);
        }

        public Failure(Throwable cause) {
            super(cause);
        }
    }
}
