/*
 * Date header in a conversation: it formats a Timestamp as a month and day, capitalises each word,
 * and shows or hides its text view depending on whether a value is given. The formatter is built
 * once per view from the locale in the view's resource configuration.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.StringUtils2;
import com.ralvera.Timestamp;
import com.ralvera.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatBubbleView extends LinearLayout {
    protected TextView textView;

    protected View parentLayout;

    /**
     * Built in the constructor and reused by every setDate call.
     */
    private final SimpleDateFormat dateFormat;

    public ChatBubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final Locale locale = configuration.locale;
        // The getBestDateTimePattern function is available only on API 18+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final String skeleton = "MMMM dd";
            // Gives the locale's own ordering of month and day for the skeleton; below API 18 the
            // fixed "MMMM dd" pattern is used instead.
            final String pattern = DateFormat.getBestDateTimePattern(locale, skeleton);
            this.dateFormat = new SimpleDateFormat(pattern, locale);
        } else {
            this.dateFormat = new SimpleDateFormat("MMMM dd", locale);
        }
    }

    public ChatBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatBubbleView(Context context) {
        this(context, null);
    }

    public static ChatBubbleView create(Context context) {
        return ChatBubbleView_.build(context);
    }

    public void setDate(Timestamp date) {
        // A null date hides the text view and leaves its old text in place.
        ViewUtils.setVisibleOrGone(this.textView, date != null);
        if (this.textView != null && date != null) {
            String dateString = this.dateFormat.format(date.toDate());
            if (!StringUtils2.isEmpty((CharSequence) dateString)) {
                // Capitalize the first letter of every word
                final char[] chars = dateString.toCharArray();
                // Example: "march 05" becomes "March 05"; the first character and each first
                // non-whitespace character after whitespace are title-cased, and the rest are left
                // as they are.
                boolean capitalizeNext = true;
                for (int i = 0; i < chars.length; i++) {
                    final char ch = chars[i];
                    if (Character.isWhitespace(ch)) {
                        capitalizeNext = true;
                    } else if (capitalizeNext) {
                        chars[i] = Character.toTitleCase(ch);
                        capitalizeNext = false;
                    }
                }
                dateString = new String(chars);
            }
            this.textView.setText(dateString);
        }
    }

    public void setText(final CharSequence text) {
        // Null hides the view; an empty sequence keeps it visible with no text.
        ViewUtils.setVisibleOrGone(this.textView, text != null);
        if (this.textView != null && text != null) {
            this.textView.setText(text);
        }
    }
}
