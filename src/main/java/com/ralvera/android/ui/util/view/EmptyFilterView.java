/*
 * Holds a text view that renders an HTML string, with inline images sized to the text's line
 * height. setText parses the string with this view as the image getter. Each image is loaded by a
 * resource-based getter and scaled to a square one line high. textView is filled in by the
 * generated subclass.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.ResourceImageGetter;

public class EmptyFilterView extends LinearLayout implements Html.ImageGetter {

    protected TextView textView;

    private final Html.ImageGetter imageGetter;

    public EmptyFilterView(Context context) {
        this(context, null);
    }

    public EmptyFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.imageGetter = new ResourceImageGetter(context);
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = this.imageGetter.getDrawable(source);
        int lineHeight = this.textView.getLineHeight();

        // Example: with a line height of 40 px, each image is drawn as a 40 by 40 square.
        drawable.setBounds(0, 0, lineHeight, lineHeight);

        return drawable;
    }

    public void setText(String format) {
        Spanned span = Html.fromHtml(format, this, null);
        this.textView.setText(span);
    }
}
