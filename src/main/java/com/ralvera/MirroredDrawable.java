/*
 * Wraps a drawable and passes both reading and setting of auto-mirroring straight to it, so the
 * wrapper follows its setting.
 */
package com.ralvera;

import android.graphics.drawable.Drawable;

class MirroredDrawable extends WrappedDrawable {

    MirroredDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    public boolean isAutoMirrored() {
        return this.drawable.isAutoMirrored();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        this.drawable.setAutoMirrored(mirrored);
    }
}
