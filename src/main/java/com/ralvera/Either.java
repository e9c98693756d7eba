/*
 * Holds one of two values, a left or a right, each kept in a Guava Optional. The factories make
 * one side present and the other absent, and Optional.of throws on null, so the present side never
 * holds null. equals, hashCode and toString read only the present side.
 */
package com.ralvera;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public final class Either<L, R> {
    @Nonnull public final Optional<L> left;
    @Nonnull public final Optional<R> right;

    private Either(@Nonnull final Optional<L> left, @Nonnull final Optional<R> right) {
        if (left == null) {
            throw new NullPointerException("left");
        }
        if (right == null) {
            throw new NullPointerException("right");
        }
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> ofLeft(final L left) {
        final Optional<L> presentLeft = Optional.of(left);
        final Optional<R> absentRight = Optional.absent();

        return new Either<>(presentLeft, absentRight);
    }

    public static <L, R> Either<L, R> ofRight(final R right) {
        final Optional<L> absentLeft = Optional.absent();
        final Optional<R> presentRight = Optional.of(right);

        return new Either<>(absentLeft, presentRight);
    }

    @Override
    public boolean equals(final Object obj) {
        final boolean result;

        if (obj instanceof Either) {
            Either<?, ?> other = (Either<?, ?>) obj;

            // Only the present side is compared: a left equals another left with an equal value,
            // and Left(x) never equals Right(x) because the other's left is absent.
            if (this.left.isPresent()) {
                result = other.left.isPresent() && this.left.orNull().equals(other.left.orNull());
            } else {
                result = other.right.isPresent() && this.right.orNull().equals(other.right.orNull());
            }

        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the hash of whichever value is present, so Left(x) and Right(x) hash alike though
        // they are not equal.
        return this.left.isPresent() ? this.left.orNull().hashCode() : this.right.orNull().hashCode();
    }

    @Override
    public String toString() {
        return this.left.isPresent() ? ("Left(" + this.left.orNull().toString() + ")") : ("Right(" + this.right.orNull().toString() + ")");
    }
}
