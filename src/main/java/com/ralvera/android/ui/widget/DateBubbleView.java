/*
 * Shows a single date as text. setDate hides the text for null and otherwise formats the timestamp
 * with one pattern shared by every instance.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.utils.Android;
import com.ralvera.Timestamp;
import com.ralvera.DateFormatThreadLocal;

public class DateBubbleView extends LinearLayout {

    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("MMMM dd");



    /**
     * Bound by DateBubbleView_ after inflation, so instances from create() have it set. Calling a
     * plain constructor alone leaves it null.
     */
    protected TextView dateText;


    public static DateBubbleView create(Context context) {
        return DateBubbleView_.build(context);
    }

    public DateBubbleView(Context context) {
        super(context);
    }

    public DateBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public void setDate(Timestamp date) {
        Android.setViewVisible(dateText, date != null);

        if (date != null) {
        	dateText.setText(toString(date));
        }
    }


    /**
     * Fetches the formatter through dateFormat's get() on every call instead of keeping one in the
     * view.
     */
    protected String toString(Timestamp date) {
        return dateFormat.get().format(date.toDate());
    }

}
