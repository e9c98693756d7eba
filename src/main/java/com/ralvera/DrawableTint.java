/*
 * Routes Drawable operations to one implementation, which is picked once at class load from the
 * running platform's SDK level. Each level's implementation extends the one below it and overrides
 * only what that level adds. State jumps use the platform from 11 and auto-mirroring from 19.
 * Hotspots and most tint calls use the platform from 21; below that they are no-ops or go through
 * DrawableTints. The public static methods forward to that shared impl, so the result depends on
 * the device, not the caller.
 */
package com.ralvera;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.TintAwareDrawable;

/**
 * Helper for accessing features in {@link Drawable}.
 */
public final class DrawableTint {
    /**
     * Operations whose behaviour depends on the platform level. The chosen implementation is held
     * in impl.
     */
    interface DrawableCompatImpl {
        public void jumpToCurrentState(Drawable drawable);
        public void setHotspot(Drawable drawable, float x, float y);
        public void setTint(Drawable drawable, int tintColor);
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom);
        public void setTintList(Drawable drawable, ColorStateList tint);
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode);
        public void setAutoMirrored(Drawable drawable, boolean mirrored);
        public boolean isAutoMirrored(Drawable drawable);
        public Drawable wrap(Drawable drawable);
    }

    /**
     * Lowest level: hotspot, state-jump and mirroring calls do nothing, isAutoMirrored reports
     * false, and tinting goes through DrawableTints.
     */
    static class BaseImpl implements DrawableCompatImpl {
        @Override
        public void jumpToCurrentState(Drawable drawable) {
        }

        @Override
        public void setHotspot(Drawable drawable, float x, float y) {
        }

        @Override
        public void setTint(Drawable drawable, int tintColor) {
            DrawableTints.setTint(drawable, tintColor);
        }

        @Override
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        }

        @Override
        public void setTintList(Drawable drawable, ColorStateList tint) {
            DrawableTints.setTintList(drawable, tint);
        }

        @Override
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            DrawableTints.setTintMode(drawable, tintMode);
        }

        @Override
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
        }

        @Override
        public boolean isAutoMirrored(Drawable drawable) {
            return false;
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            // A drawable that is already wrapped is returned as is, so wrapping twice does not
            // nest.
            return drawable instanceof WrappedDrawable ? drawable : new WrappedDrawable(drawable);
        }
    }

    /**
     * From SDK 11, state jumps go to the platform and wrap uses JumpToStateDrawable.
     */
    static class Api11Impl extends BaseImpl {
        @Override
        public void jumpToCurrentState(Drawable drawable) {
            drawable.jumpToCurrentState();
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            return drawable instanceof JumpToStateDrawable ? drawable : new JumpToStateDrawable(drawable);
        }
    }

    /**
     * From SDK 19, auto-mirroring uses the platform methods.
     */
    static class Api19Impl extends Api11Impl {
        @Override
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
            drawable.setAutoMirrored(mirrored);
        }

        @Override
        public boolean isAutoMirrored(Drawable drawable) {
            return drawable.isAutoMirrored();
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            return drawable instanceof MirroredDrawable ? drawable : new MirroredDrawable(drawable);
        }
    }

    /**
     * From SDK 21, hotspots go to the platform. Tint calls also go to the platform, except for a
     * TintAwareDrawable, which still goes through DrawableTints.
     */
    static class Api21Impl extends Api19Impl {
        @Override
        public void setHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        @Override
        public void setTint(Drawable drawable, int tintColor) {
            if (drawable instanceof TintAwareDrawable) {
                DrawableTints.setTint(drawable, tintColor);
            } else {
                drawable.setTint(tintColor);
            }
        }

        @Override
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        @Override
        public void setTintList(Drawable drawable, ColorStateList tint) {
            if (drawable instanceof TintAwareDrawable) {
                DrawableTints.setTintList(drawable, tint);
            } else {
                drawable.setTintList(tint);
            }
        }

        @Override
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            if (drawable instanceof TintAwareDrawable) {
                DrawableTints.setTintMode(drawable, tintMode);
            } else {
                drawable.setTintMode(tintMode);
            }
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            // At this level only a GradientDrawable is wrapped; every other drawable is returned
            // unchanged.
            if(drawable instanceof GradientDrawable) {
                return new TintAwareDrawable(drawable);
            }
            else {
                return drawable;
            }
        }
    }

    static final class Api22Impl extends Api21Impl {
        @Override
        public Drawable wrap(Drawable drawable) {
            return drawable;
        }
    }

    static DrawableCompatImpl impl;
    static {
        // The checks run from the highest level down, so the first match wins. Example: SDK_INT 20
        // fails the 22 and 21 checks and gets Api19Impl.
        int version = android.os.Build.VERSION.SDK_INT;
        if (version >= 22) {
            impl = new Api22Impl();
        } else if (version >= 21) {
            impl = new Api21Impl();
        } else if (version >= 19) {
            impl = new Api19Impl();
        } else if (version >= 11) {
            impl = new Api11Impl();
        } else {
            impl = new BaseImpl();
        }
    }

    /**
     * This and the following static methods only forward to impl.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        impl.jumpToCurrentState(drawable);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        impl.setHotspot(drawable, x, y);
    }

    public static void setTint(Drawable drawable, int tintColor) {
        impl.setTint(drawable, tintColor);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right,
                                        int bottom) {
        impl.setHotspotBounds(drawable, left, top, right, bottom);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        impl.setTintList(drawable, tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        impl.setTintMode(drawable, tintMode);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        impl.setAutoMirrored(drawable, mirrored);
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return impl.isAutoMirrored(drawable);
    }

    /**
     * Wraps a {@link Drawable} for compatibility usage, depending on the platform version.
     * On API 22 and above the drawable is returned unchanged.
     * @param drawable The Drawable to wrap.
     * @return The wrapped Drawable, or the Drawable itself if no wrapping is needed.
     */
    public static Drawable wrap(Drawable drawable) {
        return impl.wrap(drawable);
    }

    /**
     * Unwraps a {@link Drawable} that has been wrapped for compatibility usage.
     * @param drawable The wrapped Drawable.
     * @return The Drawable prior to {@link #wrap(Drawable)}.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        // Only a TintableDrawable is unwrapped; anything else is returned as passed. The cast to T
        // is unchecked, so a mismatched T fails with ClassCastException where the caller stores
        // the result.
        if (drawable instanceof TintableDrawable) {
            return (T) ((TintableDrawable) drawable).getDrawable();
        }
        return (T) drawable;
    }
}
