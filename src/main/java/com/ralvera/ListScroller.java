package com.ralvera;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Scrolls a conversation's list: to its end (now, or when the next change of the adapter arrives,
 * e.g. the message being sent), to a position, or keeps what the user sees in place while older
 * messages are inserted above it (history loading).
 */
public final class ListScroller {
    private final ListView list;
    private final Adapter adapter;

    private boolean scrollToEndOnUpdate;
    private boolean keepPosition;
    private int keptCount;
    private int keptFirst;
    private int keptTop;

    private final View.OnLayoutChangeListener endKeepOnLayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (list.getChildCount() > 0) {
                keepPosition = false;
                list.removeOnLayoutChangeListener(this);
            }
        }
    };

    public ListScroller(final ListView list, final Adapter adapter) {
        this.list = Preconditions.checkNotNull(list);
        this.adapter = Preconditions.checkNotNull(adapter);
        // Rows that reach the list while it shows its last row come into view, as a refresh's
        // newer messages do when the adapter loads them after the refresh's scroll to the end.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                onAdapterChanged();
            }
        });
    }

    /** Shows the last item. */
    public void scrollToEnd() {
        final int count = adapter.getCount();
        if (count > 0) {
            list.setSelection(count - 1);
        }
    }

    /** Shows the last item after the adapter's next change. */
    public void scrollToEndOnUpdate() {
        scrollToEndOnUpdate = true;
    }

    /**
     * Remembers the first visible item; after the adapter's next change the list shows it at the
     * same place again, however many items were inserted above it.
     */
    public void keepPosition() {
        keptCount = adapter.getCount();
        final View first = list.getChildAt(0);
        // A list not laid out yet opens at its last item (it stacks from the bottom).
        keptFirst = first == null ? keptCount - 1 : list.getFirstVisiblePosition();
        keptTop = first == null ? 0 : first.getTop();
        keepPosition = true;
    }

    /** Shows the item at the position. */
    public void scrollTo(final int position) {
        if (position >= 0 && position < adapter.getCount()) {
            list.setSelection(position);
        }
    }

    void onAdapterChanged() {
        if (scrollToEndOnUpdate) {
            scrollToEndOnUpdate = false;
            keepPosition = false;
            scrollToEnd();
        } else if (keepPosition) {
            // A list not laid out yet keeps its last item until its first layout.
            keepPosition = list.getChildCount() == 0;
            if (keepPosition) {
                list.addOnLayoutChangeListener(endKeepOnLayout);
            }
            final int added = adapter.getCount() - keptCount;
            list.setSelectionFromTop(Math.max(0, keptFirst + added), keptTop);
        }
    }
}
