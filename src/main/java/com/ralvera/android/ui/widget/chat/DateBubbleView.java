/*
 * Shows a date separator as a month name and day, and hides the text when there is no date.
 * DateBubbleView_ inflates the layout and fills dateText and parentLayout. A tap on parentLayout
 * reaches onClick, which calls performClick on this view so a click listener set on the bubble
 * itself fires.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.utils.Android;
import com.ralvera.Timestamp;
import com.ralvera.DateFormatThreadLocal;

public class DateBubbleView extends LinearLayout {
    
    /**
     * The MMMM dd pattern gives a full month name and a two-digit day, for example March 05.
     */
    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("MMMM dd");
    
    protected TextView dateText;
    protected View parentLayout;

    
    public static DateBubbleView create(Context context) {
        return DateBubbleView_.build(context);
    }
    
    // ========================================================================
    // LIFECYCLE
    // ========================================================================

    public DateBubbleView(Context context) {
        super(context);
    }

    public DateBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // ========================================================================
    // HANDLERS
    // ========================================================================

    protected void onClick() {
        // Forwards the inner layout's tap to this view's own click handling.
        performClick();
    }

    // ========================================================================
    // SETTERS & GETTERS
    // ========================================================================

    public void setDate(final Timestamp date) {
        // A null date only hides dateText and leaves whatever text it had; the text is set only
        // for a non-null date.
        Android.setViewVisible(dateText, date != null);
        if (date != null) {
            dateText.setText(toString(date));
        }
    }
    
    protected String toString(final Timestamp date) {
        return dateFormat.get().format(date.toDate());
    }
    
}
