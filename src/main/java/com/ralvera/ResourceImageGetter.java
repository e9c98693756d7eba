/*
 * Resolves image sources of the form "res:name" to drawables in the app's own package, for text
 * built by Html. Any other source returns null, so no image is shown for it.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceImageGetter implements Html.ImageGetter {
    private static final Logger logger = LoggerFactory.getLogger(ResourceImageGetter.class);

    private final Context context;

    public ResourceImageGetter(Context context) {
        this.context = context;
    }


    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = null;
        String prefix = "res:";
        // Example: "res:ic_star/" loses the prefix and then one trailing slash, leaving "ic_star",
        // which is looked up as a drawable.
        if (StringUtils2.startsWith(source, prefix)) {
            source = source.substring(prefix.length());
            String slash = "/";
            if (source.endsWith(slash)) {
                source = source.substring(0, source.length() - 1);
            }
            // getIdentifier returns 0 when no drawable has that name. getDrawable(0) then throws
            // NotFoundException, which is caught below, and the method returns null.
            int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
            try {
                drawable = context.getResources().getDrawable(id);
                // Bounds are set to the drawable's minimum size, because a drawable with empty
                // bounds draws nothing in the text.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                logger.debug("For ID {} we found icon: {}, size: {}, {}", id, drawable, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            } catch (Resources.NotFoundException ex) {
                logger.error("Failed to find resource with ID " + id, ex);
                drawable = null;
            }
        }
        return drawable;
    }
}
