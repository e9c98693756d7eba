/*
 * Immutable width and height pair, with helpers to swap sides, scale, and compare orientation.
 */
package com.ralvera;

public final class Size {
    public static final Size ZERO = new Size(0, 0);

    public final int height;
    public final int width;

    private Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size of(int width, int height) {
        return new Size(width, height);
    }

    public static Size transpose(Size anotherSize) {
        return of(anotherSize.height, anotherSize.width);
    }

    /**
     * Each side is truncated toward zero, so 1001x501 scaled by 0.5 gives 500x250.
     */
    public static Size scale(Size size, float factor) {
        return of((int) (size.width * factor), (int) (size.height * factor));
    }

    /**
     * A square counts as both landscape and portrait, so it matches any size.
     */
    public static boolean sameOrientation(Size lhs, Size rhs) {
        return
        lhs.width >= lhs.height && rhs.width >= rhs.height ||
        lhs.height >= lhs.width && rhs.height >= rhs.width;
    }
}
