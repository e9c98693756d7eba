/*
 * Static helpers for finding views by id with type checks, for changing visibility, enabled or
 * activated state while tolerating null views, and for reading how much of a view is visible. It
 * also holds function objects that wrap these operations so they can be passed to other code.
 */
package com.ralvera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public final class ViewUtils {
    private static final Logger logger = LoggerFactory.getLogger(ViewUtils.class);


    private ViewUtils() {
        // The constructor always throws, so even reflection can't create an instance.
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * Gives the visible height as a fraction of the view's full height. Example: a 400px view with
     * 100px on screen gives 0.25. A view that is off screen, or shows no height, gives 0.
     */
    public static float getVisibleFraction(View view) {
        Rect    globalVisibleRect = new Rect();
        boolean visible           = view.getGlobalVisibleRect(globalVisibleRect);
        int     height            = globalVisibleRect.height();
        int     viewHeight        = view.getHeight();
        float fraction = visible && height > 0 ? ((float) height / viewHeight) : 0;
        return fraction;
    }

    public static <T extends View> T findDescriptionView(Activity activity, Class<T> type) {
        // Class.cast passes null through, so a missing view reaches Checks.notNull, while a view
        // of another type throws ClassCastException here.
        return Checks.notNull(type.cast(activity.findViewById(R.id.description_view)));
    }

    public static <T extends View> T findViewByIdTyped(View parent, final int id) {
        // The cast to T is unchecked, so a view of the wrong type is not caught here but fails
        // where the caller uses it.
        return Checks.notNull((T)parent.findViewById(id));
    }

    /** The view of the given id under parent, of the given type; fails if missing or of another type. */
    public static <T extends View> T findTypedView(View parent, int id, Class<T> type) {
        return Checks.notNull(type.cast(parent.findViewById(id)));
    }

    public static <T extends View> T findPremiumDescription(View page, Class<T> type) {
        return Checks.notNull(type.cast(page.findViewById(R.id.premium_description)));
    }

    public static View setVisibleOrGone(View view, boolean visible) {
        // A null view is ignored and returned as is. GONE also removes the view's space from the
        // layout.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    public static <T extends View> Optional<T> findOptionalView(View view, int itemId, final Class<T> type) {
        // When no view has itemId, the Optional is empty before the type filter runs.
        Optional<View> viewOptional = Optional.fromNullable(view.findViewById(itemId));
        return OptionalUtils.filterByType(viewOptional, type);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeGlobalLayoutListener(ViewTreeObserver self, ViewTreeObserver.OnGlobalLayoutListener victim) {
        // Before Jelly Bean only the older method name exists. The runtime check keeps the newer
        // call, allowed by TargetApi, off those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            self.removeGlobalOnLayoutListener(victim);
        } else {
            self.removeOnGlobalLayoutListener(victim);
        }
    }

    public static void setMenuItemsVisible(Optional<MenuItem> item, boolean visible) {
        // asSet holds zero or one item, so an absent item makes this do nothing.
        for (MenuItem menuItem : item.asSet()) {
            menuItem.setVisible(visible);
        }
    }

    /**
     * True hides the view and keeps its space; false shows it.
     */
    public static View setInvisible(View view, boolean invisible) {
        if (view != null) {
            view.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
        }
        return view;
    }

    public static boolean isVisible(View view) {
        // A null view, INVISIBLE and GONE all give false.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static View setEnabledView(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
        return view;
    }

    public static void setActivatedView(View view, boolean activated) {
        // Unlike the other setters, this returns nothing, so calls can't be chained.
        if (view != null) {
            view.setActivated(activated);
        }
    }

    /**
     * Returns the same ImageView so calls can be chained.
     */
    public static final BinaryFunction<ImageView, Drawable, ImageView> SET_IMAGE_DRAWABLE =
    new BinaryFunction<ImageView, Drawable, ImageView>() {
        @Override public ImageView apply2(ImageView first, Drawable drawable) {
            first.setImageDrawable(drawable);
            return first;
        }
    };

    public static final BinaryFunction<View, Boolean, View> SET_VISIBLE =
    new BinaryFunction<View, Boolean, View>() {
        // Unboxes visible, so a null Boolean throws NullPointerException.
        @Override public View apply2(View view, Boolean visible) {
            return setVisibleOrGone(view, visible);
        }
    };

    public static final Function<? super View, Boolean> KEEP_SCREEN_ON =
    new Function<View, Boolean>() {
        // Returns the view's keep-screen-on flag.
        @Override public Boolean apply(View screen) {
            return screen.getKeepScreenOn();
        }
    };
}
