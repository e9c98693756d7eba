/*
 * Creates the wrap-content vertical LinearLayout that message binders use to stack an author row
 * above their content view.
 */
package com.ralvera;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class ViewGroupFactory {
    public static ViewGroup createVerticalLayout(final Context context) {
        final LinearLayout verticalLayout = new LinearLayout(context);
        // Wrap content in both directions makes the column as wide as its widest child.
        final ViewGroup.LayoutParams wrapContentLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        verticalLayout.setLayoutParams(wrapContentLayoutParams);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        return verticalLayout;
    }

}
