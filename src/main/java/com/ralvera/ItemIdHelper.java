package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatBubbleView;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sticky day headers of a list whose rows are ContentSources: rows of one day (local time) share
 * a header id, and the header shows that day.
 */
public final class ItemIdHelper {
    private final TypedListAdapter<? extends ContentSource> adapter;

    private ItemIdHelper(final TypedListAdapter<? extends ContentSource> adapter) {
        this.adapter = adapter;
    }

    public static ItemIdHelper create(final TypedListAdapter<? extends ContentSource> adapter) {
        return new ItemIdHelper(adapter);
    }

    /** The day (local time) of the row's content. */
    public final long getItemId(final int position) {
        final Timestamp time = adapter.getItem(position).getTimestamp();
        if (time == null) {
            return 0;
        }
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(time.millis);
        return calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
    }

    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final ChatBubbleView view = convertView instanceof ChatBubbleView
                ? (ChatBubbleView) convertView : ChatBubbleView.create(parent.getContext());
        view.setDate(adapter.getItem(position).getTimestamp());
        return view;
    }
}
