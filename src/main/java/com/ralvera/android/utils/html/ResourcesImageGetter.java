/*
 * Resolves HTML image sources written as "res:" followed by a drawable name into drawables from
 * the app's own package, for use as an Html.ImageGetter. getDrawable strips the scheme and one
 * trailing slash, then looks the name up as a drawable identifier. It loads that drawable and sets
 * its bounds to its minimum size. A source without the scheme, or one naming no drawable, yields
 * null.
 */
package com.ralvera.android.utils.html;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcesImageGetter implements Html.ImageGetter {
    public static final String SCHEME = "res:";
    public static final String DRAWABLE_RESOURCE = "drawable";
    private static final Logger log = LoggerFactory.getLogger(ResourcesImageGetter.class);

    private final Context context;

    @Override
    public Drawable getDrawable(String source) {
        // StringUtils.startsWith returns false for a null source, so null also ends here with no
        // image.
        if (false == StringUtils.startsWith(source, SCHEME)) {
            return null;
        }

        final String resourceName = source.substring(SCHEME.length());
        // For example, "res:icon/" becomes "icon"; only a single trailing slash is removed.
        final String fixedResourceName = resourceName.endsWith("/")
                ? resourceName.substring(0, resourceName.length() - 1)
                : resourceName;

        final Context context = this.context;

        final int drawableID =
                context.getResources().getIdentifier(fixedResourceName, DRAWABLE_RESOURCE, context.getPackageName());

        try {
            Drawable icon = context.getResources().getDrawable(drawableID);
            // Html draws the drawable inside its bounds, so without them it would render with zero
            // size.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

            log.debug(
                    "For ID {} we found icon: {}, size: {}, {}",
                    drawableID,
                    icon,
                    icon.getMinimumWidth(),
                    icon.getMinimumHeight()
            );

            return icon;
        } catch (Resources.NotFoundException exx) {
            // getIdentifier returns 0 for an unknown name, and loading id 0 throws
            // NotFoundException, which is caught here.
            log.error("Failed to find resource with ID " + drawableID, exx);
            return null;
        }
    }

    public ResourcesImageGetter(Context context) {
        this.context = context;
    }
}
