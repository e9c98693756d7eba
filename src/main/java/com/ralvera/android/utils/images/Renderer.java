/*
 * Builds a drawable from an image file's absolute path; Drawable.createFromPath returns null when
 * the file cannot be decoded.
 */
package com.ralvera.android.utils.images;

import android.graphics.drawable.Drawable;

import java.io.File;

public class Renderer implements DrawableRenderer<File> {
    @Override
    public Drawable apply(File input) {
        return Drawable.createFromPath(input.getAbsolutePath());
    }
}
