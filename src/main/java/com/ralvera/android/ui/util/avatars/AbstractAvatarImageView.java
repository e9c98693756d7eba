/*
 * Wraps every drawable or bitmap given to the image view in a BorderedDrawable built by the
 * subclass's createAvatarDrawable. Border width, border color and shadow are kept as fields, so
 * they apply both to the current wrapper and to each new one. getDrawable returns that wrapper, or
 * null after a null drawable was set.
 */
package com.ralvera.android.ui.util.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralvera.BorderedDrawable;

public abstract class AbstractAvatarImageView extends ImageView {
    // <editor-fold desc="Fields" defaultstate="collapsed">
    private int borderWidth;
    private int borderColor;
    private boolean shadowEnabled;

    /**
     * The wrapper last passed to the superclass; each setter updates it only when it is non-null.
     */
    private BorderedDrawable avatarDrawable;

    // </editor-fold>

    // <editor-fold desc="Construction" defaultstate="collapsed">
    public AbstractAvatarImageView(Context context) {
        this(context, null);
    }

    public AbstractAvatarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // </editor-fold>

    // <editor-fold desc="Overrides" defaultstate="collapsed">
    protected abstract BorderedDrawable createAvatarDrawable(Drawable newDrawable);

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    @Override
    public BorderedDrawable getDrawable() {
        return avatarDrawable;
    }

    public void setBorderColor(int newColor) {
        borderColor = newColor;
        if (avatarDrawable != null) avatarDrawable.setBorderColor(borderColor);
        invalidate();
    }

    /**
     * A width change can change the drawn size, so a new layout is requested as well as a redraw;
     * color and shadow changes only redraw.
     */
    public void setBorderWidth(int newWidth) {
        borderWidth = newWidth;
        if (avatarDrawable != null) avatarDrawable.setBorderWidth(borderWidth);
        requestLayout();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Bitmaps are wrapped in a BitmapDrawable with the view's resources and then take the
        // drawable path, so they get the border too.
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            avatarDrawable = null;
        } else {
            // The stored settings are copied onto each fresh wrapper, so setters called before any
            // image is set still take effect.
            final BorderedDrawable bd = createAvatarDrawable(drawable);
            bd.setBorderWidth(borderWidth);
            bd.setBorderColor(borderColor);
            bd.setShadowEnabled(shadowEnabled);
            avatarDrawable = bd;
        }

        super.setImageDrawable(avatarDrawable);
        requestLayout();
    }

    public void setShadowEnabled(boolean enabled) {
        this.shadowEnabled = enabled;
        if (avatarDrawable != null) avatarDrawable.setShadowEnabled(shadowEnabled);
        invalidate();
    }

    // </editor-fold>
}
