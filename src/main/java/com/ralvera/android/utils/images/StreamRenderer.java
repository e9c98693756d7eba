/*
 * Builds a drawable from an input stream and always closes the stream afterwards, so the caller
 * hands over ownership of it.
 */
package com.ralvera.android.utils.images;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class StreamRenderer implements DrawableRenderer<InputStream> {
    @Override
    public Drawable apply(InputStream input) {
        try {
            return Drawable.createFromStream(input, "");
        } finally {
            // The stream is closed even when decoding throws.
            IOUtils.closeQuietly(input);
        }
    }
}
